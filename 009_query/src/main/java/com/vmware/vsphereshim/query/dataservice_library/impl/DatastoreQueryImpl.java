/*
 * Builds and runs a data-service query over datastores, and maps each returned row into a
 * DatastoreModel covering identity, file system type, space and access flags. Filter, select, sort
 * and limit calls each record a clause in the inherited QueryBaseImpl state and return this for
 * chaining. list runs the accumulated query once, either blocking or through a callback, and both
 * paths convert rows through processResult. Ids are exchanged as global ids and converted to and
 * from references with their type. File system types travel as strings in the query and the rows,
 * and as FileSystemVolume.FileSystemType values in the API.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DatastoreQuery;
import com.vmware.vsphereshim.query.model.DatastoreModel;

import java.util.ArrayList;
import java.util.List;

public class DatastoreQueryImpl
    extends    QueryBaseImpl
    implements DatastoreQuery
{

    /**
     * Resource type for the base class; whereDatastore also uses it when converting datastore ids.
     */
    private static final String RESOURCE_NAME                  = "Datastore";

    // Property paths
    private static final String MODEL_KEY                      = "@modelKey";
    private static final String NAME_KEY                       = "name";
    /**
     * This holds the file system type as a string, which whereFileSystemType produces and
     * createDatastoreModel parses back.
     */
    private static final String FILE_SYSTEM_TYPE_KEY           = "summary/type";
    private static final String FOLDER_KEY                     = "parent";
    private static final String DATACENTER_KEY                 = "dc";
    private static final String ACCESSIBLE_KEY                 = "summary/accessible";
    /**
     * Free space and capacity are read as Long values; the casts in createDatastoreModel depend on
     * that type.
     */
    private static final String FREE_SPACE_KEY                 = "summary/freeSpace";
    private static final String CAPACITY_KEY                   = "summary/capacity";
    private static final String MULTIPLE_HOST_ACCESS_KEY       = "summary/multipleHostAccess";
    /**
     * Unlike the summary paths, this flag is read from the capability property; like all the keys,
     * it must match the names the result set reports.
     */
    private static final String THIN_PROVISIONING_SUPPORTED_KEY = "capability/perFileThinProvisioningSupported";


    public DatastoreQueryImpl(QueryService queryService)
    {
        super(RESOURCE_NAME, queryService);
    }

    @Override
    public DatastoreQuery sortByDatastore()
    {
        // Sorting is by the object reference, not by name or capacity.
        super.orderBy(MODEL_KEY);
        return this;
    }


    @Override
    public DatastoreQuery limitResults(long limit)
    {
        // Passed through unchanged, with no range check here.
        super.doLimitResults(limit);
        return this;
    }


    @Override
    public DatastoreQuery whereDatastore(
            ComparisonOperator op,
            String ...         val
    )
    {
        // Global datastore ids are converted with the Datastore type before the filter is
        // recorded.
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }


    @Override
    public DatastoreQuery whereName(
            ComparisonOperator op,
            String ...         val
    )
    {
        // Names are compared exactly as given.
        super.where(NAME_KEY, op, val);
        return this;
    }


    @Override
    public DatastoreQuery whereFileSystemType(
            ComparisonOperator               op,
            FileSystemVolume.FileSystemType ... val
    )
    {
        // Each type is turned into its toString form, filling a parallel array in the same order.
        // For example, two types give a two-element string array, and no arguments give an empty
        // array. A null element would throw NullPointerException.
        String[] args = new String[val.length];
        for (int i = 0; i < val.length; i++) {
            args[i] = val[i].toString();
        }
        super.where(FILE_SYSTEM_TYPE_KEY, op, args);
        return this;
    }


    @Override
    public DatastoreQuery whereFolder(
            ComparisonOperator op,
            String ...         val
    )
    {
        // The given ids are converted as Folder references and matched against the parent
        // property.
        super.where(FOLDER_KEY, op, fromGlobalCisIds(
                "Folder", val));
        return this;
    }


    @Override
    public DatastoreQuery whereDatacenter(
            ComparisonOperator op,
            String ...        val
    )
    {
        // The given ids are converted as Datacenter references and matched against the dc
        // property.
        super.where(DATACENTER_KEY, op, fromGlobalCisIds(
                "Datacenter", val));
        return this;
    }


    @Override
    public DatastoreQuery selectId()
    {
        super.select(DatastoreQueryImpl.MODEL_KEY);
        return this;
    }


    @Override
    public DatastoreQuery selectName()
    {
        super.select(DatastoreQueryImpl.NAME_KEY);
        return this;
    }


    @Override
    public DatastoreQuery selectFileSystemType()
    {
        // After this selection, createDatastoreModel parses the returned string back into a
        // FileSystemType.
        super.select(DatastoreQueryImpl.FILE_SYSTEM_TYPE_KEY);
        return this;
    }


    @Override
    public DatastoreQuery selectAccessible()
    {
        super.select(DatastoreQueryImpl.ACCESSIBLE_KEY);
        return this;
    }


    @Override
    public DatastoreQuery selectFreeSpace()
    {
        super.select(DatastoreQueryImpl.FREE_SPACE_KEY);
        return this;
    }


    @Override
    public DatastoreQuery selectCapacity()
    {
        super.select(DatastoreQueryImpl.CAPACITY_KEY);
        return this;
    }


    @Override
    public DatastoreQuery selectMultipleHostAccess()
    {
        super.select(DatastoreQueryImpl.MULTIPLE_HOST_ACCESS_KEY);
        return this;
    }


    @Override
    public DatastoreQuery selectThinProvisioningSupported()
    {
        super.select(DatastoreQueryImpl.THIN_PROVISIONING_SUPPORTED_KEY);
        return this;
    }

    /**
     * @param resultSet The query result from the underlying DS.
     */
    public List<DatastoreModel> processResult(ResultSet resultSet)
    {
        // A null or empty item array yields a new empty list rather than null.
        if ((resultSet.getItems() == null) || (resultSet.getItems().length == 0)) {
            return new ArrayList<DatastoreModel>();
        }

        // The property names are read once and reused for every row.
        String[] props = resultSet.getProperties();
        List<DatastoreModel> result = new ArrayList<DatastoreModel>();
        for (int i = 0; i < resultSet.getItems().length; i++) {
           // Models are appended in result-set order, so the sort order from sortByDatastore is
           // kept.
           ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
           result.add(createDatastoreModel(item, props));
        }

        return result;
     }


    private DatastoreModel createDatastoreModel(
            ResourceItem item,
            String[] props
    )
    {
        String id = null;
        String name = null;
        FileSystemVolume.FileSystemType fileSystemType = null;
        Boolean accessible = null;
        Long freeSpace = null;
        Long capacity = null;
        Boolean multipleHostAccess = null;
        Boolean thinProvisioningSupported = null;

        // For example, after selectName and selectCapacity, props is ["name", "summary/capacity"];
        // the model gets the name and the capacity, while the id, type, free space and flags stay
        // null.
        for (String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A null reference leaves the id null rather than reaching the conversion.
                    if (item.get(MODEL_KEY) != null) {
                        id = toGlobalCisId(
                                (ManagedObjectReference) item.get(MODEL_KEY));
                    }
                    break;
                case NAME_KEY:
                    name = (String) item.get(NAME_KEY);
                    break;
                case FILE_SYSTEM_TYPE_KEY:
                    // A null type is checked first, so valueOf only ever receives a present string
                    // and a missing type stays null.
                    if (item.get(FILE_SYSTEM_TYPE_KEY) != null) {
                        fileSystemType = FileSystemVolume.FileSystemType
                                .valueOf((String) item.get(FILE_SYSTEM_TYPE_KEY));
                    }
                    break;
                case ACCESSIBLE_KEY:
                    accessible = (Boolean) item.get(ACCESSIBLE_KEY);
                    break;
                case FREE_SPACE_KEY:
                    // The casts require Long values for the space fields and Boolean values for
                    // the flags; any other type throws ClassCastException.
                    freeSpace = (Long) item.get(FREE_SPACE_KEY);
                    break;
                case CAPACITY_KEY:
                    capacity = (Long) item.get(CAPACITY_KEY);
                    break;
                case MULTIPLE_HOST_ACCESS_KEY:
                    multipleHostAccess = (Boolean) item.get(MULTIPLE_HOST_ACCESS_KEY);
                    break;
                case THIN_PROVISIONING_SUPPORTED_KEY:
                    thinProvisioningSupported = (Boolean) item
                            .get(THIN_PROVISIONING_SUPPORTED_KEY);
                    break;
                default:
                    // Unrecognized property names fail only when assertions are enabled; otherwise
                    // they are ignored.
                    assert (false);
                    break;
            }
        }

        DatastoreModel result = new DatastoreModel(id, name, fileSystemType,
                accessible, freeSpace, capacity, multipleHostAccess,
                thinProvisioningSupported);
        return result;
    }

    @Override
    public List<DatastoreModel> list()
    {
        // Blocks for the query, then maps the rows on the calling thread.
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }


    @Override
    public void list(final AsyncCallback<List<DatastoreModel>> asyncCallback)
    {
        // Adapts the caller's callback: progress and errors are forwarded unchanged, and a result
        // set is mapped with processResult before it is delivered.
        super.doQuery(new AsyncCallback<ResultSet>() {

            @Override
            public void onProgress (Progress progress) {
                asyncCallback.onProgress(progress);
            }

            @Override
            public void onResult(ResultSet result) {
                asyncCallback.onResult(processResult(result));
            }

            @Override
            public void onError(RuntimeException error) {
                asyncCallback.onError(error);
            }
        });
    }

}
