/*
 * Shared string constants for the proxy and static service types and for the X-Frame-Options
 * header with its DENY value.
 */
package com.vmware.vapi.endpoint.common;

public class Constants {
    public static final String HTTP_PROXY_SERVICE = "proxy";
    public static final String HTTP_STATIC_SERVICE = "static";
    public static final String HEADER_X_FRAME_OPTIONS = "X-Frame-Options";
    public static final String HEADER_X_FRAME_OPTIONS_DENY_VALUE = "DENY";
}
