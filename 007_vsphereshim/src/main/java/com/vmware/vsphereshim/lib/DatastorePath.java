/*
 * Parses and builds datastore paths of the form "[name] relative/path", keeping the datastore name
 * and the path after the bracket separately.
 */
package com.vmware.vsphereshim.lib;

public class DatastorePath {

   private String datastoreName;
   private String path;

   public static class MalformedDatastorePath extends Exception {
      public MalformedDatastorePath(String message) {
         super(message);
      }
   }

   public DatastorePath(String datastoreName, String path) {
      this.datastoreName = datastoreName;
      this.path = path;
   }

   /**
    * Example: " [ds1] vm/a.vmx " is trimmed, '[' must be at index 0 and the first ']' after it
    * closes the name, giving name ds1 and path vm/a.vmx; "[ds1]" gives an empty path. A null
    * argument throws NullPointerException.
    */
   public static DatastorePath parse(String dsPath) throws MalformedDatastorePath {
      dsPath = dsPath.trim();
      int pos0 = dsPath.indexOf('[');
      if (pos0 != 0) {
         throw new MalformedDatastorePath("Datastore path must start with '['");
      }
      int pos1 = dsPath.indexOf(']', 1);
      if (pos1 == -1) {
         throw new MalformedDatastorePath("Datastore path missing ']'");
      }
      String datastoreName = dsPath.substring(1, pos1);
      String path = dsPath.substring(pos1 + 1).trim();
      return new DatastorePath(datastoreName, path);
   }

   /**
    * Appends name as a child of path: path vm with name a.vmx gives "[ds1] vm/a.vmx", an empty
    * path gives "[ds1] a.vmx", and both empty give "[ds1]" with no trailing space.
    */
   public String toString(String name) {
      if (name == null) {
         name = "";
      }
      String path;
      if (!this.path.isEmpty() && !name.isEmpty())
         path = this.path + "/" + name;
      else if (!this.path.isEmpty())
         path = this.path;
      else path = name;
      if (path.isEmpty()) {
         return "[" + datastoreName + "]";
      }
      return "[" + datastoreName + "] " + path;
   }

   /**
    * For example vm/sub/a.vmx yields vm/sub, and a path with no slash yields an empty string,
    * which dirname turns into the datastore root.
    */
   private String getPathDirname() {
     int end = path.lastIndexOf('/');
     if (end == -1) {
        return "";
     }
     return path.substring(0, end);
   }

   public DatastorePath dirname() {
      String dirname = getPathDirname();
      if (dirname.isEmpty()) {
         dirname = "";
      }
      return new DatastorePath(datastoreName, dirname);
   }
}
