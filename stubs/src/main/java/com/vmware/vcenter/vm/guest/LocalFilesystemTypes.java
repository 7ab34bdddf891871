/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

public interface LocalFilesystemTypes {
    public static final class Info {
        private Long capacity;
        private Long freeSpace;

        public Info() {
        }

        public Long getCapacity() {
            return capacity;
        }

        public void setCapacity(Long capacity) {
            this.capacity = capacity;
        }

        public Long getFreeSpace() {
            return freeSpace;
        }

        public void setFreeSpace(Long freeSpace) {
            this.freeSpace = freeSpace;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(Long capacity, Long freeSpace) {
                result.setCapacity(capacity);
                result.setFreeSpace(freeSpace);
            }

            /**
             * Returns one shared Info every call; the SDK Builder creates a new one.
             */
            public Info build() {
                return result;
            }
        }
    }
}
