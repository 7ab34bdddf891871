package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.DVPortgroupModel;

/**
 * Represents a query for distributed virtual portgroups.
 */
public interface DVPortgroupQuery extends Query<DVPortgroupModel> {

  /**
   * Sorts by dvportgroup id.
   *
   * @return The same instance of {@linkplain DVPortgroupQuery} - this instance.
   */
  public DVPortgroupQuery sortByDVPortgroup();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of dvportgroups to take.
   * @return The same instance of {@linkplain DVPortgroupQuery} - this instance.
   */
  public DVPortgroupQuery limitResults(long limit);

  /**
   * Query only the dvportgroups that comply to the specified predicate with
   * the provided dvportgroup ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dvportgroup The dvportgroup ids.
   * @return The same instance of {@linkplain DVPortgroupQuery} - this
   * instance.
   */
  public DVPortgroupQuery whereDVPortgroup(ComparisonOperator comparisonOperator,
      String... dvportgroup);

  /**
   * Query only the dvportgroups that comply to the specified predicate with
   * the provided dvportgroup names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The dvportgroup names.
   * @return The same instance of {@linkplain DVPortgroupQuery} - this
   * instance.
   */
  public DVPortgroupQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the dvportgroups that comply to the specified predicate with
   * the provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain DVPortgroupQuery} - this
   * instance.
   */
  public DVPortgroupQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Query only the dvportgroups that comply to the specified predicate with
   * the provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain DVPortgroupQuery} - this
   * instance.
   */
  public DVPortgroupQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Add a column with the dvportgroup id in the query result.
   *
   * @return The same instance of {@linkplain DVPortgroupQuery} - this
   * instance.
   */
  public DVPortgroupQuery selectId();

  /**
   * Add a column with the dvportgroup name in the query result.
   *
   * @return The same instance of {@linkplain DVPortgroupQuery} - this
   * instance.
   */
  public DVPortgroupQuery selectName();

}
