package com.vmware.vsphereshim.lib;

import com.vmware.vim.vmomi.client.Client;

public abstract class InventoryLib {

	/**
	 * Creates an {@link Inventory} backed by the given VLSI client.
	 *
	 * @param vlsiClient
	 * @return Inventory service
	 */
	public static Inventory createInventory(Client vlsiClient) {
		return new VimInventoryImpl(vlsiClient);
	}

}
