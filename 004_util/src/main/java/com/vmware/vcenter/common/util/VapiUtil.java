package com.vmware.vcenter.common.util;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.convert.ConverterException;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VAPI utility methods
 */
public class VapiUtil {

   static final Logger logger = LoggerFactory.getLogger(VapiUtil.class);

   /**
    * Converts a {@link Structure} to another {@link Structure} representation.
    *
    * @param struct Source structure
    * @param clazz Target structure {@link Class}
    * @return new instance of target structure mapped from struct,
    * null if struct is null or cannot be converted to clazz
    */
   @SuppressWarnings("unchecked")
   public static <T extends Structure> T getObjectFromStructure(Structure struct, Class<T> clazz) {
      if (struct == null) {
         return null;
      }
      try {
         // Only ConverterException is caught. A null return therefore means either a null input or
         // a failed conversion, and callers cannot tell the two apart.
         T object = (T) struct._convertTo(clazz);
         return object;
      } catch (ConverterException e) {
         // The guard skips building the message string when trace logging is off.
         if (logger.isTraceEnabled()) {
            logger.trace("Failed to convert " + struct._getCanonicalName() + " to " + clazz);
         }
         return null;
      }
   }

   /**
    * Creates a new unique random UUID in a format compatible with vAPI client tokens
    *
    * @return unique random UUID in a format compatible with vAPI client tokens
    */
   public static String newClientToken() {
      // Produces the canonical 36-character UUID text, the same format validateClientToken
      // accepts.
      return UUID.randomUUID().toString();
   }

   /**
    * Returns an error if the supplied token is not a valid UUID
    *
    * @param clientToken Client token to validate
    * @return an error if the supplied token is not a valid UUID, null otherwise
    */
   public static com.vmware.vapi.std.errors.Error validateClientToken(String clientToken) {
      try {
         // A null token makes UUID.fromString throw NullPointerException, which is not caught
         // here. Only a malformed string yields the returned error.
         UUID.fromString(clientToken);
      } catch (IllegalArgumentException e) {
         logger.error("Client token " + clientToken + " is not a valid UUID");
         // The error is returned rather than thrown, so the caller decides whether to raise it.
         return VapiErrorBuilder.build(
               InvalidArgument.class, "Client token {0} is not a valid UUID", clientToken);
      }
      return null;
   }

   /**
    * Creates a new unique random UUID in format compatible with vAPI handles / entity ids
    *
    * @return unique random UUID in format compatible with vAPI handles
    */
   public static String newHandle() {
      return UUID.randomUUID().toString();
   }

   /**
    * Retrieve the handle from the execution context if present, otherwise use a new handle
    *
    * @param executionContext The current execution context
    * @return the handle in the execution context, if present, else a new handle
    */
   public static String getHandle(ExecutionContext executionContext) {
      // executionContext must not be null.
      ExecutionContext.ApplicationData appData = executionContext.retrieveApplicationData();
      if (appData != null) {
         // An opId present in the application data is returned unchanged as the handle. Otherwise
         // a new random UUID is generated.
         final String opId = appData.getProperty("opId");
         if (opId != null) {
            return opId;
         }
      }
      return newHandle();
   }

   /**
    * Creates a new unique random UUID in format compatible with vAPI handles / entity ids
    *
    * @return unique random UUID in format compatible with vAPI handles
    */
   public static String newEntityId() {
      return UUID.randomUUID().toString();
   }
}
