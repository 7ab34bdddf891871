/* Stand-in for the generated API bindings: only what this project calls. */

package com.vmware.cis;

import java.util.Calendar;

public interface SessionTypes {
    /**
     * Holds only the three fields and their accessors. The generated vAPI structure also defines
     * equals, hashCode and validation, which this stub leaves out.
     */
    public static final class Info {
        private String user;
        private Calendar createdTime;
        private Calendar lastAccessedTime;

        public Info() {
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public Calendar getCreatedTime() {
            return createdTime;
        }

        public void setCreatedTime(Calendar createdTime) {
            this.createdTime = createdTime;
        }

        public Calendar getLastAccessedTime() {
            return lastAccessedTime;
        }

        public void setLastAccessedTime(Calendar lastAccessedTime) {
            this.lastAccessedTime = lastAccessedTime;
        }

        public static final class Builder {
            private final Info result = new Info();

            public Builder(String user, Calendar createdTime, Calendar lastAccessedTime) {
                result.setUser(user);
                result.setCreatedTime(createdTime);
                result.setLastAccessedTime(lastAccessedTime);
            }

            public Info build() {
                return result;
            }
        }
    }
}
