/*
 * Holds the property key strings used to look up settings: the lookup service and SCA URLs, the
 * solution user owner id, the certificate alias and the keystore options.
 */
package com.vmware.vsphere.client;

public class ConfigKeyConstants {
   public static final String LS_URL = "ls.url";
   public static final String SCA_URL = "sca.url";
   public static final String SOLUTION_USER_OWNER_ID = "solution_user.owner_id";
   public static final String CERTIFICATE_ALIAS = "certificate.alias";
   public static final String KEYSTORE_PATH = "keystore.path";
   public static final String KEYSTORE_TYPE = "keystore.type";
   public static final String KEYSTORE_PASSWORD = "keystore.password";
   public static final String KEYSTORE_OVERRIDE_KEY = "keystore.override";

}
