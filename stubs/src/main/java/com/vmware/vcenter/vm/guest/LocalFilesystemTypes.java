/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

public interface LocalFilesystemTypes {
    public static final class Info {
        private long capacity;
        private long freeSpace;

        public Info() {
        }

        public long getCapacity() {
            return capacity;
        }

        public void setCapacity(long capacity) {
            this.capacity = capacity;
        }

        public long getFreeSpace() {
            return freeSpace;
        }

        public void setFreeSpace(long freeSpace) {
            this.freeSpace = freeSpace;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(long capacity, long freeSpace) {
                result.setCapacity(capacity);
                result.setFreeSpace(freeSpace);
            }

            public Info build() {
                return result;
            }
        }
    }
}
