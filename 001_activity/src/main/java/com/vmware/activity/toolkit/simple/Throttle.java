package com.vmware.activity.toolkit.simple;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Limits how many activities sharing the same {@code key} run at once. Activities submitted past {@code max} are held
 * back until a running one of the same key completes.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Throttle {

   /**
    * Groups the activities that are throttled together.
    */
   String key();

   /**
    * The number of activities of the key that may run at once; zero or less means no throttling.
    */
   int max();
}
