/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.hardware.boot;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.List;

public interface DeviceTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            CDROM,
            DISK,
            ETHERNET,
            FLOPPY,
            _UNKNOWN
        }

        public static final Type CDROM = new Type("CDROM");
        public static final Type DISK = new Type("DISK");
        public static final Type ETHERNET = new Type("ETHERNET");
        public static final Type FLOPPY = new Type("FLOPPY");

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

    public static final class EntryCreateSpec {
        private Type type;

        public EntryCreateSpec() {
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }
    }

    /**
     * No equals or hashCode here, so entries with equal fields compare unequal, unlike the
     * generated class.
     */
    public static final class Entry {
        private Type type;
        private String nic;
        private List<String> disks;

        public Entry() {
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public String getNic() {
            return nic;
        }

        public void setNic(String nic) {
            this.nic = nic;
        }

        public List<String> getDisks() {
            return disks;
        }

        public void setDisks(List<String> disks) {
            this.disks = disks;
        }
    }
}
