/*
 * Jetty's default static-content servlet, with an X-Frame-Options: DENY header set on each
 * response before it is served.
 */
package com.vmware.vapi.endpoint.common;

import com.vmware.vapi.endpoint.log.Logger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;

/**
 * Servlet that increases security by adding 'X-Frame-Options' header to HTTP response.
 *
 */
public class XframeOptionsHeaderServlet extends DefaultServlet{

   private static final long serialVersionUID = 1L;
   /**
    * Logs under the ProxyServlet logger, so its trace lines appear under that class.
    */
   private static final Logger LOGGER = Logger.get(ProxyServlet.class);

   @Override
   protected void service(HttpServletRequest request,  HttpServletResponse response)
            throws ServletException, IOException {
      LOGGER.trace("Setting {0} header value {1} to response.",Constants.HEADER_X_FRAME_OPTIONS,Constants.HEADER_X_FRAME_OPTIONS_DENY_VALUE );
      // The header is set before super.service, while the response is still uncommitted; setHeader
      // replaces any value already present.
      response.setHeader(Constants.HEADER_X_FRAME_OPTIONS, Constants.HEADER_X_FRAME_OPTIONS_DENY_VALUE);
      super.service(request, response);
   }

}
