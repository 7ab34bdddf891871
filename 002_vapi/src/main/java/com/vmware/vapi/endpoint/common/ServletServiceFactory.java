/*
 * Contract for turning an HttpService description into a servlet-backed Service.
 */
package com.vmware.vapi.endpoint.common;

import com.vmware.vapi.endpoint.http.HttpService;
import com.vmware.vim.vmomi.server.http.Service;

public interface ServletServiceFactory {

    Service createService(HttpService service);

}
