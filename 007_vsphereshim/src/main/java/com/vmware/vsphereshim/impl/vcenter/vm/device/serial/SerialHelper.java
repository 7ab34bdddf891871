package com.vmware.vsphereshim.impl.vcenter.vm.device.serial;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.hardware.ConnectionState;
import com.vmware.vcenter.vm.hardware.SerialTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualSerialPort;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serial helper.
 */
public class SerialHelper extends DeviceHelper {
    private static final Logger logger = LoggerFactory.getLogger(SerialHelper.class);

    /**
     * Base for the temporary keys of serial ports being created; keys count down from here.
     */
    private static final int SERIAL_PORT_CREATE_KEY = -9000;

    public SerialHelper() {
    }

    /**
     * Create a Serial add spec for new devices that are getting added. This function doesn't apply to
     * existing serials in the system.
     *
     * @param hardwareSpecList List of configSpecs to get the existing virtualDevice Array
     * @param serialSpecs      list of SerialTypes.CreateSpec to be created
     * @return List of serial port additionSpec ready for reconfigure VM
     */
    public List<VirtualDeviceSpec> createSerialPortDeviceAddSpec(List<VirtualDeviceSpec> hardwareSpecList,
                                                                 List<SerialTypes.CreateSpec> serialSpecs) {
        VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(hardwareSpecList);
        return createSerialPortDeviceAddSpec(existingDeviceList, serialSpecs);
    }
    /**
     * Create a Serial add spec for new devices that are getting added. This function doesn't apply to
     * existing serials in the system.
     *
     * @param virtualDevices the existing virtual devices
     * @param serialSpecs    list of SerialTypes.CreateSpec to be created
     * @return List of serial port additionSpec ready for reconfigure VM
     */
    public List<VirtualDeviceSpec> createSerialPortDeviceAddSpec(VirtualDevice[] virtualDevices,
                                                                 List<SerialTypes.CreateSpec> serialSpecs) {
        // Create spec for reconfig
        List<VirtualDeviceSpec> serialPortConfigSpecs = new ArrayList<>();

        // A null list gives an empty result rather than null. An empty list reaches the same
        // result through the loop.
        if (serialSpecs == null) {
            // No CreateSpecs to process
            logger.debug("No serial ports ports to create");
            return serialPortConfigSpecs;
        }

        // Position of the spec in serialSpecs, starting at 1; it only feeds the temporary key.
        int serialCnt = 0;
        // Create spec for each serial spec during VM creation. And add it to hardware config
        // spec
        for (SerialTypes.CreateSpec serialSpec : serialSpecs) {
            // The count goes up before it is used, so no port ever gets the base key -9000 itself.
            serialCnt++;
            VirtualSerialPort virtualSerialPort = createSerialPort(serialSpec, serialCnt);
            serialPortConfigSpecs.add(createDeviceAddSpec(virtualSerialPort));
        }
        return serialPortConfigSpecs;
    }

    private VirtualSerialPort createSerialPort(SerialTypes.CreateSpec serialSpec, int serialCnt) {
        VirtualSerialPort vsp = new VirtualSerialPort();
        // Temporary keys are negative and count down from the base, so the first port is -9001 and
        // the second -9002. Numbering restarts with every call, so each call's first spec gets
        // -9001 again.
        vsp.setKey(SERIAL_PORT_CREATE_KEY - serialCnt);

        // Start from the default connect info; fields the spec leaves null keep their defaults.
        VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
        if (serialSpec.getStartConnected() != null) {
            connectInfo.setStartConnected(serialSpec.getStartConnected());
        }
        if (serialSpec.getAllowGuestControl() != null) {
            connectInfo.setAllowGuestControl(serialSpec.getAllowGuestControl());
        }
        vsp.setConnectable(connectInfo);

        // With a null yieldOnPoll the port is left at whatever VirtualSerialPort starts with.
        if (serialSpec.getYieldOnPoll() != null) {
            vsp.setYieldOnPoll(serialSpec.getYieldOnPoll());
        }
        // A null backing spec yields a host device backing with auto-detect on.
        VirtualDevice.BackingInfo backing = createSerialPortBacking(serialSpec.getBacking());
        vsp.setBacking(backing);

        return vsp;
    }

