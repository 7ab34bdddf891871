/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.adapter;

import com.vmware.vapi.bindings.ApiEnumeration;

public interface SataTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            AHCI,
            _UNKNOWN
        }

        public static final Type AHCI = new Type("AHCI");

        private Type(String name) {
            super(name);
        }

        public static Type valueOf(String name) {
            return valueOf(Type.class, name, Type::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class Info {
        private String label;
        private Type type;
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

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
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

            public Builder(String label, Type type, long bus) {
                result.setLabel(label);
                result.setType(type);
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
        private Type type;
        private Long bus;
        private Long pciSlotNumber;

        public CreateSpec() {
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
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

        /**
         * Only the type can be set through this builder; the generated one also has setters for
         * bus and PCI slot number, which here must go through the CreateSpec setters after build.
         */
        public static final class Builder {
            private final CreateSpec result = new CreateSpec();

            public Builder() {
            }

            public Builder setType(Type type) {
                result.setType(type);
                return this;
            }

            public CreateSpec build() {
                return result;
            }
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
