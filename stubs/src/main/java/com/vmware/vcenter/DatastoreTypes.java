/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Set;

public interface DatastoreTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            VMFS,
            NFS,
            NFS41,
            CIFS,
            VSAN,
            VFFS,
            VVOL,
            _UNKNOWN
        }

        public static final Type VMFS = new Type("VMFS");
        public static final Type NFS = new Type("NFS");
        public static final Type NFS41 = new Type("NFS41");
        public static final Type CIFS = new Type("CIFS");
        public static final Type VSAN = new Type("VSAN");
        public static final Type VFFS = new Type("VFFS");
        public static final Type VVOL = new Type("VVOL");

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

    public static final class FilterSpec {
        private Set<String> datastores;
        private Set<String> names;
        private Set<Type> types;
        private Set<String> folders;
        private Set<String> datacenters;

        public FilterSpec() {
        }

        public Set<String> getDatastores() {
            return datastores;
        }

        public void setDatastores(Set<String> datastores) {
            this.datastores = datastores;
        }

        public Set<String> getNames() {
            return names;
        }

        public void setNames(Set<String> names) {
            this.names = names;
        }

        public Set<Type> getTypes() {
            return types;
        }

        public void setTypes(Set<Type> types) {
            this.types = types;
        }

        public Set<String> getFolders() {
            return folders;
        }

        public void setFolders(Set<String> folders) {
            this.folders = folders;
        }

        public Set<String> getDatacenters() {
            return datacenters;
        }

        public void setDatacenters(Set<String> datacenters) {
            this.datacenters = datacenters;
        }
    }

    public static final class Summary {
        private String datastore;
        private String name;
        private Type type;
        private Long freeSpace;
        private Long capacity;

        public Summary() {
        }

        public String getDatastore() {
            return datastore;
        }

        public void setDatastore(String datastore) {
            this.datastore = datastore;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Long getFreeSpace() {
            return freeSpace;
        }

        public void setFreeSpace(Long freeSpace) {
            this.freeSpace = freeSpace;
        }

        public Long getCapacity() {
            return capacity;
        }

        public void setCapacity(Long capacity) {
            this.capacity = capacity;
        }

        public static final class Builder {
            /**
             * In this stub the builder creates one object here and every build() returns it, so
             * calling setFreeSpace or setCapacity after build() still changes the object already
             * built; the generated bindings build a new object on each call. The Info builder
             * works the same way.
             */
            private final Summary result = new Summary();

            public Builder(String datastore, String name, Type type) {
                result.setDatastore(datastore);
                result.setName(name);
                result.setType(type);
            }

            public Builder setFreeSpace(Long freeSpace) {
                result.setFreeSpace(freeSpace);
                return this;
            }

            public Builder setCapacity(Long capacity) {
                result.setCapacity(capacity);
                return this;
            }

            public Summary build() {
                return result;
            }
        }
    }

    public static final class Info {
        private String name;
        private Type type;
        private Boolean accessible;
        private Long freeSpace;
        private Boolean multipleHostAccess;
        private Boolean thinProvisioningSupported;

        public Info() {
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Boolean getAccessible() {
            return accessible;
        }

        public void setAccessible(Boolean accessible) {
            this.accessible = accessible;
        }

        public Long getFreeSpace() {
            return freeSpace;
        }

        public void setFreeSpace(Long freeSpace) {
            this.freeSpace = freeSpace;
        }

        public Boolean getMultipleHostAccess() {
            return multipleHostAccess;
        }

        public void setMultipleHostAccess(Boolean multipleHostAccess) {
            this.multipleHostAccess = multipleHostAccess;
        }

        public Boolean getThinProvisioningSupported() {
            return thinProvisioningSupported;
        }

        public void setThinProvisioningSupported(Boolean thinProvisioningSupported) {
            this.thinProvisioningSupported = thinProvisioningSupported;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(String name, Type type, Boolean accessible, Boolean multipleHostAccess, Boolean thinProvisioningSupported) {
                result.setName(name);
                result.setType(type);
                result.setAccessible(accessible);
                result.setMultipleHostAccess(multipleHostAccess);
                result.setThinProvisioningSupported(thinProvisioningSupported);
            }

            public Builder setFreeSpace(Long freeSpace) {
                result.setFreeSpace(freeSpace);
                return this;
            }

            public Info build() {
                return result;
            }
        }
    }
}
