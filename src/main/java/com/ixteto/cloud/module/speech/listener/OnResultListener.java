/*
 * Callback interface that delivers one string result through onResult.
 */
package com.ixteto.cloud.module.speech.listener;

public interface OnResultListener {

	void onResult(String result);
}
