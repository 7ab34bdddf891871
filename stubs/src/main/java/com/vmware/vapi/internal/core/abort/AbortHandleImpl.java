/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.core.abort;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells the parts of a running call that it is aborted. */
public class AbortHandleImpl {
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean aborted;

    public void abort() {
        aborted = true;
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    public boolean isAborted() {
        return aborted;
    }

    /** Runs the listener on abort, or at once if the call is aborted already. */
    public void addAbortListener(Runnable listener) {
        listeners.add(listener);
        if (aborted) {
            listener.run();
        }
    }
}
