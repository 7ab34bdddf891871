/*
 * Lists standard portgroups, distributed portgroups and opaque networks in two phases. phaseBegin
 * builds one query per kind from the same filter criteria and rejects unknown types. It then
 * starts the queries whose kind is selected and registers their futures under string keys.
 * phaseOnNetworkQuery reads those futures back by the same keys, turns every row into a Summary
 * and finishes with either the merged list or an error. The has*Query flags are written in the
 * first phase and read in the second, so they carry which futures exist between the two.
 */
package com.vmware.vsphereshim.impl.vcenter.network;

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
import com.vmware.vcenter.NetworkTypes.FilterSpec;
import com.vmware.vcenter.NetworkTypes.Summary;
import com.vmware.vcenter.NetworkTypes.Type;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.DVPortgroupQuery;
import com.vmware.vsphereshim.query.NetworkQuery;
import com.vmware.vsphereshim.query.OpaqueNetworkQuery;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.DVPortgroupModel;
import com.vmware.vsphereshim.query.model.NetworkModel;
import com.vmware.vsphereshim.query.model.OpaqueNetworkModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class NetworkListActivity extends SimpleActivity<List<Summary>> {

   private static final LocalizableMessageFactory messageFactory = MessageLib
         .getMessageFactory();
   private static final Logger logger = LoggerFactory
         .getLogger(NetworkListActivity.class);
   /**
    * PHASES has this class's type and comes from Phases.of; phaseBegin returns the Phase obtained
    * by calling phaseOnNetworkQuery on it, which is how the second phase is named as the
    * successor.
    */
   private static final NetworkListActivity PHASES = Phases
         .of(NetworkListActivity.class);
   /**
    * Keys that pair each future registered in phaseBegin with its getFutureResult call in
    * phaseOnNetworkQuery; both sides use these constants, so a key changed on one side alone would
    * break the lookup.
    */
   private static final String NETWORK_QUERY = "NetworkQuery";
   private static final String DV_PORTGROUP_QUERY = "DVPortgroupQuery";
   private static final String OPAQUE_NETWORK_QUERY = "OpaqueNetworkQuery";
   /**
    * Each query asks for RESULT_LIMIT + 1 rows, so one row more than the limit shows the match
    * count overflowed instead of being cut off silently at 1000.
    */
   private static final int RESULT_LIMIT = 1000;
   private VlsiUtil vlsiUtil;
   private QueryFactory queryFactory;
   private FilterSpec filter;
   /**
    * A flag must be true exactly when the matching future was registered, otherwise
    * phaseOnNetworkQuery would ask for a key that has no future.
    */
   private boolean hasNetworkQuery;
   private boolean hasDVPortgroupQuery;
   private boolean hasOpaqueNetworkQuery;

   /**
    * Each activity gets its handle and entity id from VapiUtil.newHandle and VapiUtil.newEntityId;
    * filter must be non-null, as the phases dereference it directly.
    */
   public NetworkListActivity(final VlsiUtil vlsiUtil, final QueryFactory queryFactory, final FilterSpec filter) {
      super(VapiUtil.newHandle(), VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.queryFactory = queryFactory;
      this.filter = filter;
   }

   /**
    * Returns early through finish with InvalidArgument when a type is unknown; that check runs
    * before any list call, so no query is started in that case.
    */
   @Override
   public Phase phaseBegin() {
      // The default query to fetch all the networks
      NetworkQuery networkQuery = queryFactory.fromNetwork().selectId()
            .selectName().limitResults(RESULT_LIMIT + 1).sortByNetwork();
      DVPortgroupQuery dvPortgroupQuery = queryFactory.fromDVPortygroup()
            .selectId().selectName().limitResults(RESULT_LIMIT + 1)
            .sortByDVPortgroup();
      OpaqueNetworkQuery opaqueNetworkQuery = queryFactory
            .fromOpaqueNetwork().selectId().selectName()
            .limitResults(RESULT_LIMIT + 1).sortByOpaqueNetwork();

      // Apply the filter criteria provided by user
      Set<String> networks = filter.getNetworks();
      // Network, folder and datacenter ids are converted with moIdToGlobalCisId before they reach
      // the queries, while names are passed unchanged; every non-empty criterion is added with IN
      // to all three queries alike.
      if (networks != null && !networks.isEmpty()) {
         networkQuery = networkQuery.whereNetwork(ComparisonOperator.IN,
               vlsiUtil.moIdToGlobalCisId(networks));
         dvPortgroupQuery = dvPortgroupQuery.whereDVPortgroup(
               ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(networks));
         opaqueNetworkQuery = opaqueNetworkQuery.whereOpaqueNetwork(
               ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(networks));
      }
      Set<String> names = filter.getNames();
      if (names != null && !names.isEmpty()) {
         networkQuery = networkQuery.whereName(ComparisonOperator.IN,
               names.toArray(new String[names.size()]));
         dvPortgroupQuery = dvPortgroupQuery.whereName(ComparisonOperator.IN,
               names.toArray(new String[names.size()]));
         opaqueNetworkQuery = opaqueNetworkQuery.whereName(
               ComparisonOperator.IN, names.toArray(new String[names.size()]));
      }
      // A null types set places no restriction on kind, and an empty set passes validation the
      // same way.
      Set<Type> types = filter.getTypes();
      if (types != null) {
         for (Type type : types) {
            // Example: types {STANDARD_PORTGROUP, an unknown value} finishes with InvalidArgument
            // naming the unknown value at location filter.types, even though a valid type is also
            // present.
            if (type.isUnknown()) {
               LocalizableMessage msg = messageFactory.getLocalizableMessage(
                     "com.vmware.api.vcenter.network.invalid_type",
                     new String[] { type.name() });
               ArgumentLocations data = new ArgumentLocations("filter.types",
                     Collections.<String> emptyList());
               InvalidArgument error = new InvalidArgument(
                     Arrays.asList(msg), data);
               return finish(error);
            }
         }
      }
      // A kind is queried when types is null or empty, or contains it; types
      // {DISTRIBUTED_PORTGROUP} sets only hasDVPortgroupQuery and starts one query.
      hasNetworkQuery = types == null || types.isEmpty()
            || types.contains(Type.STANDARD_PORTGROUP);
      hasDVPortgroupQuery = types == null || types.isEmpty()
            || types.contains(Type.DISTRIBUTED_PORTGROUP);
      hasOpaqueNetworkQuery = types == null || types.isEmpty()
            || types.contains(Type.OPAQUE_NETWORK);

      // Folder and datacenter criteria are applied after the flags are set but before any list
      // call, so they still reach every query that is started.
      Set<String> folders = filter.getFolders();
      if (folders != null && !folders.isEmpty()) {
         networkQuery = networkQuery.whereFolder(ComparisonOperator.IN,
               vlsiUtil.moIdToGlobalCisId(folders));
         dvPortgroupQuery = dvPortgroupQuery.whereFolder(
               ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(folders));
         opaqueNetworkQuery = opaqueNetworkQuery.whereFolder(
               ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(folders));
      }
      Set<String> datacenters = filter.getDatacenters();
      if (datacenters != null && !datacenters.isEmpty()) {
         networkQuery = networkQuery.whereDatacenter(ComparisonOperator.IN,
               vlsiUtil.moIdToGlobalCisId(datacenters));
         dvPortgroupQuery = dvPortgroupQuery.whereDatacenter(
               ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(datacenters));
         opaqueNetworkQuery = opaqueNetworkQuery.whereDatacenter(
               ComparisonOperator.IN, vlsiUtil.moIdToGlobalCisId(datacenters));
      }
      // The query is given an AsyncCallbackFuture and the future is registered rather than
      // awaited, so this phase does not wait for rows; they are read in phaseOnNetworkQuery.
      if (hasNetworkQuery) {
         AsyncCallbackFuture<List<NetworkModel>> f = new AsyncCallbackFuture<List<NetworkModel>>();
         networkQuery.list(f);
         registerFuture(NETWORK_QUERY, f);
      }
      if (hasDVPortgroupQuery) {
         AsyncCallbackFuture<List<DVPortgroupModel>> f = new AsyncCallbackFuture<List<DVPortgroupModel>>();
         dvPortgroupQuery.list(f);
         registerFuture(DV_PORTGROUP_QUERY, f);
      }
      if (hasOpaqueNetworkQuery) {
         AsyncCallbackFuture<List<OpaqueNetworkModel>> f = new AsyncCallbackFuture<List<OpaqueNetworkModel>>();
         opaqueNetworkQuery.list(f);
         registerFuture(OPAQUE_NETWORK_QUERY, f);
      }
      return PHASES.phaseOnNetworkQuery();
   }

   public Phase phaseOnNetworkQuery() {
      // A HashSet, so Summaries equal under Summary.equals count once; the final list has no fixed
      // order even though each query was sorted.
      Set<Summary> result = new HashSet<Summary>();
      if (hasNetworkQuery) {
         List<NetworkModel> networkModels = null;
         try {
            // A failure of any one query ends the activity with that error converted by ErrorLib,
            // and the futures of queries not yet read are left unread.
            networkModels = getFutureResult(NETWORK_QUERY);
         } catch (ExecutionException e) {
            return finish(ErrorLib.convertQueryLibException(e));
         }
         for (NetworkModel model : networkModels) {
            result.add(convertNetworkModel2Summary(model));
         }
      }
      if (hasDVPortgroupQuery) {
         List<DVPortgroupModel> dvPortgroupModels = null;
         try {
            dvPortgroupModels = getFutureResult(DV_PORTGROUP_QUERY);
         } catch (ExecutionException e) {
            return finish(ErrorLib.convertQueryLibException(e));
         }
         for (DVPortgroupModel model : dvPortgroupModels) {
            result.add(convertDVPortgroupModelModel2Summary(model));
         }
      }
      if (hasOpaqueNetworkQuery) {
         List<OpaqueNetworkModel> opaqueNetworkModels = null;
         try {
            opaqueNetworkModels = getFutureResult(OPAQUE_NETWORK_QUERY);
         } catch (ExecutionException e) {
            return finish(ErrorLib.convertQueryLibException(e));
         }
         for (OpaqueNetworkModel model : opaqueNetworkModels) {
            result.add(convertOpaqueNetworkModel2Summary(model));
         }
      }
      // The limit applies to the merged total: 600 standard plus 500 distributed portgroups give
      // 1100 > 1000 and fail, as does one query alone returning its 1001st row.
      if (result.size() > RESULT_LIMIT) {
         // Too many matches: report that the search has to be refined
         LocalizableMessage msg = messageFactory.getLocalizableMessage(
               "com.vmware.api.vcenter.network.too_many_matches",
               new String[] {});
         // No partial list is returned; the error carries only the too_many_matches message and
         // null as its data.
         return finish(new UnableToAllocateResource(Arrays.asList(msg), null));
      } else {
         // A copy into an ArrayList fits the List result type of the activity; any size from 0 to
         // RESULT_LIMIT reaches this branch.
         return finish(new ArrayList<Summary>(result));
      }
   }

   /**
    * Converts the query's global id back with globalCisIdToMoid, the reverse of the conversion
    * applied to the filter, and tags the summary with the kind its query covers.
    */
   private Summary convertNetworkModel2Summary(NetworkModel model) {
      return new Summary.Builder(
            vlsiUtil.globalCisIdToMoid(model.getNetwork()),
            model.getName(), Type.STANDARD_PORTGROUP).build();
   }

   /**
    * Same conversion for distributed portgroup rows, tagged DISTRIBUTED_PORTGROUP.
    */
   private Summary convertDVPortgroupModelModel2Summary(DVPortgroupModel model) {
      return new Summary.Builder(vlsiUtil.globalCisIdToMoid(model
            .getDVPortgroup()), model.getName(), Type.DISTRIBUTED_PORTGROUP)
            .build();
   }

   /**
    * Same conversion for opaque network rows, tagged OPAQUE_NETWORK.
    */
   private Summary convertOpaqueNetworkModel2Summary(OpaqueNetworkModel model) {
      return new Summary.Builder(vlsiUtil.globalCisIdToMoid(model
            .getOpaqueNetwork()), model.getName(), Type.OPAQUE_NETWORK).build();
   }

}
