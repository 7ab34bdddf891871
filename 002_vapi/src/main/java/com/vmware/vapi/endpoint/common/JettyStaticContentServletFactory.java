/*
 * Turns a STATIC HttpService description into a service that serves files from the description's
 * folder at its path. The files are served through XframeOptionsHeaderServlet, so each response
 * carries X-Frame-Options: DENY. Init parameters set through setAdditionalParams are copied into
 * each created service, and the folder is always added as resourceBase.
 */
package com.vmware.vapi.endpoint.common;

import com.vmware.vapi.endpoint.http.HttpService;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.vmomi.server.http.Service;
import com.vmware.vim.vmomi.server.http.impl.ServiceImpl;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

public class JettyStaticContentServletFactory implements ServletServiceFactory {

    private static final Logger LOGGER = Logger.get(JettyStaticContentServletFactory.class);

    private static final String RESOURCE_BASE = "resourceBase";

    private Map<String, String> additionalParams = Collections.emptyMap();

    @Override
    public Service createService(HttpService service) {

        // A non-STATIC service makes Validate throw IllegalArgumentException, with a message that
        // names the actual type and path.
        Validate.isTrue(service.getType() == HttpService.Type.STATIC, MessageFormat.format(
                "Unexpected type of HttpService. STATIC expected but found {0} for servlet on path {1}",
                service.getType(), service.getPath()));

        String filepath = service.getFilepath();
        String path = service.getPath();

        ServiceImpl translatedService = new ServiceImpl();
        translatedService.setPath(path);

        LOGGER.debug("Creating servlet on path {0} for static content in folder {1}", path, filepath);

        translatedService.setServlet(new XframeOptionsHeaderServlet());
        // Copying into a new map leaves the shared additionalParams untouched. Because
        // resourceBase is put after the copy, it overrides any resourceBase entry in
        // additionalParams.
        Map<String, String> initParams = new HashMap<String, String>(additionalParams);
        initParams.put(RESOURCE_BASE, filepath);
        translatedService.setInitParameters(initParams);

        return translatedService;
    }

    public void setAdditionalParams(Map<String, String> additionalParams) {
        this.additionalParams = additionalParams;
    }
}
