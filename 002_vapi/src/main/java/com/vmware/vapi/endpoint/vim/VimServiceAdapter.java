/*
 * Holds a VMOMI client, a service content accessor and a session manager for one vCenter session,
 * and cancels tasks by activation id. cancelTask uses findTaskByActivationId, which creates a
 * temporary task history collector, reads its latest page and destroys the collector. cancelTask
 * then cancels the first match through a task stub. dispose logs out of the session and shuts the
 * client down.
 */
package com.vmware.vapi.endpoint.vim;

import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.TaskFilterSpec;
import com.vmware.vim.binding.vim.TaskHistoryCollector;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskManager;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.vmomi.client.Client;

public class VimServiceAdapter {
    private static final Logger LOGGER = Logger.get(VimServiceAdapter.class);
    private static final String NOT_SUPPORTED = "Operation not supported.";
    /**
     * Message for the InvalidState fault, which becomes TaskNotCancellableException.
     */
    private static final String CANNOT_CANCEL_TASK = "Task can not be canceled "
            + "in current state. The task is already canceled or completed.";

    private final Client client;
    private final VimServiceInstanceContentAccessor vimAccessor;
    private final SessionManager vcSessionManager;

    VimServiceAdapter(Client client,
            VimServiceInstanceContentAccessor vimAccessor,
            SessionManager sessionManager) {
        this.client = client;
        this.vimAccessor = vimAccessor;
        this.vcSessionManager = sessionManager;
    }

    /**
     * Takes the session manager from the accessor instead of receiving it, and dispose logs out
     * through that manager.
     */
    VimServiceAdapter(Client client,
            VimServiceInstanceContentAccessor vimAccessor) {
        this.client = client;
        this.vimAccessor = vimAccessor;
        this.vcSessionManager = vimAccessor.getSessionManager();
    }

    public TaskInfo cancelTask(String activationId)
            throws VimServiceException {
        LOGGER.debug(
                "Attempt to cancel task with activationId = {0}",
                activationId);
        TaskInfo taskInfo = null;
        try {
            TaskInfo[] latestPage = findTaskByActivationId(activationId);
            // An empty page throws TaskNotFoundException. With several matches, only the first
            // entry of the page is cancelled and the others are only logged.
            if (latestPage.length == 0) {
                LOGGER.debug("No tasks found with activationId = {0}",
                        activationId);
                throw new TaskNotFoundException(
                        "No tasks found with activationId = " + activationId);
            } else if (latestPage.length > 1) {
                LOGGER.debug("More than one tasks found with activationId = {0}",
                        activationId);
            }
            // This info is read before cancel is issued.
            taskInfo = latestPage[0];

            // The task reference from the history entry becomes a stub, so cancel acts on the task
            // on the server.
            Task task = client.createStub(Task.class, taskInfo.getTask());
            task.cancel();
            // The TaskInfo found by the TaskHistoryCollector is returned.
            return taskInfo;
        } catch (NotSupported e) {
            LOGGER.debug(e, NOT_SUPPORTED);
            throw new VimServiceException(NOT_SUPPORTED, e);
        } catch (InvalidState e) {
            // Rethrown as the more specific TaskNotCancellableException, so callers can tell a
            // finished or already cancelled task apart from an unsupported operation.
            LOGGER.debug(e, CANNOT_CANCEL_TASK);
            throw new TaskNotCancellableException(CANNOT_CANCEL_TASK, e);
        }
    }

    TaskInfo[] findTaskByActivationId(String activationId)
            throws VimServiceException {

        LOGGER.trace("TaskFilterSpec for activationId = {0}", activationId);
        TaskFilterSpec taskFilter = new TaskFilterSpec();
        // The filter matches on this single activation id.
        taskFilter.setActivationId(new String[]{activationId});

        TaskManager taskManager = vimAccessor.getTaskManager();
        ManagedObjectReference taskCollectorMoref = null;
        // InvalidState while creating the collector is wrapped in VimServiceException.
        try {
            taskCollectorMoref =
                    taskManager.createCollector(taskFilter);
        } catch (InvalidState e) {
            LOGGER.error(e, "Could not create TaskHistoryCollector.");
            throw new VimServiceException("Could not create TaskHistoryCollector.", e);
        }

        TaskHistoryCollector taskHistoryCollector =
                client.createStub(TaskHistoryCollector.class,
                        taskCollectorMoref);
        TaskInfo[] latestPage;
        // The finally block destroys the collector on the server even when reading the page
        // throws. A failed destroy is only logged, so it never hides the page or the original
        // exception.
        try {
            latestPage = taskHistoryCollector.getLatestPage();
        } finally {
            try {
                taskHistoryCollector.destroyCollector();
            } catch (Exception e) {
                LOGGER.warn(e, "Could not destroy TaskHistoryCollector.");
            }
        }
        LOGGER.debug("Found {0} tasks having activationId = {1}",
                latestPage.length, activationId);

        return latestPage;
    }

    /**
     * Logout and client shutdown are tried separately, and each failure is logged and swallowed.
     * Shutdown therefore still runs after a failed logout, and dispose throws from neither step.
     */
    public void dispose() {
        try {
            vcSessionManager.logout();
            LOGGER.debug("Successfully logged out.");
        } catch (Exception e) {
            // Suppress exceptions in this case:
            LOGGER.info(e, "Logout from vCenter failed.");
        }

        if (client != null) {
            try {
                client.shutdown();
                LOGGER.debug("VLSI client shutdown OK.");
            } catch (Exception e) {
                LOGGER.warn(e, "Could not shutdown VLSI client.");
            }
        } else {
            LOGGER.warn("VLSI Client is null. Nothing to shutdown.");
        }
    }

    VimServiceInstanceContentAccessor getVimAccessor() {
        return vimAccessor;
    }

    SessionManager getVcSessionManager() {
        return vcSessionManager;
    }

    Client getClient() {
        return client;
    }
}
