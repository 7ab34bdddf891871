/*
 * Lists datastore summaries for a vAPI list call as a two-phase activity. phaseBegin builds one
 * sorted query selecting five properties, adds an IN condition for each non-empty set in the
 * FilterSpec, starts it asynchronously and registers the future under DATASTORE_QUERY.
 * phaseOnDatastoreQuery reads the rows, rejects oversized results and converts each row to a
 * Summary. Ids go out as global ids through VlsiUtil.moIdToGlobalCisId and come back as managed
 * object ids through globalCisIdToMoid. The filter is only read, and it must not be null.
 */
package com.vmware.vsphereshim.impl.vcenter.datastore;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vcenter.DatastoreTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DatastoreQuery;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.DatastoreModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class DatastoreListActivity extends SimpleActivity<List<DatastoreTypes.Summary>> {

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(DatastoreListActivity.class);
   private static final DatastoreListActivity PHASES = Phases.of(DatastoreListActivity.class);
   private static final String DATASTORE_QUERY = "DatastoreQuery";
   /**
    * Upper bound on the summaries returned by one list call; exceeding it fails the whole call
    * rather than truncating the list.
    */
   private static final int RESULT_LIMIT = 1000;
   private VlsiUtil vlsiUtil;
   private QueryFactory queryFactory;
   private DatastoreTypes.FilterSpec filter;

   public DatastoreListActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
         DatastoreTypes.FilterSpec filter) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.queryFactory = queryFactory;
      this.filter = filter;
   }

   public Phase phaseBegin() {
      // The query result limit is one more than the maximum allowed result
      // set size. This is so we can detect whether or not the result set is
      // larger than the maximum we allow for listing operations.
      DatastoreQuery query = this.queryFactory.fromDatastore().selectId().selectName()
            .selectFileSystemType().selectFreeSpace().selectCapacity()
            .limitResults(RESULT_LIMIT + 1).sortByDatastore();

      // Add the filtering criteria for each non-empty element of the
      // filter specification.
      Set<String> datastores = this.filter.getDatastores();
      if (datastores != null && !datastores.isEmpty()) {
         // Datastore ids from the caller are managed object ids and are converted to global ids
         // before matching.
         query = query.whereDatastore(ComparisonOperator.IN, this.vlsiUtil
               .moIdToGlobalCisId(datastores));
      }
      Set<String> names = this.filter.getNames();
      if (names != null && !names.isEmpty()) {
         // Names are matched as given, with no id conversion.
         query = query.whereName(ComparisonOperator.IN, names.toArray(new String[names
               .size()]));
      }
      Set<DatastoreTypes.Type> types = this.filter.getTypes();
      if (types != null && !types.isEmpty()) {
         // The array is sized to the set, and each loop pass fills the next slot through i.
         FileSystemVolume.FileSystemType[] fileSystemTypes = 
            new FileSystemVolume.FileSystemType[types.size()];
         int i = 0;
         for (DatastoreTypes.Type type : types) {
            if (type.isUnknown()) {
               // Type 'unknown' is an allowed type only for returning values,
               // not as a filter specification when listing.
               LocalizableMessage msg = messageFactory.getLocalizableMessage(
                     "com.vmware.api.vcenter.datastore.invalid_type", type.name());
               // The error points at filter.type and is returned at once, so the query is never
               // run and no future is registered.
               ArgumentLocations data = new ArgumentLocations("filter.type",
                     Collections.emptyList());
               InvalidArgument error = new InvalidArgument(Arrays.asList(msg), data);
               return finish(error);
            }
            // getEnumValue gives the Type.Values key by which the helper table is indexed.
            fileSystemTypes[i++] = DatastoreHelper.type2FileSystemType.get(type.getEnumValue());
         }
         query = query.whereFileSystemType(ComparisonOperator.IN, fileSystemTypes);
      }
      Set<String> folders = this.filter.getFolders();
      if (folders != null && !folders.isEmpty()) {
         // Folder and datacenter ids get the same id conversion as datastore ids.
         query = query.whereFolder(ComparisonOperator.IN, this.vlsiUtil
               .moIdToGlobalCisId(folders));
      }
      Set<String> datacenters = this.filter.getDatacenters();
      if (datacenters != null && !datacenters.isEmpty()) {
         query = query.whereDatacenter(ComparisonOperator.IN, this.vlsiUtil
               .moIdToGlobalCisId(datacenters));
      }
      // Execute query asynchronously.
      AsyncCallbackFuture<List<DatastoreModel>> f = new AsyncCallbackFuture<>();
      query.list(f);
      // Registering under DATASTORE_QUERY lets phaseOnDatastoreQuery fetch this same future by
      // key.
      registerFuture(DATASTORE_QUERY, f);
      return PHASES.phaseOnDatastoreQuery();
   }

   public Phase phaseOnDatastoreQuery() {
      List<DatastoreModel> datastoreModels = null;
      try {
         datastoreModels = (List<DatastoreModel>) getFutureResult(DATASTORE_QUERY);
      } catch (ExecutionException e) {
         // A failed query is turned into a vAPI error by ErrorLib, and no summaries are returned.
         return finish(ErrorLib.convertQueryLibException(e));
      }
      // The query was limited to RESULT_LIMIT + 1 rows, so more than 1000 rows means the true
      // match count is over the limit. With 1001 rows the call fails with
      // UnableToAllocateResource, while exactly 1000 rows are all returned.
      if (datastoreModels.size() > RESULT_LIMIT) {
         LocalizableMessage msg = messageFactory.getLocalizableMessage(
               "com.vmware.api.vcenter.datastore.too_many_matches");
         return finish(new UnableToAllocateResource(Arrays.asList(msg), null));
      }
      // Pre-sized to the row count; summaries keep the order the query returned, sorted by
      // datastore.
      List<DatastoreTypes.Summary> result = new ArrayList<DatastoreTypes.Summary>(
            datastoreModels.size());
      for (DatastoreModel model : datastoreModels) {
         result.add(convertDatastoreModel2Summary(model));
      }
      return finish(result);
   }

   private DatastoreTypes.Summary convertDatastoreModel2Summary(DatastoreModel model) {
      DatastoreTypes.Type type = DatastoreHelper.fileSystemType2Type.get(model.getFileSystemType());
      // The row's global id is turned back into the managed object id form that callers use in the
      // filter.
      String datastore = this.vlsiUtil.globalCisIdToMoid(model.getDatastore());
      return new DatastoreTypes.Summary.Builder(datastore, model.getName(), type)
         .setFreeSpace(model.getFreeSpace())
         .setCapacity(model.getCapacity())
         .build();
   }
}
