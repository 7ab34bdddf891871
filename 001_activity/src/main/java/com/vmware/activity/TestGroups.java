package com.vmware.activity;

/**
 * Common definition of test groups for activity based tests
 * 
 */
public interface TestGroups {

   /**
    * Group names are plain case-sensitive strings, so tests must use these exact values.
    */
   String UNIT = "Unit";
   String MINIMUM = "Minimum";
   String LONG = "Long";



}
