package com.vmware.vsphereshim.query;

/**
 * Collection of available comparison operations.
 */
public enum ComparisonOperator {

  /**
   * Query for objects where the given property equals to any of the given set
   * of values.
   */
  EQUAL,

  /**
   * Query for objects where the given property does not equal to any of the
   * given set of values.
   */
  NOT_EQUAL,

  /**
   * Query for objects where the given property is greater than any of the
   * given set of values.
   */
  GREATER,

  /**
   * Query for objects where the given property is greater than or equal to
   * any of the given set of values.
   */
  GREATER_OR_EQUAL,

  /**
   * Query for objects where the given property is less than any of the given
   * set of values.
   */
  LESS,

  /**
   * Query for objects where the given property is less than or equal to any
   * of the given set of values.
   */
  LESS_OR_EQUAL,

  /**
   * Query for objects where the given property is in the range of all values
   * from the given set.
   */
  IN,

}
