/*
 * Wraps a static FeatureState flag read in an instance method that returns its boolean value.
 */
package com.vmware.vapi.endpoint.config;

import com.vmware.vim.featurestateswitch.FeatureState;

public class FeatureStateSwitch {
    public boolean isVapiProviderFileReg() {
        return FeatureState.getVAPI_PROVIDER_FILE_REG();
    }
}
