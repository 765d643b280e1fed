/*
 * Runs a first-start launcher that downloads the archive parts listed in the files_config.json
 * asset, checks each one against its MD5, unpacks it into the app's data directory and then opens
 * the game activity. onCreate compares the stored "unpacked_version" with the current version
 * code. It either launches the game at once or builds the progress screen and starts
 * KeepAliveService plus a worker thread running runDownloadTask. The worker does all network and
 * disk work and posts view changes through runOnUiThread. Progress from both downloadFile and
 * unzip goes through updateProgress into animateProgress. Per-part flags in SharedPreferences let
 * a retry skip parts that were already unpacked.
 */
package com.lorvolin.unpackdata;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import np.dcc.protect.EntryPoint;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ProgressBar progressBar;
    private TextView statusText, percentText, mbText;
    private SharedPreferences prefs;
    /**
     * Resolved with setClassName against this app's own package, so the target activity must
     * belong to this app.
     */
    private static final String GAME_ACTIVITY_CLASS = "com.epicgames.ue4.SplashActivity";

    /**
     * Bar position on the 0..10000 scale that the last animation headed to; it is set to 0 before
     * each download, unzip and final fill so the bar can animate from the start again.
     */
    private int currentAnimatedProgress = 0;
    /**
     * Throttle timestamp shared by download and unzip progress, read and written only on the
     * worker thread.
     */
    private long lastUpdateTime = 0;
    private long totalWritten = 0;
    private long downloadStartTime = 0;

    private View fadeOverlay;
    private Button retryButton;

    static {
        EntryPoint.stub(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This preferences file holds "unpacked_version" and one "part_N_done" flag per archive.
        prefs = getSharedPreferences("launcher_prefs", MODE_PRIVATE);
        int launcherVersion = getAppVersionCode();
        // Any other stored value, including the -1 default on a first run, takes the download path
        // below.
        if (prefs.getInt("unpacked_version", -1) == launcherVersion) {
            launchGame();
            return;
        }
        createPremiumUI();
        // The retry handler captures the same version code, so a retry marks the same version once
        // it completes.
        retryButton.setOnClickListener(v -> onRetryClick(launcherVersion, v));
        startDownloadProcess(launcherVersion);
    }

    /**
     * Builds the views in code on top of the inflated layout; the max of 10000 gives the bar a
     * 0.01% step, matching the done * 10000 target computed in updateProgress.
     */
    private void createPremiumUI() {
        setContentView(AppResources.layout.activity_main);
        ViewGroup root = findViewById(AppResources.id.main);
        root.setBackgroundColor(getColor(AppResources.color.black));
        TextView title = new TextView(this);
        title.setText(AppResources.string.app_name);
        title.setTextSize(28);
        statusText = new TextView(this);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(10000);
        percentText = new TextView(this);
        mbText = new TextView(this);
        retryButton = new Button(this);
        retryButton.setText("RETRY");
        retryButton.setVisibility(View.GONE);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_VERTICAL);
        column.setPadding(64, 0, 64, 0);
        // Button extends TextView, so the retry button also gets white centred text, while the
        // ProgressBar is skipped by the check.
        for (View view : new View[] {title, statusText, progressBar, percentText, mbText, retryButton}) {
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(getColor(AppResources.color.white));
                ((TextView) view).setGravity(Gravity.CENTER);
            }
            column.addView(view);
        }
        root.addView(column);
        fadeOverlay = new View(this);
        fadeOverlay.setBackgroundColor(getColor(AppResources.color.black));
        fadeOverlay.setAlpha(0f);
        // Added after the column so it draws on top; it stays invisible at alpha 0 until the
        // completion fade.
        root.addView(fadeOverlay);
    }

    private native void _y9f_q01();

    private JSONArray getFilesConfig() throws Exception {
        // The "\\A" delimiter makes next() return the whole asset as one token; an empty asset
        // makes next() throw, which runDownloadTask reports as an error.
        try (Scanner scanner = new Scanner(getAssets().open("files_config.json"), "UTF-8")) {
            return new JSONArray(scanner.useDelimiter("\\A").next());
        }
    }

    private void startDownloadProcess(int launcherVersion) {
        // The service is started before the thread, so the locks are already held when the first
        // byte is read.
        startService(new Intent(this, KeepAliveService.class));
        new Thread(() -> runDownloadTask(launcherVersion)).start();
    }

    private void resetProgressForDownload() {
        progressBar.setProgress(0);
    }

    private void resetProgressForUnzip() {
        progressBar.setProgress(0);
    }

    private void downloadFile(String url, File dest) throws Exception {
        currentAnimatedProgress = 0;
        runOnUiThread(this::resetProgressForDownload);
        URLConnection connection = new URL(url).openConnection();
        // FileOutputStream truncates any existing file at dest, so a re-download starts from an
        // empty file.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            // When the server gives no length this is -1: updateProgress then shows 0% and a 0.00
            // MB total, and it posts every chunk because bytesWritten is never below totalSize.
            long totalSize = connection.getContentLengthLong();
            totalWritten = 0;
            downloadStartTime = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                totalWritten += n;
                updateProgress(totalWritten, totalSize, downloadStartTime);
            }
        }
    }

    private void updateProgress(long bytesWritten, long totalSize, long downloadStartTime) {
        long now = System.currentTimeMillis();
        // Limits updates to one UI post per 100 ms, but a chunk that reaches totalSize always
        // passes, so the final 100% update is never dropped.
        if (bytesWritten < totalSize && now - lastUpdateTime < 100) {
            return;
        }
        lastUpdateTime = now;
        double done = totalSize > 0 ? (double) bytesWritten / totalSize : 0;
        double megabytes = bytesWritten / 1048576.0;
        // Clamped to at least 1 ms so the speed division never divides by zero.
        double seconds = Math.max(1, now - downloadStartTime) / 1000.0;
        // Example: 5 MiB of 10 MiB after 2 s gives done 0.5, text "50%", bar target 5000 and "5.00
        // / 10.00 MB (2.50 MB/s)"; Locale.US keeps the decimal point a dot.
        String mbString = String.format(Locale.US, "%.2f / %.2f MB (%.2f MB/s)",
                megabytes, Math.max(0, totalSize) / 1048576.0, megabytes / seconds);
        runOnUiThread(() -> animateProgress((int) (done * 100), mbString, (int) (done * 10000)));
    }

    private void animateProgress(int progressInt, String mbString, int targetProgress) {
        percentText.setText(progressInt + "%");
        mbText.setText(mbString);
        // Text always updates, but the bar only animates forward, so a smaller target is ignored
        // until progress passes the last one.
        if (targetProgress > currentAnimatedProgress) {
            ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", currentAnimatedProgress, targetProgress);
            animation.setDuration(250);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.start();
            currentAnimatedProgress = targetProgress;
        }
    }

    private String calculateMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            // BigInteger drops leading zero bytes, and %032x pads back to 32 lowercase hex digits;
            // any read or digest failure returns null instead.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes two passes over the entries: the first sums the uncompressed sizes to get the progress
     * total, and the second writes the files and reports bytes written against that total.
     */
    private void unzip(File zipFile, File targetDir) throws Exception {
        currentAnimatedProgress = 0;
        runOnUiThread(this::resetProgressForUnzip);
        try (ZipFile zip = new ZipFile(zipFile)) {
            long totalSize = 0;
            for (ZipEntry entry : Collections.list(zip.entries())) {
                totalSize += entry.getSize();
            }
            long written = 0;
            long startTime = System.currentTimeMillis();
            byte[] buffer = new byte[8192];
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Files may appear without a preceding directory entry, so their parent
                // directories are created here; getParentFile is never null because every file is
                // built under targetDir.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        written += n;
                        updateProgress(written, totalSize, startTime);
                    }
                }
            }
        }
    }

    private void onRetryClick(int launcherVersion, View v) {
        // Hiding the button while a run is active keeps the UI from starting a second worker
        // thread.
        retryButton.setVisibility(View.GONE);
        startDownloadProcess(launcherVersion);
    }

    private void runDownloadTask(int launcherVersion) {
        try {
            // Archives unpack into the parent of the files directory, which is the app's data
            // root, while downloads go to a temp folder inside files.
            File destDir = getFilesDir().getParentFile();
            File tempDir = new File(getFilesDir(), "temp_download");
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            JSONArray filesArray = getFilesConfig();
            int totalArchives = filesArray.length();
            for (int i = 0; i < totalArchives; i++) {
                // One-based, used both in the preference keys and in the data<N>.zip file names.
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
                // A null result makes the comparison below throw a NullPointerException, which the
                // catch handles like any other failure.
                String fileMd5 = calculateMD5(zipFile);
                if (!fileMd5.equalsIgnoreCase(expectedMd5)) {
                    // The bad archive is deleted and the loop stops here; the part's flag stays
                    // unset, so a retry downloads it again.
                    zipFile.delete();
                    throw new Exception("MD5 Mismatch for part " + partNum);
                }
                runOnUiThread(() -> statusText.setText("UNPACKING PART " + partNum + "..."));
                unzip(zipFile, destDir);
                zipFile.delete();
                // Set only after unpacking finishes, so a part interrupted during unzip is
                // downloaded and unpacked again on retry.
                prefs.edit().putBoolean("part_" + partNum + "_done", true).apply();
            }
            // Reached only when every part has succeeded; it clears anything still in the temp
            // folder, such as a partial archive from an earlier failed run.
            if (tempDir.exists()) {
                File[] tempFiles = tempDir.listFiles();
                if (tempFiles != null) {
                    for (File f : tempFiles) {
                        f.delete();
                    }
                }
                tempDir.delete();
            }
            // Written last, so the next start skips straight to the game only after every part is
            // in place.
            prefs.edit().putInt("unpacked_version", launcherVersion).apply();
            runOnUiThread(() -> {
                statusText.setText("COMPLETED!");
                percentText.setText("100%");
                mbText.setText("Ready to play");
                currentAnimatedProgress = 0;
                ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", 0, 10000);
                anim.setDuration(400);
                anim.start();
            });
            // The worker waits 800 ms so the 400 ms fill animation finishes before the 400 ms
            // fade, whose end action opens the game.
            Thread.sleep(800);
            runOnUiThread(() -> fadeOverlay.animate().alpha(1.0f).setDuration(400)
                    .withEndAction(this::launchGame).start());
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                statusText.setText("ERROR!");
                // Shows the exception message, or a fallback when there is none, such as for the
                // NullPointerException from a failed MD5 read.
                mbText.setText(e.getMessage() != null ? e.getMessage() : "Check your connection");
                retryButton.setVisibility(View.VISIBLE);
            });
        } finally {
            // The keep-alive service is stopped whether the task succeeded or failed
            stopService(new Intent(this, KeepAliveService.class));
        }
    }

    private void launchGame() {
        startActivity(new Intent().setClassName(this, GAME_ACTIVITY_CLASS));
        // Finishing removes this launcher from the back stack once the game activity is started.
        finish();
    }

    private int getAppVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package; the checked exception is rethrown as an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied each time the window regains focus, because these system UI flags can be
            // cleared while focus is elsewhere.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
