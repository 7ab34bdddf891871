/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.cis.task;

public class Info {

    private String status;

    public Info() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
