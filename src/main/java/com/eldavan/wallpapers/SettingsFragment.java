/*
 * Builds the settings screen from a preference resource and attaches click listeners to its
 * options. The options cover clearing the image cache, opening the store page, sharing the app,
 * turning the automatic wallpaper changer on and off, its timing, subscribing to the notification
 * topic, the legal pages and a feedback email. Startup state comes from the default shared
 * preferences plus a separate "autoWallpaper" file that holds the change period. When rescheduling
 * the WallpaperChangerReceiver broadcast, the listeners share the alarmManager, alarmIntent and
 * wallpaperIntent fields. The drawer position and scroll state given to newInstance are unpacked
 * in w(), so w() must run before onResume unboxes menuPos.
 */
package com.eldavan.wallpapers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.r;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.eldavan.wallpapers.app.AppController;
import com.eldavan.wallpapers.app.ServerConfig;
import com.eldavan.wallpapers.net.image.CacheCleaner;
import com.eldavan.wallpapers.util.WallpaperStore;

import java.io.File;

/**
 * Preference screen that paints its root view white, keeps its instance across configuration
 * changes and restores the navigation drawer's selection when resumed.
 */
public final class SettingsFragment extends android.support.v7.preference.g {

    /**
     * Change-period code read from the "autoWallpaper" file, default 2. Codes 0 to 4 map to the
     * five timer summaries and to alarm intervals of 15 minutes, half an hour, an hour, a day and
     * a week.
     */
    private Integer period;
    /**
     * Broadcast aimed at WallpaperChangerReceiver; it is sent once right after scheduling, so the
     * wallpaper changes without waiting a full period for the first alarm.
     */
    private Intent wallpaperIntent;
    /**
     * Pending broadcast built with request code 0 and flags 0 for the same receiver intent; each
     * listener rebuilds it from scratch instead of trusting a value kept from earlier.
     */
    private PendingIntent alarmIntent;
    private AlarmManager alarmManager;
    /**
     * Choice made in the timing dialog; it is written to the "autoWallpaper" file only when Set is
     * pressed.
     */
    private Integer selectedPeriod;
    /**
     * Drawer item to highlight on resume; a negative value skips the drawer restore.
     */
    private Integer menuPos;
    /**
     * Saved layout-manager state of the drawer list, handed back to that list on resume.
     */
    private Parcelable menuGridScroll;

    public SettingsFragment() {
        super();
    }

    /**
     * Packs the drawer position and its scroll state into the arguments, so they survive fragment
     * recreation; w() reads them back under the same two keys.
     */
    public static SettingsFragment newInstance(int menuPosition, Parcelable menuGridScrollPosition) {

        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putInt("menuPos", menuPosition);
        args.putParcelable("menuGridScroll", menuGridScrollPosition);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Puts the drawer back as it was when this screen opened: the item at menuPos is
        // highlighted and the list's layout manager receives the saved scroll state. A negative
        // position skips both steps, and a null menuPos would fail on unboxing.
        if (menuPos >= 0) {
            ((MainActivity) getActivity()).navigationDrawer.highlightItem(menuPos);
            ((RecyclerView) getActivity().findViewById(R.id.drawerList)).getLayoutManager().a(menuGridScroll);
        }
    }

