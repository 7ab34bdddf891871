/*
 * Builds a service for each PROXY HttpService description, backed by a ProxyServlet that forwards
 * by the description's servlet name. Every servlet created shares the one AtomicReference passed
 * to setConfigurationRef. That setter must therefore be called before createService, or the
 * servlets receive a null reference.
 */
package com.vmware.vapi.endpoint.common;

import com.vmware.vapi.endpoint.http.HttpService;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;

import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.Validate;

public class ProxyServletFactory implements ServletServiceFactory {

    private static Logger LOGGER = Logger.get(ProxyServletFactory.class);
    private AtomicReference<EndpointConfiguration> configurationRef;

    @Override
    public Service createService(HttpService service) {

        Validate.isTrue(service.getType() == HttpService.Type.PROXY, MessageFormat.format(
                "Unexpected type of HttpService. PROXY expected but found {0} for servlet on path {1}", service.getType(),
                service.getPath()));

        ServiceImpl translatedService = new ServiceImpl();
        translatedService.setPath(service.getPath());
        String servletName = service.getServletName();

        LOGGER.debug("Creating proxy servlet {0} with path {1}", servletName, service.getPath());

        // The servlet name, not the path, is the key used to look up the inner servlet in the
        // configuration's map.
        translatedService.setServlet(new ProxyServlet(configurationRef, servletName));

        return translatedService;
    }

    public void setConfigurationRef(AtomicReference<EndpointConfiguration> configurationRef) {
        this.configurationRef = configurationRef;
    }
}
