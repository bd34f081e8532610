/*
 * Serializable scan parameters holding only a title.
 */
package com.ixteto.cloud.maxifix.plugin.bean;

import java.io.Serializable;

public class ScanParam implements Serializable {
    public String title;
}
