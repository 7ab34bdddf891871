/*
 * Builds a fixed, read-only lookup from VIM guest OS family names to vAPI GuestOSFamily values,
 * filled once when the class is loaded.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.guest.identity;

import com.vmware.vcenter.vm.GuestOSFamily;
import com.vmware.vim.binding.vim.vm.GuestOsDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class IdentityHelper {

   /*
    * A mapping from VIM guestFamily to VAPI GuestOSFamily.
    */
   public static final Map<String, GuestOSFamily> vimGuestFamily2vApiFamily;

   static {
      // The initial capacity of six matches the six families put below.
      Map<String, GuestOSFamily> familyMap = new HashMap<String, GuestOSFamily>(6);
      familyMap.put(GuestOsDescriptor.GuestOsFamily.windowsGuest.name(), GuestOSFamily.WINDOWS);
      familyMap.put(GuestOsDescriptor.GuestOsFamily.linuxGuest.name(), GuestOSFamily.LINUX);
      familyMap.put(GuestOsDescriptor.GuestOsFamily.netwareGuest.name(), GuestOSFamily.NETWARE);
      familyMap.put(GuestOsDescriptor.GuestOsFamily.solarisGuest.name(), GuestOSFamily.SOLARIS);
      familyMap.put(GuestOsDescriptor.GuestOsFamily.darwinGuestFamily.name(), GuestOSFamily.DARWIN);
      familyMap.put(GuestOsDescriptor.GuestOsFamily.otherGuestFamily.name(), GuestOSFamily.OTHER);

      // Wrapping the map makes it read-only, so it can be shared as a public constant. Keys are
      // the enum constant names as strings, so a family name not listed here gives null from get.
      vimGuestFamily2vApiFamily = Collections.unmodifiableMap(familyMap);
   }
}
