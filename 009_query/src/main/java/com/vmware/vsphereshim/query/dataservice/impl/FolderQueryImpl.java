/*
 * Builds and runs folder queries against a ResourceModel service and returns FolderModel objects
 * with id, name and the folder's child types. Chained calls add predicates and projections to
 * QueryBaseImpl state. whereType turns a managed-object class into a boolean flag predicate, and
 * whereIsRootFolder filters on the root flag. list runs the built-up query, blocking or through a
 * callback. createFolderModel then decodes each row, expanding the list-valued child type property
 * into strings.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.FolderQuery;
import com.vmware.vsphereshim.query.model.FolderModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FolderQueryImpl
        extends QueryBaseImpl
        implements FolderQuery {
    
    private static final String ID_PROJECTION =
            "@modelKey";
    
    private static final String NAME_PROJECTION =
            "Folder/name";
    
    private static final String CHILD_TYPE_PROJECTION =
            "Folder/childType";
    
    private final Logger logger = 
            LoggerFactory.getLogger(FolderQueryImpl.class);
    
    public FolderQueryImpl(ResourceModel resourceModelSvc) {
        super("Folder", resourceModelSvc);
    }

    /**
     * Returns the concrete class rather than the interface, which still satisfies the override and
     * keeps the chain of calls working.
     */
    @Override
    public FolderQueryImpl sortByFolder() {
        super.doSortBy(ID_PROJECTION);
        return this;
    }    

    @Override
    public FolderQueryImpl limitResults(long limit) {
        super.doLimitResults(limit);
        return this;
    }

    @Override
    public FolderQuery whereFolder(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(ID_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public FolderQuery whereName(ComparisonOperator op, String... val) {
        super.addPropertyPredicate(NAME_PROJECTION, op, QueryHelper.stringToDataValue(val));
        return this;
    }

    /**
     * Picks the flag property by exact Class identity and compares it with a single TRUE. For
     * example, whereType(op, Datastore.class) adds Folder/isDatastoreFolder with op and [TRUE]. A
     * subclass, or any class not listed, matches none of the branches, so no predicate is added.
     */
    @Override
    public FolderQuery whereType(ComparisonOperator op, Class val) {
        List<DataValue> trueList = Collections.singletonList(BooleanValue.TRUE);
        
        if (val == Datacenter.class) {
            super.addPropertyPredicate("Folder/isDatacenterFolder", op, trueList);
        }
        else if (val == Datastore.class) {
            super.addPropertyPredicate("Folder/isDatastoreFolder", op, trueList);
        }
        else if (val == ComputeResource.class) {
            super.addPropertyPredicate("Folder/isComputeResourceFolder", op, trueList);
        }
        else if (val == Network.class) {
            super.addPropertyPredicate("Folder/isNetworkFolder", op, trueList);
        }
        else if (val == VirtualMachine.class) {
            super.addPropertyPredicate("Folder/isVirtualMachineFolder", op,  trueList);
        }
        else {
            // Stops execution only when assertions are enabled; otherwise the call returns this
            // with the query unchanged.
            assert false;
        }
        
        return this;
    }

    @Override
    public FolderQuery whereIsRootFolder(ComparisonOperator op, boolean val) {
        // The boolean is wrapped in a one-element list because predicates take value lists. For
        // example, whereIsRootFolder(op, false) compares Folder/isRootFolder against FALSE.
        List<DataValue> booleanList = Collections.singletonList(BooleanValue.getInstance(val));
        super.addPropertyPredicate("Folder/isRootFolder", op, booleanList);
        return this;
    }

    @Override
    public FolderQuery whereParentFolder(ComparisonOperator op, String... val) {
        // The parent and datacenter filters match object ids through @moId, not names.
        super.addPropertyPredicate("Folder/parent/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public FolderQuery whereDatacenter(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("Folder/dc/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public FolderQuery selectId() {
        super.addProjection(ID_PROJECTION);
        return this;
    }

    @Override
    public FolderQuery selectName() {
        super.addProjection(NAME_PROJECTION);
        return this;
    }

    @Override
    public FolderQuery selectChildType() {
        super.addProjection(CHILD_TYPE_PROJECTION);
        return this;
    }

    /**
     * Public mapping from a ResultSet to models in result order; an empty item list gives an empty
     * result.
     */
    public List<FolderModel> processResult(ResultSet resultSet) {
        this.logger.debug(resultSet.toString());
        final List<String> props = resultSet.getProperties();
        final List<FolderModel> result = new ArrayList<>();        
        for (final ResourceItem item : resultSet.getItems()) {
            result.add(this.createFolderModel(item, props));
        }        
        return result;        
    }
    
    /**
     * Properties that were not selected stay null. childType is null, not an empty list, when
     * selectChildType was not called.
     */
    private FolderModel createFolderModel(ResourceItem item, List<String> props) {
        String id = null;
        String name = null;
        List<String> childType = null;
        
        for (int i = 0; i < props.size(); i++) {
            final String prop = props.get(i);
            // Values line up with the entries of props by index.
            DataValue propVal = item.getPropertyValues().get(i);
            
            switch (prop) {
                case ID_PROJECTION:
                    id = ((StringValue) propVal).getValue();
                    break;
                case NAME_PROJECTION:
                    name = ((StringValue) propVal).getValue();
                    break;
                case CHILD_TYPE_PROJECTION:
                    // childType arrives as a list value, and each element is cast to a string. A
                    // folder whose list holds two entries therefore gets a two-element
                    // List<String> in the same order.
                    final ListValue listValue = (ListValue) propVal; 
                    childType = new ArrayList<>(listValue.size());
                    
                    for (DataValue dataValue : listValue) {
                        childType.add(((StringValue) dataValue).getValue());
                    }
                    break;
                default:
                    assert false;
                    break;
            }
        }
        
        final FolderModel result =
                new FolderModel(id, name, childType);
        return result;
    }

    @Override
    public List<FolderModel> list() {
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<FolderModel>> asyncCallback) {
        // Wraps the caller's callback: progress and errors are forwarded, and results are
        // converted with processResult first.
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
