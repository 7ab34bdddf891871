/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObject;
import java.net.URI;

/**
 * Unlike the published lookup-service interface, which also creates, deletes, updates and fetches
 * single registrations, this stub offers only list.
 */
public interface ServiceRegistration extends ManagedObject {
   Info[] list(Filter filterCriteria);

   /**
    * The published Info carries more fields than these six, such as the owner id and the service
    * version; this stub leaves them out.
    */
   public static class Info implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String serviceId;
      public String nodeId;
      public ServiceType serviceType;
      public String serviceDescriptionResourceKey;
      public Endpoint[] serviceEndpoints;
      public Attribute[] serviceAttributes;

      public String getServiceId() {
         return serviceId;
      }

      public void setServiceId(String serviceId) {
         this.serviceId = serviceId;
      }

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public String getServiceDescriptionResourceKey() {
         return serviceDescriptionResourceKey;
      }

      public void setServiceDescriptionResourceKey(String serviceDescriptionResourceKey) {
         this.serviceDescriptionResourceKey = serviceDescriptionResourceKey;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }

      public void setServiceEndpoints(Endpoint[] serviceEndpoints) {
         this.serviceEndpoints = serviceEndpoints;
      }

      public Attribute[] getServiceAttributes() {
         return serviceAttributes;
      }

      public void setServiceAttributes(Attribute[] serviceAttributes) {
         this.serviceAttributes = serviceAttributes;
      }
   }

   public static class Endpoint implements DynamicData {
      private static final long serialVersionUID = 1L;

      public URI url;
      public EndpointType endpointType;
      public String[] sslTrust;
      public Attribute[] endpointAttributes;

      public URI getUrl() {
         return url;
      }

      public void setUrl(URI url) {
         this.url = url;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }

      public String[] getSslTrust() {
         return sslTrust;
      }

      public void setSslTrust(String[] sslTrust) {
         this.sslTrust = sslTrust;
      }

      public Attribute[] getEndpointAttributes() {
         return endpointAttributes;
      }

      public void setEndpointAttributes(Attribute[] endpointAttributes) {
         this.endpointAttributes = endpointAttributes;
      }
   }

   public static class EndpointType implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String protocol;
      public String type;

      public EndpointType() {
      }

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }

      public String getProtocol() {
         return protocol;
      }

      public void setProtocol(String protocol) {
         this.protocol = protocol;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   public static class Filter implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String nodeId;
      public ServiceType serviceType;
      public EndpointType endpointType;

      public String getNodeId() {
         return nodeId;
      }

      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }
   }

   public static class Attribute implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String key;
      public String value;

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }
   }

   public static class ServiceType implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String product;
      public String type;

      public ServiceType() {
      }

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }

      public String getProduct() {
         return product;
      }

      public void setProduct(String product) {
         this.product = product;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }
}
