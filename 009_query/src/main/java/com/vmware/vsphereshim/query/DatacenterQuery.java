package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.DatacenterModel;

/**
 * Represents a query for datacenters.
 */
public interface DatacenterQuery extends Query<DatacenterModel> {

  /**
   * Query only the datacenters that comply to the specified predicate with the
   * provided datacenter names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The datacenter names.
   * @return The same instance of {@linkplain DatacenterQuery} - this instance.
   */
  public DatacenterQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the datacenters that comply to the specified predicate with the
   * provided hostFolder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param hostFolder The hostFolder ids.
   * @return The same instance of {@linkplain DatacenterQuery} - this instance.
   */
  public DatacenterQuery whereHostFolder(ComparisonOperator comparisonOperator,
      String... hostFolder);

  /**
   * Query only the datacenters that comply to the specified predicate with the
   * provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param datacenter The datacenter ids.
   * @return The same instance of {@linkplain DatacenterQuery} - this instance.
   */
  public DatacenterQuery whereId(ComparisonOperator comparisonOperator,
      String... datacenter);

  /**
   * Query only the datacenters that comply to the specified predicate with the
   * provided parentFolder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param parentFolder The parentFolder ids.
   * @return The same instance of {@linkplain DatacenterQuery} - this instance.
   */
  public DatacenterQuery whereParentFolder(ComparisonOperator comparisonOperator,
      String... parentFolder);

  /**
   * Add a column with the datacenter name in the query result.
   *
   * @return The same instance of {@linkplain DatacenterQuery} - this instance.
   */
  public DatacenterQuery selectName();

  /**
   * Add a column with the datacenter id in the query result.
   *
   * @return The same instance of {@linkplain DatacenterQuery} - this instance.
   */
  public DatacenterQuery selectId();

}
