/*
 * Builds a console access URI for one virtual machine as a chain of asynchronous phases, each of
 * which starts remote calls, registers their futures under string keys and returns the next phase,
 * which reads those futures back. For VMRC it retrieves the service content, gets the current
 * session, checks the console-interaction privilege on the VM, then fetches a clone ticket and the
 * vCenter FQDN option together and returns a vmrc URI. For WEBMKS it acquires a webmks ticket from
 * the VM and returns a wss URI. The fields content, sessionManager and virtualMachine carry state
 * from one phase to a later one, and every caught failure goes through finishWithError.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.console.tickets;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.ArgumentLocations;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcenter.vm.console.TicketsTypes.CreateSpec;
import com.vmware.vcenter.vm.console.TicketsTypes.Summary;
import com.vmware.vcenter.vm.console.TicketsTypes.Type;
import com.vmware.vim.binding.vim.AuthorizationManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.VirtualMachine.Ticket;
import com.vmware.vim.binding.vim.fault.InvalidPowerState;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.TaskInProgress;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VapiUtil;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class TicketsCreateActivity extends SimpleActivity<Summary> {

   private static final LocalizableMessageFactory messageFactory = MessageLib
            .getMessageFactory();

   private static final Logger logger = LoggerFactory
         .getLogger(TicketsCreateActivity.class);
   /**
    * Used only to name the next phase: each phase returns PHASES.someMethod() as its Phase value
    * to tell the activity which method runs next.
    */
   private static final TicketsCreateActivity PHASES = Phases
            .of(TicketsCreateActivity.class);
   private static final String ENDPOINT_SESSION_KEY = "vmwareSessionId";
   private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
   /**
    * The call-name constants below serve as future keys, and each key passed to registerFuture
    * must match the one later given to getFutureResult.
    */
   private static final String WEBMKS_TICKET_TYPE = "webmks";
   private static final String VM_GET_WEBMKS_TICKET = "acquireTicket";
   private static final String SERVICE_INSTANCE_MOTYPE = "ServiceInstance";
   private static final String SERVICE_INSTANCE_MOID = "ServiceInstance";
   private static final String RETRIEVE_CONTENT = "retrieveContent";
   private static final String GET_CURRENT_SESSION = "getCurrentSession";
   private static final String VM_VERIFY_PERMISSIONS = "hasPrivilegeOnEntity";
   private static final String CONSOLE_PERMISSION = "VirtualMachine.Interact.ConsoleInteract";
   private static final String GET_VC_FQDN = "queryOptions";
   private static final String VC_FQDN_OPTION_NAME = "VirtualCenter.FQDN";
   private static final String SESSION_CLONE_TICKET = "acquireCloneTicket";

   private VlsiUtil vlsiUtil;
   private Client vlsiClient;
   private ExecutionContext executionContext;
   private VapiUtil vapiUtil;
   private String vmId;
   private String vmMoId;
   private CreateSpec spec;
   private ServiceInstanceContent content;
   private VirtualMachine virtualMachine;
   private SessionManager sessionManager;

   public TicketsCreateActivity() {
   }

   public TicketsCreateActivity(VlsiUtil vlsiUtil, Client vlsiClient,
         VapiUtil vapiUtil, ExecutionContext executionContext, String vmId,
         CreateSpec spec) {
      super(com.vmware.vcenter.common.util.VapiUtil.getHandle(executionContext),
            com.vmware.vcenter.common.util.VapiUtil.newEntityId());
      this.vlsiUtil = vlsiUtil;
      this.vlsiClient = vlsiClient;
      this.executionContext = executionContext;
      this.vapiUtil = vapiUtil;
      this.vmId = vmId;
      this.spec = spec;
      // The managed object id is kept because the VM stub below and the vmrc URI's moid parameter
      // both use it.
      this.vmMoId = vlsiUtil.idToMoid(vmId);
      this.virtualMachine = VlsiUtil.createStub(vlsiClient, vmMoId, VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);
   }

   @Override
   public Phase phaseBegin() {

      Type type = spec.getType();

      // Only VMRC and WEBMKS start remote work; any other type finishes at once with
      // InvalidArgument.
      if (type == Type.VMRC) {
         ServiceInstance si = VlsiUtil.createStub(vlsiClient, SERVICE_INSTANCE_MOID, SERVICE_INSTANCE_MOTYPE, ServiceInstance.class);
         Future<ServiceInstanceContent> f = new BlockingFuture<>();
         si.retrieveContent(f);
         registerFuture(RETRIEVE_CONTENT, f);
         return PHASES.phaseOnRetriveContentComplete();
      } else if (type == Type.WEBMKS) {
         Future<Ticket> f = new BlockingFuture<>();
         virtualMachine.acquireTicket(WEBMKS_TICKET_TYPE, f);
         registerFuture(VM_GET_WEBMKS_TICKET, f);
         return PHASES.phaseOnGetWebMksTicketComplete();
      } else {
         // unsupported type
         LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.vm.console.tickets.invalid_type", new String[]{type.name()});
         // Points the error at the spec.type argument, with no further locations.
         ArgumentLocations data = new ArgumentLocations("spec.type", Collections.emptyList());
         InvalidArgument error = new InvalidArgument(Arrays.asList(msg), data);
         return finish(error);
      }
   }

   public Phase phaseOnRetriveContentComplete() {
      try {
         content = (ServiceInstanceContent)getFutureResult(RETRIEVE_CONTENT);
         // Kept in a field because phaseOnHasPrivilegesComplete reuses this stub to acquire the
         // clone ticket.
         sessionManager = (SessionManager)vlsiClient.createStub(SessionManager.class, content.getSessionManager());
         // next step is to authorize against the virtual machine
         // store getCurrentSession future so can get session id later
         Future<UserSession> f = new BlockingFuture<>();
         sessionManager.getCurrentSession(f);
         registerFuture(GET_CURRENT_SESSION, f);
         return PHASES.phaseOnGetCurrentSessionComplete();

      } catch (ExecutionException e) {
         return finishWithError(e, "phaseOnRetriveContentComplete");
      }
   }

   public Phase phaseOnGetCurrentSessionComplete() {
      try {

         UserSession currentSession = (UserSession)getFutureResult(GET_CURRENT_SESSION);
         AuthorizationManager authzManager = (AuthorizationManager)vlsiClient.createStub(
               AuthorizationManager.class, content.getAuthorizationManager());
         Future<boolean[]> f = new BlockingFuture<>();
         String [] permission = new String [] {CONSOLE_PERMISSION};
         // Asks whether the current session's user holds ConsoleInteract on this VM, using the
         // session key read from the previous phase's future.
         authzManager.hasPrivilegeOnEntity(virtualMachine._getRef(), currentSession.key, permission, f);
         registerFuture(VM_VERIFY_PERMISSIONS, f);
         return PHASES.phaseOnHasPrivilegesComplete();
      } catch (ExecutionException e) {
         return finishWithError(e, "phaseOnGetCurrentSessionComplete");
      }
   }

   public Phase phaseOnHasPrivilegesComplete() {
      try {


         boolean [] authzCheck = (boolean[])getFutureResult(VM_VERIFY_PERMISSIONS);
         // Exactly one privilege was asked for, so element 0 holds its answer; a false result
         // finishes with Unauthorized before any ticket is requested.
         if (!authzCheck[0]) {
            LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.vm.console.tickets.unauthorized", new String[] { vmId });
            logger.debug("Authorization verification failed", msg);
            return finish(new Unauthorized(Arrays.asList(msg), null));
         }

         // Both the clone-ticket future and the FQDN option future are registered before
         // returning, so the next phase can read both results.
         Future<String> f1 = new BlockingFuture<>();
         sessionManager.acquireCloneTicket(f1);
         registerFuture(SESSION_CLONE_TICKET, f1);
         OptionManager vpxSettings = (OptionManager)vlsiClient.createStub(
               OptionManager.class, content.getSetting());
         Future<OptionValue[]> f2 = new BlockingFuture<>();
         // query for VC FQDN
         vpxSettings.queryView(VC_FQDN_OPTION_NAME, f2);
         registerFuture(GET_VC_FQDN, f2);
         return PHASES.phaseOnGetCloneTicketComplete();
      } catch (ExecutionException e) {
         return finishWithError(e, "phaseOnHasPrivilegesComplete");
      }
   }

   public Phase phaseOnGetCloneTicketComplete() {
      try {
         String cloneTicket = (String) getFutureResult(SESSION_CLONE_TICKET);
         OptionValue[] vcNameOption = (OptionValue[]) getFutureResult(GET_VC_FQDN);
         // The first returned option value is taken as the host name; an empty array throws here,
         // which the catch below sends to finishWithError.
         String vcName = (String)vcNameOption[0].getValue();
         URI uri = new URI("vmrc://clone:" + cloneTicket + "@" + vcName + ":443/?moid=" + vmMoId);
         Summary result = new Summary.Builder(uri).build();
         return finish(result);
      } catch (Exception e) {
         return finishWithError(e, "phaseOnGetCloneTicketComplete");
      }
   }

   /**
    * Create a Summary with URI using the Ticket returned by VM.acquireTicket() API
    */
   public Phase phaseOnGetWebMksTicketComplete() {
      try {
         Ticket t = (Ticket)getFutureResult(VM_GET_WEBMKS_TICKET);
         URI uri = new URI("wss://" + t.host + ":443/ticket/" + t.ticket);
         Summary result = new Summary.Builder(uri).build();
         return finish(result);
      } catch (Exception e) {
         return finishWithError(e, "phaseOnGetWebMksTicket");
      }
   }

   // convenience method to translate error to VAPI Error
   private Phase finishWithError(Exception e, String phase) {
      // Futures wrap remote faults in the cause, so that is unwrapped for matching; an exception
      // with no cause, such as a URI error, is matched as itself.
      Throwable t = e.getCause() != null ? e.getCause() : e;
      logger.debug("Exception in {} {}", phase, t);
      com.vmware.vapi.std.errors.Error vapiErr;
      // Not-found and busy faults carry vmId in their message, while the power-state fault passes
      // no extra arguments.
      if (t instanceof ManagedObjectNotFound) {
         vapiErr = ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t,
               NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId);
      } else if (t instanceof TaskInProgress) {
         vapiErr = ErrorLib.convertVimToVapiError((TaskInProgress)t,
               ResourceBusy.class, "com.vmware.api.vcenter.vm.busy", vmId);
      } else if (t instanceof InvalidPowerState) {
         InvalidPowerState ex = (InvalidPowerState) t;
         vapiErr = ErrorLib.convertVimToVapiError(ex, NotAllowedInCurrentState.class,
               "com.vmware.api.vcenter.vm.console.tickets.not_allowed_in_current_state");
      } else if (t instanceof NoPermission) {
         // A NoPermission fault gets the same Unauthorized error that the explicit privilege check
         // produces.
         NoPermission ex = (NoPermission) t;
         LocalizableMessage msg = messageFactory.getLocalizableMessage("com.vmware.api.vcenter.vm.console.tickets.unauthorized", new String[] { vmId });
         logger.debug("Authorization verification failed", msg);
         vapiErr  = new Unauthorized(Arrays.asList(msg), null);
    } else {
         // cannot recognize this exception
         logger.debug("Unhandled expection in ticket creation: {}", t.getMessage());
         // Any unrecognized throwable ends the activity as is, without conversion to a vAPI error.
         return finish(t);
      }
      return finish (vapiErr);
   }
}
