/*
 * Builds and runs datastore queries against a ResourceModel service, producing DatastoreModel
 * objects with identity, capacity and capability fields. Filter methods add predicates, select
 * methods add projections, and sortByDatastore and limitResults shape the query. All of them work
 * on QueryBaseImpl state and return this. list runs the query either synchronously or through a
 * callback, and createDatastoreModel decodes each returned value, chosen by its property name,
 * into the matching Java type.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.host.FileSystemVolume.FileSystemType;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DatastoreQuery;
import com.vmware.vsphereshim.query.model.DatastoreModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatastoreQueryImpl
        extends QueryBaseImpl
        implements DatastoreQuery {
    
    /**
     * Each projection constant is also a switch label in createDatastoreModel, so a selected path
     * and its decoding case stay in step as long as both use the constant.
     */
    private static final String ID_PROJECTION =
            "@modelKey";

    private static final String NAME_PROJECTION =
            "Datastore/name";
    
    private static final String FILE_SYSTEM_TYPE_PROJECTION =
            "Datastore/summary/type";
    
    private static final String ACCESSIBLE_PROJECTION =
            "Datastore/summary/accessible";
    
    private static final String FREE_SPACE_PROJECTION =
            "Datastore/summary/freeSpace";
    
    private static final String CAPACITY_PROJECTION =
            "Datastore/summary/capacity";
    
    private static final String MULTIPLE_HOST_ACCESS_PROJECTION =
            "Datastore/summary/multipleHostAccess";
    
    private static final String THIN_PROVISIONING_SUPPORTED_PROJECTION =
            "Datastore/capability/perFileThinProvisioningSupported";
    
    private final Logger logger = 
            LoggerFactory.getLogger(DatastoreQueryImpl.class);
    
    public DatastoreQueryImpl(ResourceModel resourceModelSvc) {
        super("Datastore", resourceModelSvc);
    }

    @Override
    public DatastoreQuery sortByDatastore() {
        doSortBy(ID_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery limitResults(long limit) {
        doLimitResults(limit);
        return this;
    }

    @Override
    public DatastoreQuery whereDatastore(ComparisonOperator op, String... val) {
        // The filters repeat the id and name paths as literals instead of using the constants.
        // These literals must match ID_PROJECTION and NAME_PROJECTION to address the same
        // properties.
        super.addPropertyPredicate("@modelKey", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DatastoreQuery whereName(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("Datastore/name", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DatastoreQuery whereFileSystemType(ComparisonOperator op, 
            FileSystemType... val) 
    {
        // Turns each enum constant into its string name so the predicate compares against the
        // stored type text. Passing no constants produces an empty value list.
        List<DataValue> fileSystemTypeList = new ArrayList<>(val.length);
        
        for (FileSystemType fileSystemType : val) {
            fileSystemTypeList.add(new StringValue(fileSystemType.toString()));
        }
        
        super.addPropertyPredicate("Datastore/summary/type", op, 
                fileSystemTypeList);
        return this;
    }
    
    @Override
    public DatastoreQuery whereFolder(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("Datastore/parent/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DatastoreQuery whereDatacenter(ComparisonOperator op, String... val) {
        // The datacenter and folder filters compare against object ids under dc/@moId and
        // parent/@moId, not against names.
        super.addPropertyPredicate("Datastore/dc/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DatastoreQuery selectId() {
        super.addProjection(ID_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery selectName() {
        super.addProjection(NAME_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery selectFileSystemType() {
        super.addProjection(FILE_SYSTEM_TYPE_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery selectAccessible() {
        super.addProjection(ACCESSIBLE_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery selectFreeSpace() {
        super.addProjection(FREE_SPACE_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery selectCapacity() {
        super.addProjection(CAPACITY_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery selectMultipleHostAccess() {
        super.addProjection(MULTIPLE_HOST_ACCESS_PROJECTION);
        return this;
    }

    @Override
    public DatastoreQuery selectThinProvisioningSupported() {
        super.addProjection(THIN_PROVISIONING_SUPPORTED_PROJECTION);
        return this;
    }

    /**
     * Makes one DatastoreModel for each ResourceItem, in result order; a result with no items
     * gives an empty list.
     */
    public List<DatastoreModel> processResult(final ResultSet resultSet) {
        this.logger.debug(resultSet.toString());
        final List<String> props = resultSet.getProperties();
        final List<DatastoreModel> result = new ArrayList<>();        
        for (final ResourceItem item : resultSet.getItems()) {
            result.add(this.createDatastoreModel(item, props));
        }        
        return result;        
    }
    
    /**
     * Every field starts as null, so a query that selected only, say, name and capacity returns
     * models in which the other six fields are null. Boxed types let an unselected value be told
     * apart from false or zero.
     */
    private DatastoreModel createDatastoreModel(final ResourceItem item, 
            final List<String> props) 
    {        
        String id = null;
        String name = null;
        FileSystemType fileSystemType = null;
        Boolean accessible = null;
        Long freeSpace = null;
        Long capacity = null;
        Boolean multipleHostAccess = null;
        Boolean thinProvisioningSupported = null;
    
        for (int i = 0; i < props.size(); i++) {
            final String prop = props.get(i);
            // Values are positional: the i-th value belongs to the i-th name in props.
            DataValue propVal = item.getPropertyValues().get(i);
              
            switch (prop) {
                case ID_PROJECTION:
                    id = ((StringValue) propVal).getValue();
                    break;
                case NAME_PROJECTION:
                    name = ((StringValue) propVal).getValue();
                    break;
                case FILE_SYSTEM_TYPE_PROJECTION:
                    // The stored string is turned back into its FileSystemType constant by name,
                    // which reverses the conversion done in whereFileSystemType.
                    fileSystemType = 
                            FileSystemType.valueOf(((StringValue) propVal).getValue());
                    break;
                case ACCESSIBLE_PROJECTION:
                    accessible = ((BooleanValue) propVal).getValue();
                    break;
                case FREE_SPACE_PROJECTION:
                    // Free space and capacity come back as IntegerValue and are stored here as
                    // Long.
                    freeSpace = ((IntegerValue) propVal).getValue();
                    break;
                case CAPACITY_PROJECTION:
                    capacity = ((IntegerValue) propVal).getValue();
                    break;
                case MULTIPLE_HOST_ACCESS_PROJECTION:
                    multipleHostAccess = ((BooleanValue) propVal).getValue();
                    break;
                case THIN_PROVISIONING_SUPPORTED_PROJECTION:
                    thinProvisioningSupported = ((BooleanValue) propVal).getValue();
                    break;
                default:
                    // Unrecognised properties are skipped unless assertions are enabled.
                    assert false;
                    break;
            }
        }
        
        final DatastoreModel result =
                new DatastoreModel(id, name, fileSystemType, accessible, freeSpace,
                        capacity, multipleHostAccess, thinProvisioningSupported);
        return result;
    }

    @Override
    public List<DatastoreModel> list() {
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<DatastoreModel>> asyncCallback) {
        // Works like the blocking list: progress and errors pass straight through, and results are
        // mapped by processResult before the caller receives them.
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
