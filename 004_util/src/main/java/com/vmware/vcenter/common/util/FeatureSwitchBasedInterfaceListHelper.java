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
 * Utility class that returns list intefaces based on their corresponding feature switch
 */
public class FeatureSwitchBasedInterfaceListHelper {

   private static final Logger logger = LoggerFactory.getLogger(FeatureSwitchBasedInterfaceListHelper.class);
   private static final String featureStateSwitchMethodPrefix = "get";

   /**
    * Returns all lists whose feature switch is on, joined in the map's key iteration order. Each
    * key K is checked by calling the static no-argument method FeatureState.getK().
    */
   public static List get(final Map<String, List> featureStateSwitchMap)
           throws InvocationTargetException, IllegalAccessException {
      final List interfacesForEnabledFeatures = new ArrayList<>();
      for (final String featureStateName : featureStateSwitchMap.keySet()) {
         // create the featurestateswitch method name getFeatureStateName e.g. getMyService
         final String methodName = "get" + featureStateName;
         // A key with no matching getter stops the whole call with an unchecked exception instead
         // of being skipped. Failures inside the getter surface as InvocationTargetException.
         try {
            // get feature state switch Method
            final Method method = FeatureState.class.getMethod(methodName);
            // don't need to pass argument when calling the static method for feature state switch
            final boolean isFsEnabled = (boolean) method.invoke(FeatureState.class);
            if (isFsEnabled) {
               // load corresponding interface if the featurestateswitch method return true
               logger.info("FeatureStateSwitch '{}' is enabled", featureStateName);
               // A null list for an enabled key throws NullPointerException.
               interfacesForEnabledFeatures.addAll(featureStateSwitchMap.get(featureStateName));
            } else {
               logger.info("FeatureStateSwitch '{}' is disabled", featureStateName);
            }
         } catch (NoSuchMethodException e) {
            // in case method didn't exist
            throw new RuntimeException(e);
         }
      }

      return interfacesForEnabledFeatures;
   }
}
