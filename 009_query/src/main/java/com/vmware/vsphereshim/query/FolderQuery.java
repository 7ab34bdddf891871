package com.vmware.vsphereshim.query;

import com.vmware.vsphereshim.query.model.FolderModel;

/**
 * Represents a query for folders.
 */
public interface FolderQuery extends Query<FolderModel> {

  /**
   * Sorts by folder id.
   *
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery sortByFolder();

  /**
   * Limits the number of returned elements in the query result to the provided
   * value.
   *
   * @param limit The max number of folders to take.
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery limitResults(long limit);

  /**
   * Query only the folders that comply to the specified predicate with the
   * provided folder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param folder The folder ids.
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery whereFolder(ComparisonOperator comparisonOperator,
      String... folder);

  /**
   * Query only the folders that comply to the specified predicate with the
   * provided folder names.
   *
   * @param comparisonOperator The comparison operator.
   * @param name The folder names.
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery whereName(ComparisonOperator comparisonOperator,
      String... name);

  /**
   * Query only the folders that comply to the specified predicate with the
   * provided type values.
   *
   * @param comparisonOperator The comparison operator.
   * @param type The type values.
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery whereType(ComparisonOperator comparisonOperator,
      Class type);

  /**
   * Query only the folders that comply to the specified predicate with the
   * provided isRootFolder values.
   *
   * @param comparisonOperator The comparison operator.
   * @param isRootFolder The isRootFolder values.
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery whereIsRootFolder(ComparisonOperator comparisonOperator,
      boolean isRootFolder);

  /**
   * Query only the folders that comply to the specified predicate with the
   * provided parentFolder ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param parentFolder The parentFolder ids.
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery whereParentFolder(ComparisonOperator comparisonOperator,
      String... parentFolder);

  /**
   * Query only the folders that comply to the specified predicate with the
   * provided datacenter ids.
   *
   * @param comparisonOperator The comparison operator.
   * @param dc The datacenter ids.
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery whereDatacenter(ComparisonOperator comparisonOperator,
      String... dc);

  /**
   * Add a column with the folder id in the query result.
   *
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery selectId();

  /**
   * Add a column with the folder name in the query result.
   *
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery selectName();

  /**
   * Add a column with the folder childType in the query result.
   *
   * @return The same instance of {@linkplain FolderQuery} - this instance.
   */
  public FolderQuery selectChildType();

}
