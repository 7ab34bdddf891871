package com.vmware.activity.toolkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class or Method level annotation to flag a phase of an {@code Activity} as mutually exclusive. This will block the
 * execution of the {@code Activity} to wait until the phase is schedule by itself.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ExclusiveActivityPhase {

}
