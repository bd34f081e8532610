package io.cloud.plugmodule.silicompressor;

/**
 * A {@link VideoCompress.CompressListener} that does nothing, so a subclass overrides only the
 * callbacks it needs.
 */
public class CompressListenerImp implements VideoCompress.CompressListener {

    @Override
    public void onCompressStart() {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFail() {
    }

    @Override
    public void onProgress(float percent) {
    }
}
