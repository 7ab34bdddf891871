package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the network properties needed to build a NIC backing.
 *
 * The following mappings are kept:
 *
 *   1) DvSwitch MoId to DvSwitch UUID 2) DvPortgroup MoId to DvSwitch MoId
 *   3) Opaque Network MoId to its type and id 4) Network MoId to Network Name
 */
public class NetworkPropertyMapping  {

   private static final Logger logger = LoggerFactory.getLogger(NetworkPropertyMapping.class);

   /**
    * Representation of an Opaque Network's type and id.
    */
   public static class OpaqueNetworkInfo {
      private String type;
      private String id;

      public OpaqueNetworkInfo(String opaqueNetworkType, String opaqueNetworkId) {
         this.type = opaqueNetworkType;
         this.id = opaqueNetworkId;
      }

      public String getType() {
         return type;
      }

      public String getId() {
         return id;
      }
   }

   /**
    * All keys are MoId strings. A portgroup resolves to a UUID in two steps: if "dvpg-1" maps to
    * "dvs-1" and "dvs-1" maps to U, getDvSwitchUuid("dvpg-1") returns U.
    */
   private Map<String, String> dvSwitchMoIdToUuid = new HashMap<>();
   private Map<String, String> dvPortgroupMoIdToDvSwitchMoId = new HashMap<>();
   private Map<String, OpaqueNetworkInfo> opaqueNetworkMoIdToInfo = new HashMap<>();
   private Map<String, String> networkMoIdToName = new HashMap<>();

   /**
    * The setters overwrite on a duplicate key; the last value stored wins.
    */
   public void setDvPortgroupToDvSwitch(String dvpgMoid, String dvsMoid) {
      dvPortgroupMoIdToDvSwitchMoId.put(dvpgMoid, dvsMoid);
   }

   public void setOpaqueNetworkInfo(String network, String opaqueNetworkType, String opaqueNetworkId) {
      opaqueNetworkMoIdToInfo.put(network, new OpaqueNetworkInfo(opaqueNetworkType, opaqueNetworkId));
   }

   public void setNetworkName(String network, String name) {
      networkMoIdToName.put(network, name);
   }

   public String getNetworkName(String network) {
      return networkMoIdToName.get(network);
   }

   /**
    * Returns null when the network is not a known portgroup, or when its switch has no UUID
    * stored.
    */
   public String getDvSwitchUuid(String network) {
      String dvs = dvPortgroupMoIdToDvSwitchMoId.get(network);
      if (dvs != null) {
         return dvSwitchMoIdToUuid.get(dvs);
      }
      return null;
   }

   public void setDvSwitchUuid(String dvsMoid, String dvsUuid) {
      dvSwitchMoIdToUuid.put(dvsMoid, dvsUuid);
   }

   public OpaqueNetworkInfo getOpaqueNetworkInfo(String network) {
      return opaqueNetworkMoIdToInfo.get(network);
   }

   /**
    * Does a reverse lookup on the Network Name map to retrieve the Network MoID
    *
    * @param name - Network Name.
    * @return Network MoID
    */
   public String getFromNetworkName(String name) {
      // This is a linear scan. If several networks share a name, whichever entry the HashMap
      // yields first is returned, and that order is unspecified. A null stored name throws here.
      for (Map.Entry<String, String> entry : networkMoIdToName.entrySet()) {
         if (entry.getValue().equals(name)) {
            return entry.getKey();
         }
      }

      return null;
   }

   /**
    * Does a reverse lookup on the Opaque Network Info map to retrieve the
    * Opaque Network MoID
    *
    * @param opaqueNetworkType - Opaque Network Type
    * @param opaqueNetworkId - Opaque Network ID
    * @return Opaque Network MoId
    */
   public String getFromOpaqueNetwork(String opaqueNetworkType, String opaqueNetworkId) {

      // Both type and id must match. As with the name lookup, duplicates resolve in unspecified
      // HashMap order.
      for (Map.Entry<String, OpaqueNetworkInfo> entry : opaqueNetworkMoIdToInfo.entrySet()) {
         if (entry.getValue().getType().equals(opaqueNetworkType) &&
             entry.getValue().getId().equals(opaqueNetworkId)) {
            return entry.getKey();
         }
      }

      return null;
   }

   @Override
   public String toString() {
      // Entries within each section appear in HashMap iteration order.
      String s = "";

      s += "-- DvSwitch.moId to DvSwitch.uuid -- \n";
      for (Map.Entry<String, String> entry : dvSwitchMoIdToUuid.entrySet()) {
         s += entry.getKey() + ": " + entry.getValue() + "\n";
      }

      s += "-- DvPortgroup.moId to DvSwitch.moId -- \n";
      for (Map.Entry<String, String> entry : dvPortgroupMoIdToDvSwitchMoId.entrySet()) {
         s += entry.getKey() + ": " + entry.getValue() + "\n";
      }

      s += "-- OpaqueNetwork.moId to OpaqueNetwork.type,OpaqueNetwork.id -- \n";
      for (Map.Entry<String, OpaqueNetworkInfo> entry : opaqueNetworkMoIdToInfo.entrySet()) {
         OpaqueNetworkInfo info = entry.getValue();
         s += entry.getKey() + ": " + info.getType() + ", " + info.getId() + "\n";
      }

      s += "-- Network.MoId to Network.Name -- \n";
      for (Map.Entry<String, String> entry : networkMoIdToName.entrySet()) {
         s += entry.getKey() + ": " + entry.getValue() + "\n";
      }

      return s;
   }

}
