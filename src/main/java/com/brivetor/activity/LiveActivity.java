package com.brivetor.activity;

// Placeholder that DispatchActivity opens: the live TV screen, filled by the live issue.
public class LiveActivity extends com.brivetor.base.Activity {
}
