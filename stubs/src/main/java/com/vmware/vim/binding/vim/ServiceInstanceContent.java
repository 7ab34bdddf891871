/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * This stub carries only eleven references. The vSphere API content also holds others, such as
 * perfManager, eventManager, licenseManager and fileManager, which read as absent here.
 */
public class ServiceInstanceContent implements DynamicData {
   private static final long serialVersionUID = 1L;

   public AboutInfo about;
   public ManagedObjectReference rootFolder;
   public ManagedObjectReference propertyCollector;
   public ManagedObjectReference viewManager;
   public ManagedObjectReference setting;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference authorizationManager;
   public ManagedObjectReference taskManager;
   public ManagedObjectReference extensionManager;
   public ManagedObjectReference customizationSpecManager;
   public ManagedObjectReference searchIndex;

   public AboutInfo getAbout() {
      return about;
   }

   public void setAbout(AboutInfo about) {
      this.about = about;
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public void setRootFolder(ManagedObjectReference rootFolder) {
      this.rootFolder = rootFolder;
   }

   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }

   public void setPropertyCollector(ManagedObjectReference propertyCollector) {
      this.propertyCollector = propertyCollector;
   }

   public ManagedObjectReference getViewManager() {
      return viewManager;
   }

   public void setViewManager(ManagedObjectReference viewManager) {
      this.viewManager = viewManager;
   }

   public ManagedObjectReference getSetting() {
      return setting;
   }

   public void setSetting(ManagedObjectReference setting) {
      this.setting = setting;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }

   public ManagedObjectReference getAuthorizationManager() {
      return authorizationManager;
   }

   public void setAuthorizationManager(ManagedObjectReference authorizationManager) {
      this.authorizationManager = authorizationManager;
   }

   public ManagedObjectReference getTaskManager() {
      return taskManager;
   }

   public void setTaskManager(ManagedObjectReference taskManager) {
      this.taskManager = taskManager;
   }

   public ManagedObjectReference getExtensionManager() {
      return extensionManager;
   }

   public void setExtensionManager(ManagedObjectReference extensionManager) {
      this.extensionManager = extensionManager;
   }

   public ManagedObjectReference getCustomizationSpecManager() {
      return customizationSpecManager;
   }

   public void setCustomizationSpecManager(ManagedObjectReference customizationSpecManager) {
      this.customizationSpecManager = customizationSpecManager;
   }

   public ManagedObjectReference getSearchIndex() {
      return searchIndex;
   }

   public void setSearchIndex(ManagedObjectReference searchIndex) {
      this.searchIndex = searchIndex;
   }
}
