/*
 * Integer codes for kinds of recognition, numbered 0 to 6, with 0 the default.
 */
package com.ixteto.cloud.maxifix.plugin.bean;

public interface OcrType {
    int TYPE_DEFAULT = 0;
    int TYPE_VIN = 1;
    int TYPE_PLATE_NO = 2;
    int TYPE_DTC = 3;
    int TYPE_DRIVING_LICENSE = 4;
    int TYPE_BAR_CODE = 5;
    int TYPE_QR_CODE = 6;
}
