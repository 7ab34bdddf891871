package com.vmware.vapi.endpoint.admin.impl;

/**
 * The outcome of one configuration attempt of the endpoint: initial build or reconfiguration,
 * success, a message and when it ended (milliseconds since the epoch).
 */
public class EndpointReconfigStatus {

    private boolean reconfig;
    private boolean success;
    private String message;
    private long timestamp;

    public boolean isReconfig() {
        return reconfig;
    }

    public void setReconfig(boolean reconfig) {
        this.reconfig = reconfig;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
