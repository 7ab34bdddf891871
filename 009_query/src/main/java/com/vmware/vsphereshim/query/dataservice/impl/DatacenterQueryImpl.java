/*
 * Builds and runs datacenter queries against a ResourceModel service and converts the rows into
 * DatacenterModel objects. The select and where methods add property paths to the QueryBaseImpl
 * state and return this for chaining. list, either blocking or with a callback, runs the built-up
 * query and passes the ResultSet to processResult. Paths are written as inline literals, so the
 * strings in the where, select and mapping methods must stay identical for values to be
 * recognised.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes.ResourceItem;
import com.vmware.cis.data.ResourceModelTypes.ResultSet;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.Progress;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DatacenterQuery;
import com.vmware.vsphereshim.query.model.DatacenterModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatacenterQueryImpl
        extends QueryBaseImpl
        implements DatacenterQuery {
    
    private final Logger logger = 
            LoggerFactory.getLogger(DatacenterQueryImpl.class);
    
    public DatacenterQueryImpl(ResourceModel resourceModelSvc) {
        super("Datacenter", resourceModelSvc);
    }
    
    @Override
    public DatacenterQuery selectName() {
        super.addProjection("Datacenter/name");
        return this;
    }

    @Override
    public DatacenterQuery selectId() {
        super.addProjection("@modelKey");
        return this;
    }
    
    @Override
    public DatacenterQuery whereName(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("Datacenter/name", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DatacenterQuery whereHostFolder(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("Datacenter/hostFolder/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DatacenterQuery whereId(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("@modelKey", op, QueryHelper.stringToDataValue(val));
        return this;
    }

    @Override
    public DatacenterQuery whereParentFolder(ComparisonOperator op, String... val) {
        super.addPropertyPredicate("Datacenter/parent/@moId", op, QueryHelper.stringToDataValue(val));
        return this;
    }
    
    /**
     * Public, so it converts any ResultSet whose property names match the paths below. It logs the
     * whole set at debug level, then makes one model per item in result order; no items gives an
     * empty list.
     */
    public List<DatacenterModel> processResult(ResultSet resultSet) {
        this.logger.debug(resultSet.toString());
        final List<ResourceItem> items = resultSet.getItems();
        final List<String> props = resultSet.getProperties();
        final List<DatacenterModel> result = new ArrayList<>();        
        for (final ResourceItem item : items) {
            result.add(this.createDatacenterModel(item, props));
        }        
        return result;        
    }
    
    /**
     * Fills a mutable model through setters, so properties that were not selected are never set on
     * it.
     */
    private DatacenterModel createDatacenterModel(ResourceItem item, List<String> props) {
        final DatacenterModel result = new DatacenterModel();
        int i = 0;
        // The counter i advances together with the iterator, so each property name is paired with
        // the value at the same position in the item.
        for (final Iterator<String> iter = props.iterator(); iter.hasNext(); ++i) {
            final String prop = iter.next();
            DataValue propVal = item.getPropertyValues().get(i);
            item.getPropertyValues().get(i).getType();
            if (prop.equals("Datacenter/name")) {
                result.setName(((StringValue) propVal).getValue());
            } else if (prop.equals("@modelKey")) {
                result.setId(((StringValue) propVal).getValue());
            } else {
                // Any other property name is ignored unless assertions are enabled.
                assert false;
            }
        }
        return result;
    }

    @Override
    public List<DatacenterModel> list() {
        ResultSet resultSet = super.doQuery();
        return processResult(resultSet);
    }

    @Override
    public void list(final AsyncCallback<List<DatacenterModel>> asyncCallback) {
        // Wraps the caller's callback so that only the result is transformed, by processResult;
        // progress and errors are forwarded as they are.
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
