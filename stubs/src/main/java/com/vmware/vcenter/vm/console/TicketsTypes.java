/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.console;

import com.vmware.vapi.bindings.ApiEnumeration;
import java.net.URI;

public interface TicketsTypes {
    public static final class Type extends ApiEnumeration<Type> {
        public enum Values {
            VMRC,
            WEBMKS,
            _UNKNOWN
        }

        public static final Type VMRC = new Type("VMRC");
        public static final Type WEBMKS = new Type("WEBMKS");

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

    public static final class CreateSpec {
        private Type type;

        public CreateSpec() {
        }

        public Type getType() {
            return type;
        }

        public void setType(Type type) {
            this.type = type;
        }
    }

    public static final class Summary {
        private URI ticket;

        public Summary() {
        }

        public URI getTicket() {
            return ticket;
        }

        public void setTicket(URI ticket) {
            this.ticket = ticket;
        }

        public static final class Builder {
            private final Summary result = new Summary();

            public Builder(URI ticket) {
                result.setTicket(ticket);
            }

            /**
             * Returns the Summary the Builder holds, the same object on every call; the SDK
             * Builder creates a new Summary per build().
             */
            public Summary build() {
                return result;
            }
        }
    }
}
