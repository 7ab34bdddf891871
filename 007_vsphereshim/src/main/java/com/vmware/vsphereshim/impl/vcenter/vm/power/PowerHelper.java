/*
 * Holds two fixed lookup tables between the Vim VM power states and the vAPI power states, with
 * one table for each direction. Both are built once in the static initializer and wrapped as
 * unmodifiable, so callers such as GetActivity share them and any put on them throws
 * UnsupportedOperationException.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.power;

import com.vmware.vcenter.vm.PowerTypes;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract with only static members, so it is used without an instance.
 */
public abstract class PowerHelper {

    public static final Map<PowerState, PowerTypes.State> vimPowerState2VapiState;
    public static final Map<PowerTypes.State, PowerState> vApiState2VimPowerState;

    static {
        // Convert PowerState to State mapping
        Map<PowerState, PowerTypes.State> _vimPowerState2VapiState = new EnumMap<PowerState, PowerTypes.State>(PowerState.class);
        _vimPowerState2VapiState.put(PowerState.poweredOff, PowerTypes.State.POWERED_OFF);
        _vimPowerState2VapiState.put(PowerState.poweredOn, PowerTypes.State.POWERED_ON);
        _vimPowerState2VapiState.put(PowerState.suspended, PowerTypes.State.SUSPENDED);
        vimPowerState2VapiState = Collections.unmodifiableMap(_vimPowerState2VapiState);

        // Convert vApi State to PowerState Mapping
        Map<PowerTypes.State, PowerState> _vApiState2VimPowerState = new HashMap<PowerTypes.State, PowerState>(3);
        _vApiState2VimPowerState.put(PowerTypes.State.POWERED_OFF, PowerState.poweredOff);
        _vApiState2VimPowerState.put(PowerTypes.State.POWERED_ON, PowerState.poweredOn);
        _vApiState2VimPowerState.put(PowerTypes.State.SUSPENDED, PowerState.suspended);
        vApiState2VimPowerState = Collections.unmodifiableMap(_vApiState2VimPowerState);

    }

}
