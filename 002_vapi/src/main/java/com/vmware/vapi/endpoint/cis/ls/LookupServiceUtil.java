package com.vmware.vapi.endpoint.cis.ls;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.lookup.ServiceRegistration;

/**
 * Attribute lookups on Lookup Service registrations. A missing attribute list and a missing key
 * both give null.
 */
public class LookupServiceUtil {

   private static final Logger LOGGER = Logger.get(LookupServiceUtil.class);
   public static final String DOMAIN_ID = "domainId";
   public static final String DOMAIN_NAME = "domainName";

   /**
    * Get the value of the attribute passed for given service info
    *
    * @param info service info
    * @param attrName attribute name
    * @return the value of the 'attrName' attribute, null if not defined
    */
   public static String getAttribute(ServiceRegistration.Info info, String attrName) {
      String result = null;
      ServiceRegistration.Attribute[] attrs = info.getServiceAttributes();
      if (attrs == null) {
         LOGGER.debug("Service attribute {0} not found. No service attributes found in service with id {1} ", attrName, info.getServiceId());
         return result;
      }
      LOGGER.trace("Attribute size {0}", attrs.length);
      for (ServiceRegistration.Attribute attr : attrs) {
         LOGGER.trace("Service {0} attribute {1}={2}", info.getServiceId(), attr.getKey(), attr.getValue());
         // attrName must be non-null. An attribute with a null key never matches, and if a key
         // repeats, the first value wins.
         if (attrName.equals(attr.getKey())) {
            result = attr.getValue();
            break;
         }
      }

      // This is also logged when nothing matched, with a null value.
      LOGGER.debug("Found service attribute {0} with value {1} for service with id {2}", attrName, result, info.getServiceId());
      return result;
   }

}
