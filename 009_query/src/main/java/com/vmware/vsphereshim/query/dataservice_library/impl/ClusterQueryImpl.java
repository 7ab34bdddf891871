/*
 * Builds and runs a data-service query over cluster compute resources, and turns each returned row
 * into a ClusterModel. Callers chain where, select, sort and limit calls. Each call records a
 * clause under a property path in the inherited QueryBaseImpl state and returns this. list then
 * runs the accumulated query once, either blocking or through a callback, and maps the result set.
 * Identifiers cross the boundary as global ids: filters convert them into references before the
 * query, and reference-valued results are converted back. Model fields whose property was not
 * returned stay null.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ClusterQuery;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.model.ClusterModel;

import java.util.ArrayList;
import java.util.List;

public class ClusterQueryImpl
    extends QueryBaseImpl
    implements ClusterQuery
{

    /**
     * Resource type handed to the base class; whereCluster also uses it as the type when
     * converting cluster ids.
     */
    private static final String RESOURCE_NAME     = "ClusterComputeResource";

    // Property paths
    private static final String MODEL_KEY         = "@modelKey";
    private static final String NAME_KEY          = "name";
    /**
     * These path strings must match the names the result set reports, because createClusterModel
     * switches on them to decide which model field a value fills.
     */
    private static final String HA_ENABLED_KEY    =  "configurationEx/dasConfig/enabled";
    private static final String DRS_ENABLED_KEY   =  "configurationEx/drsConfig/enabled";
    private static final String RESOURCE_POOL_KEY =  "resourcePool";
    private static final String DATACENTER_KEY    = "dc";
    private static final String PARENT_FOLDER_KEY = "parent";


    public ClusterQueryImpl(QueryService queryService)
    {
        super(RESOURCE_NAME, queryService);
    }


    @Override
    public ClusterQueryImpl sortByCluster()
    {
        // Orders by the model key, which is the object reference, not the cluster name.
        orderBy(MODEL_KEY);
        return this;
    }


    @Override
    public ClusterQueryImpl limitResults(long limit)
    {
        // The limit is passed through unchanged; this method does no range check on zero or
        // negative values.
        super.doLimitResults(limit);
        return this;
    }


    @Override
    public ClusterQuery whereCluster(
            ComparisonOperator op,
            String ...        val
    )
    {
        // Global cluster ids are converted with the cluster resource type before the filter is
        // recorded, so callers pass global ids rather than references.
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }


    @Override
    public ClusterQuery whereName(
            ComparisonOperator op,
            String ...         val
    )
    {
        // Names are compared exactly as given, with no id conversion.
        super.where(NAME_KEY, op, val);
        return this;
    }


    @Override
    public ClusterQuery whereFolder(
            ComparisonOperator op,
            String ...         val
    )
    {
        // The parent property is compared against references built from the given ids with the
        // Folder type.
        super.where(PARENT_FOLDER_KEY, op, fromGlobalCisIds(
                "Folder", val));
        return this;
    }


    @Override
    public ClusterQuery whereDatacenter(
            ComparisonOperator op,
            String ...        val
    )
    {
        super.where(DATACENTER_KEY, op, fromGlobalCisIds(
                "Datacenter", val));
        return this;
    }


    @Override
    public ClusterQuery selectId()
    {
        super.select(ClusterQueryImpl.MODEL_KEY);
        return this;
    }


    @Override
    public ClusterQuery selectName()
    {
        super.select(ClusterQueryImpl.NAME_KEY);
        return this;
    }


    @Override
    public ClusterQuery selectHaEnabled()
    {
        super.select(ClusterQueryImpl.HA_ENABLED_KEY);
        return this;
    }


    @Override
    public ClusterQuery selectDrsEnabled() {
        super.select(ClusterQueryImpl.DRS_ENABLED_KEY);
        return this;
    }


    @Override
    public ClusterQuery selectResourcePool()
    {
        super.select(ClusterQueryImpl.RESOURCE_POOL_KEY);
        return this;
    }


    private List<ClusterModel> processResult(ResultSet resultSet)
    {
        // A null or empty item array yields a new empty list rather than null, so callers can
        // iterate without a check.
        if ((resultSet.getItems() == null) || (resultSet.getItems().length == 0)) {
            return new ArrayList<ClusterModel>();
        }

        // The property names are read once and reused for every row, since all rows share the same
        // set of returned properties.
        String[] props = resultSet.getProperties();
        List<ClusterModel> result = new ArrayList<ClusterModel>();
        for (int i = 0; i < resultSet.getItems().length; i++) {
            // Builds row i's lookup from the result set; rows are added in result-set order, so
            // any requested sort is preserved.
            ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
            result.add(createClusterModel(item, props));
        }

        return result;
    }


    private ClusterModel createClusterModel(
            ResourceItem item,
            String[]     props
    )
    {
        String id = null;
        String name = null;
        Boolean haEnabled = null;
        Boolean drsEnabled = null;
        String resourcePool = null;

        // Only the returned properties are visited. For example, if only selectName was called,
        // props is ["name"] and the model gets a name while the id, both flags and the pool stay
        // null.
        for (String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A missing reference leaves the id null instead of being passed to the
                    // conversion.
                    if (item.get(MODEL_KEY) != null) {
                        id = toGlobalCisId((ManagedObjectReference) item.get(MODEL_KEY));
                    }
                    break;
                case NAME_KEY:
                    name = (String) item.get(NAME_KEY);
                    break;
                case HA_ENABLED_KEY:
                    // The casts require Boolean values here; a value of another type would throw
                    // ClassCastException.
                    haEnabled = (Boolean) item.get(HA_ENABLED_KEY);
                    break;
                case DRS_ENABLED_KEY:
                    drsEnabled = (Boolean) item.get(DRS_ENABLED_KEY);
                    break;
                case RESOURCE_POOL_KEY:
                    // The resource pool comes back as a reference and is returned to callers as a
                    // global id, like the cluster id.
                    if (item.get(RESOURCE_POOL_KEY) != null) {
                        resourcePool = toGlobalCisId(
                                (ManagedObjectReference) item.get(RESOURCE_POOL_KEY));
                    }
                    break;
                default:
                    // Any other property name fails this assertion only when assertions are
                    // enabled; otherwise it is skipped and the model is built from the recognized
                    // fields.
                    assert(false);
                    break;
            }
        }

        ClusterModel result = new ClusterModel(id, name, haEnabled, drsEnabled,
                resourcePool);
        return result;
    }


    @Override
    public List<ClusterModel> list()
    {
        // Blocks until the query returns, then converts the rows on the calling thread.
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }


    @Override
    public void list(final AsyncCallback<List<ClusterModel>> asyncCallback)
    {
        // Adapts the caller's callback to raw result sets: progress and errors pass straight
        // through, while a result is converted with processResult before it is delivered.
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
