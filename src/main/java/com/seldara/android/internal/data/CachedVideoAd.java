/*
 * Pairs a VideoAd with its local video, age-gate and end-card files. It crosses processes as a
 * Parcelable and is stored in SharedPreferences as JSON through the shared Moshi. isCached checks
 * only the files the ad declares. usesSameFiles lets a caller detect files another ad still needs
 * before deleteFiles removes them.
 */
package com.seldara.android.internal.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * A video ad with its files on disk. new File("") stands for an age-gate or end-card file the ad
 * does not have.
 */
public final class CachedVideoAd implements Parcelable {
  public static final Creator<CachedVideoAd> CREATOR = new Creator<CachedVideoAd>() {
    @Override
    public CachedVideoAd createFromParcel(Parcel in) {
      // Reads in the order writeToParcel writes: the ad's own fields first, then the video,
      // age-gate and end-card paths.
      return new CachedVideoAd(VideoAd.CREATOR.createFromParcel(in), new File(in.readString()),
          new File(in.readString()), new File(in.readString()));
    }

    @Override
    public CachedVideoAd[] newArray(int size) {
      return new CachedVideoAd[size];
    }
  };

  public final VideoAd ad;
  public final File file;
  public final File ageGateFile;
  public final File endCardFile;

  public CachedVideoAd(VideoAd ad, File file, File ageGateFile, File endCardFile) {
    this.ad = ad;
    this.file = file;
    this.ageGateFile = ageGateFile;
    this.endCardFile = endCardFile;
  }

  /**
   * Null when nothing is stored under the key or the stored JSON cannot be parsed.
   */
  @Nullable
  public static CachedVideoAd load(SharedPreferences prefs, String key) {
    final String json = prefs.getString(key, null);
    if (json == null) {
      return null;
    }
    try {
      // Both checked and unchecked parse failures end in null, so a corrupt entry reads like an
      // empty one.
      return Data.moshi().adapter(CachedVideoAd.class).fromJson(json);
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  public void saveTo(SharedPreferences prefs, String key) {
    // apply writes to disk asynchronously, but a load from the same prefs object sees the value at
    // once.
    prefs.edit().putString(key, Data.moshi().adapter(CachedVideoAd.class).toJson(this)).apply();
  }

  public boolean isCached() {
    // For example, an ad without an end-card URL counts as cached once its video and age-gate
    // files exist, whatever endCardFile points to.
    return file.exists()
        && (!ad.hasAgeGateVideo() || ageGateFile.exists())
        && (!ad.hasEndCard() || endCardFile.exists());
  }

  /**
   * True when both ads share a file; the "none" File("") never counts.
   */
  public boolean usesSameFiles(CachedVideoAd other) {
    for (File mine : files()) {
      for (File theirs : other.files()) {
        // Checking emptiness only on mine is enough, because a non-empty path never equals theirs
        // when theirs is File("").
        if (!mine.getPath().isEmpty() && mine.equals(theirs)) {
          return true;
        }
      }
    }
    return false;
  }

  public void deleteFiles() {
    for (File f : files()) {
      // delete results are not checked, and deleting File("") just returns false.
      f.delete();
    }
  }

  private File[] files() {
    return new File[] {file, ageGateFile, endCardFile};
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ad.writeToParcel(dest, flags);
    // An absent file's empty path round-trips to File("") in createFromParcel.
    dest.writeString(file.getPath());
    dest.writeString(ageGateFile.getPath());
    dest.writeString(endCardFile.getPath());
  }
}
