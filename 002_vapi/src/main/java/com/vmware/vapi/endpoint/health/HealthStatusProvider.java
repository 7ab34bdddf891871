/*
 * Supplies one StatusInfo on demand for health aggregation.
 */
package com.vmware.vapi.endpoint.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;

public interface HealthStatusProvider {

    StatusInfo getHealthStatus();
}
