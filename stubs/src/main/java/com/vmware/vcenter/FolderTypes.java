/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.util.Set;

public interface FolderTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            DATACENTER,
            DATASTORE,
            HOST,
            NETWORK,
            VIRTUAL_MACHINE,
            _UNKNOWN
        }

        public static final Type DATACENTER = new Type("DATACENTER");
        public static final Type DATASTORE = new Type("DATASTORE");
        public static final Type HOST = new Type("HOST");
        public static final Type NETWORK = new Type("NETWORK");
        public static final Type VIRTUAL_MACHINE = new Type("VIRTUAL_MACHINE");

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
        private Set<String> folders;
        private Set<String> names;
        private Type type;
        private Set<String> parentFolders;
        private Set<String> datacenters;

        public FilterSpec() {
        }

        public Set<String> getFolders() {
            return folders;
        }

        public void setFolders(Set<String> folders) {
            this.folders = folders;
        }

        public Set<String> getNames() {
            return names;
        }

        public void setNames(Set<String> names) {
            this.names = names;
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }

        public Set<String> getParentFolders() {
            return parentFolders;
        }

        public void setParentFolders(Set<String> parentFolders) {
            this.parentFolders = parentFolders;
        }

        public Set<String> getDatacenters() {
            return datacenters;
        }

        public void setDatacenters(Set<String> datacenters) {
            this.datacenters = datacenters;
        }
    }

    public static final class Summary {
        private String folder;
        private String name;
        private Type type;

        public Summary() {
        }

        public String getFolder() {
            return folder;
        }

        public void setFolder(String folder) {
            this.folder = folder;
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

        public static final class Builder {
            /**
             * In this stub the builder creates one object here and every build() returns that same
             * object; the generated bindings build a new object on each call.
             */
            private final Summary result = new Summary();

            public Builder(String folder, String name, Type type) {
                result.setFolder(folder);
                result.setName(name);
                result.setType(type);
            }

            public Summary build() {
                return result;
            }
        }
    }
}
