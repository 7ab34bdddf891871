/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** What travels with a call besides its input: application data, security context, runtime data. */
public class ExecutionContext {
    private final ApplicationData applicationData;
    private final SecurityContext securityContext;
    private final RuntimeData runtimeData;

    public ExecutionContext() {
        this(null, null, null);
    }

    public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext) {
        this(applicationData, securityContext, null);
    }

    public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext,
            RuntimeData runtimeData) {
        this.applicationData = applicationData;
        this.securityContext = securityContext;
        this.runtimeData = runtimeData;
    }

    public ApplicationData retrieveApplicationData() {
        return applicationData;
    }

    public SecurityContext retrieveSecurityContext() {
        return securityContext;
    }

    public RuntimeData retrieveRuntimeData() {
        return runtimeData;
    }

    /** String properties of the caller's application, such as "opId". */
    public static class ApplicationData {
        private final Map<String, String> properties;

        public ApplicationData() {
            this(Collections.<String, String>emptyMap());
        }

        public ApplicationData(Map<String, String> properties) {
            this.properties = new HashMap<>(properties);
        }

        public String getProperty(String key) {
            return properties.get(key);
        }

        public Map<String, String> getAllProperties() {
            return Collections.unmodifiableMap(properties);
        }
    }

    /** Properties that prove who calls: the authentication scheme id and its data. */
    public interface SecurityContext {
        Object getProperty(String key);

        Map<String, Object> getAllProperties();
    }

    /** Data of the transport that carried the call, kept on this side only. */
    public static class RuntimeData {
    }
}
