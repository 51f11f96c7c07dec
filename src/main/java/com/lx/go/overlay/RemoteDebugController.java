package com.lx.go.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Holds this device's pairing code for remote debugging.
 */
public class RemoteDebugController {

    private static final String PREFS = "remote_debug";
    private static final String KEY_PAIRING_CODE = "pairing_code";

    private final SharedPreferences preferences;

    public RemoteDebugController(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A 6-digit code, made on first use and kept from then on.
     */
    public synchronized String currentPairingCode() {
        String code = preferences.getString(KEY_PAIRING_CODE, "");
        if (code.isEmpty()) {
            code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
            preferences.edit().putString(KEY_PAIRING_CODE, code).apply();
        }
        return code;
    }
}
