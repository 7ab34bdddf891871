/*
 * Accumulates the parts of a data-provider query in per-instance lists: the resource model name,
 * the selected properties, the filter predicates, the sort criteria and a row limit. doQuery then
 * hands them to QueryService.prepareQuery and executeQuery. Subclasses call where, select, orderBy
 * and doLimitResults from their fluent methods, and those calls must come before doQuery to affect
 * the query. Failures are turned into the shim's Query exception types. Helpers convert between
 * global CIS id strings and the ManagedObjectReference values used in filters and results.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vim.binding.vim.dp.PropertyPredicate;
import com.vmware.vim.binding.vim.dp.QuerySpec;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vim.dp.SortCriterion;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vim.vmomi.client.exception.RemoteException;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueryBaseImpl {
   private String resourceModel;
   private List<String> props;
   private List<PropertyPredicate> filterCriteria;
   private List<SortCriterion> sortCriteria;
   private int limit;
   private QueryService queryService;
   private final Logger logger = LoggerFactory.getLogger(QueryBaseImpl.class);

   /**
    * Translates the shim's operator enum into the data provider's operator names;
    * createPropertyPredicate stores the looked-up name as the predicate's operator string.
    */
   private static final Map<ComparisonOperator, String> operatorMap =
           new HashMap<ComparisonOperator, String>();
   static {
      operatorMap.put(ComparisonOperator.EQUAL,
              PropertyPredicate.ComparisonOperator.Equal.name());
      operatorMap.put(ComparisonOperator.GREATER,
              PropertyPredicate.ComparisonOperator.Greater.name());
      operatorMap.put(ComparisonOperator.GREATER_OR_EQUAL,
              PropertyPredicate.ComparisonOperator.GreaterOrEqual.name());
      operatorMap.put(ComparisonOperator.IN,
              PropertyPredicate.ComparisonOperator.In.name());
      operatorMap.put(ComparisonOperator.LESS,
              PropertyPredicate.ComparisonOperator.Less.name());
      operatorMap.put(ComparisonOperator.LESS_OR_EQUAL,
              PropertyPredicate.ComparisonOperator.LessOrEqual.name());
      operatorMap.put(ComparisonOperator.NOT_EQUAL,
              PropertyPredicate.ComparisonOperator.NotEqual.name());
   }

   protected QueryBaseImpl(String model, QueryService queryService) {
      this.queryService = queryService;
      resourceModel = model;
      props = new ArrayList<String>();
      this.filterCriteria = new ArrayList<PropertyPredicate>();
      this.sortCriteria = new ArrayList<SortCriterion>();
      this.limit = -1;
   }

   /**
    * Each overload appends one predicate, and prepareQuery joins several predicates with And.
    * Boxed booleans pick the Boolean overload. Arrays such as ManagedObjectReference[] go to the
    * Object overload and are passed as the varargs array itself.
    */
   protected void where(String prop, ComparisonOperator op, String... val) {
      filterCriteria.add(createPropertyPredicate(prop, op, val));
   }

   protected void where(String prop, ComparisonOperator op, Boolean... val) {
      filterCriteria.add(createPropertyPredicate(prop, op, val));
   }

   protected void where(String prop, ComparisonOperator op, Object... val) {
      filterCriteria.add(createPropertyPredicate(prop, op, val));
   }

   /**
    * For IN, the whole value array becomes the comparable list, so IN with "a" and "b" matches
    * either value. Every other operator uses only val[0], and any further values are ignored.
    */
   private static PropertyPredicate createPropertyPredicate(String prop,
           ComparisonOperator op, Object... val) {
      PropertyPredicate propertyPredicate = new PropertyPredicate();
      propertyPredicate.setProperty(prop);
      propertyPredicate.setOperator(operatorMap.get(op));
      if (op == ComparisonOperator.IN) {
         propertyPredicate.setComparableList(val);
      } else {
         propertyPredicate.setComparableValue(val[0]);
      }
      return propertyPredicate;
   }

   protected void select(String prop) {
      props.add(prop);
   }

   protected void orderBy(String prop) {
      sortCriteria.add(new SortCriterion(prop,
              SortCriterion.SortDirection.Ascending.name(), null));
   }

   /**
    * The guard rejects a second call only once a positive limit is stored; the long is cast to int
    * before storing.
    */
   protected void doLimitResults(long limit) {
      if (this.limit > 0) {
         throw new IllegalStateException("Results limit already set");
      }
      this.limit = (int) limit;
   }

   /**
    * Maps NotAuthenticated to UnauthenticatedException, RemoteException to UnavailableException
    * and anything else to Query.Error. It returns the exception rather than throwing it, so
    * doQuery can throw it.
    */
   private RuntimeException createQueryLibException(Exception ex) {
      logger.debug(ex.toString());
      if (ex instanceof NotAuthenticated) {
         return new Query.UnauthenticatedException();
      }
      if (ex instanceof RemoteException) {
         return new Query.UnavailableException();
      }
      return new Query.Error();
   }

   /**
    * Builds a fresh QuerySpec from the current state on each call. Any exception from execution,
    * checked or not, is logged and rethrown as a shim query exception.
    */
   protected ResultSet doQuery() {
      QuerySpec query = QueryService.prepareQuery(resourceModel, props,
              filterCriteria, sortCriteria, limit);
      try {
         logger.debug("Query: " + query.toString());
         ResultSet result = queryService.executeQuery(query);
         logger.debug("Result: " + result.toString());
         return result;
      } catch (Exception ex) {
         logger.debug("Exception from Query: " + ex);
         throw createQueryLibException(ex);
      }
   }

   /**
    * Runs the query synchronously on the calling thread and reports through the callback instead
    * of throwing. A RuntimeException raised inside onResult is also caught and passed to onError.
    */
   protected void doQuery(final AsyncCallback<ResultSet> asyncCallback) {
      logger.debug("Invoking query:");
      try {
         asyncCallback.onResult(doQuery());
      } catch (RuntimeException ex) {
         asyncCallback.onError(ex);
      }
   }

   /**
    * The server GUID is taken from the reference itself.
    */
   protected static String toGlobalCisId(ManagedObjectReference moRef) {
      return CisIdConverter.toGlobalCisId(moRef, moRef.getServerGuid());
   }

   /**
    * Splits on ':' and passes the first two parts as the reference's second and third constructor
    * arguments; for example "x:y" gives (type, "x", "y"). Any parts after a second colon are
    * dropped.
    */
   protected ManagedObjectReference fromGlobalCisId(String type,
           String globalId) {
      assert globalId.contains(":");
      String[] temp = globalId.split(":");
      return new ManagedObjectReference(type, temp[0], temp[1]);
   }

   /**
    * Converts the ids in order and keeps their positions, so an IN filter keeps the caller's
    * order.
    */
   protected ManagedObjectReference[] fromGlobalCisIds(String type,
           String... globalIds) {
      ManagedObjectReference[] moRefs =
              new ManagedObjectReference[globalIds.length];
      int i = 0;
      for (String globalId : globalIds) {
         moRefs[i++] = fromGlobalCisId(type, globalId);
      }
      return moRefs;
   }
}
