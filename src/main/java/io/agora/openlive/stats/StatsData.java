package io.agora.openlive.stats;

/**
 * Stats of one user's video cell; toString gives the text the overlay shows.
 */
public abstract class StatsData {
    private int uid;
    private int width;
    private int height;
    private int framerate;
    private String recvQuality;
    private String sendQuality;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public void setRecvQuality(String recvQuality) {
        this.recvQuality = recvQuality;
    }

    public void setSendQuality(String sendQuality) {
        this.sendQuality = sendQuality;
    }

    /** First line of every cell: "640x360 15fps". */
    protected String videoLine() {
        return width + "x" + height + " " + framerate + "fps";
    }

    /** Quality line; null qualities (no network report yet) show as "-". */
    protected String qualityLine() {
        return "Quality send/recv: " + (sendQuality == null ? "-" : sendQuality)
                + "/" + (recvQuality == null ? "-" : recvQuality);
    }
}
