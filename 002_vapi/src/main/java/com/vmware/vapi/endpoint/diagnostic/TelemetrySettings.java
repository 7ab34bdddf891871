package com.vmware.vapi.endpoint.diagnostic;

import java.util.Objects;

/**
 * Where telemetry data goes: the instance id it is sent under and the telemetry endpoint URL.
 * Either may still be unknown.
 */
public class TelemetrySettings {

    private final String instanceId;
    private final String endpointUrl;

    public TelemetrySettings(String instanceId, String endpointUrl) {
        this.instanceId = instanceId;
        this.endpointUrl = endpointUrl;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getEndpointUrl() {
        return endpointUrl;
    }

    /**
     * Whether both the instance id and the endpoint URL are known.
     */
    public boolean isFullyConfigured() {
        return instanceId != null && !instanceId.isEmpty()
                && endpointUrl != null && !endpointUrl.isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceId, endpointUrl);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TelemetrySettings other = (TelemetrySettings) obj;
        return Objects.equals(instanceId, other.instanceId)
                && Objects.equals(endpointUrl, other.endpointUrl);
    }

    @Override
    public String toString() {
        return "TelemetrySettings [instanceId=" + instanceId + ", endpointUrl=" + endpointUrl + "]";
    }
}
