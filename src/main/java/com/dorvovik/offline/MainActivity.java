/*
 * Starts the Capacitor bridge activity, then starts a background update check once the activity is
 * created.
 */
package com.dorvovik.offline;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateChecker.check(this);
    }
}
