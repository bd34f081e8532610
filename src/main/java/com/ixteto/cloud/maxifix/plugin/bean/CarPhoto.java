/*
 * Serializable record for one media item: its url, path, thumbnail path, time in mills, duration,
 * mime type, and selection and progress flags that start false.
 */
package com.ixteto.cloud.maxifix.plugin.bean;

import java.io.Serializable;

public class CarPhoto implements Serializable {
    public String url;
    public String path;
    public long mills;
    public boolean isSelected = false;
    public boolean isProgress = false;
    public String thumbPath;
    public String uuid;
    public int duration;
    public String mimeType;
}