    // Shown when auto wallpaper is switched on without enough favorites
    private void showNoFavoritesDialog(Context context) {
        // The title reuses the favorites drawer label minus a three-character prefix; both checks
        // run in turn, so a label that starts with one prefix and then the other loses both.
        String title = context.getString(R.string.nav_drawer_favorites);
        // Drop a leading "AA-" prefix, in Latin or Cyrillic letters
        if (title.startsWith("AA-")) {
            title = title.substring(3);
        }
        if (title.startsWith("\u0410\u0410-")) {
            title = title.substring(3);
        }
        // The builder uses getContext() while the passed context only supplies the title string;
        // the single OK button just cancels the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.a(title);
        alert.a(R.drawable.star_disabled);
        alert.b(getString(R.string.noWallpaperInFavorites));
        alert.a(true);
        alert.b(getString(R.string.alert_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, int a) {
                        d.cancel();
                    }
                });
        alert.b();
    }

    // Builds the settings screen and wires up its preferences
    @Override
    public void w() {
        // Keeping the instance lets the alarm fields and the listeners below survive an activity
        // recreation together with this fragment.
        setRetainInstance(true);

        // Inflate and attach the preference screen
        if (this.a_5 == null) {
            // Inflation needs state that super.onCreate creates, so calling this earlier fails at
            // once instead of inflating into nothing.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen screen = this.a_5.a(e_3, x());
        PreferenceManager preferenceManager = this.a_5;
        boolean screenChanged;
        // The inflated screen replaces the current one only when it is a different object;
        // screenChanged records whether a swap happened so the follow-up below runs just once per
        // swap.
        if (screen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.n();
            }
            preferenceManager.c = screen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && screen != null) {
            c_3 = true;
            // Message 1 is sent only when none is already pending, so several swaps in a row queue
            // a single message.
            if (d_3 && !f_2.hasMessages(1)) {
                f_2.obtainMessage(1).sendToTarget();
            }
        }

        // getArguments() must be non-null here, so this fragment has to be created through
        // newInstance rather than the bare constructor.
        menuPos = getArguments().getInt("menuPos");
        menuGridScroll = getArguments().getParcelable("menuGridScroll");

        final Preference clearCachePref = a("pref_key_clear_mem");
        // The casts require these keys to be switch or checkbox preferences in the inflated
        // resource; any other preference class throws ClassCastException here.
        final SwitchPreferenceCompat autoSwitch = (SwitchPreferenceCompat) a("pref_key_auto");
        final Preference timerPref = a("pref_key_auto_timer");
        final CheckBoxPreference randomPref = (CheckBoxPreference) a("pref_key_auto_random");
        final CheckBoxPreference homescreenPref = (CheckBoxPreference) a("pref_key_auto_homescreen");
        final CheckBoxPreference lockscreenPref = (CheckBoxPreference) a("pref_key_auto_lockscreen");
        final Preference notificationPref = a("pref_key_notification");
        final CheckBoxPreference lightPref = (CheckBoxPreference) a("pref_key_light");
        final CheckBoxPreference soundPref = (CheckBoxPreference) a("pref_key_sound");
        final Preference rateAppPref = a("pref_key_rateapp");
        final Preference recommendPref = a("pref_key_recommend");
        final Preference feedbackPref = a("pref_key_feedback");
        final Preference termsPref = a("pref_key_terms");
        final Preference privacyPref = a("pref_key_privacy");
        final Preference versionPref = a("pref_key_version");

        // The store is consulted when auto wallpaper is switched on, to count the favorites before
        // anything is scheduled.
        final WallpaperStore wallpaperStore = new WallpaperStore(getContext());
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both flags default to false, so before anything is stored the notification and
        // auto-wallpaper dependants get the false calls.
        Boolean notification = prefs.getBoolean("pref_key_notification", false);
        Boolean auto = prefs.getBoolean("pref_key_auto", false);

        if (notification) {
            lightPref.a(true);
            soundPref.a(true);
        } else {
            lightPref.a(false);
            soundPref.a(false);
        }

        if (auto) {
            timerPref.a(true);
            randomPref.a(true);
            homescreenPref.a(true);
            lockscreenPref.a(true);
            autoSwitch.b(getString(R.string.pref_summary_auto_on));
        } else {
            timerPref.a(false);
            randomPref.a(false);
            homescreenPref.a(false);
            lockscreenPref.a(false);
            autoSwitch.b(getString(R.string.pref_summary_auto_off));
        }

        // The home and lock screen options receive true only on API 24 (Android N) and later, the
        // release that added separate lock screen wallpapers, and false on older systems.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            homescreenPref.b(true);
            lockscreenPref.b(true);
        } else {
            homescreenPref.b(false);
            lockscreenPref.b(false);
        }

        // The period defaults to 2, the hourly choice, when nothing is stored; a code outside 0 to
        // 4 matches no case, so the timer summary is left as inflated.
        period = getActivity().getSharedPreferences("autoWallpaper", 0).getInt("period", 2);

        switch (period) {
            case 0:
                timerPref.a(getString(R.string.pref_summary_auto_timer0));
                break;
            case 1:
                timerPref.a(getString(R.string.pref_summary_auto_timer1));
                break;
            case 2:
                timerPref.a(getString(R.string.pref_summary_auto_timer2));
                break;
            case 3:
                timerPref.a(getString(R.string.pref_summary_auto_timer3));
                break;
            case 4:
                timerPref.a(getString(R.string.pref_summary_auto_timer4));
                break;
        }

        // Clear cache
        clearCachePref.l = new Preference.d() {
            @Override
            public boolean a() {
                // The cache is cleared only after the user confirms; the "wallpapers" cache
                // directory comes from AppController, clear() runs on it, and a short toast
                // follows.
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.a(getString(R.string.clear_cache_title));
                alert.b(getString(R.string.clear_cache));
                alert.a(true);
                alert.a(getString(R.string.alert_CLEAR), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface d, int a) {
                        File cacheFile = AppController.getCacheFile(getActivity().getApplicationContext(), "wallpapers");
                        new CacheCleaner(cacheFile).clear();
                        Toast.makeText(getActivity(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
                    }
                });
                alert.b(getString(R.string.alert_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, int a) {
                                d.cancel();
                            }
                        });
                alert.b();
                return true;
            }
        };

        // App rate
        rateAppPref.l = new Preference.d() {
            @Override
            public boolean a() {
                // The market: scheme targets an installed store app. When no activity handles it,
                // ActivityNotFoundException leads to the https store page for the same package,
                // which a browser can open.
                Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags start the store in a separate task and keep it out of the history
                // stack, so returning leads back to this screen.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName())));
                }
                return true;
            }
        };

        // App recommend
        recommendPref.l = new Preference.d() {
            @Override
            public boolean a() {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the localized invitation, the app name and the https store
                // link for this package, joined by single spaces.
                String recommendMessage = getString(R.string.recommend_text) + " " + getString(R.string.app_name) + " " +
                        "https://play.google.com/store/apps/details?id=" + getActivity().getApplicationContext().getPackageName();
                sendIntent.putExtra(Intent.EXTRA_TEXT, recommendMessage);
                sendIntent.setType("text/plain");
                // Request code 101 separates this chooser from the feedback chooser, which uses
                // 100.
                startActivityForResult(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)), 101);
                return true;
            }
        };

        // Auto Wallpaper
        autoSwitch.l = new Preference.d() {
            @Override
            public boolean a() {
                // The branch follows the value stored under pref_key_auto when the click is
                // handled, not a flag kept in this fragment.
                if (prefs.getBoolean("pref_key_auto", false)) {
                    timerPref.a(true);
                    randomPref.a(true);
                    homescreenPref.a(true);
                    lockscreenPref.a(true);
                    autoSwitch.b(getString(R.string.pref_summary_auto_on));
                    // At least two favorites are needed. With a null list, zero or one favorite,
                    // the true calls just made are repeated with false, the summary returns to
                    // off, the dialog explains why, and no alarm is set.
                    if (wallpaperStore.getFavorites() == null || wallpaperStore.getFavorites().size() <= 1) {
                        autoSwitch.g(false);
                        timerPref.a(false);
                        randomPref.a(false);
                        homescreenPref.a(false);
                        lockscreenPref.a(false);
                        autoSwitch.b(getString(R.string.pref_summary_auto_off));
                        showNoFavoritesDialog(getContext());
                    } else {
                        // The period is read again here because the timing dialog may have changed
                        // it since w() ran.
                        period = getActivity().getSharedPreferences("autoWallpaper", 0).getInt("period", 2);
                        Intent changerIntent = new Intent(getContext(), WallpaperChangerReceiver.class);
                        alarmIntent = PendingIntent.getBroadcast(getContext(), 0, changerIntent, 0);
                        wallpaperIntent = changerIntent;
                        // Reset alarm
                        alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                        if (alarmManager != null) {
                            alarmManager.cancel(alarmIntent);
                        }
                        // A matching PendingIntent with the same intent and request code 0 is
                        // returned by getBroadcast, so the cancel above removes any alarm set
                        // earlier. cancel() then invalidates that object, which is why a fresh one
                        // is fetched before scheduling.
                        alarmIntent.cancel();
                        alarmIntent = PendingIntent.getBroadcast(getContext(), 0, changerIntent, 0);
                        // Set wallpaper immediately
                        getContext().sendBroadcast(wallpaperIntent);

                        // Example: period 3 sets the first broadcast one day (86,400,000 ms) after
                        // the current elapsed time and repeats daily, while 4 uses seven times
                        // that, 604,800,000 ms. ELAPSED_REALTIME_WAKEUP counts from boot including
                        // sleep and wakes the device.
                        if (period == 0) {
                            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
                        } else if (period == 1) {
                            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
                        } else if (period == 2) {
                            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, alarmIntent);
                        } else if (period == 3) {
                            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmIntent);
                        } else if (period == 4) {
                            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, alarmIntent);
                        }
                    }

                } else {
                    // Turning the option off only cancels: the same intent and request code locate
                    // the scheduled alarm, and no wallpaper broadcast is sent.
                    timerPref.a(false);
                    randomPref.a(false);
                    homescreenPref.a(false);
                    lockscreenPref.a(false);
                    autoSwitch.b(getString(R.string.pref_summary_auto_off));
                    Intent changerIntent = new Intent(getContext(), WallpaperChangerReceiver.class);
                    alarmIntent = PendingIntent.getBroadcast(getContext(), 0, changerIntent, 0);
                    wallpaperIntent = changerIntent;
                    // Reset alarm
                    alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        alarmManager.cancel(alarmIntent);
                    }
                    alarmIntent.cancel();
                    alarmIntent = PendingIntent.getBroadcast(getContext(), 0, changerIntent, 0);
                }
                return true;
            }
        };

        // Auto Wallpaper timing
        timerPref.l = new Preference.d() {
            @Override
            public boolean a() {

                String autoWallpaperTimingDialogTitle = getString(R.string.pref_title_auto_timing);
                // The label order must match the period codes, because the clicked index is stored
                // directly as the period and drives the switch in the Set handler.
                final CharSequence[] periodLabels = {
                        getString(R.string.pref_summary_auto_timer0),
                        getString(R.string.pref_summary_auto_timer1),
                        getString(R.string.pref_summary_auto_timer2),
                        getString(R.string.pref_summary_auto_timer3),
                        getString(R.string.pref_summary_auto_timer4)};

                int storedPeriod = getActivity().getSharedPreferences("autoWallpaper", 0).getInt("period", 2);
                // Start from the preselected choice so "Set" works without a new selection
                selectedPeriod = storedPeriod;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.a(autoWallpaperTimingDialogTitle);
                builder.a(true);
                builder.a(periodLabels, storedPeriod,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A click only records the choice; nothing is saved or rescheduled
                                // until Set.
                                selectedPeriod = which;
                            }
                        });
                builder.a(getString(R.string.alert_SET),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, int a) {
                                SharedPreferences mSharedPreferences = getActivity().getSharedPreferences("autoWallpaper", 0);
                                SharedPreferences.Editor uEditor = mSharedPreferences.edit();
                                // Clear all preferences
                                uEditor.clear();
                                // Put new period value in preferences
                                uEditor.putInt("period", selectedPeriod);
                                // The whole "autoWallpaper" file is cleared first, so after Set
                                // the period is its only key; commit() writes synchronously before
                                // the alarm is rebuilt.
                                uEditor.commit();
                                // Rescheduling follows the same cancel-and-recreate sequence as
                                // the auto switch, then the timer summary is set to the label for
                                // the chosen code.
                                Intent changerIntent = new Intent(getContext(), WallpaperChangerReceiver.class);
                                alarmIntent = PendingIntent.getBroadcast(getContext(), 0, changerIntent, 0);
                                wallpaperIntent = changerIntent;
                                // Reset alarm
                                alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
                                if (alarmManager != null) {
                                    alarmManager.cancel(alarmIntent);
                                }
                                alarmIntent.cancel();
                                alarmIntent = PendingIntent.getBroadcast(getContext(), 0, changerIntent, 0);
                                // Set wallpaper immediately
                                getContext().sendBroadcast(wallpaperIntent);

                                if (selectedPeriod == 0) {
                                    timerPref.a(getString(R.string.pref_summary_auto_timer0));
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
                                } else if (selectedPeriod == 1) {
                                    timerPref.a(getString(R.string.pref_summary_auto_timer1));
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
                                } else if (selectedPeriod == 2) {
                                    timerPref.a(getString(R.string.pref_summary_auto_timer2));
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, alarmIntent);
                                } else if (selectedPeriod == 3) {
                                    timerPref.a(getString(R.string.pref_summary_auto_timer3));
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, alarmIntent);
                                } else if (selectedPeriod == 4) {
                                    timerPref.a(getString(R.string.pref_summary_auto_timer4));
                                    alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY * 7, AlarmManager.INTERVAL_DAY * 7, alarmIntent);
                                }
                            }
                        });
                builder.b(getString(R.string.alert_CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface d, int a) {
                                d.cancel();
                            }
                        }
                );
                builder.b();

                return true;
            }
        };

        // Auto Wallpaper Settings Homescreen
        homescreenPref.l = new Preference.d() {
            @Override
            public boolean a() {
                // With nothing stored yet, home reads as true and lock as false.
                boolean home = prefs.getBoolean("pref_key_auto_homescreen", true);
                boolean lock = prefs.getBoolean("pref_key_auto_lockscreen", false);
                // The two target listeners mirror each other: each checks the other target's
                // stored flag, calls its own preference when that flag is off, and passes true to
                // the other preference when its own stored flag is on.
                if (!lock) {
                    homescreenPref.g(true);
                    homescreenPref.a(false);
                }
                if (home) {
                    lockscreenPref.a(true);
                }
                return true;
            }
        };

        // Auto Wallpaper Settings Lockscreen
        lockscreenPref.l = new Preference.d() {
            @Override
            public boolean a() {
                boolean home = prefs.getBoolean("pref_key_auto_homescreen", true);
                boolean lock = prefs.getBoolean("pref_key_auto_lockscreen", false);
                if (!home) {
                    lockscreenPref.g(true);
                    lockscreenPref.a(false);
                }
                if (lock) {
                    homescreenPref.a(true);
                }
                return true;
            }
        };

        // Application notifications customization
        notificationPref.l = new Preference.d() {
            @Override
            public boolean a() {
                Boolean messages = prefs.getBoolean("pref_key_notification", false);
                // The subscription follows the stored flag: on subscribes to the "newphotos"
                // topic, and off runs the topic-format check and then passes "U!" plus the topic
                // to the instance id.
                if (messages) {
                    lightPref.a(true);
                    soundPref.a(true);
                    FirebaseMessaging.getInstance().subscribeToTopic("newphotos");
                } else {
                    lightPref.a(false);
                    soundPref.a(false);
                    // Unsubscribe from the topic
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    String topic = "newphotos";
                    if ("newphotos".startsWith("/topics/")) {
                        Log.w("FirebaseMessaging",
                                "Format /topics/topic-name is deprecated. Only 'topic-name' should be used in unsubscribeFromTopic.");
                        topic = "newphotos".substring(8);
                    }
                    // A topic name failing the pattern throws IllegalArgumentException;
                    // "newphotos" is nine letters, so it matches [a-zA-Z0-9-_.~%]{1,900} and
                    // passes.
                    if (topic == null || !FirebaseMessaging.a.matcher(topic).matches()) {
                        throw new IllegalArgumentException("Invalid topic name: " + topic
                                + " does not match the allowed format [a-zA-Z0-9-_.~%]{1,900}");
                    }
                    FirebaseInstanceId instanceId = messaging.b;
                    instanceId.a("U!" + topic);
                }
                return true;
            }
        };

        // Terms and conditions
        termsPref.l = new Preference.d() {
            @Override
            public boolean a() {
                // Both legal pages are created with this fragment's drawer position and scroll
                // state and then handed to a fragment transaction from the activity.
                r fragmentManager = getActivity().b().a();
                fragmentManager.a(TermsFragment.newInstance(menuPos, menuGridScroll)).a().c();
                return true;
            }
        };

        // Privacy policy
        privacyPref.l = new Preference.d() {
            @Override
            public boolean a() {
                r fragmentManager = getActivity().b().a();
                fragmentManager.a(PrivacyPolicyFragment.newInstance(menuPos, menuGridScroll)).a().c();
                return true;
            }
        };

        // Email app feedback
        feedbackPref.l = new Preference.d() {
            @Override
            public boolean a() {
                Intent email = new Intent(android.content.Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.subject));
                String text = getString(R.string.mail_message);
                SharedPreferences settings = getActivity().getSharedPreferences("sharedREGION", 0);
                // The literal string "null" is the default when no region is stored; it is treated
                // like a real null, so the body then ends its server line with "Server : " and
                // nothing after it.
                String server = settings.getString("regionLocation", "null");
                if (server == null || server.equals("null")) {
                    server = "";
                }
                // After three blank lines the body lists the manufacturer, model, OS release,
                // server and locale, one per line.
                email.putExtra(Intent.EXTRA_TEXT, text + "\n\n\n" + "\n" + "Device Info:" + "\n" + Build.MANUFACTURER +
                        "\n" + Build.MODEL + "\n" + Build.VERSION.RELEASE + "\n" + "Server : " + server +
                        "\n" + "Locale : " + ServerConfig.language);
                // The rfc822 type narrows the chooser toward email apps; request code 100 keeps
                // this result apart from the share's 101.
                email.setType("message/rfc822");
                startActivityForResult(Intent.createChooser(email, getResources().getText(R.string.send_to)), 100);
                return true;
            }
        };

        // App version
        versionPref.a(getString(R.string.pref_summary_version) + " 1.4.5");

    }
}
