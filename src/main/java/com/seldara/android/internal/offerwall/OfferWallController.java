/*
 * Logs the wall's lifecycle events with the session id, stores the muted flag for other offer-wall
 * classes to read, and forwards each reward amount to the RewardListener. Only processReward
 * reaches outside this class.
 */
package com.seldara.android.internal.offerwall;

import com.seldara.android.internal.Logger;
import com.seldara.android.internal.data.OfferWallAction.RewardAction;
import com.seldara.android.internal.network.AdApiClient;

/**
 * Logs the wall's opening and closing, keeps its muted flag and hands rewards to the listener.
 */
public final class OfferWallController {
    private final String sessionId;
    private final RewardListener listener;
    /**
     * Package-private, so classes in this package read the flag directly without a getter.
     */
    boolean muted;

    public OfferWallController(AdApiClient adClient, String sessionId, RewardListener listener) {
        this.sessionId = sessionId;
        this.listener = listener;
    }

    void onWallOpened() {
        Logger.log("Offer wall opened, session " + sessionId);
    }

    void onWallClosed() {
        Logger.log("Offer wall closed, session " + sessionId);
    }

    void onExternalNavigation() {
        Logger.log("Offer wall leaves the app, session " + sessionId);
    }

    void setMuted(boolean muted) {
        this.muted = muted;
    }

    void processReward(RewardAction action) {
        // The amount is passed on unchanged, and a reward action without one delivers 0.
        listener.onReward(action.amount);
    }

    public interface RewardListener {
        void onReward(int amount);
    }
}
