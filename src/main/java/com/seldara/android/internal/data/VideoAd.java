/*
 * Holds one ad's URLs and skip delay, is parcelled field by field in a fixed order, and reports
 * whether the optional age-gate and end-card parts are present.
 */
package com.seldara.android.internal.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video ad as served. skipDelay is in seconds; a negative delay never shows the exit button.
 */
public final class VideoAd implements Parcelable {
  public static final Creator<VideoAd> CREATOR = new Creator<VideoAd>() {
    @Override
    public VideoAd createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, which matches writeToParcel: video, age-gate,
      // end-card, then delay.
      return new VideoAd(in.readString(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public VideoAd[] newArray(int size) {
      return new VideoAd[size];
    }
  };

  public String videoUrl;
  public String ageGateVideoUrl;
  public String endCardUrl;
  /**
   * The field is public and mutable, so a holder can change the delay after the ad is built.
   */
  public int skipDelay;

  public VideoAd(String videoUrl, String ageGateVideoUrl, String endCardUrl, int skipDelay) {
    this.videoUrl = videoUrl;
    this.ageGateVideoUrl = ageGateVideoUrl;
    this.endCardUrl = endCardUrl;
    this.skipDelay = skipDelay;
  }

  public boolean hasAgeGateVideo() {
    return isGiven(ageGateVideoUrl);
  }

  public boolean hasEndCard() {
    return isGiven(endCardUrl);
  }

  private static boolean isGiven(String url) {
    // Null and "" both count as absent, so an empty string disables the part just as omitting it
    // does.
    return url != null && !url.isEmpty();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(videoUrl);
    dest.writeString(ageGateVideoUrl);
    dest.writeString(endCardUrl);
    dest.writeInt(skipDelay);
  }
}
