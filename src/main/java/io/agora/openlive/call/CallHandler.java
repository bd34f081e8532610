/*
 * Callbacks through which CallPresenter ends a call or hands back graffiti images.
 */
package io.agora.openlive.call;

public interface CallHandler extends BaseInterface{
    void joinCall();

    void endCall();

    /**
     * The presenter's countdown calls this with type 3 when the timer runs out.
     */
    void endCall(int type);

    //涂鸦后回调
    void GraffitiBack(String images);


}
