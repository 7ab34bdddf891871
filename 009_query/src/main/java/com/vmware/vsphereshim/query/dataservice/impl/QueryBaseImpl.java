/*
 * Holds the state shared by the per-type query builders: a resource model name, requested property
 * paths, filter predicates, sort keys and an optional limit. Subclasses add to it through
 * addPropertyPredicate, addProjection, doSortBy and doLimitResults, then call a doQuery variant,
 * which assembles a QuerySpec from everything added so far and sends it to the ResourceModel
 * service. Errors from the service are translated by convertDataServiceError into this module's
 * exception types or IllegalArgumentException, in both the blocking and the callback path. Nothing
 * is ever cleared, so one instance describes one query.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.Progress;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DataService based Query base implementation
 */
public abstract class QueryBaseImpl {
    private String resourceModel;
    private List<String> props;
    private List<ResourceModelTypes.PropertyPredicate> criteria;
    private List<ResourceModelTypes.SortCriterion> sortCriteria;
    /**
     * Null means no limit; set at most once by doLimitResults.
     */
    private Long limit;
    private ResourceModel resourceModelSvc;

    private final Logger logger = LoggerFactory.getLogger(QueryBaseImpl.class);

    /**
     * DataService based Unauthenticated exception
     */
    public static class DataserviceUnauthenticatedException extends Query.UnauthenticatedException {
        /**
         * Stores the message list reference taken from the service error, so callers can read the
         * original messages.
         */
        private List<LocalizableMessage> messages;

        public DataserviceUnauthenticatedException(List<LocalizableMessage> messages) {
            this.messages = messages;
        }

        public List<LocalizableMessage> getMessages() {
            return messages;
        }
    }

    /**
     * DataService based Unavailable exception
     */
    public static class DataServiceUnavailableException extends Query.UnavailableException {
        private List<LocalizableMessage> messages;

        /**
         * Creates the exception instance
         *
         * @param messages the messages to be attached to the exception
         */
        public DataServiceUnavailableException(List<LocalizableMessage> messages) {
            this.messages = messages;
        }

        /**
         * Retrieves the DataService error messages
         */
        public List<LocalizableMessage> getMessages() {
            return messages;
        }
    }

    protected QueryBaseImpl (String model, ResourceModel resourceModelSvc) {
        this.resourceModelSvc = resourceModelSvc;
        this.resourceModel = model;
        this.props = new ArrayList<>();
        this.criteria = new ArrayList<>();
        this.sortCriteria = new ArrayList<>();
        this.limit = null;
    }

    protected void addPropertyPredicate(String prop, ComparisonOperator op, List<DataValue> valList) {
        ResourceModelTypes.PropertyPredicate predicate = new ResourceModelTypes.PropertyPredicate();
        predicate.setProperty(prop);
        // IN sends the whole list; every other operator sends only element 0, so extra values are
        // dropped and an empty list throws IndexOutOfBoundsException. For example, EQUAL with
        // ["x","y"] compares against "x" only.
        if ( op.equals(ComparisonOperator.IN) ) {
            predicate.setComparableList(valList);
        } else {
            predicate.setComparableValue(valList.get(0));
        }
        // An operator missing from operatorMap leaves the predicate's operator null.
        predicate.setOperator(operatorMap.get(op));
        criteria.add(predicate);
    }

    protected void addProjection (String prop) {
        props.add(prop);
    }

    private ResourceModelTypes.QuerySpec createQuerySpec () {
        ResourceModelTypes.QuerySpec spec = new ResourceModelTypes.QuerySpec();
        spec.setResourceModels(Arrays.asList(resourceModel));
        spec.setProperties(props);
        // Filter, sort criteria and limit are set only when present; all predicates go into the
        // criteria list of a single filter.
        if (!criteria.isEmpty()) {
            ResourceModelTypes.Filter filter = new ResourceModelTypes.Filter();
            filter.setCriteria(criteria);
            spec.setFilter(filter);
        }

        if (!sortCriteria.isEmpty()) {
            spec.setSortCriteria(sortCriteria);
        }

        if (limit != null) {
            spec.setLimit(limit);
        }

        return spec;
    }

    protected ResourceModelTypes.ResultSet doQuery() {
        ResourceModelTypes.QuerySpec spec = createQuerySpec();
        logger.debug("Invoking query: spec: {}", spec);
        try {
            // Only vAPI standard errors are converted; other runtime exceptions propagate
            // unchanged.
            return resourceModelSvc.query(spec);
        } catch (com.vmware.vapi.std.errors.Error ex) {
            throw convertDataServiceError(ex);
        }
    }

