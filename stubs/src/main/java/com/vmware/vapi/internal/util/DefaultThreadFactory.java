/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.internal.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Makes daemon threads named with a prefix and a number. */
public class DefaultThreadFactory implements ThreadFactory {
    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    public DefaultThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, prefix + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
