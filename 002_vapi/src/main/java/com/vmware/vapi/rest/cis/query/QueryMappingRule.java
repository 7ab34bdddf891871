package com.vmware.vapi.rest.cis.query;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.FieldInfo;
import com.vmware.vapi.metadata.OperationInfo;
import com.vmware.vapi.rest.RestUrlUtils;
import com.vmware.vapi.rest.dispatch.MappingRule;
import com.vmware.vapi.rest.dispatch.RestRequestTemplate;
import com.vmware.vapi.rest.metadata.RestMethodMetadata;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * The {@link QueryMappingRule} class represents a mapping rule that accepts
 * operations matched by the delegate rule whose single parameter is a query
 * spec.
 */
public class QueryMappingRule implements MappingRule, InitializingBean {

   private static final Logger LOGGER = Logger.get(QueryMappingRule.class);

   /** The delegate rule. */
   private MappingRule mappingRule;

   /** The utility for REST URLs rebuilding **/
   private RestUrlUtils restUrlUtils;

   /** The utility used to resolve the query param name **/
   private QueryUtils queryUtils;

   @Override
   public boolean match(final OperationInfo methodInfo) {
      // The delegate rule is checked first, so the parameter lookup only runs for operations the
      // delegate already accepts.
      if (!this.mappingRule.match(methodInfo)) {
         return false;
      }
      // Matches only when the operation has exactly one parameter and that parameter's type is the
      // configured query spec type.
      return null != this.findQueryParamName(methodInfo);
   }

   @Override
   public List<RestMethodMetadata> buildRestMethodMetadata(
         final OperationInfo methodInfo) {
      // Checks the match again so this method never builds metadata for an operation this rule
      // would reject; a mismatch is logged and raises IllegalArgumentException.
      if (!this.match(methodInfo)) {
         LOGGER.error("Method {0} does not match {1}",
               methodInfo, this.getClass());
         throw new IllegalArgumentException(String.format(
               "The method %s does not match this rule.", methodInfo));
      }
      return this.rebuild(this.mappingRule.buildRestMethodMetadata(methodInfo));
   }

   /**
    * Convert the given list of the metadata to the metadata required here.
    *
    * @param metadataList List of metadata.
    * @return The new list of metadata objects.
    */
   private List<RestMethodMetadata> rebuild(
         final List<RestMethodMetadata> metadataList) {
      List<RestMethodMetadata> newMetadataList = new LinkedList<>();
      for (RestMethodMetadata metadata : metadataList) {
         RestRequestTemplate template = metadata.getRestRequestTemplate();
         // Every delegate URI template gets a "/$query" segment appended, while its HTTP method
         // stays the same.
         String uriTemplate = this.restUrlUtils.joinUrls(
               template.getUriTemplate(),
               new String[] { "/$query" });
         RestRequestTemplate newTemplate = new RestRequestTemplate(uriTemplate,
               template.getHttpMethod());
         LOGGER.trace("Query RestRequestTemplate={0}", newTemplate);
         // Identifiers, method info and the any-type flag are copied over unchanged, and the
         // output keeps the delegate's order, one entry per input entry.
         newMetadataList.add(new RestMethodMetadata(newTemplate,
               metadata.getMethodInfo(), metadata.getIdentifiers(),
               metadata.isAnyTypeId()));
      }
      return newMetadataList;
   }

   /**
    * Method returns the name of the query param or null if the param is not
    * found.
    *
    * @param methodInfo The operation information
    * @return The query param name
    */
   public String findQueryParamName(final OperationInfo methodInfo) {
      List<FieldInfo> parameters = methodInfo.getParameters();
      // An operation with zero or several parameters never matches, even if one of its parameters
      // is a query spec.
      if (parameters.size() != 1) {
         return null;
      }
      return this.queryUtils.findFirstQueryParamName(methodInfo);
   }

   public void setMappingRule(final MappingRule mappingRule) {
      this.mappingRule = mappingRule;
   }

   public void setRestUrlUtils(final RestUrlUtils restUrlUtils) {
      this.restUrlUtils = restUrlUtils;
   }

   public void setQueryUtils(final QueryUtils queryUtils) {
      this.queryUtils = queryUtils;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      Field[] declaredFields = this.getClass().getDeclaredFields();
      for (Field f : declaredFields) {
         // Every declared field must be non-null after injection, otherwise startup fails with the
         // field's name. Static fields are included and are read regardless of the instance.
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }

}
