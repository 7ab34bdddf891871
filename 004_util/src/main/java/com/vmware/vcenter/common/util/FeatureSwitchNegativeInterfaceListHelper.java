package com.vmware.vcenter.common.util;

import com.vmware.vim.featurestateswitch.FeatureState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that returns list intefaces based on their corresponding
 * feature switch negative
 */
public class FeatureSwitchNegativeInterfaceListHelper {

    private static final Logger logger = LoggerFactory.getLogger(FeatureSwitchNegativeInterfaceListHelper.class);
    private static final String featureStateSwitchMethodPrefix = "get";

    /**
     * Mirror of FeatureSwitchBasedInterfaceListHelper.get: it collects the lists whose switch is
     * off and skips those whose switch is on. Keys name static getters on FeatureState, with "get"
     * prepended.
     */
    public static List get(final Map<String, List> featureStateSwitchNegMap)
            throws InvocationTargetException, IllegalAccessException {
        final List interfacesForDisabledFeatures = new ArrayList<>();
        for (final String featureStateName : featureStateSwitchNegMap.keySet()) {
            // create the featurestateswitch method name getFeatureStateName
            // e.g. getMyService
            final String methodName = "get" + featureStateName;
            // A key with no matching getter aborts the whole call with an unchecked exception
            // instead of being skipped. Getter failures propagate as InvocationTargetException.
            try {
                // get feature state switch Method
                final Method method = FeatureState.class.getMethod(methodName);
                // don't need to pass argument when calling the static method
                // for feature state switch
                final boolean isFsEnabled = (boolean) method.invoke(FeatureState.class);
                // negative logic: if the feature state is true, skip loading
                // the interfaces; if it is false, load them
                if (!isFsEnabled) {
                    // load corresponding interface if
                    // the featurestateswitch method return false
                    logger.info("FeatureStateSwitch '{}' is disabled,load to shim", featureStateName);
                    // A null list for a disabled key throws NullPointerException.
                    interfacesForDisabledFeatures.addAll(featureStateSwitchNegMap.get(featureStateName));
                } else {
                    logger.info("FeatureStateSwitch '{}' is enabled, skip load it to vcenter-shim", featureStateName);
                }
            } catch (NoSuchMethodException e) {
                // in case method didn't exist
                throw new RuntimeException(e);
            }
        }

        return interfacesForDisabledFeatures;
    }
}
