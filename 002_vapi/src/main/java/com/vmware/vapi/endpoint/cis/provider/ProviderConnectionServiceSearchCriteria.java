package com.vmware.vapi.endpoint.cis.provider;

import com.vmware.vapi.endpoint.cis.criteria.CisSearchCriteria;
import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * This serves as a search criteria for the {@link ServiceRegistration.Info}
 * objects in Lookup Service. The critical point is, that, while we never
 * reject any service, we "store" the current product and type search
 * criteria fields so that we can use them on the provider level in order
 * to know which provider is currently being searched.
 * As the search for the combination of services and endpoints is a 2-pass
 * type, we cannot get endpoints directly right away, but only together with
 * a service, so this search instance carries the current service search
 * and is consulted by the
 * {@link  ProviderConnectionEndpointSearchCriteria} endpoint provider.
 *
 */
public class ProviderConnectionServiceSearchCriteria implements CisSearchCriteria<ServiceRegistration.Info> {

   /**
    * Every call overwrites these, so one instance must serve one search at a time, in service
    * order.
    */
   private String currentType;
   private String currentProduct;

   @Override
   public boolean meetsCriteria(ServiceRegistration.Info info) {
      ServiceRegistration.ServiceType type = info.getServiceType();
      // Empty strings rather than null keep the endpoint criteria's equals calls from throwing.
      // They match only a file provider whose product and type are both empty.
      if (type == null) {
         // service info w/o type stupid but possible so just store empty values
         currentType = "";
         currentProduct = "";
      } else {
         currentType = type.getType();
         currentProduct = type.getProduct();
      }
      // never discard the service. But remember it, so we can search for its endpoints in the next step.
      return true;
   }

   /**
    * Null until meetsCriteria has been called once.
    */
   public String getCurrentProduct() {
      return currentProduct;
   }

   public String getCurrentType() {
      return currentType;
   }
}
