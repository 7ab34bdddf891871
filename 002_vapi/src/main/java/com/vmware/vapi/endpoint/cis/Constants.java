/*
 * Holds string keys shared across the cis profile for health reports and message identifiers.
 * ApiConnectionsStateBuilder, for example, passes FAILED_LOAD_API_CONNECTIONS to the health
 * collector when API connections cannot be loaded.
 */
package com.vmware.vapi.endpoint.cis;

/**
 * Different const values used in the cis build profile.
 *
 */
public class Constants {

    /**
     * Consumers see only the string value, so changing the text changes the key the health
     * collector reports, while renaming the constant does not.
     */
    public static final String FAILED_LOAD_API_CONNECTIONS = "com.vmware.vapi.endpoint.cis.failedApiServicesCmQuery";
    public static final String FAILED_TO_LOGIN_IN_CM = "com.vmware.vapi.endpoint.cis.failedToLoginInCm";
    public static final String FAILED_LOAD_API_METADATA = "com.vmware.vapi.endpoint.cis.failedToLoadMetadata";
    public static final String FAILED_TO_LOGIN_IN_SSO = "com.vmware.vapi.endpoint.cis.failedToLoginInSso";
    public static final String FAILED_TO_RETRIEVE_SSO_DATA = "com.vmware.vapi.endpoint.cis.failedToRetrieveSsoData";
    public static final String FAILED_TO_RETRIEVE_VIM_SVC_URI = "com.vmware.vapi.endpoint.cis.failedToRetrieveVimSvcUri";
    public static final String SERVICE_UNAVAILABLE = "com.vmware.vapi.endpoint.cis.ServiceUnavailable";
    /**
     * The *_MSG_ID values sit in the com.vmware.vapi.endpoint namespace rather than the cis one.
     */
    public static final String UNAUTH_MSG_ID = "com.vmware.vapi.endpoint.method.authentication.required";
    public static final String SERVICE_UNAVAILABLE_MSG_ID = "com.vmware.vapi.endpoint.service.unavailable";
    public static final String NOT_FOUND_MSG_ID = "com.vmware.vapi.endpoint.object.notfound";
    public static final String CANNOT_BE_CANCELED = "com.vmware.vapi.endpoint.object.cannotcancel";
    public static final String TASKS_UNAVAILABLE = "com.vmware.vapi.endpoint.cis.TasksUnavailable";
    public static final String BAD_GATEWAY = "com.vmware.vapi.endpoint.badGateway";

}
