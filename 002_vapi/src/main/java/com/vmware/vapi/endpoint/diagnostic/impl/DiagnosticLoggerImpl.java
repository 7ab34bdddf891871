/*
 * Records named diagnostic values by looking each key up in a map on the caller's thread and
 * handing the update itself to an executor. Increment, decrement, record, sample, reset and the
 * timings of the returned stopwatches all follow this path, and an unknown key raises
 * IllegalArgumentException before anything is queued. The executor and the value map must both be
 * set before any update call.
 */
package com.vmware.vapi.endpoint.diagnostic.impl;

import com.vmware.vapi.endpoint.diagnostic.DiagnosticLogger;
import com.vmware.vapi.endpoint.diagnostic.DiagnosticValue;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.commons.lang.time.StopWatch;

public class DiagnosticLoggerImpl implements DiagnosticLogger {

    private Executor executor;
    private Map<String, DiagnosticValue<?>> diagnosticValues;

    @Override
    public void decrement(String counter) {
        addValueInt(counter, -1);
    }

    @Override
    public void decrement(String counter, long delta) {
        addValueInt(counter, -delta);
    }

    @Override
    public void increment(String counter) {
        addValueInt(counter, 1);
    }

    @Override
    public void increment(String counter, long delta) {
        addValueInt(counter, delta);
    }

    @Override
    public StopWatch createStopWatch(final String key) {
        // The key is checked when the stopwatch is created, so an unknown key fails here rather
        // than later when stop or split is called.
        if (!diagnosticValues.containsKey(key)) {
            throwMissingCounter(key);
        }

        // Each split and the final stop add their elapsed milliseconds as separate values. For
        // example, a split at 40 ms and a stop at 100 ms add 40 and then 100.
        return new StopWatch() {
            @Override
            public void stop() {
                super.stop();
                addValueInt(key, getTime());
            }

            @Override
            public void split() {
                super.split();
                addValueInt(key, getSplitTime());
            }
        };
    }

    @Override
    public void reset(String key) {
        final DiagnosticValue<?> diagnosticValue = retrieveCounter(key);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                diagnosticValue.reset();
            }
        });
    }

    @Override
    public void record(String key, Object value) {
        addValueInt(key, value);
    }

    @Override
    public void sample(String key, long value) {
        addValueInt(key, value);
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    public void setDiagnosticValues(Map<String, DiagnosticValue<?>> diagnosticValues) {
        // The map is copied, so registerCounter changes only this logger's map and not the
        // caller's.
        this.diagnosticValues = new HashMap<String, DiagnosticValue<?>>(diagnosticValues);
    }

    public void registerCounter(String counterKey, DiagnosticValue<?> diagnosticValue) {
        diagnosticValues.put(counterKey, diagnosticValue);
    }

    /**
     * The lookup runs before the task is queued, so a missing counter throws to the caller instead
     * of failing inside the executor.
     */
    private <T> void addValueInt(String key, final T value) {
        final DiagnosticValue<T> diagnosticValue = retrieveCounter(key);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                diagnosticValue.addValue(value);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T> DiagnosticValue<T> retrieveCounter(String key) {
        DiagnosticValue<T> diagnosticValue = (DiagnosticValue<T>) diagnosticValues.get(key);

        // throwMissingCounter always throws, so a null value is never returned.
        if (diagnosticValue == null) {
            throwMissingCounter(key);
        }

        return diagnosticValue;
    }

    private void throwMissingCounter(String key) {
        String errorMessage = MessageFormat.format("Invalid counter name \"{0}\". Make sure the counter is registered in the logger.", key);

        throw new IllegalArgumentException(errorMessage);
    }
}
