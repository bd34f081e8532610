package com.ixteto.cloud.maxifix.plugin.ui.camera;

/**
 * Recording events of a camera view.
 */
public interface ICaptureVideoListener {

    void onRecordStart();

    void onRecordStop(String path);

    void onRecordCancel(String path);

    void onRecordFailed(String message);
}
