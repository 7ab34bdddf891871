/*
 * Fetches the details of one datastore for a vAPI get call as a two-phase activity. phaseBegin
 * converts the managed object id to a global id, starts an asynchronous query for six properties
 * filtered on that id, and registers the future under DATASTORE_QUERY. phaseOnDatastoreQuery then
 * reads that future and finishes with either an error or a DatastoreTypes.Info built by
 * convertDatastoreModel2Info. The phases share only the registered future and the fields set in
 * the constructor.
 */
package com.vmware.vsphereshim.impl.vcenter.datastore;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.DatastoreTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.DatastoreModel;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class DatastoreGetActivity extends SimpleActivity<DatastoreTypes.Info> {

   private static final LocalizableMessageFactory messageFactory = MessageLib.getMessageFactory();
   private static final Logger logger = LoggerFactory.getLogger(DatastoreGetActivity.class);
   /**
    * Used only to name the next phase that phaseBegin returns.
    */
   private static final DatastoreGetActivity PHASES = Phases.of(DatastoreGetActivity.class);
   /**
    * Key that ties the future registered in phaseBegin to its lookup in phaseOnDatastoreQuery, so
    * both phases must use the same string.
    */
   private static final String DATASTORE_QUERY = "DatastoreQuery";

   private VlsiUtil vlsiUtil;
   private QueryFactory queryFactory;
   private String datastore;

   public DatastoreGetActivity(VlsiUtil vlsiUtil, QueryFactory queryFactory,
         String datastore) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.queryFactory = queryFactory;
      this.datastore = datastore;
   }

   public Phase phaseBegin() {
      AsyncCallbackFuture<List<DatastoreModel>> f = new AsyncCallbackFuture<>();
      this.queryFactory.fromDatastore().selectName().selectFileSystemType().selectAccessible()
            .selectFreeSpace().selectMultipleHostAccess().selectThinProvisioningSupported()
            .whereDatastore(ComparisonOperator.EQUAL, this.vlsiUtil.moIdToGlobalCisId(this.datastore))
            .list(f);
      registerFuture(DATASTORE_QUERY, f);
      return PHASES.phaseOnDatastoreQuery();
   }

   public Phase phaseOnDatastoreQuery() {
      List<DatastoreModel> datastoreModels = null;
      try {
         datastoreModels = (List<DatastoreModel>) getFutureResult(DATASTORE_QUERY);
      } catch (ExecutionException e) {
         // A failed query is turned into a vAPI error by ErrorLib and ends the activity without a
         // result.
         return finish(ErrorLib.convertQueryLibException(e));
      }
      // An empty result means no datastore has that id, so the activity finishes with NotFound,
      // passing the requested id as the message argument.
      if (datastoreModels.size() == 0) {
         LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.datastore.not_found", datastore);
         return finish(new NotFound(Arrays.asList(msg),null));
      }
      // The filter is an equality on one id, so at most one row is expected, and only the first is
      // used.
      assert (datastoreModels.size() == 1);
      return finish(convertDatastoreModel2Info(datastoreModels.get(0)));
   }

   private DatastoreTypes.Info convertDatastoreModel2Info(DatastoreModel model) {
      // Maps the VIM file system type to the API type through DatastoreHelper; for example,
      // FileSystemType.vsan becomes Type.VSAN.
      DatastoreTypes.Type type = DatastoreHelper.fileSystemType2Type.get(model.getFileSystemType());
      boolean thinProvisioningSupported = model.getThinProvisioningSupported();
      return new DatastoreTypes.Info.Builder(model.getName(), type, model.getAccessible(),
            model.getMultipleHostAccess(), thinProvisioningSupported).setFreeSpace(
            model.getFreeSpace()).build();
   }
}
