/*
 * Holds one read-only lookup table from vSphere guest state names to vapi power states, built once
 * when the class loads and read by PowerGetActivity.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.power;

import com.vmware.vcenter.vm.guest.PowerTypes;
import com.vmware.vim.binding.vim.vm.GuestInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class PowerHelper {

    /**
     * Keys are the enum constant names as strings, so a string guest state can be looked up
     * directly; the unknown guest state maps to UNAVAILABLE.
     */
    public static final Map<String, PowerTypes.State> vimGuestState2VapiState;
    static {
        Map<String, PowerTypes.State> _vimGuestState2VapiState =
                new HashMap<String, PowerTypes.State>(6);
        _vimGuestState2VapiState.put(GuestInfo.GuestState.running.name(), PowerTypes.State.RUNNING);
        _vimGuestState2VapiState.put(GuestInfo.GuestState.shuttingDown.name(),
                PowerTypes.State.SHUTTING_DOWN);
        _vimGuestState2VapiState.put(GuestInfo.GuestState.resetting.name(),
                PowerTypes.State.RESETTING);
        _vimGuestState2VapiState.put(GuestInfo.GuestState.standby.name(), PowerTypes.State.STANDBY);
        _vimGuestState2VapiState.put(GuestInfo.GuestState.notRunning.name(),
                PowerTypes.State.NOT_RUNNING);
        _vimGuestState2VapiState.put(GuestInfo.GuestState.unknown.name(),
                PowerTypes.State.UNAVAILABLE);
        // Wrapping makes the public map reject writes, so callers cannot change the shared table.
        vimGuestState2VapiState = Collections.unmodifiableMap(_vimGuestState2VapiState);
    }

}
