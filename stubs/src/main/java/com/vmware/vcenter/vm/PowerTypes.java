/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm;

import com.vmware.vapi.bindings.ApiEnumeration;

public interface PowerTypes {
    public static final class State extends ApiEnumeration<State> {
        public enum Values {
            POWERED_OFF,
            POWERED_ON,
            SUSPENDED,
            _UNKNOWN
        }

        public static final State POWERED_OFF = new State("POWERED_OFF");
        public static final State POWERED_ON = new State("POWERED_ON");
        public static final State SUSPENDED = new State("SUSPENDED");

        private State(String name) {
            super(name);
        }

        public static State valueOf(String name) {
            return valueOf(State.class, name, State::new);
        }

        public Values getEnumValue() {
            return enumValue(Values.class);
        }
    }

    public static final class Info {
        private State state;
        private Boolean cleanPowerOff;

        public Info() {
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public Boolean getCleanPowerOff() {
            return cleanPowerOff;
        }

        public void setCleanPowerOff(Boolean cleanPowerOff) {
            this.cleanPowerOff = cleanPowerOff;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(State state) {
                result.setState(state);
            }

            public Builder setCleanPowerOff(Boolean cleanPowerOff) {
                result.setCleanPowerOff(cleanPowerOff);
                return this;
            }

            /**
             * Returns the Info the Builder holds, so every call gives the same object and later
             * setCleanPowerOff calls change it; the SDK Builder creates a new Info per build().
             */
            public Info build() {
                return result;
            }
        }
    }
}
