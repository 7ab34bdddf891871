/*
 * Lists the NVMe controllers of one VM as a two-phase activity. phaseBegin starts an asynchronous
 * config fetch on a VM stub and registers its future under GET_CONFIG. phaseOnGetConfig reads that
 * future back under the same key and finishes with the helper's summaries or with an error.
 * Transport and VM id come through the constructor, while the helper is injected.
 */
package com.vmware.vsphereshim.impl.vcenter.vm.device.adapter.nvme;

import com.vmware.activity.TransientActivity;
import com.vmware.activity.toolkit.simple.Phase;
import com.vmware.activity.toolkit.simple.Phases;
import com.vmware.activity.toolkit.simple.SimpleActivity;
import com.vmware.vapi.bindings.LocalizableMessageFactory;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcenter.common.util.VapiUtil;
import com.vmware.vcenter.vm.hardware.adapter.NvmeTypes;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.client.VcTaskMonitor;
import com.vmware.vsphereshim.lib.ErrorLib;
import com.vmware.vsphereshim.lib.MessageLib;
import com.vmware.vsphereshim.lib.VlsiUtil;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class NvmeListActivity
     extends SimpleActivity<List<NvmeTypes.Summary>> {

  /**
   * Typed handle used to name the next phase, as in PHASES.phaseOnGetConfig().
   */
  private static final NvmeListActivity PHASES = Phases.of(NvmeListActivity.class);
  private static final String VIRTUAL_MACHINE_MO_TYPE = "VirtualMachine";
  /**
   * Key shared by registerFuture and getFutureResult; both phases must use the same string.
   */
  private static final String GET_CONFIG = "getConfig";

  private static final LocalizableMessageFactory messageFactory =
      MessageLib.getMessageFactory();

  private static final Logger logger =
      LoggerFactory.getLogger(NvmeListActivity.class);

  private VlsiUtil vlsiUtil;
  private Client vlsiClient;

  private String vmId;

  @Autowired
  private VcTaskMonitor vcTaskMonitor;
  @Autowired
  private NvmeHelper nvmeHelper;

  public NvmeListActivity() { }
  public NvmeListActivity(VlsiUtil vlsiUtil,
                          Client vlsiClient,
                          ExecutionContext executionContext,
                          String vmId) {
    // The activity is registered with the handle taken from the execution context and the VM id.
    super(VapiUtil.getHandle(executionContext), vmId);

    this.vlsiUtil = vlsiUtil;
    this.vlsiClient = vlsiClient;
    this.vmId = vmId;
  }

  public Phase phaseBegin() {
    VirtualMachine virtualMachine =
            VlsiUtil.createStub(vlsiClient,
                    vlsiUtil.idToMoid(vmId), VIRTUAL_MACHINE_MO_TYPE, VirtualMachine.class);

    Future<ConfigInfo> future = new BlockingFuture<>();
    virtualMachine.getConfig(future);
    registerFuture(GET_CONFIG, future);
    return PHASES.phaseOnGetConfig();
  }

  public Phase phaseOnGetConfig() {
    ConfigInfo configInfo;
    try {
      configInfo = (ConfigInfo) getFutureResult(GET_CONFIG);
    } catch (ExecutionException e) {
      // The fetch failure arrives wrapped, so the cause is examined.
      Throwable t = e.getCause();
      // A ManagedObjectNotFound from the config fetch means the VM is gone and becomes NotFound
      if (t instanceof ManagedObjectNotFound) {
        return finish(ErrorLib.convertVimToVapiError((ManagedObjectNotFound) t, NotFound.class, "com.vmware.api.vcenter.vm.not_found", vmId));
      }
      // Any other failure ends the activity with the raw cause.
      return finish(t);
    }

    // Passes the VM's full hardware device array; the helper filters it down to NVMe controllers.
    return finish(nvmeHelper.listNvmeControllers(configInfo.getHardware().getDevice()));
  }

}
