package com.vmware.vsphereshim.query;

import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vsphereshim.query.model.DatastoreModel;

/**
 * Represents a query for datastores.
 */
public interface DatastoreQuery extends Query<DatastoreModel> {

  /**
   * Sorts by datastore id.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery sortByDatastore();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of datastores to take.
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery limitResults(long limit);

  /**
   * Query only the datastores that comply to the specified predicate with the
   * provided datastore ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param datastore The datastore ids.
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery whereDatastore(ComparisonOperator comparisonOperator,
      String... datastore);

  /**
   * Query only the datastores that comply to the specified predicate with the
   * provided datastore names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The datastore names.
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the datastores that comply to the specified predicate with the
   * provided fileSystemType values.
   *
   * @param comparisonOperator The comparison operator.
   * @param fileSystemType The fileSystemType values.
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery whereFileSystemType(ComparisonOperator comparisonOperator,
      FileSystemVolume.FileSystemType... fileSystemType);

  /**
   * Query only the datastores that comply to the specified predicate with the
   * provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Query only the datastores that comply to the specified predicate with the
   * provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Add a column with the datastore id in the query result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectId();

  /**
   * Add a column with the datastore name in the query result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectName();

  /**
   * Add a column with the datastore fileSystemType in the query result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectFileSystemType();

  /**
   * Add a column with the datastore accessible in the query result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectAccessible();

  /**
   * Add a column with the datastore freeSpace in the query result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectFreeSpace();

  /**
   * Add a column with the datastore capacity in the query result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectCapacity();

  /**
   * Add a column with the datastore multipleHostAccess in the query
   * result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectMultipleHostAccess();

  /**
   * Add a column with the datastore thinProvisioningSupported in the query
   * result.
   *
   * @return The same instance of {@linkplain DatastoreQuery} - this instance.
   */
  public DatastoreQuery selectThinProvisioningSupported();

}
