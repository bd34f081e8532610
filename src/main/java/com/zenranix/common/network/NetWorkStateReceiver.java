package com.zenranix.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenranix.common.callevent.NetWorkStateEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION; posts NetWorkStateEvent with the type
 * of the connected network (ConnectivityManager.TYPE_*), or -1 when none is connected.
 */
public class NetWorkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        int state = (info != null && info.isConnected()) ? info.getType() : -1;
        EventBus.getDefault().post(new NetWorkStateEvent(state));
    }
}
