package com.vmware.vapi.endpoint.api;

import com.vmware.vapi.core.ApiProvider;

/**
 * Pairs a decorated API provider with the connected service it was built from.
 */
public class DecoratedApiService {

   private ApiProvider decoratedProvider;
   private ConnectedApiService connectedService;

   /**
    * Neither argument is checked for null; both getters return the references exactly as given.
    */
   public DecoratedApiService(ApiProvider decoratedProvider, ConnectedApiService connectedService) {
      this.decoratedProvider = decoratedProvider;
      this.connectedService = connectedService;
   }

   public ApiProvider getDecoratedProvider() {
      return decoratedProvider;
   }

   public ConnectedApiService getConnectedService() {
      return connectedService;
   }

}
