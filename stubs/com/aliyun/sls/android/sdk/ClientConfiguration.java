/*
 * Stand-in for the Aliyun SLS Android SDK (not served by any registry): the client settings the app sets.
 * The stand-in sends nothing over the network, so they are only kept.
 */
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {
    public enum NetworkPolicy { WIFI_ONLY }

    private int connectionTimeout;
    private int socketTimeout;
    private int maxConcurrentRequest;
    private int maxErrorRetry;
    private boolean cachable;
    private NetworkPolicy connectType;

    public void setConnectionTimeout(int connectionTimeout) { this.connectionTimeout = connectionTimeout; }
    public void setSocketTimeout(int socketTimeout) { this.socketTimeout = socketTimeout; }
    public void setMaxConcurrentRequest(int maxConcurrentRequest) { this.maxConcurrentRequest = maxConcurrentRequest; }
    public void setMaxErrorRetry(int maxErrorRetry) { this.maxErrorRetry = maxErrorRetry; }
    public void setCachable(boolean cachable) { this.cachable = cachable; }
    public void setConnectType(NetworkPolicy connectType) { this.connectType = connectType; }
}
