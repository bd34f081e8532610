/*
 * Toolbar button description that ToolbarComponent parses with Gson from the leftData and
 * rightData JSON arrays. Each item carries a type, text, id, color, font weight and size, and an
 * icon source.
 */
package com.ixteto.cloud.maxifix.plugin.bean;

import android.text.TextUtils;

public class ToolBarItem {
    public int type;
    public String des;
    public String id;
    public String color;
    public int fontWeight;
    public int fontSize;
    public String iconSrc;

    public String getDesc() {
        // Null and empty des both map to "", so callers that use getDesc never receive null;
        // toString prints the field under the label desc.
        if (TextUtils.isEmpty(des)) {
            return "";
        }
        return des;
    }

    public int getFontSize() {
        return fontSize;
    }

    @Override
    public String toString() {
        return "ToolBarItem{" +
                "type=" + type +
                ", desc='" + des + '\'' +
                ", id='" + id + '\'' +
                ", color='" + color + '\'' +
                ", fontWeight=" + fontWeight +
                ", fontSize=" + fontSize +
                ", iconSrc='" + iconSrc + '\'' +
                '}';
    }
}
