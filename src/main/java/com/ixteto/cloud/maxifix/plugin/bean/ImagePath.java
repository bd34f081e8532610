/*
 * Serializable pairing of an image path with an OcrType code; toString prints both fields.
 */
package com.ixteto.cloud.maxifix.plugin.bean;

import java.io.Serializable;

public class ImagePath implements Serializable {
    public String path;
    public int ocrType;

    @Override
    public String toString() {
        return "ImagePath{" +
                "path='" + path + '\'' +
                ", ocrType=" + ocrType +
                '}';
    }
}
