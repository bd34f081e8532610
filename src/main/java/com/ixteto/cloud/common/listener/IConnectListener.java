package com.ixteto.cloud.common.listener;

/**
 * Result of SystemUtil.connectWifi. Below API 29 onConnectListener tells whether the network was
 * added and enabled (the connection itself shows up later as a connectivity broadcast); from API 29
 * onConnectQListener tells whether the requested network became available.
 */
public interface IConnectListener {

    void onConnectListener(boolean success, String message);

    void onConnectQListener(boolean success, String message);
}
