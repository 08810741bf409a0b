// Stand-in for Firebase Remote Config, which no registry here serves. Values come from
// stubs/remote_config.properties on the class path; a system property of the same name overrides
// one, so every branch of the app can be reached.
package com.google.firebase.remoteconfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Properties values = new Properties();

    private FirebaseRemoteConfig() {
        try (InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.properties")) {
            if (in != null) {
                values.load(in);
            }
        } catch (IOException ignored) {
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public String getString(String key) {
        return System.getProperty(key, values.getProperty(key, ""));
    }

    public boolean getBoolean(String key) {
        // Only "true" counts; Firebase also takes 1, yes, on.
        return Boolean.parseBoolean(getString(key).trim());
    }

    public long getLong(String key) {
        String value = getString(key).trim();
        // Non-numbers throw, unlike Firebase.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
