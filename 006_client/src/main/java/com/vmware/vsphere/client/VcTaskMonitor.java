package com.vmware.vsphere.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.Future;

/**
 * The interface that allows monitoring tasks.
 */
public interface VcTaskMonitor {
   /**
    * The caller chooses T; nothing here ties it to the task's result type.
    */
   public  <T> Future<T> monitorTask(final ManagedObjectReference taskMoref);
}
