/*
 * Toolbar title style parsed from JSON; getFontSize truncates the float size, so 15.9 becomes 15.
 */
package com.ixteto.cloud.maxifix.plugin.bean;

import java.io.Serializable;

public class TitleItem implements Serializable {
    public String name;
    public float fontSize;
    public float fontWeight;
    public String color;

    public int getFontSize() {
        return (int) fontSize;
    }
}
