/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.adapter;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vcenter.vm.hardware.ScsiAddressInfo;

public interface ScsiTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            BUSLOGIC,
            LSILOGIC,
            LSILOGICSAS,
            PVSCSI,
            _UNKNOWN
        }

        public static final Type BUSLOGIC = new Type("BUSLOGIC");
        public static final Type LSILOGIC = new Type("LSILOGIC");
        public static final Type LSILOGICSAS = new Type("LSILOGICSAS");
        public static final Type PVSCSI = new Type("PVSCSI");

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

    public static final class Sharing extends ApiEnumeration<Sharing> {
        public enum Values {
            NONE,
            VIRTUAL,
            PHYSICAL,
            _UNKNOWN
        }

        public static final Sharing NONE = new Sharing("NONE");
        public static final Sharing VIRTUAL = new Sharing("VIRTUAL");
        public static final Sharing PHYSICAL = new Sharing("PHYSICAL");

        private Sharing(String name) {
            super(name);
        }

        public static Sharing valueOf(String name) {
            return valueOf(Sharing.class, name, Sharing::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class Info {
        private String label;
        private Type type;
        private ScsiAddressInfo scsi;
        private Long pciSlotNumber;
        private Sharing sharing;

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

        public ScsiAddressInfo getScsi() {
            return scsi;
        }

        public void setScsi(ScsiAddressInfo scsi) {
            this.scsi = scsi;
        }

        public Long getPciSlotNumber() {
            return pciSlotNumber;
        }

        public void setPciSlotNumber(Long pciSlotNumber) {
            this.pciSlotNumber = pciSlotNumber;
        }

        public Sharing getSharing() {
            return sharing;
        }

        public void setSharing(Sharing sharing) {
            this.sharing = sharing;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(String label, Type type, ScsiAddressInfo scsi, Sharing sharing) {
                result.setLabel(label);
                result.setType(type);
                result.setScsi(scsi);
                result.setSharing(sharing);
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
        private Sharing sharing;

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

        public Sharing getSharing() {
            return sharing;
        }

        public void setSharing(Sharing sharing) {
            this.sharing = sharing;
        }

        /**
         * Only the type can be set through this builder; the generated one also has setters for
         * bus, PCI slot number and sharing, which here must go through the CreateSpec setters
         * after build.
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

    public static final class UpdateSpec {
        private Sharing sharing;

        public UpdateSpec() {
        }

        public Sharing getSharing() {
            return sharing;
        }

        public void setSharing(Sharing sharing) {
            this.sharing = sharing;
        }
    }

    /**
     * Summary and the other structures here lack equals and hashCode, so two summaries naming the
     * same adapter compare unequal, unlike the generated classes, which compare by value.
     */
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
