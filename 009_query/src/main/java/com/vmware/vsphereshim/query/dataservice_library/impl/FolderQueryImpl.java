/*
 * Builds and runs a data-service query over Folder objects and turns the returned rows into
 * FolderModel objects. The where, select, sort and limit methods each pass a property key and
 * values to the inherited QueryBaseImpl helpers and return this, so calls chain before list() runs
 * the query through doQuery. list() then hands the ResultSet to processResult, which builds one
 * FolderModel per row from the properties the result reports and leaves unselected fields null.
 * The callback form of list() does the same conversion when the ResultSet arrives.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.FolderQuery;
import com.vmware.vsphereshim.query.model.FolderModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DS based implementation of {@link FolderQuery}
 */
public class FolderQueryImpl extends QueryBaseImpl implements FolderQuery {

    /**
     * Managed object type passed to the base class, and also the type used to turn folder ids into
     * references in whereFolder.
     */
    private static final String RESOURCE_NAME = MoTypes.FOLDER;

    /**
     * Key of the object's own reference, used by selectId, sortByFolder and whereFolder;
     * createFolderModel converts its value back to an id string.
     */
    private  static final String MODEL_KEY = "@modelKey";
    private  static final String NAME_KEY = "name";
    private  static final String CHILD_TYPE_KEY = "childType";
    private  static final String DATACENTER_FOLDER_KEY = "dc";
    private  static final String PARENT_FOLDER_KEY = "parent";
    private  static final String IS_DATACENTER_FOLDER_KEY = "isDatacenterFolder";
    private  static final String IS_DATASTORE_FOLDER_KEY = "isDatastoreFolder";
    private  static final String IS_COMPUTE_RESOURCE_FOLDER_KEY = "isComputeResourceFolder";
    private  static final String IS_NETWORK_FOLDER_KEY = "isNetworkFolder";
    private  static final String IS_VIRTUAL_MACHINE_FOLDER_KEY = "isVirtualMachineFolder";
    private  static final String IS_ROOT_FOLDER_KEY = "isRootFolder";

    public FolderQueryImpl(QueryService queryService) {
        super(RESOURCE_NAME, queryService);
    }

    @Override
    public FolderQueryImpl sortByFolder() {
        super.orderBy(MODEL_KEY);
        return this;
    }

    @Override
    public FolderQueryImpl limitResults(long limit) {
        super.doLimitResults(limit);
        return this;
    }

    @Override
    public FolderQuery whereFolder(ComparisonOperator op, String... val) {
        // String ids become Folder-type ManagedObjectReference values before filtering, since the
        // model key holds references rather than strings.
        super.where(MODEL_KEY, op, fromGlobalCisIds(RESOURCE_NAME, val));
        return this;
    }

    @Override
    public FolderQuery whereName(ComparisonOperator op, String... val) {
        super.where(NAME_KEY, op, val);
        return this;
    }

    @Override
    public FolderQuery whereType(ComparisonOperator op, Class val) {

        // Each supported class selects one boolean flag, which is compared with true under op; for
        // example, whereType(op, Network.class) adds a condition on isNetworkFolder with the
        // values {true}.
        Boolean trueVal = true;
        if (val == Datacenter.class) {
            super.where(IS_DATACENTER_FOLDER_KEY, op, new Boolean[]{trueVal});
        }
        else if (val == Datastore.class) {
            super.where(IS_DATASTORE_FOLDER_KEY, op, new Boolean[]{trueVal});
        }
        else if (val == ComputeResource.class) {
            super.where(IS_COMPUTE_RESOURCE_FOLDER_KEY, op, new Boolean[]{trueVal});
        }
        else if (val == Network.class) {
            super.where(IS_NETWORK_FOLDER_KEY, op, new Boolean[]{trueVal});
        }
        else if (val == VirtualMachine.class) {
            super.where(IS_VIRTUAL_MACHINE_FOLDER_KEY, op, new Boolean[]{trueVal});
        }
        else {
            // Any other class trips the assertion when assertions are enabled; with them disabled,
            // no condition is added and the query is returned unchanged.
            assert false;
        }
        return this;
    }

    @Override
    public FolderQuery whereIsRootFolder(ComparisonOperator op, boolean val) {
        // The boolean is wrapped in a one-element array because where takes an array of values.
        super.where(IS_ROOT_FOLDER_KEY, op, new Boolean[]{val});
        return this;
    }

    @Override
    public FolderQuery whereParentFolder(ComparisonOperator op, String... val) {
        super.where(PARENT_FOLDER_KEY, op, fromGlobalCisIds(MoTypes.FOLDER, val));
        return this;
    }

    @Override
    public FolderQuery whereDatacenter(ComparisonOperator op, String... val) {
        // Datacenter ids are converted with the Datacenter type, not the Folder type used for the
        // folder's own id.
        super.where(DATACENTER_FOLDER_KEY, op, fromGlobalCisIds(MoTypes.DATACENTER, val));
        return this;
    }

    @Override
    public FolderQuery selectId() {
        super.select(MODEL_KEY);
        return this;
    }

    @Override
    public FolderQuery selectName() {
        super.select(NAME_KEY);
        return this;
    }

    @Override
    public FolderQuery selectChildType() {
        super.select(CHILD_TYPE_KEY);
        return this;
    }

    /**
     * Returns a new empty list when the item array is null or empty, so callers never get null.
     * Otherwise one model is built per row index, in the order the ResultSet holds them, and all
     * rows share the same property list.
     */
    public List<FolderModel> processResult(ResultSet resultSet) {

        if (resultSet.getItems() == null || resultSet.getItems().length == 0) {
            return new ArrayList<>();
        }

        final String[] props = resultSet.getProperties();
        final List<FolderModel> result = new ArrayList<>();
        for (int i = 0; i < resultSet.getItems().length; i++) {

            // Pulls row i out of the ResultSet so its values can be read by property key.
            final ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
            result.add(createFolderModel(item, props));
        }
        return result;
    }

    /**
     * Only properties named in props are read, so a field whose property was not selected stays
     * null. For example, with props {"name"} the model gets the name and a null id and child type.
     */
    private FolderModel createFolderModel(ResourceItem item, String[] props) {

        String id = null;
        String name = null;
        List<String> childType = null;

        for (String prop : props) {
            switch (prop) {
                case MODEL_KEY:
                    // A null reference leaves id null instead of being converted.
                    if(item.get(MODEL_KEY)!= null)
                        id = toGlobalCisId((ManagedObjectReference)item.get(MODEL_KEY));
                    break;
                case NAME_KEY:
                    name = (String)item.get(NAME_KEY);
                    break;
                case CHILD_TYPE_KEY:
                    final String[] childTypes = (String[])item.get(CHILD_TYPE_KEY);
                    // An empty child type array is reported as null, not as an empty list.
                    if (childTypes.length > 0) {
                        childType = Arrays.asList(childTypes);
                    }
                    break;
                default:
                    // A property not handled here trips the assertion when assertions are enabled
                    // and is otherwise ignored.
                    assert false;
                    break;
            }
        }

        final FolderModel result = new FolderModel(id, name, childType);
        return result;
    }

    @Override
    public List<FolderModel> list() {
        // Runs the configured query synchronously and converts its rows.
        final ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<FolderModel>> asyncCallback) {
        // Progress and errors are forwarded unchanged; only the result is converted, inside the
        // callback that receives it.
        super.doQuery(new AsyncCallback<ResultSet>() {
            @Override
            public void onProgress(Progress progress) {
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
