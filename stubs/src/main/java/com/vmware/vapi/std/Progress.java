/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.std;

import com.vmware.vapi.bindings.Structure;

import java.io.Serializable;

/** How far a running operation has got. */
public class Progress implements Serializable, Structure {
    private static final long serialVersionUID = 1L;
    private long total;
    private long completed;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCompleted() {
        return completed;
    }

    public void setCompleted(long completed) {
        this.completed = completed;
    }
}
