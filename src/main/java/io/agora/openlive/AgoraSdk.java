/*
 * Holds the process-wide Agora RTC engine, its global EngineConfig, the event handler that fans
 * engine callbacks out to registered EventHandlers, and the StatsManager. init must run first: it
 * stores the Application, creates and configures the engine, loads saved preferences into the
 * config, subscribes to EventBus, and registers a connectivity receiver and an activity-lifecycle
 * watcher. A StartCallEvent posted on EventBus copies its fields into the shared config and opens
 * CallActivity, which reads that config back. destroy undoes the engine, EventBus and receiver
 * setup.
 */
package io.agora.openlive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.zenranix.common.callevent.StartCallEvent;
import com.zenranix.common.flash.FlashLightManager;
import com.zenranix.common.network.NetWorkStateReceiver;

import io.agora.openlive.activities.CallActivity;
import io.agora.openlive.rtc.AgoraEventHandler;
import io.agora.openlive.rtc.EngineConfig;
import io.agora.openlive.rtc.EventHandler;
import io.agora.openlive.stats.StatsManager;
import io.agora.openlive.utils.FileUtil;
import io.agora.openlive.utils.PrefManager;
import io.agora.rtc.RtcEngine;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AgoraSdk {
    /**
     * Static, so getApplication works before getInstance is called; it stays null until init runs,
     * and startCall and gotoUnipageActivity check for that.
     */
    private static Application application;
    private static AgoraSdk agoraSdk;
    private EngineConfig mGlobalConfig = new EngineConfig();
    private RtcEngine mRtcEngine;
    private AgoraEventHandler mHandler = new AgoraEventHandler();
    private StatsManager mStatsManager = new StatsManager();
    private NetWorkStateReceiver netWorkStateReceiver;

    private AgoraSdk() {
    }

    /**
     * Synchronized so two threads racing on the first call still share one instance; init itself
     * is not guarded and should be called once.
     */
    public static synchronized AgoraSdk getInstance() {
        if (agoraSdk == null) {
            agoraSdk = new AgoraSdk();
        }
        return agoraSdk;
    }

    /**
     * Calling this a second time would create a second engine and register with EventBus again,
     * which throws for an already-registered subscriber.
     */
    public void init(Application app) {
        application = app;
        initConfig();

    }

    public static Application getApplication() {
        return application;
    }

    /**
     * 初始化声网媒体配置，需要在调用到类时必须配置，
     * 最好是在application的oncreat中初始化引擎模块
     */
    private void initConfig() {
        try {
            // If creation or any setup call throws, the catch only prints it and mRtcEngine may
            // stay null or half configured, while the preference, receiver and lifecycle setup
            // below still runs.
            mRtcEngine = RtcEngine.create(application, application.getString(R.string.private_app_id), mHandler);
            // Sets the channel profile of the Agora RtcEngine.
            // CHANNEL_PROFILE_COMMUNICATION(0): (Default) The Communication profile.
            // Use this profile in one-on-one calls or group calls, where all users can talk freely.
            // CHANNEL_PROFILE_LIVE_BROADCASTING(1): The Live-Broadcast profile. Users in a live-broadcast
            // channel have a role as either broadcaster or audience. A broadcaster can both send and receive streams;
            // an audience can only receive streams.
            mRtcEngine.setChannelProfile(1);
            // Enables video module.
            mRtcEngine.enableVideo();
            // Sets log file.
            mRtcEngine.setLogFile(FileUtil.initializeLogFile(application));
            mRtcEngine.setParameters("{\"che.audio.opensl\":false}");
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences pref = PrefManager.getPreferences(application);
        // Index 2 is used when no value was ever saved; CallActivity uses this value as an index
        // into Constants.VIDEO_DIMENSIONS, so a saved value must stay within that array.
        mGlobalConfig.setVideoDimenIndex(pref.getInt(
                "pref_profile_index", 2
        ));

        // One saved flag drives both the config's display flag and whether the StatsManager
        // collects data at all.
        boolean showStats = pref.getBoolean("pref_enable_stats", false);
        mGlobalConfig.setIfShowVideoStats(showStats);
        mStatsManager.enableStats(showStats);

        mGlobalConfig.setMirrorLocalIndex(pref.getInt("pref_mirror_local", 0));
        mGlobalConfig.setMirrorRemoteIndex(pref.getInt("pref_mirror_remote", 0));
        mGlobalConfig.setMirrorEncodeIndex(pref.getInt("pref_mirror_encode", 0));
        // Registers this object for @Subscribe methods, so startCall only fires after init;
        // destroy unregisters it.
        EventBus.getDefault().register(this);
        FlashLightManager.getInstance().init(application);
        netWorkStateReceiver = new NetWorkStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver must stay referenced in a field because destroy needs the same instance to
        // unregister it.
        application.registerReceiver(netWorkStateReceiver, intentFilter);
        callbacks = new ActivityLifecycleCallbackWrapper();
        application.registerActivityLifecycleCallbacks(callbacks);
    }

    public EngineConfig engineConfig() {
        return mGlobalConfig;
    }

    public RtcEngine rtcEngine() {
        return mRtcEngine;
    }

    public StatsManager statsManager() {
        return mStatsManager;
    }

    public void registerEventHandler(EventHandler handler) {
        mHandler.addHandler(handler);
    }

    public void removeEventHandler(EventHandler handler) {
        mHandler.removeHandler(handler);
    }

    @Subscribe
    public void startCall(StartCallEvent startCallEvent) {
        Logger.i("startCall startCallEvent:" + startCallEvent);
        if (application != null && startCallEvent != null) {
            mGlobalConfig.setChannelName(startCallEvent.getPinCode());
            mGlobalConfig.setmViewMediaType(startCallEvent.getViewMediaType());
            mGlobalConfig.setCallRole(startCallEvent.getCallRole());
            mGlobalConfig.setUserName(startCallEvent.getUserName());
            mGlobalConfig.setHeaderUrl(startCallEvent.getHeaderUrl());
            final Intent intent = new Intent(application, CallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        } else {
            Logger.e("startCall application is null!");
        }
    }

    /**
     * Opens the activity named by the class-name string; any exception, such as that class not
     * being in the app, is swallowed and nothing else happens.
     */
    public void gotoUnipageActivity() {
        Logger.i("gotoUnipageActivity");
        if (application == null) {
            Logger.e("startCall application is null!");
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName(application, "io.dcloud.PandoraEntryActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        } catch (Exception mE) {

        }
    }

    /**
     * Needs init to have run; unregisterReceiver throws if the receiver is not registered, so this
     * should be called only once.
     */
    public void destroy() {
        RtcEngine.destroy();
        EventBus.getDefault().unregister(this);
        application.unregisterReceiver(netWorkStateReceiver);
    }

    /**
     * Assigned in initConfig and kept here so the registered callbacks object stays referenced.
     */
    ActivityLifecycleCallbackWrapper callbacks;

    /**
     * Tracks the last activity whose state was saved, and brings CallActivity back when the
     * PandoraEntryActivity class starts while a saved CallActivity has not yet been destroyed.
     */
    public class ActivityLifecycleCallbackWrapper implements Application.ActivityLifecycleCallbacks {
        private static final String TAG = "LifecycleCallback";
        /**
         * Holds a simple class name; the empty string means no saved activity is recorded.
         */
        String currentOnSaveActivity = "";

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.i(TAG, "onActivityCreated" + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.i(TAG, "onActivityStarted" + activity.getClass().getSimpleName());
            if (!TextUtils.isEmpty(currentOnSaveActivity)) {
                // Matches on simple names only, so any class with these simple names triggers the
                // relaunch, and the check repeats on each start until CallActivity is destroyed.
                if (currentOnSaveActivity.equals("CallActivity") && activity.getClass().getSimpleName().equals("PandoraEntryActivity")) {
                    try {
                        Intent intent = new Intent(activity, CallActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        application.startActivity(intent);
                    } catch (Exception mE) {

                    }

                }
            }


        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i(TAG, "onActivityResumed" + activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i(TAG, "onActivitySaveInstanceState" + activity.getClass().getSimpleName());
            // Overwritten on every save, so only the most recent activity to save state is
            // remembered.
            currentOnSaveActivity = activity.getClass().getSimpleName();
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed" + activity.getClass().getSimpleName());
            // Clearing the name here stops a finished call from being reopened the next time the
            // entry activity starts.
            if (activity.getClass().getSimpleName().equals("CallActivity")) {
                currentOnSaveActivity = "";
            }

        }
    }
}
