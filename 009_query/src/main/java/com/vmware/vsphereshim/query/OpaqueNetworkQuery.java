package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.OpaqueNetworkModel;

/**
 * Represents a query for opaque networks.
 */
public interface OpaqueNetworkQuery extends Query<OpaqueNetworkModel> {

  /**
   * Sorts by opaque network id.
   *
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery sortByOpaqueNetwork();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of opaque networks to take.
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery limitResults(long limit);

  /**
   * Query only the opaque networks that comply to the specified predicate with
   * the provided opaque network ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param opaqueNetwork The opaque network ids.
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery whereOpaqueNetwork(ComparisonOperator comparisonOperator,
      String... opaqueNetwork);

  /**
   * Query only the opaque networks that comply to the specified predicate with
   * the provided opaque network names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The opaque network names.
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the opaque networks that comply to the specified predicate with
   * the provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Query only the opaque networks that comply to the specified predicate with
   * the provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Add a column with the opaquenetwork id in the query result.
   *
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery selectId();

  /**
   * Add a column with the opaquenetwork name in the query result.
   *
   * @return The same instance of {@linkplain OpaqueNetworkQuery} - this
   * instance.
   */
  public OpaqueNetworkQuery selectName();

}
