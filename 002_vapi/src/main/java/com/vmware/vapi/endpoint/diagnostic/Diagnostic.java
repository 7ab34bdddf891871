/*
 * Declares an annotation, kept at runtime, with one required string value.
 */
package com.vmware.vapi.endpoint.diagnostic;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Diagnostic annotation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Diagnostic {
   String value();
}
