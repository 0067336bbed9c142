package com.seldara.android.internal.videocache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.annotation.WorkerThread;

import com.seldara.android.internal.FileUtils;
import com.seldara.android.internal.Logger;
import com.seldara.android.internal.network.AdApiClient;
import com.seldara.android.internal.data.CachedVideoAd;
import com.seldara.android.internal.data.VideoAd;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.ByteString;

import retrofit2.Response;

/**
 * Caches video files on disk and keeps track of the current and the previous
 * cached video in shared preferences.
 */
@WorkerThread
public final class VideoCache {
    /**
     * A cache refresh stays valid for 30 × 60,000 = 1,800,000 ms after the last successful
     * cacheAd.
     */
    private static final long cacheDuration = TimeUnit.MINUTES.toMillis(30);

    private final Context appContext;
    private final String videoKey;
    private final String oldVideoKey;
    private final String timestampKey;
    private final AdApiClient apiClient;
    private final String prefsName;

    // Cached ads
    private CachedVideoAd currentVideo;
    private CachedVideoAd previousVideo;

    /**
     * @param prefsName Name of the preferences file, also used as prefix of the keys
     */
    public VideoCache(Context context, AdApiClient apiClient, String prefsName) {
        this.appContext = context.getApplicationContext();
        this.apiClient = apiClient;
        this.prefsName = prefsName;
        // All three keys share the prefs-name prefix, so caches with different names never
        // overwrite each other, e.g. "ads_video", "ads_video_old" and "ads_timestamp".
        this.videoKey = prefsName + "_video";
        this.oldVideoKey = prefsName + "_video_old";
        this.timestampKey = prefsName + "_timestamp";
    }

    private static String cacheFileName(String videoUrl) {
        // The Base64 of the URL's SHA-256 makes the name unique per URL and short for any URL
        // length, and the guessed file name keeps it readable. Two URLs that both end in
        // "clip.mp4" still get different files.
        String lastPathSegment = URLUtil.guessFileName(videoUrl, null, null);
        // URL_SAFE keeps '/' out of the name and NO_WRAP keeps line breaks out, since either would
        // break the file path.
        String prefix = Base64.encodeToString(ByteString.encodeUtf8(videoUrl).sha256().toByteArray(),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return prefix +'_'+ lastPathSegment;
    }

    /**
     * Downloads the video to the cache dir and returns true if it succeeded
     */
    private boolean downloadVideo(String videoUrl, File file) {
        // An existing file counts as already cached, so a URL is not downloaded again while its
        // file is on disk.
        if (file.exists())
            return true;

        Response<ResponseBody> result;
        // A network exception is handled like an unsuccessful HTTP response: it is logged and
        // false is returned.
        try {
            result = apiClient.getApi().downloadFile(videoUrl).execute();
        } catch (IOException e) {
            result = null;
        }

        if (result == null || !result.isSuccessful()) {
            Logger.log("Could not fetch " + videoUrl);
            return false;
        }

        BufferedSource source = result.body().source();
        try {
            FileUtils.writeToFile(source, file);
            return true; // File cached!
        } catch (IOException e) {
            Logger.log("Could not cache video", e);
            return false;
        } finally {
            // The source is closed on both the success and the failure path.
            FileUtils.closeQuietly(source);
        }
    }

    private SharedPreferences getPreferences() {
        // Any caller that reads or writes preferences must therefore run off the main thread.
        FileUtils.assertWorkerThread();
        return appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Caches everything needed to play back the video and returns the CachedVideoAd if it succeeded.
     */
    public CachedVideoAd cacheAd(VideoAd ad) {
        // See if the video is already cached in which case we can reuse it
        String videoFileName = cacheFileName(ad.videoUrl);
        File videoFile = new File(FileUtils.getCacheDir(appContext, "video-cache"), videoFileName);
        CachedVideoAd cachedVideo = null;
        // The ad is cached only when the main video and every present age-gate and end-card file
        // have downloaded. Otherwise null is returned and the current, previous and timestamp
        // entries stay untouched. Files that did download stay on disk and are found by the exists
        // check next time.
        if (downloadVideo(ad.videoUrl, videoFile)) {
            File videoFileAgeGate = null;
            boolean ageGateVideoDownloadSuccess = true;
            if (ad.hasAgeGateVideo()) {
                videoFileAgeGate = new File(FileUtils.getCacheDir(appContext, "video-cache"),
                                            cacheFileName(ad.ageGateVideoUrl));
                ageGateVideoDownloadSuccess = downloadVideo(ad.ageGateVideoUrl, videoFileAgeGate);
            } else {
                videoFileAgeGate = new File("");
            }
            if (ageGateVideoDownloadSuccess) {
                boolean endCardVideoDownloadSuccess = true;
                File videoFileEndCard = null;
                if (ad.hasEndCard()) {
                    videoFileEndCard = new File(FileUtils.getCacheDir(appContext, "video-cache"),
                                                cacheFileName(ad.endCardUrl));
                    endCardVideoDownloadSuccess = downloadVideo(ad.endCardUrl, videoFileEndCard);
                } else {
                    videoFileEndCard = new File("");
                }
                if (endCardVideoDownloadSuccess) {
                    cachedVideo = new CachedVideoAd(ad,
                                                    videoFile,
                                                    videoFileAgeGate,
                                                    videoFileEndCard);
                }
            }
        }

        // Invalidate old video
        if (cachedVideo != null) {
            SharedPreferences preferences = getPreferences();

            // Cache the meta data for the video
            cachedVideo.saveTo(preferences, videoKey);

            // Invalidate previous video
            if (previousVideo != null) {
                // Files shared with the new ad must survive, so the previous ad's files are
                // deleted only when they differ.
                if (!previousVideo.usesSameFiles(cachedVideo)) {
                    previousVideo.deleteFiles();
                }
                //discard old cached video
                getPreferences().edit().remove(oldVideoKey).apply();
            }
            // Rotation keeps at most two ads. The replaced current ad becomes previous and is
            // saved under the old key, and the one before it was deleted above.
            previousVideo = currentVideo;
            if (previousVideo != null) {
                previousVideo.saveTo(getPreferences(), oldVideoKey);
            }
            currentVideo = cachedVideo;

            // Remember when the cache was refreshed
            preferences.edit().putLong(timestampKey, System.currentTimeMillis()).apply();
        }

        return cachedVideo;
    }

    /**
     * Returns true if the current cache is valid and can be used
     */
    public boolean isCacheValid() {
        SharedPreferences prefs = getPreferences();
        // With no timestamp stored, the default 0 puts the expiry long in the past, so the cache
        // reads as invalid. For example, refreshed at t, it is valid while now < t + 1,800,000.
        long expireTime = prefs.getLong(timestampKey, 0) + cacheDuration;
        return expireTime > System.currentTimeMillis();
    }

    /**
     * Returns the current CachedVideoAd or null if none
     */
    public CachedVideoAd getCachedVideo() {
        // Both entries load lazily from preferences, so a new instance picks up what an earlier
        // one saved. Loading previous also lets the next cacheAd delete its files.
        if (currentVideo == null)
            currentVideo = CachedVideoAd.load(getPreferences(), videoKey);
        if (previousVideo == null)
            previousVideo = CachedVideoAd.load(getPreferences(), oldVideoKey);
        return currentVideo;
    }
}
