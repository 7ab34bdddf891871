package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.ComputeResourceModel;

/**
 * Represents a query for compute resources.
 */
public interface ComputeResourceQuery extends Query<ComputeResourceModel> {

  /**
   * Query only the computeresources that comply to the specified predicate
   * with the provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain ComputeResourceQuery} - this
   * instance.
   */
  public ComputeResourceQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Add a column with the computeresource id in the query result.
   *
   * @return The same instance of {@linkplain ComputeResourceQuery} - this
   * instance.
   */
  public ComputeResourceQuery selectId();

}
