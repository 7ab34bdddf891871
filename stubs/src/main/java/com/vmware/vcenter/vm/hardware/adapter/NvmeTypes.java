/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.adapter;

/**
 * Info, CreateSpec and Summary here lack equals and hashCode, so equal field values do not make
 * instances equal, unlike the generated classes, which compare by value.
 */
public interface NvmeTypes {
    public static final class Info {
        private String label;
        private long bus;
        private Long pciSlotNumber;

        public Info() {
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public long getBus() {
            return bus;
        }

        public void setBus(long bus) {
            this.bus = bus;
        }

        public Long getPciSlotNumber() {
            return pciSlotNumber;
        }

        public void setPciSlotNumber(Long pciSlotNumber) {
            this.pciSlotNumber = pciSlotNumber;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(String label, long bus) {
                result.setLabel(label);
                result.setBus(bus);
            }

            public Builder setPciSlotNumber(Long pciSlotNumber) {
                result.setPciSlotNumber(pciSlotNumber);
                return this;
            }

            public Info build() {
                return result;
            }
        }
    }

    public static final class CreateSpec {
        private Long bus;
        private Long pciSlotNumber;

        public CreateSpec() {
        }

        public Long getBus() {
            return bus;
        }

        public void setBus(Long bus) {
            this.bus = bus;
        }

        public Long getPciSlotNumber() {
            return pciSlotNumber;
        }

        public void setPciSlotNumber(Long pciSlotNumber) {
            this.pciSlotNumber = pciSlotNumber;
        }
    }

    public static final class Summary {
        private String adapter;

        public Summary() {
        }

        public String getAdapter() {
            return adapter;
        }

        public void setAdapter(String adapter) {
            this.adapter = adapter;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String adapter) {
                result.setAdapter(adapter);
            }

            public Summary build() {
                return result;
            }
        }
    }
}
