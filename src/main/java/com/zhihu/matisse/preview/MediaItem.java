/*
 * Plain holder for one media entry's paths, duration, uri, mime type and selection flag.
 */
package com.zhihu.matisse.preview;

public class MediaItem {

    public String path;
    public String thumbPath;
    public int duration;
    public String uri;
    public String mimeType;
    public boolean isSelected = false;
}
