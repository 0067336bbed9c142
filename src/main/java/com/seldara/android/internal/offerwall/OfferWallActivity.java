/*
 * Hosts the OfferWall's view and acts as its navigator while shown. start stores the wall in a
 * static field before launching, so onCreate depends on start having run first. Links open through
 * ACTION_VIEW intents, and every finish detaches this navigator from the wall.
 */
package com.seldara.android.internal.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seldara.android.internal.BaseActivity;

/**
 * Shows the offer wall's WebView and acts as its navigator.
 */
public final class OfferWallActivity extends BaseActivity implements OfferWall.Navigator {
    /**
     * The wall is not Parcelable, so it is handed over in this field.
     */
    static OfferWall wall;

    public static void start(Context context, OfferWall offerWall) {
        wall = offerWall;
        final Intent intent = new Intent(context, OfferWallActivity.class);
        // Launching from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachNavigator registers this activity and returns the view to show.
        setContentView(wall.attachNavigator(this));
    }

    @Override
    public void openUri(Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override
    public void openUrl(String url) {
        openUri(Uri.parse(url));
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Detaching in finish, not onDestroy, covers the close action and any other finish call at
        // the moment closing begins.
        wall.detachNavigator(this);
    }
}
