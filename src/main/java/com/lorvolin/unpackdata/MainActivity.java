package com.lorvolin.unpackdata;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import np.dcc.protect.EntryPoint;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ProgressBar progressBar;
    private TextView statusText, percentText, mbText;
    private SharedPreferences prefs;
    private static final String GAME_ACTIVITY_CLASS = "com.epicgames.ue4.SplashActivity";

    private int currentAnimatedProgress = 0;
    private long lastUpdateTime = 0;
    private long totalWritten = 0;
    private long downloadStartTime = 0;

    private View fadeOverlay;
    private Button retryButton;

    static {
        EntryPoint.stub(0);
    }

    @Override
    protected native void onCreate(Bundle savedInstanceState);

    private native void createPremiumUI();

    private native void _y9f_q01();

    private native JSONArray getFilesConfig();

    private native void startDownloadProcess(int launcherVersion);

    private void resetProgressForDownload() {
        progressBar.setProgress(0);
    }

    private void resetProgressForUnzip() {
        progressBar.setProgress(0);
    }

    private native void downloadFile(String url, File dest);

    private native void updateProgress(long bytesWritten, long totalSize, long downloadStartTime);

    /**
     * The percent and size labels always update, but the bar only ever animates forward.
     * currentAnimatedProgress takes the target at once, before the 250 ms animation ends.
     */
    private void animateProgress(int progressInt, String mbString, int targetProgress) {
        percentText.setText(progressInt + "%");
        mbText.setText(mbString);
        if (targetProgress > currentAnimatedProgress) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", currentAnimatedProgress, targetProgress);
            animation.setDuration(250);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
            currentAnimatedProgress = targetProgress;
        }
    }

    private native String calculateMD5(File file);

    private native void unzip(File zipFile, File targetDir);

    /**
     * Restarts the whole process. Parts already flagged done in prefs are skipped, so only
     * unfinished parts are fetched again.
     */
    private void onRetryClick(int launcherVersion, View v) {
        retryButton.setVisibility(View.GONE);
        startDownloadProcess(launcherVersion);
    }

    /**
     * Blocks with downloads and Thread.sleep and posts all UI changes through runOnUiThread, so it
     * must run off the UI thread.
     */
    private void runDownloadTask(int launcherVersion) {
        try {
            // Archives are unpacked into the parent of the files directory, not into files itself.
            File destDir = getFilesDir().getParentFile();
            File tempDir = new File(getFilesDir(), "temp_download");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            JSONArray filesArray = getFilesConfig();
            // With an empty array the loop does nothing, yet unpacked_version is still written.
            int totalArchives = filesArray.length();
            for (int i = 0; i < totalArchives; i++) {
                // Part numbers are 1-based. Both the "part_N_done" key and the "dataN.zip" name
                // use them.
                int partNum = i + 1;
                // Parts finished in an earlier run are skipped
                if (prefs.getBoolean("part_" + partNum + "_done", false)) {
                    continue;
                }
                JSONObject fileObj = filesArray.getJSONObject(i);
                String zipUrl = fileObj.getString("url");
                String expectedMd5 = fileObj.getString("md5");
                File zipFile = new File(tempDir, "data" + partNum + ".zip");
                runOnUiThread(() -> statusText.setText("DOWNLOADING PART " + partNum + "/" + totalArchives));
                downloadFile(zipUrl, zipFile);
                runOnUiThread(() -> statusText.setText("VERIFYING PART " + partNum + "..."));
                String fileMd5 = calculateMD5(zipFile);
                // If calculateMD5 returns null, this throws NullPointerException. Its null message
                // then shows as "Check your connection".
                if (!fileMd5.equalsIgnoreCase(expectedMd5)) {
                    zipFile.delete();
                    throw new Exception("MD5 Mismatch for part " + partNum);
                }
                runOnUiThread(() -> statusText.setText("UNPACKING PART " + partNum + "..."));
                unzip(zipFile, destDir);
                zipFile.delete();
                // The flag is set only after unzip and delete succeed, so a part interrupted
                // mid-unpack is fetched again.
                prefs.edit().putBoolean("part_" + partNum + "_done", true).apply();
            }
            // Clears leftovers such as partial downloads. listFiles may return null.
            if (tempDir.exists()) {
                File[] tempFiles = tempDir.listFiles();
                if (tempFiles != null) {
                    for (File f : tempFiles) {
                        f.delete();
                    }
                }
                tempDir.delete();
            }
            // Written only after every part finishes.
            prefs.edit().putInt("unpacked_version", launcherVersion).apply();
            runOnUiThread(() -> {
                statusText.setText("COMPLETED!");
                percentText.setText("100%");
                mbText.setText("Ready to play");
                // Reset so a later animateProgress call animates from 0 again.
                currentAnimatedProgress = 0;
                ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", 0, 10000);
                anim.setDuration(400);
                anim.start();
            });
            // 800 ms lets the 400 ms completion animation finish before the fade starts.
            Thread.sleep(800);
            runOnUiThread(() -> fadeOverlay.animate().alpha(1.0f).setDuration(400)
                    .withEndAction(this::launchGame).start());
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                statusText.setText("ERROR!");
                mbText.setText(e.getMessage() != null ? e.getMessage() : "Check your connection");
                retryButton.setVisibility(View.VISIBLE);
            });
        } finally {
            // The keep-alive service is stopped whether the task succeeded or failed
            stopService(new Intent(this, KeepAliveService.class));
        }
    }

    private native void launchGame();

    private native int getAppVersionCode();

    @Override
    public native void onWindowFocusChanged(boolean hasFocus);
}
