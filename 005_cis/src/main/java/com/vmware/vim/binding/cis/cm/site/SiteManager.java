package com.vmware.vim.binding.cis.cm.site;

import com.vmware.vim.binding.cis.cm.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.faults;
import com.vmware.vim.binding.vmodl.fullyQualifiedVmodlName;
import com.vmware.vim.binding.vmodl.list;
import com.vmware.vim.binding.vmodl.managed;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.binding.vmodl.privilege;
import com.vmware.vim.binding.vmodl.versionClass;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Manages sites under component manager, such as attach and detach.
 */
@Deprecated
@managed
@fullyQualifiedVmodlName("cis.cm.site.SiteManager")
@wsdlName("CmSiteManager")
@versionClass(version1.class)
public interface SiteManager extends ManagedObject {
    /**
     * Get local group folder.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("RetrieveLocalGroup")
    @privilege("System.Read")
    @faults("CmFaultComponentManagerFault")
    void retrieveLocalGroup(Future<Folder> asyncResponse);

    /**
     * Get local site.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("RetrieveLocalSite")
    @privilege("System.Read")
    @faults("CmFaultComponentManagerFault")
    void retrieveLocalSite(Future<Folder> asyncResponse);

    /**
     * Retrieves a collection of sites under component manager.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("RetrieveSites")
    @privilege("System.Read")
    @list
    @faults("CmFaultComponentManagerFault")
    void retrieveSites(
        @list Future<Site[]> asyncResponse);

    /**
     * Attaches a group using the site id.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("AttachGroup")
    @privilege("ComponentManager.Administrator")
    @faults("CmFaultComponentManagerFault")
    void attachGroup(
        @name("siteId")
        @versionClass(version1.class)
        String siteId,
        Future<Void> asyncResponse);

    /**
     * Detaches a group using the site id.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("DetachGroup")
    @privilege("ComponentManager.Administrator")
    @faults("CmFaultComponentManagerFault")
    void detachGroup(
        @name("siteId")
        @versionClass(version1.class)
        String siteId,
        Future<Folder> asyncResponse);

    /**
     * Deletes a group using the group id.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("DeleteGroup")
    @privilege("ComponentManager.Administrator")
    @faults("CmFaultComponentManagerFault")
    void deleteGroup(
        @name("groupId")
        @versionClass(version1.class)
        String groupId,
        Future<Void> asyncResponse);

    /**
     * Deletes a site using the site id.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("DeleteSite")
    @privilege("ComponentManager.Administrator")
    @faults("CmFaultComponentManagerFault")
    void deleteSite(
        @name("siteId")
        @versionClass(version1.class)
        String siteId,
        Future<Void> asyncResponse);

    /**
     * Updates the given folder.
     */
    @Deprecated
    @versionClass(version1.class)
    @wsdlName("UpdateFolder")
    @privilege("ComponentManager.Administrator")
    @faults("CmFaultComponentManagerFault")
    void updateFolder(
        @name("folder")
        @versionClass(version1.class)
        Folder folder,
        Future<Void> asyncResponse);
}
