package com.vmware.vsphereshim.impl.vcenter.vm.hardware.cpu;

import com.vmware.vcenter.vm.hardware.CpuTypes;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.ConfigSpec;

public class CpuHelper {

    /**
     * Helper method that extracts CPU info from the given ConfigInfo object.
     *
     */
    public CpuTypes.Info getCpuInfo(final ConfigInfo configInfo) {
        // ConfigInfo may carry no cores-per-socket value; Info then reports 1, e.g. numCPU 4 gives
        // 4 CPUs with 1 core per socket.
        Integer numCoresPerSocket =
                configInfo.getHardware().getNumCoresPerSocket();
        if (numCoresPerSocket == null) {
            // Default to a single core per socket
            numCoresPerSocket = 1;
        }

        return new CpuTypes.Info.Builder(configInfo.getHardware().getNumCPU(),
                numCoresPerSocket,
                configInfo.getCpuHotAddEnabled(),
                configInfo.getCpuHotRemoveEnabled()).build();
    }

    /**
     * Helper method that updates CPU related properties of the given VLSI
     * ConfigSpec object with the CPU values from the UpdateSpec .
     *
     */
    public int updateConfigSpecWithCpu(final CpuTypes.UpdateSpec spec,
            final ConfigSpec configSpec) {
        // A null spec leaves configSpec untouched; the method returns 0 on every path.
        if (spec == null) {
            return 0;
        }

        // Hot add and remove flags are copied as given, null included, unlike count and cores per
        // socket below.
        configSpec.setCpuHotAddEnabled(spec.getHotAddEnabled());
        configSpec.setCpuHotRemoveEnabled(spec.getHotRemoveEnabled());

        // Count and cores per socket are written only when present, so an absent value stays unset
        // in the ConfigSpec.
        if (spec.getCount() != null) {
            configSpec.setNumCPUs(spec.getCount().intValue());
        }
        if (spec.getCoresPerSocket() != null) {
            configSpec.setNumCoresPerSocket(spec.getCoresPerSocket().intValue());
        }

        return 0;
    }

}