    /**
     * createSerialPortEditSpec creates device spec information required for editing existing serial.
     *
     * @param devices    existing list of devices configured on the VM
     * @param vmId       to be performed the edit on
     * @param serialId to be updated
     * @param serialSpec  specification object to edit device info.
     * @return device spec data to be edited for device
     * @throws NotFound
     */
    public VirtualDeviceSpec createSerialPortEditSpec(VirtualDevice[] devices, String vmId, String serialId, SerialTypes.UpdateSpec serialSpec)
            throws NotFound {
        // get existing device instance
        VirtualDevice serialPort = this.findSerialById(devices, serialId);
        // Same NotFound message key and arguments (serialId, vmId) as getSerialInfo.
        if (serialPort == null) {
            throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found",
                    serialId, vmId);
        }
        // Only non-null UpdateSpec fields are applied; yieldOnPoll is not part of this edit.
        VirtualDevice newSerial = copyForEdit(serialPort);
        if (serialSpec.getStartConnected() != null) {
            // Assumes the found port has connect info; a port without it throws
            // NullPointerException here.
            newSerial.getConnectable().setStartConnected(serialSpec.getStartConnected());
        }
        if (serialSpec.getAllowGuestControl() != null) {
            newSerial.getConnectable().setAllowGuestControl(serialSpec.getAllowGuestControl());
        }

