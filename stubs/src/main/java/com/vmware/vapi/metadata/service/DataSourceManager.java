/* Stand-in for the maker's API runtime (metadata services): only what this project calls. */
package com.vmware.vapi.metadata.service;

import java.io.Reader;

/**
 * The sources metadata is read from.
 */
public final class DataSourceManager {

   private DataSourceManager() {
   }

   /**
    * Turns the file path of a source into its content.
    */
   public interface FilenameResolver {

      long getLastModificationTime(String filepath);

      Reader getReader(String filepath);
   }

   /**
    * A file source: its path and a description.
    */
   public static class DataSourceSpec {
      private final String filepath;
      private final String description;

      public DataSourceSpec(String filepath, String description) {
         this.filepath = filepath;
         this.description = description;
      }

      public String getFilepath() {
         return filepath;
      }

      public String getDescription() {
         return description;
      }
   }
}
