package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.ClusterModel;

/**
 * Represents a query for clusters.
 */
public interface ClusterQuery extends Query<ClusterModel> {

  /**
   * Sorts by cluster id.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery sortByCluster();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of clusters to take.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery limitResults(long limit);

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided cluster ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param cluster The cluster ids.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery whereCluster(ComparisonOperator comparisonOperator,
      String... cluster);

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided cluster names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The cluster names.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Query only the clusters that comply to the specified predicate with the
   * provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Add a column with the cluster id in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery selectId();

  /**
   * Add a column with the cluster name in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery selectName();

  /**
   * Add a column with the cluster haEnabled in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery selectHaEnabled();

  /**
   * Add a column with the cluster drsEnabled in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery selectDrsEnabled();

  /**
   * Add a column with the cluster resourcePool in the query result.
   *
   * @return The same instance of {@linkplain ClusterQuery} - this instance.
   */
  public ClusterQuery selectResourcePool();

}
