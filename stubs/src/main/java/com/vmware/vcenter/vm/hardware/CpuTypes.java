/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

/**
 * Field holders without the equals, hashCode and toString overrides the generated bindings have;
 * UpdateSpec here has no builder.
 */
public interface CpuTypes {
    public static final class Info {
        private long count;
        private long coresPerSocket;
        private Boolean hotAddEnabled;
        private Boolean hotRemoveEnabled;

        public Info() {
        }

        public long getCount() {
            return count;
        }

        public void setCount(long count) {
            this.count = count;
        }

        public long getCoresPerSocket() {
            return coresPerSocket;
        }

        public void setCoresPerSocket(long coresPerSocket) {
            this.coresPerSocket = coresPerSocket;
        }

        public Boolean getHotAddEnabled() {
            return hotAddEnabled;
        }

        public void setHotAddEnabled(Boolean hotAddEnabled) {
            this.hotAddEnabled = hotAddEnabled;
        }

        public Boolean getHotRemoveEnabled() {
            return hotRemoveEnabled;
        }

        public void setHotRemoveEnabled(Boolean hotRemoveEnabled) {
            this.hotRemoveEnabled = hotRemoveEnabled;
        }

        /**
         * Copies the four arguments into one Info created up front, and build() returns that same
         * object every time.
         */
        public static final class Builder {
            private final Info result = new Info();

            public Builder(long count, long coresPerSocket, Boolean hotAddEnabled, Boolean hotRemoveEnabled) {
                result.setCount(count);
                result.setCoresPerSocket(coresPerSocket);
                result.setHotAddEnabled(hotAddEnabled);
                result.setHotRemoveEnabled(hotRemoveEnabled);
            }

            public Info build() {
                return result;
            }
        }
    }

    public static final class UpdateSpec {
        private Long count;
        private Long coresPerSocket;
        private Boolean hotAddEnabled;
        private Boolean hotRemoveEnabled;

        public UpdateSpec() {
        }

        public Long getCount() {
            return count;
        }

        public void setCount(Long count) {
            this.count = count;
        }

        public Long getCoresPerSocket() {
            return coresPerSocket;
        }

        public void setCoresPerSocket(Long coresPerSocket) {
            this.coresPerSocket = coresPerSocket;
        }

        public Boolean getHotAddEnabled() {
            return hotAddEnabled;
        }

        public void setHotAddEnabled(Boolean hotAddEnabled) {
            this.hotAddEnabled = hotAddEnabled;
        }

        public Boolean getHotRemoveEnabled() {
            return hotRemoveEnabled;
        }

        public void setHotRemoveEnabled(Boolean hotRemoveEnabled) {
            this.hotRemoveEnabled = hotRemoveEnabled;
        }
    }
}
