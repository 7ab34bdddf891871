/*
 * Records reported health statuses in two lists: persistent ones from yellowPersistent and
 * orangePersistent, and clearable ones from green, yellow, orange and red.
 * clearNonPersistentStatuses empties only the clearable list, and no shown method removes
 * persistent entries. getStatuses returns a new list with persistent entries first. Each report is
 * turned into a StatusInfo by the injected factory, which must be set before any report.
 */
package com.vmware.vapi.endpoint.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet.StatusInfo;
import com.vmware.vapi.endpoint.health.HealthStatusCollector;
import com.vmware.vapi.endpoint.health.StatusInfoFactory;
import com.vmware.vim.binding.cis.cm.monitor.HealthStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

public class HealthStatusCollectorImpl implements HealthStatusCollector, InitializingBean {
    private StatusInfoFactory statusInfoFactory;
    /**
     * Synchronized wrappers make single adds, clears and copies thread-safe, but a copy of both
     * lists together is not atomic.
     */
    private final List<StatusInfo> persistentStatuses = Collections.synchronizedList(new ArrayList<>());
    private final List<StatusInfo> clearableStatuses = Collections.synchronizedList(new ArrayList<>());

    public HealthStatusCollectorImpl() {
    }

    @Override
    public void green(String messageKey, Object... args) {
        // A green report still adds an entry with its message; it cannot lower the result, because
        // the calculator keeps the worst code.
        addStatusInfo(messageKey, HealthStatus.Code.GREEN, args);
    }

    @Override
    public void red(String messageKey, Object... args) {
        addStatusInfo(messageKey, HealthStatus.Code.RED, args);
    }

    @Override
    public void yellow(String messageKey, Object... args) {
        addStatusInfo(messageKey, HealthStatus.Code.YELLOW, args);
    }

    @Override
    public void orange(String messageKey, Object... args) {
        addStatusInfo(messageKey, HealthStatus.Code.ORANGE, args);
    }

    @Override
    public void clearNonPersistentStatuses() {
        clearableStatuses.clear();
    }

    /**
     * Every non-persistent report ends up here, so it is dropped on the next clear.
     */
    private void addStatusInfo(String key, HealthStatus.Code code, Object... args) {
        StatusInfo status = statusInfoFactory.createStatusInfo(code, key, args);
        clearableStatuses.add(status);
    }

    @Override
    public List<StatusInfo> getStatuses() {
        // Always returns a fresh copy, so callers can iterate it without locking and without
        // seeing later reports.
        if (persistentStatuses.isEmpty()) {
            return new ArrayList<>(clearableStatuses);
        }
        if (clearableStatuses.isEmpty()) {
            return new ArrayList<>(persistentStatuses);
        }

        // Persistent entries come first: persistent [P1] with clearable [C1, C2] gives [P1, C1,
        // C2].
        ArrayList<StatusInfo> all = new ArrayList<>(persistentStatuses);
        all.addAll(clearableStatuses);
        return all;
    }

    public void setStatusInfoFactory(StatusInfoFactory statusInfoFactory) {
        this.statusInfoFactory = statusInfoFactory;
    }

    @Override
    public void yellowPersistent(String messageKy, Object... args) {
        // Entries accumulate, so reporting the same key twice keeps two entries and two messages.
        StatusInfo status = statusInfoFactory.createStatusInfo(HealthStatus.Code.YELLOW, messageKy, args);
        persistentStatuses.add(status);
    }

    @Override
    public void orangePersistent(String messageKey, Object... args) {
        StatusInfo status = statusInfoFactory.createStatusInfo(HealthStatus.Code.ORANGE, messageKey, args);
        persistentStatuses.add(status);
    }

    /**
     * Fails if any declared field was left unset.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // The two final lists are never null, so only a missing status factory makes this fail.
        for (Field f : getClass().getDeclaredFields()) {
            Objects.requireNonNull(f.get(this), f.getName());
        }
    }
}
