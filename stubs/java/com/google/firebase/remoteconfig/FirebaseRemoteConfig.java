// Stand-in for Firebase Remote Config (shrunken member names as the app calls them).
// Fetches from a local .properties file named by System property "remoteconfig.source";
// the activated config persists in the app's SharedPreferences "com.google.firebase.remoteconfig.activated".
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.internal.firebase_remote_config.zzep;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class FirebaseRemoteConfig {

    private static final String SOURCE_PROPERTY = "remoteconfig.source";
    private static final String ACTIVATED_PREFS = "com.google.firebase.remoteconfig.activated";

    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "remote-config-fetch");
            t.setDaemon(true);
            return t;
        }
    });

    private static FirebaseRemoteConfig instance;

    private final Application app;
    private volatile Map<String, String> defaults = new HashMap<String, String>();

    /** Runs work on the main thread. */
    public final Executor c = new Executor() {
        @Override
        public void execute(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    };
    /** Fetched, not yet activated config (in memory). */
    public final Store d;
    /** Activated config (persisted). */
    public final Store e;
    public final Fetcher g = new Fetcher();
    public final Values h = new Values();
    /**
     * Developer mode is always false here; in the library it can be switched on through config
     * settings.
     */
    public final Settings i = new Settings(false);

    private FirebaseRemoteConfig(Application app) {
        this.app = app;
        this.d = new Store(null);
        this.e = new Store(app == null ? null : app.getSharedPreferences(ACTIVATED_PREFS, Context.MODE_PRIVATE));
    }

    /** The one instance for the current Application (re-created when the Application changes). */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) instance = new FirebaseRemoteConfig(current);
        return instance;
    }

    public static FirebaseRemoteConfig a() {
        return getInstance();
    }

    /** Replaces the in-app defaults; values are kept as strings. */
    public void a(Map<String, Object> newDefaults) {
        Map<String, String> copy = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : newDefaults.entrySet()) {
            if (entry.getValue() != null) copy.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        defaults = copy;
    }

    /** Active config first, then defaults, else "". */
    public String getString(String key) {
        zzep active = e.zzco();
        if (active != null) {
            String value = active.zzcr().get(key);
            if (value != null) return value;
        }
        String value = defaults.get(key);
        return value != null ? value : "";
    }

    public String a(String key) {
        return getString(key);
    }

    /** Holds one config; backed by SharedPreferences when given, else in memory. */
    public static final class Store {
        private final SharedPreferences prefs;
        private zzep memory;

        Store(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        /** The held config, or null when none. */
        public synchronized zzep zzco() {
            if (prefs == null) return memory;
            Map<String, ?> all = prefs.getAll();
            if (all.isEmpty()) return null;
            Map<String, String> values = new HashMap<String, String>();
            for (Map.Entry<String, ?> entry : all.entrySet()) values.put(entry.getKey(), String.valueOf(entry.getValue()));
            return new zzep(values);
        }

        /** Replaces the held config (null clears it); the returned Task is already complete. */
        public synchronized Task<zzep> zzb(zzep config) {
            if (prefs == null) {
                memory = config;
            } else {
                SharedPreferences.Editor editor = prefs.edit().clear();
                if (config != null) {
                    for (Map.Entry<String, String> entry : config.zzcr().entrySet()) editor.putString(entry.getKey(), entry.getValue());
                }
                editor.commit();
            }
            Task<zzep> done = new Task<zzep>();
            done.setResult(config);
            return done;
        }
    }

    /** Reads the config source off the main thread. */
    public static final class Fetcher {
        Fetcher() {
        }

        /**
         * developerMode is ignored, and every call reads the file again with no cache or
         * throttling, unlike the library, whose fetches respect a cache expiry.
         */
        public Task<zzep> zza(boolean developerMode) {
            final Task<zzep> task = new Task<zzep>();
            final String path = System.getProperty(SOURCE_PROPERTY);
            BACKGROUND.execute(new Runnable() {
                @Override
                public void run() {
                    if (path == null) {
                        task.setException(new IllegalStateException("System property " + SOURCE_PROPERTY + " is not set"));
                        return;
                    }
                    Properties props = new Properties();
                    try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
                        props.load(reader);
                    } catch (Exception ex) {
                        task.setException(ex);
                        return;
                    }
                    Map<String, String> values = new HashMap<String, String>();
                    for (String name : props.stringPropertyNames()) values.put(name, props.getProperty(name));
                    task.setResult(new zzep(values));
                }
            });
            return task;
        }
    }

    /** Typed reads with the same lookup as getString. */
    public final class Values {
        Values() {
        }

        public boolean getBoolean(String key) {
            // Only "true" (any case, trimmed) counts as true here; the library also accepts values
            // such as "1", "yes", "on", "t" and "y".
            return "true".equalsIgnoreCase(getString(key).trim());
        }
    }

    public static final class Settings {
        private final boolean developerMode;

        Settings(boolean developerMode) {
            this.developerMode = developerMode;
        }

        public boolean isDeveloperModeEnabled() {
            return developerMode;
        }
    }
}
