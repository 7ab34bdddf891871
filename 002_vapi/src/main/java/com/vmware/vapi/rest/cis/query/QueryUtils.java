package com.vmware.vapi.rest.cis.query;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.FieldInfo;
import com.vmware.vapi.metadata.OperationInfo;

import java.lang.reflect.Field;
import java.util.Objects;

import org.springframework.beans.factory.InitializingBean;

/**
 * This class provides utility methods related to implementing the query
 * endpoints.
 */
public class QueryUtils implements InitializingBean {

   private static final Logger LOGGER = Logger.get(QueryUtils.class);

   /**
    * The full name of the query spec structure. This name will be used
    * recognize all query spec structures that could be passed as parameters
    * to the REST queries.
    */
   private String querySpecTypeName;

   /**
    * Setter for the query spec structure name.
    * @param querySpecTypeName The full name of the query spec structure.
    */
   public void setQuerySpecTypeName(final String querySpecTypeName) {
      this.querySpecTypeName = querySpecTypeName;
   }

   /**
    * Find first parameter of the query spec type.
    *
    * @param operationInfo The methods info.
    *
    * @return The parameter name or null.
    */
   public String findFirstQueryParamName(final OperationInfo operationInfo) {
      // Relies on querySpecTypeName being set, because a null name would throw at equals.
      // afterPropertiesSet enforces this at startup.
      return this.findFirstParamNameFromType(operationInfo,
            this.querySpecTypeName);
   }

   /**
    * Find the parameter name of first parameter of the given type.
    *
    * @param methodInfo The method info
    * @param paramTypeName Parameter type name
    *
    * @return The parameter name or null.
    */
   private String findFirstParamNameFromType(final OperationInfo methodInfo,
         final String paramTypeName) {

      for (FieldInfo parameter : methodInfo.getParameters()) {
         // Compares against the parameter type's full name exactly. Parameters are scanned in
         // declaration order, the first hit wins, and null means none matched.
         if (paramTypeName.equals(parameter.getType().getName())) {
            String name = parameter.getFieldName();
            LOGGER.trace("param name = {0}", name);
            return name;
         }
      }
      return null;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      LOGGER.info("After properties set is called");
      Field[] declaredFields = this.getClass().getDeclaredFields();
      // Fails startup unless every declared field is non-null, which here means querySpecTypeName
      // must be configured.
      for (Field f : declaredFields) {
         Objects.requireNonNull(f.get(this), f.getName());
      }
   }
}
