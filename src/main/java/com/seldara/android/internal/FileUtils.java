/*
 * Static helpers for thread checks and for files in the app's cache directory.
 */
package com.seldara.android.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class FileUtils {
  /**
   * Runs the task at once on the main thread, otherwise posts it there.
   */
  public static void runOnMainThread(Runnable task) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      task.run();
    } else {
      new Handler(Looper.getMainLooper()).post(task);
    }
  }

  public static void assertWorkerThread() {
    // A thread without a looper gets null, which never equals the main looper, so plain worker
    // threads pass.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Must not be called on the main thread");
    }
  }

  public static File getCacheDir(Context context, String name) {
    final File dir = new File(context.getCacheDir(), name);
    // The result of mkdirs is not checked, so a directory that already exists is returned as is.
    dir.mkdirs();
    return dir;
  }

  public static void writeToFile(BufferedSource source, File file) throws IOException {
    final BufferedSink sink = Okio.buffer(Okio.sink(file));
    try {
      // writeAll reads the source until it is exhausted and leaves the source open for the caller.
      sink.writeAll(source);
    } finally {
      // Closing flushes the buffered bytes to the file, so it runs even when writing throws.
      sink.close();
    }
  }

  public static void closeQuietly(Closeable closeable) {
    try {
      // Only IOException is swallowed. Any unchecked exception still propagates.
      closeable.close();
    } catch (IOException ignored) {
    }
  }
}
