/*
 * Mutable value holder that pairs an API connection with a service ID and an LDU ID. Equality and
 * hash code cover all three fields, so instances can be compared or kept in sets.
 */
package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.api.ApiConnection;

public class CisApiConnection {

    private ApiConnection apiConnection;
    private String serviceId;
    private String lduId;

    public CisApiConnection(ApiConnection apiConnection, String serviceId,
            String lduId) {
        this.apiConnection = apiConnection;
        this.serviceId = serviceId;
        this.lduId = lduId;
    }

    public ApiConnection getApiConnection() {
        return apiConnection;
    }

    public void setApiConnection(ApiConnection apiConnection) {
        this.apiConnection = apiConnection;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getLduId() {
        return lduId;
    }

    public void setLduId(String lduId) {
        this.lduId = lduId;
    }

    /**
     * Standard 31-multiplier combination in which a null field adds 0. With all fields null: 31*1
     * = 31, 31*31 = 961, 961*31 = 29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((apiConnection == null) ? 0 : apiConnection.hashCode());
        result = prime * result + ((lduId == null) ? 0 : lduId.hashCode());
        result = prime * result
                + ((serviceId == null) ? 0 : serviceId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires an exact class match, so an instance of a subclass never equals a
        // CisApiConnection, and two null fields count as equal. Every field feeds the hash, so
        // changing one through a setter while the instance sits in a hash-based collection leaves
        // it filed under its old hash.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CisApiConnection other = (CisApiConnection) obj;
        if (apiConnection == null) {
            if (other.apiConnection != null) {
                return false;
            }
        } else if (!apiConnection.equals(other.apiConnection)) {
            return false;
        }
        if (lduId == null) {
            if (other.lduId != null) {
                return false;
            }
        } else if (!lduId.equals(other.lduId)) {
            return false;
        }
        if (serviceId == null) {
            if (other.serviceId != null) {
                return false;
            }
        } else if (!serviceId.equals(other.serviceId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "CisApiConnections [apiConnection=" + apiConnection
                + ", serviceId=" + serviceId + ", lduId="
                + lduId + "]";
    }

}
