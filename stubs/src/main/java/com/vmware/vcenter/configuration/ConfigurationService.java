/* Stand-in for the maker's configuration service: only what this project calls. */
package com.vmware.vcenter.configuration;

import java.util.Properties;

/** Settings read by key, from the properties it is made with. */
public class ConfigurationService {
   private final Properties properties;

   public ConfigurationService(Properties properties) {
      this.properties = properties;
   }

   public String getString(String key) {
      return properties.getProperty(key);
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      String value = properties.getProperty(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
   }

   public boolean containsKey(String key) {
      return properties.containsKey(key);
   }
}
