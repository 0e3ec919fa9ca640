package com.brivetor.activity;

// Placeholder so base Dialog compiles: the VOD detail screen, filled by a later issue.
public class VodDetailActivity extends com.brivetor.base.Activity {
}
