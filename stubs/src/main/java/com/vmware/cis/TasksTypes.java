/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.cis;

public interface TasksTypes {
    public static final class FilterSpec {

        public FilterSpec() {
        }
    }

    public static final class GetSpec {

        public GetSpec() {
        }
    }
}
