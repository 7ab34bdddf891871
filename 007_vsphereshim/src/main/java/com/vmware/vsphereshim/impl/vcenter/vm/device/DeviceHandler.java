package com.vmware.vsphereshim.impl.vcenter.vm.device;

import com.vmware.vim.binding.vim.vm.device.VirtualController;

/**
 * Controller-family rules, typed by HBAType, the adapter type of that family.
 */
public interface DeviceHandler<HBAType> {
   /**
    * True when the given controller is of adapter type hbaType.
    */
   public boolean isMatchingHostBusAdapterType(HBAType hbaType,
            VirtualController virtualController);

   public HBAType getHostBusAdapterType(VirtualController virtualController);

   /**
    * Gets the possible unit numbers for the Virtual Controller.
    *
    * @param virtualController
    *           Virtual controller to get possible unit numbers.
    * @param newDeviceIndex
    *           Index where the new device will be added.
    * @return All possible unit numbers for the provided virtual controller.
    */
   public int[] getPossibleUnitNumbers(VirtualController virtualController,
            long newDeviceIndex);
}
