/*
 * Loads the vcentershim resource bundle for the US locale once, when the class is first used, and
 * shares one message factory built from it.
 */
package com.vmware.vsphereshim.lib;

import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.l10n.StringFormatTemplateFormatter;

import java.util.Locale;
import java.util.ResourceBundle;

public class MessageLib {
	/**
	 * Name of the message bundle.
	 */
	public static final String MSG_BUNDLE_FILE 
		= "vcentershim";
	private static LocalizableMessageFactory messageFactory;
	static {
		// If the bundle cannot be found, getBundle throws here and the class fails to initialize.
		ResourceBundle resourceBundle = ResourceBundle.getBundle(
			MSG_BUNDLE_FILE, Locale.US);
		messageFactory = new LocalizableMessageFactory(
			resourceBundle,
			new StringFormatTemplateFormatter());
	}
	public static LocalizableMessageFactory getMessageFactory() {
		return messageFactory;
	}
}
