/* Stand-in for the maker's API runtime (REST layer): only what this project calls. */
package com.vmware.vapi.rest.route.impl;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.metadata.ComponentInfoResult;
import com.vmware.vapi.rest.ApiErrorRequestDispatcher;
import com.vmware.vapi.rest.RestAsyncHandleFactory;
import com.vmware.vapi.rest.RestException;
import com.vmware.vapi.rest.convert.AuxiliaryDataParser;
import com.vmware.vapi.rest.dispatch.MappingRule;
import com.vmware.vapi.rest.dispatch.impl.RequestDispatcherImpl;
import com.vmware.vapi.rest.dispatch.impl.VApiRequestHandler;
import com.vmware.vapi.rest.marshalling.ErrorConverterUtil;
import com.vmware.vapi.rest.security.SecurityContextParsersFactory;
import com.vmware.vapi.rest.servlet.RestServletEventListener;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vapi.std.errors.NotFound;

import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The dispatcher of the verb REST servlet: the same routes, but the body of a call is the value
 * of its one parameter that no path variable carries, and a request no route serves fails with
 * an API error (not found, or unsupported for a method the path does not take).
 */
public class VerbRequestDispatcher extends RequestDispatcherImpl implements ApiErrorRequestDispatcher {

   public VerbRequestDispatcher(ApiProvider provider, Map<String, ComponentInfoResult> products,
                                List<MappingRule> rules, SecurityContextParsersFactory parsersFactory,
                                RestAsyncHandleFactory handleFactory, VApiRequestHandler handler,
                                RestServletEventListener listener,
                                AuxiliaryDataParser auxiliaryDataParser) {
      super(provider, products, rules, parsersFactory, handleFactory, handler, listener,
            auxiliaryDataParser);
   }

   @Override
   protected boolean bodyHoldsParameters() {
      return false;
   }

   @Override
   public Servlet dispatch(HttpServletRequest request) {
      try {
         return super.dispatch(request);
      } catch (RestException e) {
         if (e.getStatusCode() == HttpServletResponse.SC_NOT_FOUND) {
            throw new NotFound.Builder(ErrorConverterUtil.fetchLocalizableMessages(
                  "com.vmware.vapi.rest.unknownRoute")).build();
         }
         throw new Unsupported.Builder(ErrorConverterUtil.fetchLocalizableMessages(
               "com.vmware.vapi.rest.methodNotAllowed")).build();
      }
   }
}
