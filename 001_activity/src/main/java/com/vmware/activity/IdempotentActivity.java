package com.vmware.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An activity that is idempotent can be stress tested without guarantees that every phase exits gracefully. Generally
 * this implies that all phases are safe to be stress tested at any point in execution.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IdempotentActivity {

}
