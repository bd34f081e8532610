/*
 * Turns calls from the uni side into events on the default EventBus. startCall posts a
 * StartCallEvent with every field. endCall posts an EndCallEvent with no duration. GraffitiBack
 * posts a field-less StartCallEvent first, then a GraffitiBackEvent carrying the images string.
 */
package com.zenranix.common;

import android.util.Log;

import com.zenranix.common.callevent.EndCallEvent;
import com.zenranix.common.callevent.GraffitiBackEvent;
import com.zenranix.common.callevent.StartCallEvent;

import org.greenrobot.eventbus.EventBus;

public class UniControlManagert {
    private static final String TAG = "UniControlManagert";
    public void startCall(String pinCode, int viewMediaType, int callRole, String userName, String headerUrl){
        Log.i(TAG, "startCall pinCode:"+pinCode+",type:"+viewMediaType+",callRole:"+callRole+",name:"+userName+",headerUrl:"+headerUrl);
        EventBus.getDefault().post(new StartCallEvent(pinCode,viewMediaType,callRole,userName, headerUrl));
    }

    public void endCall(){
        Log.i(TAG, "endCall from uni!");
        EventBus.getDefault().post(new EndCallEvent());
    }

    public void GraffitiBack(String images){
        Log.i(TAG, "backCall from uni!"+images);
        EventBus.getDefault().post(new StartCallEvent());
        EventBus.getDefault().post(new GraffitiBackEvent(images));
    }

    public void log(Object msg){
        Log.i(TAG, "log:"+msg);
    }
}
