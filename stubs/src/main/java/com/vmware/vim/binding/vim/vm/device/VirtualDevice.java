/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class VirtualDevice implements DynamicData {
   private static final long serialVersionUID = 1L;

   public int key;
   public Description deviceInfo;
   public BackingInfo backing;
   public ConnectInfo connectable;
   public BusSlotInfo slotInfo;
   public Integer controllerKey;
   public Integer unitNumber;

   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   public Description getDeviceInfo() {
      return deviceInfo;
   }

   public void setDeviceInfo(Description deviceInfo) {
      this.deviceInfo = deviceInfo;
   }

   public BackingInfo getBacking() {
      return backing;
   }

   public void setBacking(BackingInfo backing) {
      this.backing = backing;
   }

   public ConnectInfo getConnectable() {
      return connectable;
   }

   public void setConnectable(ConnectInfo connectable) {
      this.connectable = connectable;
   }

   public BusSlotInfo getSlotInfo() {
      return slotInfo;
   }

   public void setSlotInfo(BusSlotInfo slotInfo) {
      this.slotInfo = slotInfo;
   }

   public Integer getControllerKey() {
      return controllerKey;
   }

   public void setControllerKey(Integer controllerKey) {
      this.controllerKey = controllerKey;
   }

   public Integer getUnitNumber() {
      return unitNumber;
   }

   public void setUnitNumber(Integer unitNumber) {
      this.unitNumber = unitNumber;
   }

   public static class BackingInfo implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String backingObjectId;

      public String getBackingObjectId() {
         return backingObjectId;
      }

      public void setBackingObjectId(String backingObjectId) {
         this.backingObjectId = backingObjectId;
      }
   }

   public static class DeviceBackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;

      public String deviceName;
      public Boolean useAutoDetect;

      public String getDeviceName() {
         return deviceName;
      }

      public void setDeviceName(String deviceName) {
         this.deviceName = deviceName;
      }

      public Boolean getUseAutoDetect() {
         return useAutoDetect;
      }

      public void setUseAutoDetect(Boolean useAutoDetect) {
         this.useAutoDetect = useAutoDetect;
      }
   }

   public static class FileBackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;

      public String fileName;
      public ManagedObjectReference datastore;

      public String getFileName() {
         return fileName;
      }

      public void setFileName(String fileName) {
         this.fileName = fileName;
      }

      public ManagedObjectReference getDatastore() {
         return datastore;
      }

      public void setDatastore(ManagedObjectReference datastore) {
         this.datastore = datastore;
      }
   }

   public static class RemoteDeviceBackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;

      public String deviceName;
      public Boolean useAutoDetect;

      public String getDeviceName() {
         return deviceName;
      }

      public void setDeviceName(String deviceName) {
         this.deviceName = deviceName;
      }

      public Boolean getUseAutoDetect() {
         return useAutoDetect;
      }

      public void setUseAutoDetect(Boolean useAutoDetect) {
         this.useAutoDetect = useAutoDetect;
      }
   }

   public static class URIBackingInfo extends BackingInfo {
      private static final long serialVersionUID = 1L;

      public String serviceURI;
      public String direction;
      public String proxyURI;

      public String getServiceURI() {
         return serviceURI;
      }

      public void setServiceURI(String serviceURI) {
         this.serviceURI = serviceURI;
      }

      public String getDirection() {
         return direction;
      }

      public void setDirection(String direction) {
         this.direction = direction;
      }

      public String getProxyURI() {
         return proxyURI;
      }

      public void setProxyURI(String proxyURI) {
         this.proxyURI = proxyURI;
      }
   }

   public static class BusSlotInfo implements DynamicData {
      private static final long serialVersionUID = 1L;
   }

   public static class PciBusSlotInfo extends BusSlotInfo {
      private static final long serialVersionUID = 1L;

      public int pciSlotNumber;

      public PciBusSlotInfo() {
      }

      public PciBusSlotInfo(int pciSlotNumber) {
         this.pciSlotNumber = pciSlotNumber;
      }

      public int getPciSlotNumber() {
         return pciSlotNumber;
      }

      public void setPciSlotNumber(int pciSlotNumber) {
         this.pciSlotNumber = pciSlotNumber;
      }
   }

   /**
    * The vSphere API connect info also has a status property, which this stub leaves out.
    */
   public static class ConnectInfo implements DynamicData {
      private static final long serialVersionUID = 1L;

      public boolean startConnected;
      public boolean allowGuestControl;
      public boolean connected;

      public boolean isStartConnected() {
         return startConnected;
      }

      public void setStartConnected(boolean startConnected) {
         this.startConnected = startConnected;
      }

      public boolean isAllowGuestControl() {
         return allowGuestControl;
      }

      public void setAllowGuestControl(boolean allowGuestControl) {
         this.allowGuestControl = allowGuestControl;
      }

      public boolean isConnected() {
         return connected;
      }

      public void setConnected(boolean connected) {
         this.connected = connected;
      }
   }
}
