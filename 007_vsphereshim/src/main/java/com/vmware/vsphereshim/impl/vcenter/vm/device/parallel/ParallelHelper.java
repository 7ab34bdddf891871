/*
 * Builds vSphere device specs for virtual parallel ports and turns existing ports back into API
 * info and summary objects, using the device helpers it extends. Create requests become add specs.
 * Each new port gets its own negative key, the default connection settings are overridden only by
 * fields the caller set, and the backing comes from the backing spec. Update requests find the
 * port by its key string, take the object returned by copyForEdit, and change only the supplied
 * fields before wrapping it in an edit spec. Read paths filter a VM's device array for
 * VirtualParallelPort instances and map each port's label, backing and connection state.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.parallel;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiErrorBuilder;
import com.vmware.vcenter.vm.hardware.ConnectionState;
import com.vmware.vcenter.vm.hardware.ParallelTypes;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vim.vm.device.VirtualParallelPort;
import com.vmware.vsphereshim.impl.vcenter.vm.device.DeviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParallelHelper extends DeviceHelper {
    private static final Logger logger
            = LoggerFactory.getLogger(ParallelHelper.class);

    /**
     * Base for the temporary keys of ports being added. The n-th spec in one request gets this
     * value minus n, so the first port gets -10001 and the second -10002, and keys stay distinct
     * within one batch.
     */
    private static final int PARALLEL_PORT_CREATE_KEY = -10000;

    /**
     * Derives a device array from specs already built for the same change, then delegates to the
     * array overload.
     */
    public List<VirtualDeviceSpec> createParallelPortDeviceAddSpec(List<VirtualDeviceSpec> hardwareSpecList, List<ParallelTypes.CreateSpec> parallelSpecs) {
        VirtualDevice[] existingDeviceList = getDeviceFromDeviceSpec(hardwareSpecList);
        return createParallelPortDeviceAddSpec(existingDeviceList, parallelSpecs);
    }

    public List<VirtualDeviceSpec> createParallelPortDeviceAddSpec(VirtualDevice[] virtualDevices, List<ParallelTypes.CreateSpec> parallelSpecs) {
        List<VirtualDeviceSpec> parallelPortConfigSpecs = new ArrayList<>();
        // A null spec list means no ports were requested and returns an empty list instead of
        // failing. An empty list gives the same result by skipping the loop.
        if (parallelSpecs == null) {
            logger.debug("No parallel ports ports to create");
            return parallelPortConfigSpecs;
        }
        // The counter starts at zero and is incremented before use, so key numbering starts at
        // one.
        int parallelCnt = 0;
        for (ParallelTypes.CreateSpec parallelSpec : parallelSpecs) {
            ++parallelCnt;
            VirtualParallelPort virtualParallelPort = createParallelPort(parallelSpec, parallelCnt);
            parallelPortConfigSpecs.add(createDeviceAddSpec(virtualParallelPort));
        }
        return parallelPortConfigSpecs;
    }

    /**
     * Builds one port. Connection info starts from the inherited defaults, and startConnected and
     * allowGuestControl replace them only when non-null. A null backing spec yields the
     * auto-detect default backing.
     */
    private VirtualParallelPort createParallelPort(ParallelTypes.CreateSpec parallelSpec, int parallelCnt) {
        VirtualParallelPort vpp = new VirtualParallelPort();
        vpp.setKey(PARALLEL_PORT_CREATE_KEY - parallelCnt);
        VirtualDevice.ConnectInfo connectInfo = createDefaultVirtualDeviceConnectInfo();
        if (parallelSpec.getStartConnected() != null) {
            connectInfo.setStartConnected(parallelSpec.getStartConnected());
        }
        if (parallelSpec.getAllowGuestControl() != null) {
            connectInfo.setAllowGuestControl(parallelSpec.getAllowGuestControl());
        }
        vpp.setConnectable(connectInfo);

        VirtualDevice.BackingInfo backing = createParallelPortBacking(parallelSpec.getBacking());
        vpp.setBacking(backing);
        return vpp;
    }

    /**
     * Throws NotFound, carrying parallelId and vmId, when no parallel port in devices matches the
     * id. Otherwise it edits the object from copyForEdit and wraps it with the inherited edit-spec
     * builder.
     */
    public VirtualDeviceSpec createParallelPortEditSpec(VirtualDevice[] devices, String vmId,
                                                        String parallelId, ParallelTypes.UpdateSpec parallelSpec) {
        VirtualDevice parallelPort = findParallelById(devices, parallelId);
        if (parallelPort == null) {
            throw VapiErrorBuilder.build(NotFound.class,
                                         "com.vmware.api.vcenter.vm.device.not_found",
                                         parallelId,
                                         vmId);
        }
        VirtualDevice newParallel = (VirtualDevice) copyForEdit(parallelPort);
        // A null field in the update spec keeps the port's current value. The backing is rebuilt
        // only when the spec supplies one.
        if (parallelSpec.getStartConnected() != null) {
            newParallel.getConnectable().setStartConnected(parallelSpec.getStartConnected());
        }
        if (parallelSpec.getAllowGuestControl() != null) {
            newParallel.getConnectable().setAllowGuestControl(parallelSpec.getAllowGuestControl());
        }

        if (parallelSpec.getBacking() != null) {
            VirtualDevice.BackingInfo backing = createParallelPortBacking(parallelSpec.getBacking());
            newParallel.setBacking(backing);
        }

        VirtualDeviceSpec spec = createDeviceEditSpec(newParallel);
        return spec;
    }

    /**
     * Default used when a create spec has no backing: a host device backing with an empty device
     * name and auto-detect turned on.
     */
    private VirtualDevice.BackingInfo createDefaultParallelPortBacking() {
        boolean autoDetect = true;
        String deviceName = "";
        return new VirtualParallelPort.DeviceBackingInfo(deviceName, autoDetect);
    }

    /**
     * Maps an API backing spec to a vim backing. FILE sets only the file name. HOST_DEVICE with a
     * name uses that device with auto-detect off; without a name it falls back to auto-detect with
     * an empty name. Any other type is logged and null is returned.
     */
    private VirtualDevice.BackingInfo createParallelPortBacking(ParallelTypes.BackingSpec backingSpec) {
        if (backingSpec == null) {
            return createDefaultParallelPortBacking();
        }
        boolean autoDetect = false;
        switch (backingSpec.getType().getEnumValue()) {
            case FILE:
                return new VirtualParallelPort.FileBackingInfo(backingSpec.getFile(), null, null);

            case HOST_DEVICE:
                String deviceName = backingSpec.getHostDevice();
                if (deviceName == null) {
                    autoDetect = true;
                    deviceName = "";
                }
                return new VirtualParallelPort.DeviceBackingInfo(deviceName, autoDetect);
            default:
                logger.warn("Unexpected backing type {}", backingSpec.getType());
        }
        return null;
    }

    /**
     * Reverse mapping for reads. File backings report FILE and the file name. Device backings
     * report HOST_DEVICE, the auto-detect flag and the device name. Any other backing, including
     * null, is logged and the returned info has no type set.
     */
    private ParallelTypes.BackingInfo getParallelBacking(VirtualDevice parallel) {

        VirtualDevice.BackingInfo vimDeviceBacking = parallel.getBacking();
        ParallelTypes.BackingInfo backingInfo = new ParallelTypes.BackingInfo();

        if (vimDeviceBacking instanceof VirtualDevice.FileBackingInfo) {
            VirtualDevice.FileBackingInfo vimBacking = (VirtualDevice.FileBackingInfo) vimDeviceBacking;
            backingInfo.setType(ParallelTypes.BackingType.FILE);
            backingInfo.setFile(vimBacking.getFileName());
        } else if (vimDeviceBacking instanceof VirtualDevice.DeviceBackingInfo) {
            VirtualDevice.DeviceBackingInfo vimBacking = (VirtualDevice.DeviceBackingInfo) vimDeviceBacking;
            backingInfo.setType(ParallelTypes.BackingType.HOST_DEVICE);
            backingInfo.setAutoDetect(vimBacking.getUseAutoDetect());
            backingInfo.setHostDevice(vimBacking.getDeviceName());
        } else {
            logger.warn("Unexpected backing {}", vimDeviceBacking);
        }
        return backingInfo;
    }

    /**
     * Collects every parallel port and keys its info by the device key as a decimal string; a
     * device with key 9000, for example, maps to "9000".
     */
    public Map<String, ParallelTypes.Info> getParallels(VirtualDevice[] devices) {
        List<VirtualParallelPort> parallelDevices = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualParallelPort) {
                parallelDevices.add((VirtualParallelPort) device);
            }
        }

        return getParallels(parallelDevices, devices);
    }

    private Map<String, ParallelTypes.Info> getParallels(List<VirtualParallelPort> parallelDevices, VirtualDevice[] devices) {
        // Ports sharing a key would overwrite each other, and HashMap iteration does not follow
        // device order.
        HashMap<String, ParallelTypes.Info> parallelMap = new HashMap<>();
        for (VirtualParallelPort parallelDevice : parallelDevices) {
            ParallelTypes.Info parallelInfo = getParallelInfo(devices, parallelDevice);
            String key = String.valueOf(parallelDevice.getKey());
            parallelMap.put(key, parallelInfo);
        }
        return parallelMap;
    }

    private ParallelTypes.Info getParallelInfo(VirtualDevice[] devices, VirtualDevice parallelDevice) {
        ParallelTypes.Info parallelInfo = new ParallelTypes.Info();
        parallelInfo.setLabel(parallelDevice.getDeviceInfo().getLabel());
        parallelInfo.setBacking(getParallelBacking(parallelDevice));
        setConnectionInfo(parallelInfo, parallelDevice.getConnectable());
        return parallelInfo;
    }

    /**
     * The state is CONNECTED only when isConnected returns true and NOT_CONNECTED otherwise. The
     * start-connected and guest-control flags are copied unchanged.
     */
    private void setConnectionInfo(ParallelTypes.Info connectionInfo, VirtualDevice.ConnectInfo connectInfo) {
        if (connectInfo.isConnected()) {
            connectionInfo.setState(ConnectionState.CONNECTED);
        } else {
            connectionInfo.setState(ConnectionState.NOT_CONNECTED);
        }
        connectionInfo.setStartConnected(connectInfo.startConnected);
        connectionInfo.setAllowGuestControl(connectInfo.allowGuestControl);
    }


    /**
     * Passes VirtualParallelPort.class as the device type to the inherited lookup. Callers treat a
     * null result as no match and raise NotFound.
     */
    public VirtualDevice findParallelById(VirtualDevice[] devices, String parallelId) {
        return findDevice(devices, parallelId, VirtualParallelPort.class);
    }

    /**
     * Public single-port read. An unknown id throws NotFound with the same error key and arguments
     * as the update path.
     */
    public ParallelTypes.Info getParallelInfo(VirtualDevice[] devices, String vmId, String parallelId) {
        VirtualDevice parallel = findParallelById(devices, parallelId);
        if (parallel == null) {
            throw VapiErrorBuilder.build(NotFound.class,
                                         "com.vmware.api.vcenter.vm.device.not_found",
                                         parallelId,
                                         vmId);
        }

        return getParallelInfo(devices, parallel);
    }

    /**
     * Ids are the device keys of parallel ports, in the array's order. The list is empty when the
     * VM has none.
     */
    public List<String> listParallel(VirtualDevice[] devices) {
        List<String> parallelIds = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualParallelPort) {
                String key = String.valueOf(device.getKey());
                parallelIds.add(key);
            }
        }
        return parallelIds;
    }

    /**
     * Uses the same ids as listParallel, each wrapped in a Summary that carries only the id.
     */
    public List<ParallelTypes.Summary> listParallelSummary(VirtualDevice[] devices) {
        List<ParallelTypes.Summary> summaryList = new ArrayList<>();
        for (VirtualDevice device : devices) {
            if (device instanceof VirtualParallelPort) {
                String key = String.valueOf(device.getKey());
                summaryList.add(new ParallelTypes.Summary.Builder(key).build());
            }
        }
        return summaryList;
    }
}
