package com.vmware.activity.toolkit.annotation;

import com.vmware.activity.toolkit.lock.EntityLockMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate {@code Activity} classes to denote their entity locking behavior.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityLock {
   /**
    * The locking mode applied to the annotated activity class; it has no default, so it must be
    * given.
    */
   EntityLockMode value();
}
