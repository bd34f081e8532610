/*
 * Serializable holder for one media item's MIME type, duration and path, with a toString that
 * lists all three.
 */
package com.zhihu.matisse.internal.entity;

import java.io.Serializable;

public class Media implements Serializable {

    public String mimeType;

    public long duration;

    public String path;

    @Override
    public String toString() {
        return "Media{" +
                "mimeType='" + mimeType + '\'' +
                ", duration=" + duration +
                ", path='" + path + '\'' +
                '}';
    }
}
