/*
 * Contract for reporting health findings by severity, each with a message key and format
 * arguments. In the implementation, the persistent variants survive clearNonPersistentStatuses,
 * and getStatuses returns both kinds.
 */
package com.vmware.vapi.endpoint.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;

import java.util.Collection;

public interface HealthStatusCollector {
    void green(String messageKey, Object... args);

    void yellow(String messageKey, Object... args);

    void yellowPersistent(String messageKey, Object... args);

    void orange(String messageKey, Object... args);

    void orangePersistent(String messageKey, Object... args);

    void red(String messageKey, Object... args);

    void clearNonPersistentStatuses();

    Collection<StatusInfo> getStatuses();
}
