/* Stand-in for the maker's feature-switch library: only what this project calls. */
package com.vmware.vim.featurestateswitch;

/**
 * Feature switches, each read from the system property "featureState.&lt;NAME&gt;" ("true" or
 * "false", default false) when init() runs.
 */
public final class FeatureState {
    private static volatile boolean vapiProviderFileReg;

    private FeatureState() {
    }

    public static void init() {
        vapiProviderFileReg = read("VAPI_PROVIDER_FILE_REG");
    }

    private static boolean read(String name) {
        return Boolean.parseBoolean(System.getProperty("featureState." + name, "false"));
    }

    public static boolean getVAPI_PROVIDER_FILE_REG() {
        return vapiProviderFileReg;
    }
}
