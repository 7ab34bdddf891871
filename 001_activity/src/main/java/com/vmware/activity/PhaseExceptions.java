package com.vmware.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class or Method level annotation specifying which exceptions should propagate to the phase.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface PhaseExceptions {

   // Exception classes, subclasses included by the bound, that this annotation marks for
   // propagation to the phase.
   Class<? extends Throwable>[] value();
}