    protected void doQuery(final AsyncCallback<ResourceModelTypes.ResultSet> asyncCallback) {
        ResourceModelTypes.QuerySpec spec = createQuerySpec();
        logger.debug("Invoking Async query: spec: {}", spec);

        resourceModelSvc.query(spec, new AsyncCallback<ResourceModelTypes.ResultSet>() {
            @Override
            public void onProgress(Progress progress) {
                asyncCallback.onProgress(progress);
            }

            @Override
            public void onResult(ResourceModelTypes.ResultSet result) {
                asyncCallback.onResult(result);
            }

            @Override
            public void onError(RuntimeException error) {
                // Errors are converted the same way as in the blocking doQuery before reaching the
                // caller; results and progress are forwarded as received.
                asyncCallback.onError(convertDataServiceError(error));
            }
        });
    }

    protected void doSortBy(String prop) {
        // Each call appends a sort key built from the property path alone; no ordering direction
        // is set here.
        sortCriteria.add(new ResourceModelTypes.SortCriterion.Builder(prop).build());
    }

    protected void doLimitResults(long limit) {
        // Rejects a second limit instead of overwriting the first, so a limit set earlier cannot
        // be changed silently.
        if (this.limit != null) {
            throw new IllegalStateException("Results limit already set");
        }

        this.limit = limit;
    }

    /**
     * Translates the builder's operators one-to-one to the service's operators; filled once in the
     * static block below.
     */
    private static final Map<ComparisonOperator, ResourceModelTypes.PropertyPredicate.ComparisonOperator> operatorMap = new HashMap<>();
    static {
        operatorMap.put(ComparisonOperator.EQUAL,            ResourceModelTypes.PropertyPredicate.ComparisonOperator.EQUAL);
        operatorMap.put(ComparisonOperator.GREATER,          ResourceModelTypes.PropertyPredicate.ComparisonOperator.GREATER);
        operatorMap.put(ComparisonOperator.GREATER_OR_EQUAL, ResourceModelTypes.PropertyPredicate.ComparisonOperator.GREATER_OR_EQUAL);
        operatorMap.put(ComparisonOperator.IN,               ResourceModelTypes.PropertyPredicate.ComparisonOperator.IN);
        operatorMap.put(ComparisonOperator.LESS,             ResourceModelTypes.PropertyPredicate.ComparisonOperator.LESS);
        operatorMap.put(ComparisonOperator.LESS_OR_EQUAL,    ResourceModelTypes.PropertyPredicate.ComparisonOperator.LESS_OR_EQUAL);
        operatorMap.put(ComparisonOperator.NOT_EQUAL,        ResourceModelTypes.PropertyPredicate.ComparisonOperator.NOT_EQUAL);
    }

    private static RuntimeException convertDataServiceError(RuntimeException error) {
        if (error instanceof InternalServerError) {
            InternalServerError ex = (InternalServerError) error;
            List<LocalizableMessage> messages = ex.getMessages();
            // An InternalServerError counts as unavailability only when its first message has the
            // unexpected-method id and its first argument reports status 503; any other
            // InternalServerError falls through and is returned unchanged.
            if (messages.size() > 0) {
                LocalizableMessage message = messages.get(0);
                if ("vapi.bindings.method.impl.unexpected".equals(message.getId()) &&
                    message.getArgs().size() > 0 &&
                    "Unexpected status code: 503".equals(message.getArgs().get(0)))
                {
                    return new DataServiceUnavailableException(ex.getMessages());
                }
            }
        } else if (error instanceof InvalidArgument) {
            InvalidArgument ex = (InvalidArgument) error;
            // Only the first message's default text becomes the IllegalArgumentException message;
            // the original error is kept as its cause.
            return new IllegalArgumentException(ex.getMessages().get(0).getDefaultMessage(), ex);
        } else if (error instanceof ServiceUnavailable) {
            ServiceUnavailable ex = (ServiceUnavailable) error;
            return new DataServiceUnavailableException(ex.getMessages());
        } else if (error instanceof Unauthenticated) {
            Unauthenticated ex = (Unauthenticated) error;
            return new DataserviceUnauthenticatedException(ex.getMessages());
        }

        // Any other error type, and any InternalServerError not matching the 503 case, is returned
        // as is.
        return error;
    }
}
