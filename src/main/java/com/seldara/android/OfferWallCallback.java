/*
 * This is the contract through which the offer wall reports state changes, rewards and its
 * closing.
 */
package com.seldara.android;

public interface OfferWallCallback {
  void onOfferWallStateChanged(int state);

  void onOfferWallReward(int amount);

  void onOfferWallClosed();
}
