package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vim.binding.vim.dp.Filter;
import com.vmware.vim.binding.vim.dp.PropertyPredicate;
import com.vmware.vim.binding.vim.dp.QuerySpec;
import com.vmware.vim.binding.vim.dp.ResourceModel;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vim.dp.SortCriterion;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main entry point to the resource query implementation
 * used by the VC shim tool to execute queries against the VC data
 * provider.
 */
public final class QueryService {
   private static final Logger _logger = LoggerFactory.getLogger(
      QueryService.class);

   /** Name of the @modelKey property */
   static final String MODEL_KEY = "@modelKey";

   // Prefix of the operation IDs set on the outgoing queries.
   private static final String SHIM_QUERY_ID_PREFIX = "vcshim-";

   private final Client _vlsiClient;
   private final URI _serviceUri;

   // Used to ensure that every query has a unique ID which helps distinguish
   // queries by ID in the logs.
   private static final AtomicLong INVOCATION_ID_GENERATOR =
      new AtomicLong(0L);

   /**
    * Default constructor
    * @param vlsiClient Client instance used to send the queries
    */
   private QueryService(Client vlsiClient) {
      _vlsiClient = vlsiClient;
      // The endpoint URI is read once, here. It is used only for logging and toString.
      _serviceUri = vlsiClient.getBinding().getEndpointUri();
   }

   /**
    * Creates a new instance of the query service.
    *
    * @param vlsiClient VLSI client to use for querying the data service
    * @return QueryService instance.
    */
   public static QueryService createQueryService(final Client vlsiClient) {
      if (vlsiClient == null) {
         throw new IllegalArgumentException(
            "The provided VLSI client must not be null.");
      }
      return new QueryService(vlsiClient);
   }

   /**
    * Executes the given query against the data provider.
    *
    * @param querySpec - Standard query spec as defined by the DP model
    * @return ResultSet if successful
    */
   ResultSet executeQuery(final QuerySpec querySpec) {
      // A new stub, with a new operation ID, is created for every query, so two queries never
      // share an ID. createStub swaps the class loader on its own.
      final ResourceModel resourceModelStub = createStub(_vlsiClient);

      // save the existing context class loader of the current thread
      final ClassLoader originalLoader =
         Thread.currentThread().getContextClassLoader();
      final ResultSet result;
      try {
         // update the thread context class loader with the class loader that
         // was used to load the binding classes.
         Thread.currentThread().setContextClassLoader(
            QueryService.class.getClassLoader());

         _logger.trace("Sending query to VC Data Provider at {}:\n{}",
            _serviceUri, querySpec);
         // Exceptions from the remote call propagate to the caller only after the finally block
         // has restored the original loader.
         result = resourceModelStub.query(querySpec);
         _logger.trace("Received response from VC data provider:\n{}", result);
      } finally {
         // restore the original context class loader
         Thread.currentThread().setContextClassLoader(originalLoader);
      }

      return result;
   }

   /**
    * Constructs QuerySpec object from specified resource mode
    * name, filter criteria, and sort criteria.
    *
    * @param resourceModel Name of the resource model to use from the data
    *                      provider
    * @param properties Properties to select for resources of this resource
    *                   model
    * @param filterCriteria Filter criteria for this query
    * @param sortCriteria Sort criteria for this query
    * @param limit The maximum number of results that the query can return. If
    *              negative, then no limit will be applied.
    * @return Query specification object.
    */
   static QuerySpec prepareQuery(
              final String resourceModel,
              final List<String> properties,
              final List<PropertyPredicate> filterCriteria,
              final List<SortCriterion> sortCriteria,
              final int limit) {
      assert resourceModel != null;
      assert properties != null;
      assert filterCriteria != null;
      assert sortCriteria != null;

      QuerySpec query = new QuerySpec();
      query.setResourceModel(resourceModel);

      // A zero limit also sends limit 0 below. The query then returns no items while asking only
      // for the key, sorted by key.
      if (limit == 0) {
         // With a limit of 0 only "@modelKey" is requested, sorted by the
         // default criterion.
         query.setProperties(new String[] {QueryService.MODEL_KEY});
         query.setSortCriteria(prepareSortCriteria(Collections.emptyList()));
      } else {
         query.setProperties(
                 properties.toArray(new String[properties.size()]));
         query.setSortCriteria(prepareSortCriteria(sortCriteria));
      }

      // With no predicates the filter stays unset, instead of sending an empty And.
      if (!filterCriteria.isEmpty()) {
         Filter filter = new Filter();
         filter.setOperator(Filter.LogicalOperator.And.name());
         filter.setCriteria(filterCriteria.toArray(
                         new PropertyPredicate[filterCriteria.size()]));
         query.setFilter(filter);
      }

      // A negative limit means unlimited. Zero is sent as-is.
      if (limit >= 0) {
         query.setLimit(limit);
      }

      // Offset and total count are always left unset, so results are never paged.
      query.setOffset(null);
      query.setReturnTotalCount(null);

      return query;
   }

