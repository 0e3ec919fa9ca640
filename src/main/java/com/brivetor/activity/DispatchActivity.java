package com.brivetor.activity;

// Placeholder so base Activity compiles: the start/login router, filled by a later issue.
public class DispatchActivity extends com.brivetor.base.Activity {
}
