/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.cis.task;

public class Info {

    public Info() {
    }
}
