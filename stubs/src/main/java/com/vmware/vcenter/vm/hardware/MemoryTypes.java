/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware;

public interface MemoryTypes {
    public static final class Info {
        private long sizeMiB;
        private Boolean hotAddEnabled;
        private Long hotAddIncrementSizeMiB;
        private Long hotAddLimitMiB;

        public Info() {
        }

        public long getSizeMiB() {
            return sizeMiB;
        }

        public void setSizeMiB(long sizeMiB) {
            this.sizeMiB = sizeMiB;
        }

        public Boolean getHotAddEnabled() {
            return hotAddEnabled;
        }

        public void setHotAddEnabled(Boolean hotAddEnabled) {
            this.hotAddEnabled = hotAddEnabled;
        }

        public Long getHotAddIncrementSizeMiB() {
            return hotAddIncrementSizeMiB;
        }

        public void setHotAddIncrementSizeMiB(Long hotAddIncrementSizeMiB) {
            this.hotAddIncrementSizeMiB = hotAddIncrementSizeMiB;
        }

        public Long getHotAddLimitMiB() {
            return hotAddLimitMiB;
        }

        public void setHotAddLimitMiB(Long hotAddLimitMiB) {
            this.hotAddLimitMiB = hotAddLimitMiB;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(long sizeMiB, Boolean hotAddEnabled) {
                result.setSizeMiB(sizeMiB);
                result.setHotAddEnabled(hotAddEnabled);
            }

            /**
             * In this stub build() returns the single Info made with the builder, so repeated
             * calls share one object; the SDK's builder makes a new Info each call.
             */
            public Info build() {
                return result;
            }
        }
    }

    public static final class UpdateSpec {
        private Long sizeMiB;
        private Boolean hotAddEnabled;

        public UpdateSpec() {
        }

        public Long getSizeMiB() {
            return sizeMiB;
        }

        public void setSizeMiB(Long sizeMiB) {
            this.sizeMiB = sizeMiB;
        }

        public Boolean getHotAddEnabled() {
            return hotAddEnabled;
        }

        public void setHotAddEnabled(Boolean hotAddEnabled) {
            this.hotAddEnabled = hotAddEnabled;
        }
    }
}
