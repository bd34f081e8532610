/*
 * Request codes for activity results and permission requests, starting at 5000; each value must
 * stay distinct so callbacks can tell them apart.
 */
package com.ixteto.cloud.maxifix.plugin.bean;

public interface RequestCode {
    int REQUEST_CODE_SCAN = 5000;
    int REQUEST_PERMISSION = 5001;
    int REQUEST_LOCATION_PERMISSION = 5002;
    int REQUEST_COMMON_SPEECH_PERMISSION = 5005;
    int REQUEST_VIDEO_PICK_CODE = 5006;
    int REQUEST_VIDEO_CAPTURE_CODE = 5007;
    int REQUEST_PHOTO_PICK_CODE = 5008;
    int REQUEST_PHOTO_CAPTURE_CODE = 5009;
}
