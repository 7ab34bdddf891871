/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.vcenter.vm.guest;

import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * Holds the guest power state enumeration and Info. Info is a bare getter and setter holder; the
 * generated structure implements StaticStructure and so offers a type description and validation,
 * which this one does not.
 */
public interface PowerTypes {
    public static final class State extends ApiEnumeration<State> {
        public enum Values {
            RUNNING,
            SHUTTING_DOWN,
            RESETTING,
            STANDBY,
            NOT_RUNNING,
            UNAVAILABLE,
            _UNKNOWN
        }

        public static final State RUNNING = new State("RUNNING");
        public static final State SHUTTING_DOWN = new State("SHUTTING_DOWN");
        public static final State RESETTING = new State("RESETTING");
        public static final State STANDBY = new State("STANDBY");
        public static final State NOT_RUNNING = new State("NOT_RUNNING");
        public static final State UNAVAILABLE = new State("UNAVAILABLE");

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
        private Boolean operationsReady;

        public Info() {
        }

        public State getState() {
            return state;
        }

        public void setState(State state) {
            this.state = state;
        }

        public Boolean getOperationsReady() {
            return operationsReady;
        }

        public void setOperationsReady(Boolean operationsReady) {
            this.operationsReady = operationsReady;
        }
    }
}
