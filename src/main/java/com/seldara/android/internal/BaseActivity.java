package com.seldara.android.internal;

/**
 * Base of the SDK's activities.
 */
public abstract class BaseActivity extends android.app.Activity {
}
