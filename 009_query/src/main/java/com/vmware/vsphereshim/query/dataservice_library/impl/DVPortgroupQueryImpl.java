/*
 * Builds and runs a data-service query over distributed virtual portgroups, and turns each row
 * into a DVPortgroupModel holding an id and a name. Filter, select, sort and limit calls each
 * record a clause in the inherited QueryBaseImpl state and return this for chaining. list runs the
 * query once, either blocking or through a callback, and maps the returned rows. Portgroup, folder
 * and datacenter ids are supplied as global ids and converted with their type before the filter is
 * recorded; returned references are converted back the same way.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DVPortgroupQuery;
import com.vmware.vsphereshim.query.model.DVPortgroupModel;

import java.util.ArrayList;
import java.util.List;

public class DVPortgroupQueryImpl
    extends QueryBaseImpl
    implements DVPortgroupQuery
{

    /**
     * Resource type for the base class; whereDVPortgroup also uses it to convert portgroup ids.
     */
    private static final String RESOURCE_NAME     = "DistributedVirtualPortgroup";

    // Property paths
    private static final String MODEL_KEY         = "@modelKey";
    private static final String NAME_KEY          = "name";
    /**
     * The switch in createDVPortgroupModel only recognizes the id and name keys, which are the
     * only properties this class can select.
     */
    private static final String PARENT_FOLDER_KEY = "parent";
    private static final String DATACENTER_KEY    = "dc";


    public DVPortgroupQueryImpl(QueryService queryService)
    {
        super(RESOURCE_NAME, queryService);
    }


    @Override
    public DVPortgroupQuery sortByDVPortgroup()
    {
        // Sorting is by the object reference, not by name.
        orderBy(MODEL_KEY);
        return this;
    }


    @Override
    public DVPortgroupQuery limitResults(long limit)
    {
        // Passed through unchanged, with no range check here.
        super.doLimitResults(limit);
        return this;
    }


    @Override
    public DVPortgroupQuery whereDVPortgroup(
            ComparisonOperator op,
            String ...        val
    )
    {
        // Converting with the portgroup type means callers pass global ids, never references.
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }


    @Override
    public DVPortgroupQuery whereName(
            ComparisonOperator op,
            String ...         val
    )
    {
        // Names are compared exactly as given.
        super.where(NAME_KEY, op, val);
        return this;
    }


    @Override
    public DVPortgroupQuery whereFolder(
            ComparisonOperator op,
            String ...         val
    )
    {
        // The given ids are converted as Folder references and matched against the parent
        // property.
        super.where(PARENT_FOLDER_KEY, op, fromGlobalCisIds(
                "Folder", val));
        return this;
    }


    @Override
    public DVPortgroupQuery whereDatacenter(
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
    public DVPortgroupQuery selectId()
    {
        super.select(DVPortgroupQueryImpl.MODEL_KEY);
        return this;
    }


    @Override
    public DVPortgroupQuery selectName()
    {
        super.select(DVPortgroupQueryImpl.NAME_KEY);
        return this;
    }


    private List<DVPortgroupModel> processResult(ResultSet resultSet)
    {
        // A null or empty item array returns a fresh empty list rather than null.
        if ((resultSet.getItems() == null) || (resultSet.getItems().length == 0)) {
            return new ArrayList<DVPortgroupModel>();
        }

        // The property names are read once and shared by every row.
        String[] props = resultSet.getProperties();
        List<DVPortgroupModel> result = new ArrayList<DVPortgroupModel>();
        for (int i = 0; i < resultSet.getItems().length; i++) {
            // Rows are appended in result-set order, so an order set by sortByDVPortgroup carries
            // through.
            ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
            result.add(createDVPortgroupModel(item, props));
        }

        return result;
    }


    private DVPortgroupModel createDVPortgroupModel(
            ResourceItem item,
            String[]     props
    )
    {
        String id = null;
        String name = null;

        // For example, after selectId alone, props is ["@modelKey"]; the model gets an id and a
        // null name.
        for (String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A null reference is left as a null id rather than being converted.
                    if (item.get(MODEL_KEY) != null) {
                        id = toGlobalCisId((ManagedObjectReference) item.get(MODEL_KEY));
                    }
                    break;
                case NAME_KEY:
                    name = (String) item.get(NAME_KEY);
                    break;
                default:
                    // Unrecognized property names fail only when assertions are enabled; otherwise
                    // they are skipped.
                    assert(false);
                    break;
            }
        }

        DVPortgroupModel result = new DVPortgroupModel(id, name);
        return result;
    }


    @Override
    public List<DVPortgroupModel> list()
    {
        // Blocks for the query, then maps the rows on the calling thread.
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }


    @Override
    public void list(final AsyncCallback<List<DVPortgroupModel>> asyncCallback)
    {
        // Wraps the caller's callback so that only results are transformed; progress and errors
        // are forwarded as received.
        super.doQuery(new AsyncCallback<ResultSet>() {

            @Override
            public void onProgress(Progress progress)
            {
                asyncCallback.onProgress(progress);
            }

            @Override
            public void onResult(ResultSet result)
            {
                asyncCallback.onResult(processResult(result));
            }

            @Override
            public void onError(RuntimeException error)
            {
                asyncCallback.onError(error);
            }
        });
    }

}
