/*
 * Plain payload types. Each subclass carries only its link kind's fields, and fields the JSON
 * omits stay null or 0.
 */
package com.seldara.android.internal.data;

/**
 * Actions of the offer wall's seldara:// links. Moshi fills the fields reflectively.
 */
public abstract class OfferWallAction {
  public static class BrowserAction extends OfferWallAction {
    public String url;
  }

  public static class AppStoreAction extends OfferWallAction {
    public String storeUrl;
    public String trackingUrl;
  }

  public static class RewardAction extends OfferWallAction {
    public int amount;
  }
}
