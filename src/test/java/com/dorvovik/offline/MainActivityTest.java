/*
 * Robolectric tests for MainActivity's launch and its update check: each test starts the activity
 * through launch, which queues one manifest response on a local HTTPS server and waits for the
 * check thread. The helper then runs pending main-looper work and returns the newest AlertDialog.
 * setUp makes the server present a certificate for app-releases.example that the default
 * HttpsURLConnection factory trusts. The rotated field makes the next launch destroy the activity
 * before the manifest is served.
 */
package com.dorvovik.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.*;
import android.widget.Button;

import javax.net.ssl.*;

import okhttp3.mockwebserver.*;
import okhttp3.tls.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    // Robolectric's getInstance throws.
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Hands out a stub controller so WebView setup can proceed: settings are null and the
         * client setter does nothing.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private static final String DOWNLOAD = "https://app-releases.example/a.apk";
    /**
     * Single quotes become double quotes in launch, keeping the JSON readable inside Java strings.
     */
    private static final String NEWER = "{'versionCode': 2, 'downloadUrl': '" + DOWNLOAD + "'}";
    private final MockWebServer updateHost = new MockWebServer();
    private MainActivity activity;
    private boolean rotated;

    @Before
    public void setUp() throws Exception {
        // Registers a WebView provider package and version for code that queries the current
        // WebView package.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "135.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // One certificate both serves and is trusted, so the handshake succeeds only for the name
        // app-releases.example.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("app-releases.example").build();
        SSLSocketFactory tls = new HandshakeCertificates.Builder().heldCertificate(certificate)
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls);
        updateHost.useHttps(tls, false);
        // Port 443 is the HTTPS default, so the download URL needs no explicit port.
        updateHost.start(443);
    }

    @After
    public void tearDown() throws Exception {
        // Frees port 443 so the next test's setUp can bind it again.
        updateHost.shutdown();
    }

    // Starts MainActivity as the launcher does, then serves manifest (' for "); returns the dialog.
    private AlertDialog launch(int status, String manifest) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dorvovik.offline");
        var controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The activity is torn down before the response is queued, so any answer reaches a
        // destroyed activity.
        if (rotated) controller.pause().stop().destroy();
        updateHost.enqueue(new MockResponse().setResponseCode(status).setBody(manifest.replace('\'', '"')));
        // Only live threads are listed, so a check thread that already ended is not waited on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("dorvovik-update-check")) thread.join();
        }
        // Runs work posted to the main thread, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the newest dialog of the whole test, not just of this launch.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startBringsUpTheBridgeAndItsWebView() throws Exception {
        launch(404, "");
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertNotNull(activity.getBridge());
        WebView webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void newerBuildShowsADialogThatOpensTheDownload() throws Exception {
        AlertDialog dialog = launch(200, "{'versionCode': 2, 'versionName': '2.0', 'notes': '修正', 'downloadUrl': '" + DOWNLOAD + "'}");
        // takeRequest returns the first recorded request, here the manifest fetch.
        assertEquals("/dorvovik/latest.json", updateHost.takeRequest().getPath());
        assertEquals("棒球人生 2.0 已推出", shadowOf(dialog).getTitle());
        assertEquals("修正", shadowOf(dialog).getMessage());
        Button download = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("前往下載", download.getText());
        download.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(DOWNLOAD, opened.getDataString());
    }

    @Test
    public void onlyANewerBuildServedOverHttpsFromTheUpdateHostShowsTheDialog() throws Exception {
        // No dialog appears for a versionCode of 1, an http link, a different host, status 203 or
        // a missing versionCode.
        assertNull(launch(200, "{'versionCode': 1, 'downloadUrl': '" + DOWNLOAD + "'}"));
        assertNull(launch(200, "{'versionCode': 2, 'downloadUrl': 'http://app-releases.example/a.apk'}"));
        assertNull(launch(200, "{'versionCode': 2, 'downloadUrl': 'https://other.example/a.apk'}"));
        assertNull(launch(203, NEWER)); // 4xx fails earlier
        assertNull(launch(200, "{'downloadUrl': '" + DOWNLOAD + "'}"));
        // Without versionName and notes, the title and message fall back to fixed defaults.
        AlertDialog defaults = launch(200, NEWER);
        assertEquals("棒球人生 新版 已推出", shadowOf(defaults).getTitle());
        assertEquals("有新的版本可以下載。", shadowOf(defaults).getMessage());
        rotated = true; // destroyed before the answer
        // The same instance means the destroyed activity showed no new dialog.
        assertSame(defaults, launch(200, NEWER));
    }
}
