package com.ixteto.cloud.maxifix.plugin.bean;

import android.os.Environment;

import java.io.File;

public interface Constant {
    String PLUGDIR = "IxtetoMaxiFixPlug";

    String ACTION_FINISH = "com.ixteto.cloud.maxifix.plugin.module.scan.finish";
    /**
     * Built once when the interface is first loaded, e.g. external storage path plus
     * "/IxtetoMaxiFixPlug/thumb".
     */
    String THUMB_DIR = Environment.getExternalStorageDirectory().getPath() + File.separator + PLUGDIR + File.separator + "thumb";
    String DIR_IMAGE = Environment.getExternalStorageDirectory().getPath() + File.separator + PLUGDIR + File.separator + "images";
}
