/*
 * Builds and runs a data-service query over datacenters, and maps each returned row into a
 * DatacenterModel. Select and where calls record clauses in the inherited QueryBaseImpl state and
 * return this, so they can be chained in any order before list runs the query. Id-valued filters
 * take global ids and convert them into references with the matching type; a returned model key is
 * converted back into a global id. list runs the query either blocking or through a callback, and
 * both paths share processResult.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DatacenterQuery;
import com.vmware.vsphereshim.query.model.DatacenterModel;

import java.util.ArrayList;
import java.util.List;

public class DatacenterQueryImpl
    extends    QueryBaseImpl
    implements DatacenterQuery
{

    /**
     * ResourceType of the resource this query retrieves
     */
    private static final String RESOURCE_NAME = "Datacenter";

    /**
     * Shared by the host-folder and parent-folder filters, because both compare against Folder
     * references.
     */
    private static final String FOLDER_TYPE       = "Folder";

    // Property paths
    private static final String MODEL_KEY         = "@modelKey";
    private static final String NAME_KEY          = "name";
    private static final String HOST_FOLDER_KEY   = "hostFolder";
    private static final String PARENT_FOLDER_KEY = "parent";


    /**
     * Constructor
     * @param queryService Data Service object to use for this query
     */
    public DatacenterQueryImpl(QueryService queryService)
    {
        super(RESOURCE_NAME, queryService);
    }


    @Override
    public DatacenterQuery selectName()
    {
        // After this call the result set includes the name property, which createDatacenterModel
        // copies into the model.
        super.select(DatacenterQueryImpl.NAME_KEY);
        return this;
    }

    /**
     * Adds a "select" clause to get the ID of the Datacenter.
     */
    @Override
    public DatacenterQuery selectId()
    {
        super.select(DatacenterQueryImpl.MODEL_KEY);
        return this;
    }


    @Override
    public DatacenterQuery whereName(
            ComparisonOperator op,
            String ...         val
    )
    {
        // Names are matched as given, without conversion.
        super.where(NAME_KEY, op, val);
        return this;
    }


    @Override
    public DatacenterQuery whereHostFolder(
            ComparisonOperator   op,
            String ...           val
    )
    {
        // The host folder ids are converted with the Folder type, not the Datacenter type.
        super.where(HOST_FOLDER_KEY, op, fromGlobalCisIds(FOLDER_TYPE, val));
        return this;
    }


    @Override
    public DatacenterQuery whereId(
            ComparisonOperator op,
            String ...        val
    )
    {
        // Datacenter ids are converted with this query's own resource type before being compared
        // with the model key.
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }


    @Override
    public DatacenterQuery whereParentFolder(
            ComparisonOperator op,
            String ...         val
    )
    {
        // Matches the datacenter's parent property against the given Folder ids.
        super.where(PARENT_FOLDER_KEY, op, fromGlobalCisIds(
                FOLDER_TYPE, val));
        return this;
    }

    /**
     * @param resultSet The query result from the underlying DS.
     */
    public List<DatacenterModel> processResult(ResultSet resultSet)
    {
        // A null or empty item array yields an empty list, never null.
        if ((resultSet.getItems() == null) || (resultSet.getItems().length == 0)) {
            return new ArrayList<DatacenterModel>();
        }

        // The property names are read once and applied to each row.
        String[] props = resultSet.getProperties();
        List<DatacenterModel> result = new ArrayList<DatacenterModel>();
        for (int i = 0; i < resultSet.getItems().length; i++) {
           // Each row index gets its own ResourceItem, and the models keep the result-set order.
           ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
           result.add(createDatacenterModel(item, props));
        }

        return result;
     }


    private DatacenterModel createDatacenterModel(
            ResourceItem item,
            String[] props
    )
    {
        String id = null;
        String name = null;
        String parent = null;
        String hostFolder = null;

        // For example, after selectName and selectId, props holds both keys and the model gets
        // both an id and a name. Any field without a matching case stays null.
        for (String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A missing reference keeps the id null instead of being passed to the
                    // conversion.
                    if (item.get(MODEL_KEY) != null) {
                        id = toGlobalCisId((ManagedObjectReference) item.get(MODEL_KEY));
                    }
                    break;
                case NAME_KEY:
                    name = (String) item.get(NAME_KEY);
                    break;
                default:
                    // Other property names fail only when assertions are enabled; otherwise the
                    // loop moves on.
                    assert (false);
                    break;
            }
        }

        DatacenterModel result = new DatacenterModel(id, name, parent, hostFolder);

        return result;
    }

    @Override
    public List<DatacenterModel> list()
    {
        // Runs the query on the calling thread and maps the result before returning.
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }


    @Override
    public void list(final AsyncCallback<List<DatacenterModel>> asyncCallback)
    {
        // Forwards progress and errors as received; a result is mapped through processResult
        // before the caller sees it.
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
