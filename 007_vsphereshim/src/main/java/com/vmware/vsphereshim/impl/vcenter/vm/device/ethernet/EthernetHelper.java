/*
 * Converts between the vAPI network-adapter model and vSphere virtual device objects for a virtual
 * machine's ethernet cards. Inbound, create and update specs become add, edit or remove
 * VirtualDeviceSpec entries. The card class comes from the requested emulation type or the guest
 * OS recommendation, connection, MAC, PCI slot, wake-on-LAN and UPT settings are copied over, and
 * the network backing is resolved through a NetworkPropertyMapping. Outbound, ethernet cards are
 * filtered from a device array and turned into Info or Summary records keyed by the device key as
 * a decimal string. Device lookup, copying for edit and guest descriptor lookup are inherited from
 * DeviceHelper. Failures surface as vAPI errors that carry message keys and, for backing problems,
 * the offending argument path.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.ethernet;

import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.GuestOS;
import com.vmware.vcenter.vm.hardware.ConnectionState;
import com.vmware.vcenter.vm.hardware.EthernetTypes;
import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vim.vm.ConfigOption;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000;
import com.vmware.vim.binding.vim.vm.device.VirtualE1000e;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vim.vm.device.VirtualPCNet32;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet2;
import com.vmware.vim.binding.vim.vm.device.VirtualVmxnet3;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vsphere.client.IdUtils;
import com.vmware.vsphereshim.impl.vcenter.vm.VmHelper;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EthernetHelper extends DeviceHelper {
   private static final Logger logger = LoggerFactory.getLogger(EthernetHelper.class);
   /**
    * Same base value that getKeyNumberForCreate subtracts from when numbering new cards.
    */
   private static final int NIC_DEVICE_OFFSET = -4000;
   private static final String DEFAULT_OS_ID = "otherGuest";
   /**
    * Used here only to turn the guest OS id into a GuestOS name for the Unsupported error in
    * getDefaultEthernetType.
    */
   @Autowired
   private VmHelper vmHelper;

   public EthernetHelper() {
   }

   /**
    * Reached when a backing spec has no type. It never builds a backing: it logs, then throws
    * InvalidArgument whose data points at spec.backing, so the declared return value is never
    * produced.
    */
   private VirtualDevice.BackingInfo createDefaultNetworkBacking() {
      logger.error("No backing specified and no default was located.");
      com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.device.nic.no_backing_specified", new Object[0]);
      ArgumentLocations data = new ArgumentLocations("spec.backing", Collections.<String>emptyList());
      error.setData(data);
      throw error;
   }

   /**
    * Maps a backing spec to the matching VIM backing object. The mapping resolves the vAPI network
    * id to what each backing kind needs: a network name, a distributed switch UUID or opaque
    * network id and type. An id the mapping cannot resolve raises NotFound located at
    * spec.backing.network.
    */
   private VirtualDevice.BackingInfo createNetworkBacking(EthernetTypes.BackingSpec networkBackingSpec, NetworkPropertyMapping networkMapping) {
      // A null spec and a spec with a null type are treated alike and both end in
      // createDefaultNetworkBacking.
      EthernetTypes.BackingType networkBackingType = networkBackingSpec == null ? null : networkBackingSpec.getType();
      if (networkBackingType == null) {
         return this.createDefaultNetworkBacking();
      } else {
         String network;
         String networkDeviceName;
         switch(networkBackingType.getEnumValue()) {
         case STANDARD_PORTGROUP:
            network = networkBackingSpec.getNetwork();
            // A standard portgroup backing carries only the device name, so the id must resolve to
            // a name here or the card cannot be attached.
            networkDeviceName = networkMapping.getNetworkName(network);
            if (networkDeviceName == null) {
               logger.error("Could not find network name for {}.", network);
               com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.nic.standard_portgroup_not_found", new Object[]{network});
               ArgumentLocations data = new ArgumentLocations("spec.backing.network", Collections.<String>emptyList());
               error.setData(data);
               throw error;
            }

            VirtualEthernetCard.NetworkBackingInfo networkBackingInfo = new VirtualEthernetCard.NetworkBackingInfo();
            networkBackingInfo.setDeviceName(networkDeviceName);
            return networkBackingInfo;
         case DISTRIBUTED_PORTGROUP:
            network = networkBackingSpec.getNetwork();
            // In this branch networkDeviceName holds the distributed switch UUID, not a name. The
            // variable is shared across cases.
            networkDeviceName = networkMapping.getDvSwitchUuid(network);
            if (networkDeviceName == null) {
               logger.error("Could not find dvswitch UUID for {}.", network);
               com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.nic.distributed_portgroup_not_found", new Object[]{network});
               ArgumentLocations data = new ArgumentLocations("spec.backing.network", Collections.<String>emptyList());
               error.setData(data);
               throw error;
            }

            // The vAPI network id is used as the portgroup key directly. getBackingInfo reads the
            // portgroup key back into the network field, so the id round-trips unchanged.
            String portGroupKey = network;
            // The port key may be null when no specific port was requested. The connection cookie
            // is always left null on creation.
            String portKey = networkBackingSpec.getDistributedPort();
            PortConnection portConnection = new PortConnection(networkDeviceName, portGroupKey, portKey, null);
            VirtualEthernetCard.DistributedVirtualPortBackingInfo distributedVirtualPortBackingInfo = new VirtualEthernetCard.DistributedVirtualPortBackingInfo();
            distributedVirtualPortBackingInfo.setPort(portConnection);
            return distributedVirtualPortBackingInfo;
         case OPAQUE_NETWORK:
            network = networkBackingSpec.getNetwork();
            NetworkPropertyMapping.OpaqueNetworkInfo opaqueNetworkInfo = networkMapping.getOpaqueNetworkInfo(network);
            if (opaqueNetworkInfo == null) {
               logger.error("Could not find opaque network for {}.", network);
               com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.nic.opaque_network_not_found", new Object[]{network});
               ArgumentLocations data = new ArgumentLocations("spec.backing.network", Collections.<String>emptyList());
               error.setData(data);
               throw error;
            }

            String opaqueNetworkId = opaqueNetworkInfo.getId();
            String opaqueNetworkType = opaqueNetworkInfo.getType();
            VirtualEthernetCard.OpaqueNetworkBackingInfo opaqueNetworkBackingInfo = new VirtualEthernetCard.OpaqueNetworkBackingInfo();
            opaqueNetworkBackingInfo.setOpaqueNetworkId(opaqueNetworkId);
            opaqueNetworkBackingInfo.setOpaqueNetworkType(opaqueNetworkType);
            return opaqueNetworkBackingInfo;
         // Any other type, for example HOST_DEVICE, cannot be created through this path and is
         // rejected as InvalidArgument at spec.backing.type.
         default:
            logger.error("Unable to create network backing for the type {}.", networkBackingType);
            com.vmware.vapi.std.errors.Error error = VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.device.nic.invalid_nic_backing_type", new Object[]{networkBackingType.name()});
            ArgumentLocations data = new ArgumentLocations("spec.backing.type", Collections.<String>emptyList());
            error.setData(data);
            throw error;
         }
      }
   }

   /**
    * Picks the concrete card class. With no requested type, it asks the guest OS descriptor for
    * its recommended card and converts that class name to an emulation type. For example, a
    * recommendation of "VirtualVmxnet3" gives VMXNET3 and a new VirtualVmxnet3.
    */
   private VirtualEthernetCard createVirtualNic(EthernetTypes.EmulationType nicType, ConfigOption configOption, String vimGuestOsId) {
      if (nicType == null) {
         // getDefaultEthernetType throws Unsupported itself when no recommendation exists, so this
         // null check only covers a null string coming back from it.
         String vimNicType = this.getDefaultEthernetType(configOption, vimGuestOsId);
         if (vimNicType == null) {
            logger.debug("No guest descriptor for {}", vimGuestOsId);
            InvalidArgument err = (InvalidArgument)VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.device.nic.no_nic_type", new Object[0]);
            throw err;
         }

         nicType = this.convertVimNicTypeToNicType(vimNicType);
      }

      switch(nicType.getEnumValue()) {
      case E1000:
         return new VirtualE1000();
      case E1000E:
         return new VirtualE1000e();
      case PCNET32:
         return new VirtualPCNet32();
      case VMXNET:
         return new VirtualVmxnet();
      case VMXNET2:
         return new VirtualVmxnet2();
      case VMXNET3:
         return new VirtualVmxnet3();
      default:
         logger.error("Unable to map the input NicType {} to VirtualEthernetCard", nicType);
         throw (InvalidArgument)VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.device.nic.invalid_nic_type", new Object[]{nicType});
      }
   }

   /**
    * Convenience overload: turns the pending hardware specs into a device array, then delegates.
    */
   public List<VirtualDeviceSpec> createNicDeviceAddSpec(List<VirtualDeviceSpec> hardwareSpecList, List<EthernetTypes.CreateSpec> nicSpecs, NetworkPropertyMapping networkMapping, ConfigOption configOption, String vimGuestOsId) {
      VirtualDevice[] existingDeviceList = this.getDeviceFromDeviceSpec(hardwareSpecList);
      return this.createNicDeviceAddSpec(existingDeviceList, nicSpecs, networkMapping, configOption, vimGuestOsId);
   }

   /**
    * Builds one add spec per create spec, in list order. A null or empty list yields an empty
    * list. Any invalid spec throws part way through, so callers get either every spec or none.
    */
   public List<VirtualDeviceSpec> createNicDeviceAddSpec(VirtualDevice[] devices, List<EthernetTypes.CreateSpec> nicSpecs, NetworkPropertyMapping networkMapping, ConfigOption configOption, String vimGuestOsId) {
      if (nicSpecs != null && nicSpecs.size() != 0) {
         List<VirtualDeviceSpec> configSpecs = new LinkedList<>();
         int deviceCnt = 0;
         Iterator<EthernetTypes.CreateSpec> nicSpecIterator = nicSpecs.iterator();

         while(nicSpecIterator.hasNext()) {
            EthernetTypes.CreateSpec nicSpec = nicSpecIterator.next();
            VirtualEthernetCard ethernetCard = this.createVirtualNic(nicSpec.getType(), configOption, vimGuestOsId);
            // The counter is incremented before use, so the first card gets key -4001, the second
            // -4002, and so on. Numbering restarts at -4001 on every call.
            ++deviceCnt;
            ethernetCard.setKey(this.getKeyNumberForCreate(deviceCnt));
            // Starts from the inherited default connect info and overrides only the flags the
            // caller actually set.
            VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
            if (nicSpec.getStartConnected() != null) {
               connectInfo.setStartConnected(nicSpec.getStartConnected());
            }

            boolean allowGuestControl;
            if (nicSpec.getAllowGuestControl() != null) {
               allowGuestControl = Boolean.TRUE.equals(nicSpec.getAllowGuestControl());
               connectInfo.setAllowGuestControl(allowGuestControl);
            }

            ethernetCard.setConnectable(connectInfo);
            // UPT compatibility and wake-on-LAN are written as false when unspecified rather than
            // left null.
            if (nicSpec.getUptCompatibilityEnabled() != null) {
               ethernetCard.setUptCompatibilityEnabled(nicSpec.getUptCompatibilityEnabled());
            } else {
               ethernetCard.setUptCompatibilityEnabled(false);
            }

            EthernetTypes.MacAddressType macAddressType = nicSpec.getMacType();
            // An unspecified MAC type means GENERATED. A MAC address supplied with a non-MANUAL
            // type is ignored.
            if (macAddressType == null) {
               macAddressType = EthernetTypes.MacAddressType.GENERATED;
            }

            ethernetCard.setAddressType(getVimNicMacAddressType(macAddressType));
            String macAddress;
            // MANUAL is the only type that needs an address, and a missing one is rejected as
            // InvalidArgument.
            if (macAddressType == EthernetTypes.MacAddressType.MANUAL) {
               macAddress = nicSpec.getMacAddress();
               if (macAddress == null) {
                  throw (InvalidArgument)VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.device.nic.no_mac_address", new Object[0]);
               }

               ethernetCard.setMacAddress(nicSpec.getMacAddress());
            }

            if (nicSpec.getPciSlotNumber() != null) {
               // intValue narrows the vAPI long slot number to the int that PciBusSlotInfo takes.
               VirtualDevice.PciBusSlotInfo slotInfo = new VirtualDevice.PciBusSlotInfo(nicSpec.getPciSlotNumber().intValue());
               ethernetCard.setSlotInfo(slotInfo);
            }

            if (nicSpec.getWakeOnLanEnabled() != null) {
               ethernetCard.setWakeOnLanEnabled(nicSpec.getWakeOnLanEnabled());
            } else {
               ethernetCard.setWakeOnLanEnabled(false);
            }

            // With no backing spec, the card is added with no backing at all. createNetworkBacking
            // is not consulted.
            if (nicSpec.getBacking() != null) {
               VirtualDevice.BackingInfo backingInfo = this.createNetworkBacking(nicSpec.getBacking(), networkMapping);
               ethernetCard.setBacking(backingInfo);
            }

            VirtualDeviceSpec configSpec = new VirtualDeviceSpec();
            configSpec.setOperation(VirtualDeviceSpec.Operation.add);
            configSpec.setDevice(ethernetCard);
            configSpecs.add(configSpec);
         }

         return configSpecs;
      } else {
         return new ArrayList<>();
      }
   }

   /**
    * Builds an edit spec that applies only the non-null fields of the update spec. It works on a
    * copy of the existing card, so the device array passed in is not modified. An unknown id
    * raises NotFound.
    */
   public VirtualDeviceSpec createNicDeviceEditSpec(VirtualDevice[] devices, String nicId, EthernetTypes.UpdateSpec nicSpec, NetworkPropertyMapping networkMapping) {
      // This check runs only when JVM assertions are enabled. Otherwise a null spec fails on its
      // first getter.
      assert nicSpec != null : "nicSpec is null";

      VirtualEthernetCard ethernetCard = this.findNicById(devices, nicId);
      if (ethernetCard == null) {
         NotFound err = (NotFound)VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.nic.not_found", new Object[]{nicId});
         throw err;
      } else {
         VirtualEthernetCard newDev = (VirtualEthernetCard)this.copyForEdit(ethernetCard);
         if (nicSpec.getStartConnected() != null) {
            // Writes into the copy's existing connect info. This relies on the found card having a
            // connectable object.
            newDev.getConnectable().setStartConnected(nicSpec.getStartConnected());
         }

         if (nicSpec.getAllowGuestControl() != null) {
            newDev.getConnectable().setAllowGuestControl(nicSpec.getAllowGuestControl());
         }

         if (nicSpec.getUptCompatibilityEnabled() != null) {
            newDev.setUptCompatibilityEnabled(nicSpec.getUptCompatibilityEnabled());
         }

         String macAddress;
         // Changing the type away from MANUAL updates only the address type. The address already
         // on the copy is left as is.
         if (nicSpec.getMacType() != null) {
            macAddress = getVimNicMacAddressType(nicSpec.getMacType());
            newDev.setAddressType(macAddress);
         }

         // As in the add path, switching to MANUAL needs an address in the same update.
         if (nicSpec.getMacType() != null && nicSpec.getMacType() == EthernetTypes.MacAddressType.MANUAL) {
            macAddress = nicSpec.getMacAddress();
            if (macAddress == null) {
               throw (InvalidArgument)VapiErrorBuilder.build(InvalidArgument.class, "com.vmware.api.vcenter.vm.device.nic.no_mac_address", new Object[0]);
            }

            newDev.setMacAddress(nicSpec.getMacAddress());
         }

         if (nicSpec.getWakeOnLanEnabled() != null) {
            newDev.setWakeOnLanEnabled(nicSpec.getWakeOnLanEnabled());
         }

         if (nicSpec.getBacking() != null) {
            VirtualDevice.BackingInfo backingInfo = this.createNetworkBacking(nicSpec.getBacking(), networkMapping);
            newDev.setBacking(backingInfo);
         }

         VirtualDeviceSpec configSpec = new VirtualDeviceSpec();
         configSpec.setOperation(VirtualDeviceSpec.Operation.edit);
         configSpec.setDevice(newDev);
         return configSpec;
      }
   }

   /**
    * Delegates to the inherited lookup restricted to VirtualEthernetCard. It returns null when no
    * card matches, and every caller here turns that into NotFound.
    */
   public VirtualEthernetCard findNicById(VirtualDevice[] devices, String nicId) {
      VirtualEthernetCard ethernetCard = (VirtualEthernetCard)this.findDevice(devices, nicId, VirtualEthernetCard.class);
      return ethernetCard;
   }

   /**
    * Unlike the edit path, the remove spec carries the found device itself rather than a copy.
    */
   public VirtualDeviceSpec createNicDeviceRemoveSpec(VirtualDevice[] devices, String nicId) {
      VirtualEthernetCard ethernetCard = this.findNicById(devices, nicId);
      if (ethernetCard == null) {
         NotFound err = (NotFound)VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.nic.not_found", new Object[]{nicId});
         throw err;
      } else {
         VirtualDeviceSpec configSpec = new VirtualDeviceSpec();
         configSpec.setOperation(VirtualDeviceSpec.Operation.remove);
         configSpec.setDevice(ethernetCard);
         return configSpec;
      }
   }

   /**
    * Keeps only ethernet cards, in array order. A null array trips the assertion when assertions
    * are enabled and fails on length otherwise.
    */
   public List<VirtualEthernetCard> getEthernetCards(VirtualDevice[] virtualDevices) {
      assert virtualDevices != null : "virtualDevices is null";

      List<VirtualEthernetCard> ethernetCards = new LinkedList<>();
      VirtualDevice[] deviceArray = virtualDevices;
      int deviceCount = virtualDevices.length;

      for(int i = 0; i < deviceCount; ++i) {
         VirtualDevice device = deviceArray[i];
         if (device instanceof VirtualEthernetCard) {
            ethernetCards.add((VirtualEthernetCard)device);
         }
      }

      return ethernetCards;
   }

   /**
    * Keys the map by the device key as a decimal string, for example key 4000 becomes "4000".
    * These are the same ids that listEthernetCard returns and that findNicById accepts. A repeated
    * key keeps the last card.
    */
   public Map<String, EthernetTypes.Info> getNics(VirtualDevice[] devices, NetworkPropertyMapping networkMapping) {
      List<VirtualEthernetCard> ethernetCards = this.getEthernetCards(devices);
      Map<String, EthernetTypes.Info> nics = new HashMap<>();
      Iterator<VirtualEthernetCard> cardIterator = ethernetCards.iterator();

      while(cardIterator.hasNext()) {
         VirtualEthernetCard ethernetCard = cardIterator.next();
         EthernetTypes.Info nic = this.buildNicFromEthernetCard(ethernetCard, networkMapping);
         nics.put(String.valueOf(ethernetCard.getKey()), nic);
      }

      return nics;
   }

   /**
    * Expects a VIM card class name such as "VirtualE1000e". Switching on a null string throws
    * NullPointerException. Unknown names are logged and handed to EmulationType.valueOf unchanged.
    */
   public EthernetTypes.EmulationType convertVimNicTypeToNicType(String nicType) {
      switch(nicType) {
      case "VirtualPCNet32":
         return EthernetTypes.EmulationType.PCNET32;
      case "VirtualVmxnet":
         return EthernetTypes.EmulationType.VMXNET;
      case "VirtualVmxnet2":
         return EthernetTypes.EmulationType.VMXNET2;
      case "VirtualVmxnet3":
         return EthernetTypes.EmulationType.VMXNET3;
      case "VirtualE1000":
         return EthernetTypes.EmulationType.E1000;
      case "VirtualE1000e":
         return EthernetTypes.EmulationType.E1000E;
      default:
         logger.error("Unknown network interface type {}.", nicType);
         return EthernetTypes.EmulationType.valueOf(nicType);
      }
   }

   /**
    * VirtualVmxnet2 and VirtualVmxnet3 derive from VirtualVmxnet in the vSphere API, so their
    * checks must come before the VirtualVmxnet check or those cards would be reported as VMXNET.
    */
   public EthernetTypes.EmulationType getNicType(VirtualEthernetCard ethernetCard) {
      if (ethernetCard instanceof VirtualPCNet32) {
         return EthernetTypes.EmulationType.PCNET32;
      } else if (ethernetCard instanceof VirtualVmxnet2) {
         return EthernetTypes.EmulationType.VMXNET2;
      } else if (ethernetCard instanceof VirtualVmxnet3) {
         return EthernetTypes.EmulationType.VMXNET3;
      } else if (ethernetCard instanceof VirtualVmxnet) {
         return EthernetTypes.EmulationType.VMXNET;
      } else if (ethernetCard instanceof VirtualE1000) {
         return EthernetTypes.EmulationType.E1000;
      } else if (ethernetCard instanceof VirtualE1000e) {
         return EthernetTypes.EmulationType.E1000E;
      } else {
         logger.error("Unable to find ethernet type for VirtualEthernetCard {}.", ethernetCard);
         // Falls back to the card's simple class name, which goes to valueOf as is.
         return EthernetTypes.EmulationType.valueOf(ethernetCard.getClass().getSimpleName());
      }
   }

   // New devices get temporary negative keys below the NIC offset.
   private Integer getKeyNumberForCreate(int ordinalNumber) {
      // With ordinalNumber 3 this returns -4003.
      return -4000 - ordinalNumber;
   }

   /**
    * Assembles the read view of one card. The connection state and flags are set only when the
    * card has connect info, and the backing comes from getBackingInfo. The device info must be
    * present for the label.
    */
   private EthernetTypes.Info buildNicFromEthernetCard(VirtualEthernetCard ethernetCard, NetworkPropertyMapping networkMapping) {
      EthernetTypes.Info nicInfo = new EthernetTypes.Info();
      this.setConnectionInfo(nicInfo, ethernetCard.getConnectable());
      nicInfo.setLabel(ethernetCard.getDeviceInfo().getLabel());
      nicInfo.setType(this.getNicType(ethernetCard));
      Boolean uptCompatible;
      // UPT compatibility is reported only for VMXNET3 cards, with null read as false. For every
      // other type the field stays unset.
      if (EthernetTypes.EmulationType.VMXNET3.equals(nicInfo.getType())) {
         if (ethernetCard.getUptCompatibilityEnabled() != null) {
            uptCompatible = ethernetCard.getUptCompatibilityEnabled();
            nicInfo.setUptCompatibilityEnabled(uptCompatible);
         } else {
            nicInfo.setUptCompatibilityEnabled(false);
         }
      }

      nicInfo.setMacType(this.getVapiMacAddressType(ethernetCard.getAddressType()));
      nicInfo.setMacAddress(ethernetCard.getMacAddress());
      VirtualDevice.BusSlotInfo slotInfo = ethernetCard.getSlotInfo();
      int pciSlotNumber;
      // A missing slot leaves the PCI slot number unset. A non-PCI slot is logged and also left
      // unset.
      if (slotInfo != null) {
         if (slotInfo instanceof VirtualDevice.PciBusSlotInfo) {
            pciSlotNumber = ((VirtualDevice.PciBusSlotInfo)slotInfo).getPciSlotNumber();
            nicInfo.setPciSlotNumber((long)pciSlotNumber);
         } else {
            logger.error("Could not populate slot info for the NIC since the '{}' is not a PCI slot", slotInfo);
         }
      }

      // Copied as is, so a null wake-on-LAN flag on the card stays null in the result.
      nicInfo.setWakeOnLanEnabled(ethernetCard.getWakeOnLanEnabled());
      EthernetTypes.BackingInfo ethernetBackingInfo = this.getBackingInfo(ethernetCard.getBacking(), networkMapping);
      nicInfo.setBacking(ethernetBackingInfo);
      return nicInfo;
   }

   /**
    * Reverses createNetworkBacking. A null backing gives a null result. Legacy backings appear as
    * HOST_DEVICE, which the create path rejects. Any backing class not handled here throws a plain
    * RuntimeException instead of a vAPI error.
    */
   private EthernetTypes.BackingInfo getBackingInfo(VirtualDevice.BackingInfo backingInfo, NetworkPropertyMapping networkMapping) {
      if (backingInfo == null) {
         return null;
      } else {
         EthernetTypes.BackingInfo ethernetBackingInfo = new EthernetTypes.BackingInfo();
         String portGroupKey;
         if ((Object)backingInfo instanceof VirtualEthernetCard.LegacyNetworkBackingInfo) {
            ethernetBackingInfo.setType(EthernetTypes.BackingType.HOST_DEVICE);
            ethernetBackingInfo.setHostDevice(((VirtualEthernetCard.LegacyNetworkBackingInfo)(Object)backingInfo).getDeviceName());
         } else if (backingInfo instanceof VirtualEthernetCard.NetworkBackingInfo) {
            VirtualEthernetCard.NetworkBackingInfo netBackingInfo = (VirtualEthernetCard.NetworkBackingInfo)backingInfo;
            ethernetBackingInfo.setType(EthernetTypes.BackingType.STANDARD_PORTGROUP);
            // The standard backing's network reference must be set, because its value becomes the
            // vAPI network id.
            ethernetBackingInfo.setNetwork(netBackingInfo.getNetwork().getValue());
            ethernetBackingInfo.setNetworkName(netBackingInfo.getDeviceName());
         } else if (backingInfo instanceof VirtualEthernetCard.DistributedVirtualPortBackingInfo) {
            ethernetBackingInfo.setType(EthernetTypes.BackingType.DISTRIBUTED_PORTGROUP);
            VirtualEthernetCard.DistributedVirtualPortBackingInfo distributedBackingInfo = (VirtualEthernetCard.DistributedVirtualPortBackingInfo)backingInfo;
            PortConnection portConnection = distributedBackingInfo.getPort();
            ethernetBackingInfo.setDistributedSwitchUuid(portConnection.getSwitchUuid());
            ethernetBackingInfo.setNetwork(portConnection.getPortgroupKey());
            ethernetBackingInfo.setDistributedPort(portConnection.getPortKey());
            // The cookie is copied only when present and widened to long.
            if (portConnection.getConnectionCookie() != null) {
               long cookieVal = portConnection.getConnectionCookie().longValue();
               ethernetBackingInfo.setConnectionCookie(cookieVal);
            }
         } else {
            if (!(backingInfo instanceof VirtualEthernetCard.OpaqueNetworkBackingInfo)) {
               logger.error("Unknown network backing {}", backingInfo);
               throw new RuntimeException("Unknown network backing " + backingInfo);
            }

            ethernetBackingInfo.setType(EthernetTypes.BackingType.OPAQUE_NETWORK);
            VirtualEthernetCard.OpaqueNetworkBackingInfo opaque = (VirtualEthernetCard.OpaqueNetworkBackingInfo)backingInfo;
            ethernetBackingInfo.setOpaqueNetworkType(opaque.getOpaqueNetworkType());
            ethernetBackingInfo.setOpaqueNetworkId(opaque.getOpaqueNetworkId());
            // An opaque backing stores no vAPI network id, so the mapping looks it up from the
            // opaque type and id.
            portGroupKey = networkMapping.getFromOpaqueNetwork(opaque.getOpaqueNetworkType(), opaque.getOpaqueNetworkId());
            ethernetBackingInfo.setNetwork(portGroupKey);
         }

         return ethernetBackingInfo;
      }
   }

   /**
    * Maps the live connected flag to CONNECTED or NOT_CONNECTED and copies the start-connected and
    * guest-control fields directly.
    */
   private void setConnectionInfo(EthernetTypes.Info connectionInfo, VirtualDevice.ConnectInfo connectInfo) {
      if (connectInfo == null) {
         return;
      }

      if (connectInfo.isConnected()) {
         connectionInfo.setState(ConnectionState.CONNECTED);
      } else {
         connectionInfo.setState(ConnectionState.NOT_CONNECTED);
      }

      connectionInfo.setStartConnected(connectInfo.startConnected);
      connectionInfo.setAllowGuestControl(connectInfo.allowGuestControl);
   }

   /**
    * Matching is case-insensitive, so "Generated" and "generated" both give GENERATED. The card
    * must have an address type, because toLowerCase is called on it. Other values are logged and
    * passed to valueOf unchanged.
    */
   private EthernetTypes.MacAddressType getVapiMacAddressType(String vimAddressType) {
      switch(vimAddressType.toLowerCase()) {
      case "manual":
         return EthernetTypes.MacAddressType.MANUAL;
      case "generated":
         return EthernetTypes.MacAddressType.GENERATED;
      case "assigned":
         return EthernetTypes.MacAddressType.ASSIGNED;
      default:
         logger.error("Unable to map the VM's MAC address type {} to Ethernet.MacAddressType", vimAddressType);
         return EthernetTypes.MacAddressType.valueOf(vimAddressType);
      }
   }

   /**
    * Produces the capitalised VIM address type strings. Null, ASSIGNED and any other value all
    * give "Assigned". getVapiMacAddressType lower-cases these, so they round-trip.
    */
   private static String getVimNicMacAddressType(EthernetTypes.MacAddressType macAddressType) {
      if (macAddressType == null) {
         return "Assigned";
      } else {
         switch(macAddressType.getEnumValue()) {
         case MANUAL:
            return "Manual";
         case GENERATED:
            return "Generated";
         default:
            return "Assigned";
         }
      }
   }

   /**
    * Returns the guest descriptor's recommended card type as a string for
    * convertVimNicTypeToNicType. If there is no descriptor for the guest id, or it recommends no
    * card, Unsupported is thrown naming the guest OS.
    */
   public String getDefaultEthernetType(ConfigOption configOption, String vimGuestOsId) {
      GuestOsDescriptor desc = this.getGuestOsDescriptor(configOption, vimGuestOsId);
      TypeName recommendedEthernetType = null;
      if (desc != null) {
         recommendedEthernetType = desc.getRecommendedEthernetCard();
      }

      if (recommendedEthernetType == null) {
         GuestOS guestOs = this.vmHelper.toGuestOsType(vimGuestOsId);
         Unsupported err = (Unsupported)VapiErrorBuilder.build(Unsupported.class, "com.vmware.api.vcenter.vm.device.nic.unsupported_gos_get_type", new Object[]{guestOs.name()});
         throw err;
      } else {
         return recommendedEthernetType.toString();
      }
   }

   /**
    * Collects the keys of all ethernet cards. Duplicate keys collapse into one entry.
    */
   public Set<Integer> findAllNic(VirtualDevice[] devices) {
      Set<Integer> nics = new HashSet<>();
      VirtualDevice[] deviceArray = devices;
      int deviceCount = devices.length;

      for(int i = 0; i < deviceCount; ++i) {
         VirtualDevice device = deviceArray[i];
         if (device instanceof VirtualEthernetCard) {
            nics.add(device.getKey());
         }
      }

      return nics;
   }

   /**
    * Returns the first ethernet card whose unit number matches, or null. Every ethernet card
    * checked before the match needs a unit number, because a null one fails on intValue.
    */
   public VirtualDevice findNic(VirtualDevice[] devices, int nicUnitNumber) {
      VirtualDevice[] deviceArray = devices;
      int deviceCount = devices.length;

      for(int i = 0; i < deviceCount; ++i) {
         VirtualDevice device = deviceArray[i];
         if (device instanceof VirtualEthernetCard && device.getUnitNumber().intValue() == nicUnitNumber) {
            return (VirtualEthernetCard)device;
         }
      }

      return null;
   }

   /**
    * Looks up a single card by its decimal key and builds its Info the same way getNics does. An
    * unknown id raises NotFound.
    */
   public EthernetTypes.Info getNicInfo(VirtualDevice[] device, String nicId, NetworkPropertyMapping networkMapping) {
      VirtualEthernetCard nic = this.findNicById(device, nicId);
      if (nic == null) {
         NotFound err = (NotFound)VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.nic.not_found", new Object[]{nicId});
         throw err;
      } else {
         return this.buildNicFromEthernetCard(nic, networkMapping);
      }
   }

   /**
    * Gives one summary per ethernet card in array order, each carrying only the decimal device key
    * as its id.
    */
   public List<EthernetTypes.Summary> listEthernetCard(VirtualDevice[] devices) {
      List<EthernetTypes.Summary> summaryList = new ArrayList<>();
      VirtualDevice[] deviceArray = devices;
      int deviceCount = devices.length;

      for(int i = 0; i < deviceCount; ++i) {
         VirtualDevice device = deviceArray[i];
         if (device instanceof VirtualEthernetCard) {
            String key = String.valueOf(device.getKey());
            summaryList.add((new EthernetTypes.Summary.Builder(key)).build());
         }
      }

      return summaryList;
   }

   /**
    * Builds the managed object reference for the backing's network id according to the backing
    * type. A null spec, a null type, or a type with no network object here, such as HOST_DEVICE,
    * gives null.
    */
   public ManagedObjectReference getNetwork(EthernetTypes.BackingSpec networkBackingSpec) {
      if (networkBackingSpec != null && networkBackingSpec.getType() != null) {
         EthernetTypes.BackingType networkBackingType = networkBackingSpec.getType();
         switch(networkBackingType.getEnumValue()) {
         case STANDARD_PORTGROUP:
            return IdUtils.createNetworkMoRef(networkBackingSpec.getNetwork(), (String)null);
         case DISTRIBUTED_PORTGROUP:
            return IdUtils.createDistributedVirtualPortgroupMoRef(networkBackingSpec.getNetwork(), (String)null);
         case OPAQUE_NETWORK:
            return IdUtils.createOpaqueNetworkMoRef(networkBackingSpec.getNetwork(), (String)null);
         default:
            return null;
         }
      } else {
         return null;
      }
   }
}
