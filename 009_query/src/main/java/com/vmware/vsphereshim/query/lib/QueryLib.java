package com.vmware.vsphereshim.query.lib;

import com.vmware.cis.data.ResourceModel;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.dataservice.impl.QueryFactoryImpl;
import com.vmware.vsphereshim.query.dataservice_library.impl.QueryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory creates to create query applications from VC instance
 */
public class QueryLib {
   private static final Logger logger = LoggerFactory.getLogger(QueryLib.class);

   /**
    * The methods takes stubFactory and the endpoint session id and returns the QueryFactory
    *
    * @param stubFactory to create the data service stub for queries
    * @param endpointSessionId The session id of the logged in client
    * @return The query app instance
    */
   public static QueryFactory createDataserviceQueryFactory(StubFactory stubFactory, String endpointSessionId) {
      // The stub is authenticated with the caller's session. A null endpointSessionId fails at
      // toCharArray before any stub is made.
      StubConfiguration config = new StubConfiguration();
      config.setSecurityContext(SecurityContextFactory.createSessionSecurityContext(endpointSessionId.toCharArray()));
      return new QueryFactoryImpl(stubFactory.createStub(ResourceModel.class, config));
   }

   /**
    * The methods takes queryService and returns the QueryFactory
    *
    * @param queryService to query data for queries
    * @return The query app instance
    */
   public static QueryFactory createDataserviceLibraryQueryFactory(QueryService queryService) {
      // The fully qualified name keeps this QueryFactoryImpl apart from the stub-based one
      // imported above. This factory reads through the given QueryService.
      return new com.vmware.vsphereshim.query.dataservice_library.impl.QueryFactoryImpl(queryService);
   }
}
