/*
 * Fetches a JSON release manifest on a background thread. If the manifest announces a higher
 * version code than the installed package, it shows a dialog offering to open the manifest's
 * download link. Network reads and parsing stay off the UI thread, and only the dialog is posted
 * back through runOnUiThread. A non-200 response, a missing field, an older version or a link that
 * is not HTTPS on the update host ends the check quietly.
 */
package com.dorvovik.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class UpdateChecker {
    private static final String MANIFEST_URL = "https://app-releases.example/dorvovik/latest.json";

    private UpdateChecker() {}

    static void check(Activity activity) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                connection.setRequestProperty("Accept", "application/json");
                // Any final status other than 200 ends the check without a prompt.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }

                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine drops line breaks, so lines are joined without separators,
                        // which JSON between tokens does not need.
                        text.append(line);
                    }
                }

                JSONObject update = new JSONObject(text.toString());
                // getLong throws if versionCode is absent or not numeric, and the outer catch
                // swallows that.
                long latestVersionCode = update.getLong("versionCode");
                // Equal versions show nothing; for example, manifest 12 against installed 12
                // returns here.
                if (latestVersionCode <= currentVersionCode(activity)) {
                    return;
                }

                // The fallback title and notes are used when the manifest omits these fields.
                String versionName = update.optString("versionName", "新版");
                String notes = update.optString("notes", "有新的版本可以下載。");
                Uri downloadUrl = Uri.parse(update.getString("downloadUrl"));
                // Only offer downloads served over HTTPS from the update host.
                if (!"https".equalsIgnoreCase(downloadUrl.getScheme())
                        || !"app-releases.example".equalsIgnoreCase(downloadUrl.getHost())) {
                    return;
                }

                // The dialog must be built on the UI thread.
                activity.runOnUiThread(() -> {
                    // The activity may have closed while the request was running, and showing a
                    // dialog on it then would fail.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("棒球人生 " + versionName + " 已推出")
                            .setMessage(notes)
                            .setNegativeButton("稍後", null)
                            .setPositiveButton("前往下載", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, downloadUrl)))
                            .show();
                });
            } catch (Exception ignored) {
                // Update check failures are ignored.
            } finally {
                // Disconnect runs on every path, including the early returns.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "dorvovik-update-check").start();
    }

    private static long currentVersionCode(Activity activity) throws Exception {
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // getLongVersionCode exists only from API 28, so older devices read the int versionCode
        // field instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }
}
