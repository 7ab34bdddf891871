/*
 * Builds managed object references for vSphere entity kinds and maps short id prefixes to full
 * type names and back. Each create method pairs the type name of one Types constant with the given
 * value and server GUID. Types fills two lookup maps once, when the enum class loads.
 * extractEntityType reads the text before the first hyphen of an id, widens it for the three
 * two-part prefixes, and resolves the result through the prefix map.
 */
package com.vmware.vsphere.client;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdUtils {
   private static final Logger logger = LoggerFactory.getLogger(IdUtils.class);

   public static ManagedObjectReference createVmMoRef(String moValue, String serverGuid) throws NotFound {
      return new ManagedObjectReference(Types.VM.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createDatacenterMoref(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.DATACENTER.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createClusterMoRef(String moValue, String serverGuid) {
      // Cluster references use the DOMAIN constant, whose type name is ClusterComputeResource.
      return new ManagedObjectReference(Types.DOMAIN.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createResourcePoolMoRef(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.RESOURCE_POOL.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createHostMoRef(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.HOST_SYSTEM.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createFolderMoRef(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.FOLDER.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createDatastoreMoRef(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.DATA_STORE.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createNetworkMoRef(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.NETWORK.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createOpaqueNetworkMoRef(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.OPAQUE_NETWORK.type, moValue, serverGuid);
   }

   public static ManagedObjectReference createDistributedVirtualPortgroupMoRef(String moValue, String serverGuid) {
      return new ManagedObjectReference(Types.DISTRIBUTED_VIRTUAL_PORT_GROUP.type, moValue, serverGuid);
   }

   /**
    * Creates a <code>java.net.URI</code> without scheme, meaning that the returned URI is not
    * hierarchical (i.e. isOpaque() == true). The scheme specific part will contain a new, random UUID.
    *
    * @return a URI without scheme.
    */
   public static URI createNoSchemeURI() {
      // A random UUID string has only hex digits and hyphens, so URI.create parses it without a
      // scheme and does not throw.
      return URI.create(UUID.randomUUID().toString());
   }

   /**
    * Contains mapping of the nickname of the specified entity,
    * transforms object id to its corresponding entity type.
    */
   public enum Types {
      DOMAIN ("domain" , "ClusterComputeResource"),
      HOST_SYSTEM ("host" , "HostSystem"),
      VM ("vm" , "VirtualMachine"),
      DISTRIBUTED_VIRTUAL_PORT_GROUP ("dvportgroup" , "DistributedVirtualPortgroup"),
      OPAQUE_NETWORK ("opaquenetwork" , "OpaqueNetwork"),
      RESOURCE_POOL ("resgroup" , "ResourcePool"),
      VIRTUAL_APP ("resgroup-v" , "VirtualApp"),
      DATA_STORE ("datastore" , "Datastore"),
      NETWORK ("network" , "Network"),
      DATACENTER ("datacenter", "Datacenter"),
      FOLDER ("group" , "Folder"),
      STORAGE_POD ("group-p" , "StoragePod"),
      COMPUTE_RESOURCE("domain-s", "ComputeResource");

      public String prefix;
      public String type;
      /**
       * Both maps are filled in the static block below. Enum constants are built before static
       * initializers run, so values() is complete there.
       */
      private static Map<String, String> nickToTypeMap = new HashMap<>();
      private static Map<String, String> typeToNickMap = new HashMap<>();

      static {
         // Populates prefix -> type mapping.
         for (Types typeEnum : Types.values()) {
            // Every prefix and every type name is distinct, so no entry replaces another; adding a
            // duplicate would silently overwrite the earlier one.
            nickToTypeMap.put(typeEnum.prefix, typeEnum.type);
         }

         // Populates type -> prefix mapping.
         for (Types typeEnum : Types.values()) {
            typeToNickMap.put(typeEnum.type, typeEnum.prefix);
         }
      }

      private Types(String prefix, String type) {
         this.prefix = prefix;
         this.type = type;
      }

      /**
       * Returns null for a prefix no constant uses.
       */
      public static String getType(String prefix) {
         return nickToTypeMap.get(prefix);
      }

      public static String getPrefix(String type) {
         return typeToNickMap.get(type);
      }

      private static final char SEPERATOR = '-';

      /**
       * Extract the entity type from an entity id.
       *
       * @param entityId entity id
       * @return entity type
       */
      public  static String extractEntityType(String entityId) {

         // Get the entity prefix
         int separatorIdx = entityId.indexOf(Types.SEPERATOR);
         // No separator found which means that the id is corrupted
         if (separatorIdx < 1) {
            // indexOf gives -1 when there is no hyphen and 0 when the id starts with one; both
            // return null, so the extracted prefix always has at least one character.
            return null;
         }

         // For "vm-42" the index is 2, giving "vm", which resolves to VirtualMachine.
         String entityTypeStr = entityId.substring(0, separatorIdx);
         if (entityTypeStr.equals(Types.RESOURCE_POOL.prefix)) {
            // For "resgroup-v12" the character after the hyphen is 'v', so the key becomes
            // "resgroup-v" (VirtualApp), while "resgroup-8" stays ResourcePool. When the hyphen is
            // the last character, charAt throws StringIndexOutOfBoundsException; the same holds
            // for the two branches below.
            if (entityId.charAt(separatorIdx + 1) == 'v') {
               entityTypeStr += "-v";
            }
         } else if (entityTypeStr.equals(Types.FOLDER.prefix)) {
            // For example, "group-p5" becomes StoragePod, while "group-d1" stays Folder.
            if (entityId.charAt(separatorIdx + 1) == 'p') {
               entityTypeStr += "-p";
            }
         } else if (entityTypeStr.equals(Types.DOMAIN.prefix)) {
            // For example, "domain-s7" becomes ComputeResource, while "domain-c9" stays
            // ClusterComputeResource.
            if (entityId.charAt(separatorIdx + 1) == 's') {
               entityTypeStr += "-s";
            }
         }
         // A prefix no constant uses, such as "foo-1", gives null.
         return Types.getType(entityTypeStr);
      }
   }
}
