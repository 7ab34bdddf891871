package com.vmware.activity.toolkit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to specify activities that should propagate cancel requests to outstanding futures. This should not be
 * used blindly. For example, if two activities issue instance VMs but one is the root activity to the other the root
 * activity should not propagate the cancel to its children.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropagateCancelation {

}
