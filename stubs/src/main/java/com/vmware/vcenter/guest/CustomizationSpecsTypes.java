/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.guest;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Calendar;
import java.util.Set;

public interface CustomizationSpecsTypes {
    public static final class OsType extends ApiEnumeration<OsType> {
        public enum Values {
            WINDOWS,
            LINUX,
            _UNKNOWN
        }

        public static final OsType WINDOWS = new OsType("WINDOWS");
        public static final OsType LINUX = new OsType("LINUX");

        private OsType(String name) {
            super(name);
        }

        public static OsType valueOf(String name) {
            return valueOf(OsType.class, name, OsType::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class FilterSpec {
        private Set<String> names;
        private OsType OSType;

        public FilterSpec() {
        }

        public Set<String> getNames() {
            return names;
        }

        public void setNames(Set<String> names) {
            this.names = names;
        }

        public OsType getOSType() {
            return OSType;
        }

        public void setOSType(OsType OSType) {
            this.OSType = OSType;
        }
    }

    public static final class Summary {
        private String name;
        private String description;
        private OsType osType;
        private Calendar lastModified;

        public Summary() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public OsType getOsType() {
            return osType;
        }

        public void setOsType(OsType osType) {
            this.osType = osType;
        }

        public Calendar getLastModified() {
            return lastModified;
        }

        public void setLastModified(Calendar lastModified) {
            this.lastModified = lastModified;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(String name, String description, OsType osType, Calendar lastModified) {
                result.setName(name);
                result.setDescription(description);
                result.setOsType(osType);
                result.setLastModified(lastModified);
            }

            /**
             * In this stub, build() returns the single Summary that the constructor filled in, so
             * repeated calls give back the same object. The generated binding's builder instead
             * makes a new Summary on each build() call.
             */
            public Summary build() {
                return result;
            }
        }
    }
}
