package com.dorvovik.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.*;

import com.getcapacitor.CapacitorWebView;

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
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "135.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    // Starts MainActivity as the launcher does and waits for its update check.
    private void launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dorvovik.offline");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("dorvovik-update-check")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBringsUpTheBridgeAndItsWebView() throws Exception {
        launch();
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertNotNull(activity.getBridge());
        WebView webView = activity.findViewById(com.getcapacitor.android.R.id.webview);
        assertTrue(webView instanceof CapacitorWebView);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }
}
