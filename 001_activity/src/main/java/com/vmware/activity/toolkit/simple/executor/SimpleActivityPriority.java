package com.vmware.activity.toolkit.simple.executor;

/**
 * Priority an activity is submitted with.
 * 
 */
public enum SimpleActivityPriority {
   NORMAL
}