        // A null backing keeps the device's backing; this differs from create, where null means
        // the default host device.
        if (serialSpec.getBacking() != null) {
            VirtualDevice.BackingInfo backing = createSerialPortBacking(serialSpec.getBacking());
            newSerial.setBacking(backing);
        }
        VirtualDeviceSpec spec = createDeviceEditSpec(newSerial);
        return spec;
    }

    private VirtualDevice.BackingInfo createDefaultSerialPortBacking() {
        // Empty device name plus auto-detect lets the host pick the device.
        boolean autoDetect = true;
        String deviceName = "";
        return new VirtualSerialPort.DeviceBackingInfo(deviceName, autoDetect);
    }

    private VirtualDevice.BackingInfo createSerialPortBacking(SerialTypes.BackingSpec backingSpec) {
        if (backingSpec == null) {
            return createDefaultSerialPortBacking();
        }
        boolean autoDetect = false;
        // The backing type must be set; a null type throws NullPointerException before any case is
        // chosen.
        switch (backingSpec.getType().getEnumValue()) {
            case FILE:
                return new VirtualSerialPort.FileBackingInfo(backingSpec.getFile(), null, null);
            case HOST_DEVICE:
                String deviceName = backingSpec.getHostDevice();
                // With no host device name, auto-detect is turned on with an empty name. A given
                // name always means auto-detect off.
                if (deviceName == null) {
                    autoDetect = true;
                    deviceName = "";
                }
                return new VirtualSerialPort.DeviceBackingInfo(deviceName, autoDetect);

            case PIPE_SERVER:
                VirtualSerialPort.PipeBackingInfo pipeBacking = new VirtualSerialPort.PipeBackingInfo();
                // A null pipe name is sent as an empty string, and a null noRxLoss as false.
                String pipeName = (backingSpec.getPipe() == null) ? "" : backingSpec.getPipe();
                pipeBacking.setPipeName(pipeName);
                // getSerialBacking reads only "client" back as PIPE_CLIENT, so this literal and
                // that check must stay in step.
                pipeBacking.setEndpoint("server");
                Boolean noRxLoss = (backingSpec.getNoRxLoss() == null) ? Boolean.FALSE : backingSpec.getNoRxLoss();
                pipeBacking.setNoRxLoss(noRxLoss);
                return pipeBacking;
            case PIPE_CLIENT:
                VirtualSerialPort.PipeBackingInfo clientPipeBacking = new VirtualSerialPort.PipeBackingInfo();
                String clientPipeName = (backingSpec.getPipe() == null) ? "" : backingSpec.getPipe();
                clientPipeBacking.setPipeName(clientPipeName);
                clientPipeBacking.setEndpoint("client");
                Boolean clientNoRxLoss = (backingSpec.getNoRxLoss() == null) ? Boolean.FALSE : backingSpec.getNoRxLoss();
                clientPipeBacking.setNoRxLoss(clientNoRxLoss);
                return clientPipeBacking;

            case NETWORK_SERVER:
                VirtualSerialPort.URIBackingInfo uriBacking = new VirtualSerialPort.URIBackingInfo();
                // getSerialBacking maps only "client" to NETWORK_CLIENT and everything else to
                // NETWORK_SERVER.
                uriBacking.setDirection("server");
                // Null URIs are sent as empty strings. Read back, "" parses to an empty URI, not
                // to an absent value.
                String serviceUri = (backingSpec.getNetworkLocation() == null) ? "" : backingSpec.getNetworkLocation().toString();
                uriBacking.setServiceURI(serviceUri);
                String proxyUri = (backingSpec.getProxy() == null) ? "" : backingSpec.getProxy().toString();
                uriBacking.setProxyURI(proxyUri);
                return uriBacking;
            case NETWORK_CLIENT:
                VirtualSerialPort.URIBackingInfo clientUriBacking = new VirtualSerialPort.URIBackingInfo();
                clientUriBacking.setDirection("client");
                String clientServiceUri = (backingSpec.getNetworkLocation() == null) ? "" : backingSpec.getNetworkLocation().toString();
                clientUriBacking.setServiceURI(clientServiceUri);
                String clientProxyUri = (backingSpec.getProxy() == null) ? "" : backingSpec.getProxy().toString();
                clientUriBacking.setProxyURI(clientProxyUri);
                return clientUriBacking;
            // The null result is only logged. Callers install it as the device backing unchanged.
            default:
                logger.warn("Unexpected backing type {}", backingSpec.getType());
                return null;
        }
    }

    /**
     * Maps the vim backing to the API form; the shape is chosen by runtime type.
     */
    private SerialTypes.BackingInfo getSerialBacking(VirtualDevice serial) {
        VirtualDevice.BackingInfo vimDeviceBacking = serial.getBacking();
        SerialTypes.BackingInfo backingInfo = new SerialTypes.BackingInfo();
        if (vimDeviceBacking instanceof VirtualDevice.FileBackingInfo) {
            VirtualDevice.FileBackingInfo vimBacking = (VirtualDevice.FileBackingInfo) vimDeviceBacking;
            backingInfo.setType(SerialTypes.BackingType.FILE);
            backingInfo.setFile(vimBacking.getFileName());
        } else if (vimDeviceBacking instanceof VirtualDevice.DeviceBackingInfo) {
            VirtualDevice.DeviceBackingInfo vimBacking = (VirtualDevice.DeviceBackingInfo) vimDeviceBacking;
            backingInfo.setType(SerialTypes.BackingType.HOST_DEVICE);
            // autoDetect is reported as the device holds it, so an auto-detected port may show an
            // empty host device name.
            backingInfo.setAutoDetect(vimBacking.getUseAutoDetect());
            backingInfo.setHostDevice(vimBacking.getDeviceName());
        } else if (vimDeviceBacking instanceof VirtualSerialPort.PipeBackingInfo) {
            VirtualSerialPort.PipeBackingInfo pipeBacking = (VirtualSerialPort.PipeBackingInfo) vimDeviceBacking;
            // Only the exact endpoint "client" is a client; null or any other value is reported as
            // server.
            if ("client".equals(pipeBacking.getEndpoint())) {
                backingInfo.setType(SerialTypes.BackingType.PIPE_CLIENT);
            } else {
                backingInfo.setType(SerialTypes.BackingType.PIPE_SERVER);
            }
            String pipeName = pipeBacking.getPipeName();
            backingInfo.setPipe(pipeName);
            Boolean noRxLoss = pipeBacking.getNoRxLoss();
            backingInfo.setNoRxLoss(noRxLoss);
        } else if (vimDeviceBacking instanceof VirtualDevice.URIBackingInfo) {
            VirtualDevice.URIBackingInfo uriBacking = (VirtualDevice.URIBackingInfo) vimDeviceBacking;
            if ("client".equals(uriBacking.getDirection())) {
                backingInfo.setType(SerialTypes.BackingType.NETWORK_CLIENT);
            } else {
                backingInfo.setType(SerialTypes.BackingType.NETWORK_SERVER);
            }
            String serviceURI = uriBacking.getServiceURI();
            // URI.create throws IllegalArgumentException on a malformed service URI, and
            // NullPointerException on a null one. Either fails the whole read of the VM's serial
            // ports.
            backingInfo.setNetworkLocation(URI.create(serviceURI));
            String proxyURI = uriBacking.getProxyURI();
            // A null proxy leaves the proxy unset, while an empty string becomes an empty URI.
            if (proxyURI != null) {
                backingInfo.setProxy(URI.create(proxyURI));
            }
        } else {
            // For an unknown backing the info is still returned, with no type set.
            logger.warn("Unexpected backing {}", vimDeviceBacking);
        }

        return backingInfo;
    }

    /**
     * Retrieves serialInfo from array of @link VirtualDevice
     *
     * @param devices List representing the serials attached to the virtual machine.
     * @return The mapping of Serialinfo
     */
    public Map<String, SerialTypes.Info> getSerials(VirtualDevice[] devices) {
        // devices must not be null. Non-serial devices are skipped.
        List<VirtualSerialPort> serialDevices = new ArrayList<VirtualSerialPort>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualSerialPort) {
                serialDevices.add((VirtualSerialPort) device);
            }
        }
        return getSerials(serialDevices, devices);
    }

    /**
     * Keyed by the device key in decimal, the same id form listSerial and listSerialSummary
     * return. Should two ports share a key, the later one replaces the earlier.
     */
    private Map<String, SerialTypes.Info> getSerials(List<VirtualSerialPort> serialDevices, VirtualDevice[] devices) {
        HashMap<String, SerialTypes.Info> serialMap = new HashMap<String, SerialTypes.Info>();

        for (VirtualSerialPort serialDevice : serialDevices) {
            SerialTypes.Info serialInfo = getSerialInfo(devices, serialDevice);
            String key = String.valueOf(serialDevice.getKey());
            serialMap.put(key, serialInfo);
        }
        return serialMap;
    }

    private SerialTypes.Info getSerialInfo(VirtualDevice[] devices, VirtualDevice serialDevice) {
        SerialTypes.Info serialInfo = new SerialTypes.Info();
        serialInfo.setLabel(serialDevice.getDeviceInfo().getLabel());
        serialInfo.setBacking(getSerialBacking(serialDevice));
        setConnectionInfo(serialInfo, serialDevice.getConnectable());
        // The cast holds because getSerials only passes VirtualSerialPort instances.
        serialInfo.setYieldOnPoll(((VirtualSerialPort) serialDevice).isYieldOnPoll());
        return serialInfo;
    }

    private void setConnectionInfo(SerialTypes.Info connectionInfo, VirtualDevice.ConnectInfo connectInfo) {
        // State reflects the current connection, while startConnected and allowGuestControl are
        // the configured settings.
        if (connectInfo.isConnected()) {
            connectionInfo.setState(ConnectionState.CONNECTED);
        } else {
            connectionInfo.setState(ConnectionState.NOT_CONNECTED);
        }
        connectionInfo.setStartConnected(connectInfo.startConnected);
        connectionInfo.setAllowGuestControl(connectInfo.allowGuestControl);
    }

    /**
     *
     * Find Serial port with specified id from array of @link VirtualDevice
     *
     * @param devices   list representing the devices attach to the virtual machine.
     * @param serialId specified serial id to find the @link VirtualDevice which backs it
     */
    public VirtualDevice findSerialById(VirtualDevice[] devices, String serialId) {
        return findDevice(devices, serialId, VirtualSerialPort.class);
    }

    /**
     * Get Serial port info from @link com.vmware.vim.binding.vim.vm.device.VirtualDevice[]
     *
     * @param devices     list representing the devices attach to the virtual machine.
     * @param vmId     virtual machine id string.
     * @param serialId specified Serial id to find the @link VirtualDevice which backs it
     * @return <code>SerialTypes.Info</code> struct as defined in the interface
     */
    public SerialTypes.Info getSerialInfo(VirtualDevice[] devices, String vmId, String serialId) {
        VirtualDevice serial = findSerialById(devices, serialId);
        if (serial == null) {
            throw VapiErrorBuilder.build(NotFound.class, "com.vmware.api.vcenter.vm.device.not_found", serialId, vmId);
        }

        return getSerialInfo(devices, serial);
    }

    /**
     * Class wrappers around VIM serial to list all managed Serial Port in a vm
     *
     * @param devices     Array of VirtualDevices representing the devices attach to the virtual machine.
     * @return The list of user configured serial id's.
     */
    public List<String> listSerial(VirtualDevice[] devices) {
        // Ids follow the order of the device array and are device keys as decimal strings, e.g.
        // key 9000 gives "9000".
        List<String> serialIds = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualSerialPort) {
                String key = String.valueOf(device.getKey());
                serialIds.add(key);
            }
        }
        return serialIds;
    }

    /**
     * Retrieves a list of the serials with summary information.
     *
     * @param devices Array of VirtualDevice representing the devices attach to the virtual machine.
     * @return summary information about the serials.
     */
    public List<SerialTypes.Summary> listSerialSummary(VirtualDevice[] devices) {
        List<SerialTypes.Summary> summaryList = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualSerialPort) {
                String key = String.valueOf(device.getKey());
                // The summary carries only the id; details come from getSerialInfo.
                summaryList.add(new SerialTypes.Summary.Builder(key).build());
            }
        }
        return summaryList;
    }
}