   /**
    * Constructs sort criteria for the query from specified list of sort
    * properties. If the given sort criteria is empty, a default criteria
    * with "@modelKey" ascending is used instead.
    *
    * @param sortCriteria Sort criteria for this query
    * @return sort criteria list
    */
   private static SortCriterion[] prepareSortCriteria(
         final List<SortCriterion> sortCriteria) {
      assert sortCriteria != null;

      // The default ascending "@modelKey" sort keeps result order deterministic when the caller
      // sets no sort.
      if (sortCriteria.isEmpty()) {
         SortCriterion defaultSortCriterion = new SortCriterion();
         defaultSortCriterion.setProperty(QueryService.MODEL_KEY);
         defaultSortCriterion.setSortDirection(
                 SortCriterion.SortDirection.Ascending.name());
         return new SortCriterion[] { defaultSortCriterion };
      } else {
         return sortCriteria.toArray(new SortCriterion[sortCriteria.size()]);
      }
   }

   /**
    * Creates a resource model stub
    *
    * @return ResourceModel stub instance
    */
   private static ResourceModel createStub(final Client vlsiClient) {
      // save the existing context class loader of the current thread
      final ClassLoader originalLoader =
         Thread.currentThread().getContextClassLoader();
      final ResourceModel stub;
      try {
         // Update the thread context class loader with the class loader that
         // was used to load the binding classes.
         Thread.currentThread().setContextClassLoader(
            QueryService.class.getClassLoader());

         final ManagedObjectReference ref =
            new ManagedObjectReference(
               "DataProviderResourceModel",
               "ResourceModel",
               null);
         stub = vlsiClient.createStub(ResourceModel.class, ref);
      } finally {
         // restore the original context class loader
         Thread.currentThread().setContextClassLoader(originalLoader);
      }

      // The operation ID is attached after the class loader is restored. It goes into the stub's
      // request context, so it travels with this stub's calls.
      setOpId(stub);
      return stub;
   }

   /**
    * The counter starts at 0 and is incremented before use, so IDs run vcshim-1, vcshim-2, and so
    * on. Being atomic, concurrent queries get distinct IDs.
    */
   private static void setOpId(final ManagedObject mo) {
      final String nextId =
         QueryService.SHIM_QUERY_ID_PREFIX + INVOCATION_ID_GENERATOR.incrementAndGet();
      getRequestContext(mo).put("operationID", nextId);
   }

   /**
    * Casts the proxy to Stub and any existing context to RequestContextImpl. Any other type throws
    * ClassCastException. A missing context is created and attached.
    */
   private static RequestContextImpl getRequestContext(final ManagedObject mo) {
      final Stub stub = (Stub) mo;
      RequestContextImpl rc = (RequestContextImpl) stub._getRequestContext();

      if (rc == null) {
         rc = new RequestContextImpl();
         stub._setRequestContext(rc);
      }

      return rc;
   }

   @Override
   public String toString() {
      return "Vcenter Shim QueryService(url=" + _serviceUri + ")";
   }
}
