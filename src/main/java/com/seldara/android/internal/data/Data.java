/*
 * Holds the single Moshi instance, built once with FileAdapter so that every model with File
 * fields is written and read as path strings.
 */
package com.seldara.android.internal.data;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.ToJson;

import java.io.File;

public final class Data {
  private static final Moshi MOSHI = new Moshi.Builder().add(new FileAdapter()).build();

  /**
   * The shared Moshi, used for API responses and stored ads.
   */
  public static Moshi moshi() {
    return MOSHI;
  }

  /**
   * Moshi refuses platform types, so a File travels as its path.
   */
  static final class FileAdapter {
    @ToJson
    String toJson(File file) {
      return file.getPath();
    }

    @FromJson
    File fromJson(String path) {
      // new File(path) normalizes the path, so a stored "" comes back as File("").
      return new File(path);
    }
  }
}
