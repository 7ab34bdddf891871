/*
 * Adds a standalone host to a vCenter host folder as a chain of phases and finishes with the new
 * host's managed object id. phaseBegin validates the spec and fills the shared connect spec.
 * Without a thumbprint, it first finds the folder's datacenter and probes the host with
 * queryConnectionInfo, taking the thumbprint from an SSLVerifyFault; with one, it goes straight to
 * addStandaloneHost. Each phase starts an asynchronous call, registers its future under a string
 * key and returns the next phase, which reads that key back with getFutureResult. The add task is
 * then monitored, its compute resource is asked for its hosts, and VIM faults are mapped to vAPI
 * errors by two helper methods.
 */
package com.vmware.vsphereshim.impl.vcenter.host;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInUse;
import com.vmware.vapi.std.errors.UnableToAllocateResource;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcenter.HostTypes;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.fault.AgentInstallFailed;
import com.vmware.vim.binding.vim.fault.AlreadyBeingManaged;
import com.vmware.vim.binding.vim.fault.AlreadyConnected;
import com.vmware.vim.binding.vim.fault.DuplicateName;
import com.vmware.vim.binding.vim.fault.HostConnectFault;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoHost;
import com.vmware.vim.binding.vim.fault.NotSupportedHost;
import com.vmware.vim.binding.vim.fault.SSLVerifyFault;
import com.vmware.vim.binding.vim.host.ConnectInfo;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.NotEnoughLicenses;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VLSILib;
import com.vmware.vsphereshim.lib.VlsiUtil;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.QueryFactory;
import com.vmware.vsphereshim.query.model.DatacenterModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class CreateActivity extends
      SimpleActivity<String> {

   /**
    * Used only to build the Phase returned at the end of each step, naming the phase method that
    * will read the futures just registered.
    */
   private static final CreateActivity PHASES = Phases.of(CreateActivity.class);

   private static final String DATACENTER_MO_TYPE = "Datacenter";
   private static final String FOLDER_MO_TYPE = "Folder";

   /**
    * Keys pairing each registerFuture call with the getFutureResult in the following phase; both
    * sides must use the same key or the result cannot be found.
    */
   private static final String DATACENTER_QUERY = "DatacenterQuery";
   private static final String QUERY_CONNECTION_INFO = "QueryConnectionInfo";
   private static final String ADD_STANDALONE_HOST = "AddStandaloneHost";
   private static final String MONITOR_ADD_STANDALONE_HOST_TASK = "MonitorAddStandaloneHostTask";
   private static final String GET_HOST_ID = "GetHostID";

   private static final LocalizableMessageFactory messageFactory = MessageLib
         .getMessageFactory();
   private static final Logger logger = LoggerFactory
         .getLogger(CreateActivity.class);

   private Client vlsiClient;
   private HostTypes.CreateSpec spec;
   /**
    * Global id of the datacenter owning spec.folder. It stays empty until phaseQueryConnectionInfo
    * sets it, so on the thumbprint path it is never filled.
    */
   private String datacenterId;
   private QueryFactory queryFactory;
   /**
    * Injected rather than passed to the constructor; it must be set before
    * phaseOnAddStandAloneTaskReturn runs.
    */
   @Autowired
   private VcTaskMonitor vcTaskMonitor;
   /**
    * Shared by all phases: filled in phaseBegin, possibly given the thumbprint from an
    * SSLVerifyFault, then passed to both queryConnectionInfo and addStandaloneHost.
    */
   private ConnectSpec hostConnectSpec;

   private VlsiUtil vlsiUtil;

   /**
    * Instantiates a new create activity.
    *
    * @param vlsiUtil
    *           the vlsi util
    * @param queryFactory
    *           the query factory
    * @param vlsiClient
    *           the vlsi client
    * @param spec
    *           the spec
    */
   public CreateActivity(VlsiUtil vlsiUtil,
         QueryFactory queryFactory,
         Client vlsiClient,
         HostTypes.CreateSpec spec) {
      // Each activity gets a fresh handle and entity id from VapiUtil.
      super(VapiUtil.newHandle(),
            VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.spec = spec;
      this.queryFactory = queryFactory;
      this.datacenterId = "";
      // Starts empty and is filled field by field in phaseBegin.
      this.hostConnectSpec = new ConnectSpec();
   }

   /**
    * Entry phase. A spec without a folder ends at once with InvalidArgument pointing at
    * spec.folder, before any remote call. Otherwise hostname, user, password, port and force are
    * copied into the connect spec, and the thumbprint verification mode chooses the route.
    */
   public Phase phaseBegin() {
      // Check if folder field is present
      if (this.spec.getFolder() == null) {
         LocalizableMessage msg = messageFactory.getLocalizableMessage(
               "com.vmware.api.vcenter.host.folder_not_specified");
         ArgumentLocations data = new ArgumentLocations("spec.folder",
               Collections.<String> emptyList());
         return finish(new InvalidArgument(Arrays.asList(msg), data));
      }

      // Set up host connect spec
      this.hostConnectSpec.hostName = spec.getHostname();
      this.hostConnectSpec.userName = spec.getUserName();
      this.hostConnectSpec.password = new String(spec.getPassword());
      // Port defaults to 443 when unset; a spec port of 8443 gives 8443.
      if (spec.getPort() == null) {
         this.hostConnectSpec.port = 443;
      } else {
         this.hostConnectSpec.port = spec.getPort().intValue();
      }
      // force changes only when forceAdd is present and true; null or false leave the connect
      // spec's default untouched.
      if (spec.getForceAdd() != null) {
         if (spec.getForceAdd().booleanValue()) {
            this.hostConnectSpec.force = true;
         }
      }
      // See if user provided thumbprint or not
      switch (spec.getThumbprintVerification().getEnumValue()) {
      // NONE means no thumbprint was supplied, so the host is probed first to learn it.
      case NONE:
         return queryDatacenter();
      // THUMBPRINT puts the supplied value into the connect spec and skips the datacenter lookup
      // and probe.
      case THUMBPRINT:
         this.hostConnectSpec.sslThumbprint = spec.getThumbprint();
         return addStandaloneHost();
      // Any other verification mode ends with a generic error.
      default:
         return finish(ErrorLib.createError());
      }
   }

   /**
    * Queries datacenters whose host folder equals spec.folder, converted to a global id, and
    * registers the list future for phaseQueryConnectionInfo.
    */
   private Phase queryDatacenter() {
      AsyncCallbackFuture<List<DatacenterModel>> f = new AsyncCallbackFuture<List<DatacenterModel>>();
      queryFactory.fromDatacenter()
            .selectId()
            .whereHostFolder(ComparisonOperator.EQUAL,
                  vlsiUtil.moIdToGlobalCisId(spec.getFolder()))
            .list(f);
      registerFuture(DATACENTER_QUERY, f);
      return PHASES.phaseQueryConnectionInfo();
   }

   public Phase phaseQueryConnectionInfo() {
      List<DatacenterModel> dcList;
      try {
         // A failed query ends the activity with the underlying cause, unmapped.
         dcList = getFutureResult(DATACENTER_QUERY);
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         return finish(t);
      }

      // A folder that is no datacenter's host folder gives InvalidArgument naming the folder; only
      // the first match is used otherwise.
      if (dcList == null || dcList.isEmpty()) {
         LocalizableMessage msg = messageFactory.getLocalizableMessage(
               "com.vmware.api.vcenter.host.folder.invalid", spec.getFolder());
         return finish(new InvalidArgument(Arrays.asList(msg), null));
      }

      // Set datacenterId
      this.datacenterId = dcList.get(0)
            .getId();

      // Create datacenter stub
      Datacenter dc = VlsiUtil.createStub(vlsiClient,
            vlsiUtil.globalCisIdToMoid(datacenterId),
            DATACENTER_MO_TYPE,
            Datacenter.class);

      // Call query connect info
      Future<ConnectInfo> f = new BlockingFuture<ConnectInfo>();
      // The thumbprint is not set on this path, so the probe either succeeds or is rejected with
      // an SSLVerifyFault carrying the host's actual thumbprint.
      dc.queryConnectionInfo(this.hostConnectSpec.hostName,
            this.hostConnectSpec.port,
            this.hostConnectSpec.userName,
            this.hostConnectSpec.password,
            this.hostConnectSpec.sslThumbprint,
            f);
      registerFuture(QUERY_CONNECTION_INFO, f);
      return PHASES.phaseOnQueryConnectionInfoComplete();

   }

   /**
    * Both success and SSLVerifyFault lead to adding the host; on SSLVerifyFault the host's
    * reported thumbprint is stored first so the add call presents it. Every other fault goes
    * through getVapiErrorForQueryConnectionInfo.
    */
   public Phase phaseOnQueryConnectionInfoComplete() {
      try {
         getFutureResult(QUERY_CONNECTION_INFO);
         return addStandaloneHost();
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         if (t instanceof SSLVerifyFault) {
            this.hostConnectSpec.sslThumbprint = ((SSLVerifyFault) t)
                  .getThumbprint();
            // Since the thumbprint was not specified earlier, we need to go
            // add host now
            return addStandaloneHost();
         } else {
            return finish(getVapiErrorForQueryConnectionInfo(t));
         }
      }
   }

   /**
    * Shared by both routes. Calls addStandaloneHost on the folder stub built directly from
    * spec.folder with the filled connect spec. The registered future yields a task reference, not
    * the host.
    */
   private Phase addStandaloneHost() {
      Folder hostFolder = VLSILib.createStub(vlsiClient,
            spec.getFolder(),
            FOLDER_MO_TYPE,
            Folder.class);
      Future<ManagedObjectReference> f = new BlockingFuture<ManagedObjectReference>();
      hostFolder.addStandaloneHost(this.hostConnectSpec,
            null,
            true,
            null,
            f);
      registerFuture(ADD_STANDALONE_HOST, f);
      return PHASES.phaseOnAddStandAloneTaskReturn();
   }

   /**
    * A failed add call is mapped by getVapiErrorForAddStandaloneHost. Otherwise the task is handed
    * to vcTaskMonitor, and its future is read by phaseGetHostID.
    */
   public Phase phaseOnAddStandAloneTaskReturn() {
      ManagedObjectReference taskMoRef;
      try {
         taskMoRef = getFutureResult(ADD_STANDALONE_HOST);
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         return finish(getVapiErrorForAddStandaloneHost(t));
      }
      java.util.concurrent.Future<ManagedObjectReference> taskFuture = this.vcTaskMonitor
            .monitorTask(taskMoRef);
      registerFuture(MONITOR_ADD_STANDALONE_HOST_TASK, taskFuture);
      return PHASES.phaseGetHostID();
   }

   public Phase phaseGetHostID() {
      ManagedObjectReference computeResourceRef;
      try {
         // The monitored task's result is taken as the reference of the compute resource holding
         // the added host. Task failures use the same fault mapping as the add call.
         computeResourceRef = getFutureResult(MONITOR_ADD_STANDALONE_HOST_TASK);
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         return finish(getVapiErrorForAddStandaloneHost(t));
      }
      ComputeResource computeResource = vlsiClient
            .createStub(ComputeResource.class,
                  computeResourceRef);
      Future<ManagedObjectReference[]> f = new BlockingFuture<ManagedObjectReference[]>();
      computeResource.getHost(f);
      registerFuture(GET_HOST_ID, f);
      return PHASES.phaseOnGetHostID();
   }

   /**
    * Any failure reading the host list becomes a generic error. Otherwise the first host's managed
    * object id string is the activity's result.
    */
   public Phase phaseOnGetHostID() {
      ManagedObjectReference[] hosts;
      try {
         hosts = getFutureResult(GET_HOST_ID);
      } catch (ExecutionException e) {
         LocalizableMessage msg = messageFactory
               .getLocalizableMessage("com.vmware.api.vcenter.error");
         return finish(new com.vmware.vapi.std.errors.Error(Arrays.asList(msg),
               null));
      }
      return finish(hosts[0].getValue());
   }

   /**
    * Maps faults from the add call or its task to vAPI errors, most carrying a message with the
    * folder, hostname or thumbprints. SSLVerifyFault here means the supplied thumbprint did not
    * match; the message gets the host's thumbprint, then the supplied one. AlreadyConnected and
    * DuplicateName both become AlreadyExists. HostConnectFault is tested after the specific
    * faults, so those branches match first.
    */
   @SuppressWarnings("unchecked")
   private com.vmware.vapi.std.errors.Error getVapiErrorForAddStandaloneHost(
         Throwable t) {
      if (t instanceof ManagedObjectNotFound) {
         return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
               NotFound.class,
               "com.vmware.api.vcenter.folder.not_found",
               spec.getFolder());
      } else if (t instanceof SSLVerifyFault) {
         return ErrorLib.convertVimToVapiError((SSLVerifyFault) t,
               InvalidArgument.class,
               "com.vmware.api.vcenter.host.thumbprint_mismatch",
               ((SSLVerifyFault) t).getThumbprint(),
               spec.getThumbprint());
      } else if (t instanceof AgentInstallFailed) {
         return ErrorLib.convertVimToVapiError((AgentInstallFailed) t,
               com.vmware.vapi.std.errors.Error.class,
               "com.vmware.api.vcenter.host.agent_install_failed",
               hostConnectSpec.hostName);
      } else if (t instanceof AlreadyBeingManaged) {
         return ErrorLib.convertVimToVapiError((AlreadyBeingManaged) t,
               ResourceInUse.class,
               "com.vmware.api.vcenter.host.already_being_managed",
               hostConnectSpec.hostName);
      } else if (t instanceof AlreadyConnected) {
         return ErrorLib.convertVimToVapiError((AlreadyConnected) t,
               AlreadyExists.class,
               "com.vmware.api.vcenter.host.already_exists",
               hostConnectSpec.hostName);
      } else if (t instanceof DuplicateName) {
         return ErrorLib.convertVimToVapiError((DuplicateName) t,
               AlreadyExists.class,
               "com.vmware.api.vcenter.host.already_exists",
               hostConnectSpec.hostName);
      } else if (t instanceof InvalidLogin) {
         return ErrorLib.convertVimToVapiError((InvalidLogin) t,
               InvalidArgument.class,
               "com.vmware.api.vcenter.host.unable_to_authenticate_with_host");
      } else if (t instanceof NoHost) {
         return ErrorLib.convertVimToVapiError((NoHost) t,
               InvalidArgument.class,
               "com.vmware.api.vcenter.host.invalid_hostname",
               hostConnectSpec.hostName);
      } else if (t instanceof NotEnoughLicenses) {
         return ErrorLib.convertVimToVapiError((NotEnoughLicenses) t,
               UnableToAllocateResource.class);
      } else if (t instanceof NotSupportedHost) {
         return ErrorLib.convertVimToVapiError((NotSupportedHost) t,
               Unsupported.class,
               "com.vmware.api.vcenter.host.unsupported_software_version",
               ((NotSupportedHost) t).getProductName(),
               ((NotSupportedHost) t).getProductVersion());
      } else if (t instanceof HostConnectFault) {
         return ErrorLib.convertVimToVapiError((HostConnectFault) t,
               com.vmware.vapi.std.errors.Error.class);
      } else {
         // Unrecognized faults are logged and rethrown unchecked, so the calling phase throws
         // instead of finishing with an error.
         logger.error("Unexpected exception", t);
         throw new RuntimeException(t);
      }
   }

   /**
    * Same style of mapping for the connection probe, with fewer cases. ManagedObjectNotFound here
    * is reported against datacenterId, not the folder. SSLVerifyFault never reaches this method
    * because phaseOnQueryConnectionInfoComplete handles it first.
    */
   @SuppressWarnings("unchecked")
   private com.vmware.vapi.std.errors.Error getVapiErrorForQueryConnectionInfo(
         Throwable t) {
      if (t instanceof ManagedObjectNotFound) {
         return ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
               NotFound.class,
               "com.vmware.api.vcenter.datacenter.not_found",
               datacenterId);
      } else if (t instanceof AlreadyConnected) {
         return ErrorLib.convertVimToVapiError((AlreadyConnected) t,
               AlreadyExists.class,
               "com.vmware.api.vcenter.host.already_exists",
               hostConnectSpec.hostName);
      } else if (t instanceof InvalidLogin) {
         return ErrorLib.convertVimToVapiError((InvalidLogin) t,
               InvalidArgument.class,
               "com.vmware.api.vcenter.host.unable_to_authenticate_with_host");
      } else if (t instanceof NoHost) {
         return ErrorLib.convertVimToVapiError((NoHost) t,
               InvalidArgument.class,
               "com.vmware.api.vcenter.host.invalid_hostname",
               hostConnectSpec.hostName);
      } else if (t instanceof NotSupportedHost) {
         return ErrorLib.convertVimToVapiError((NotSupportedHost) t,
               Unsupported.class,
               "com.vmware.api.vcenter.host.unsupported_software_version",
               ((NotSupportedHost) t).getProductName(),
               ((NotSupportedHost) t).getProductVersion());
      } else if (t instanceof AlreadyBeingManaged) {
         return ErrorLib.convertVimToVapiError((AlreadyBeingManaged) t,
               ResourceInUse.class,
               "com.vmware.api.vcenter.host.already_being_managed",
               hostConnectSpec.hostName);
      } else if (t instanceof HostConnectFault) {
         return ErrorLib.convertVimToVapiError((HostConnectFault) t,
               com.vmware.vapi.std.errors.Error.class);
      } else {
         logger.error("Unexpected exception", t);
         throw new RuntimeException(t);
      }
   }
}
