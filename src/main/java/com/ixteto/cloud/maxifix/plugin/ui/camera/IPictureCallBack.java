package com.ixteto.cloud.maxifix.plugin.ui.camera;

/**
 * Told when a photo has been saved. Called on the worker thread that wrote the file.
 */
public interface IPictureCallBack {

    /**
     * @param path the saved JPEG file
     * @param uuid the MD5 used as the file name
     */
    void onPicture(String path, String uuid);
}
