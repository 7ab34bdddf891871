package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.NetworkModel;

/**
 * Represents a query for networks.
 */
public interface NetworkQuery extends Query<NetworkModel> {

  /**
   * Sorts by network id.
   *
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery sortByNetwork();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of networks to take.
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery limitResults(long limit);

  /**
   * Query only the networks that comply to the specified predicate with the
   * provided network ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param network The network ids.
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery whereNetwork(ComparisonOperator comparisonOperator,
      String... network);

  /**
   * Query only the networks that comply to the specified predicate with the
   * provided network names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The network names.
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the networks that comply to the specified predicate with the
   * provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Query only the networks that comply to the specified predicate with the
   * provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Add a column with the network id in the query result.
   *
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery selectId();

  /**
   * Add a column with the network name in the query result.
   *
   * @return The same instance of {@linkplain NetworkQuery} - this instance.
   */
  public NetworkQuery selectName();

}
