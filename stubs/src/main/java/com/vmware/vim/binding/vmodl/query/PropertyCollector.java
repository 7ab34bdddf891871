/* Stand-in for the maker's management-API bindings: only what this project calls. */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares the property collector calls and the data objects they carry: filter specs that combine
 * object, traversal and property specs go into retrieveContents or createFilter, and
 * waitForUpdatesEx returns a versioned update set that nests filter updates, object updates and
 * property changes. The nested classes are plain holders with public fields and accessors that
 * check nothing.
 */
public interface PropertyCollector extends ManagedObject {
   void retrieveContents(FilterSpec[] specSet, Future<ObjectContent[]> result);
   ManagedObjectReference createFilter(FilterSpec spec, boolean partialUpdates);
   UpdateSet waitForUpdatesEx(String version, WaitOptions options);
   void waitForUpdatesEx(String version, WaitOptions options, Future<UpdateSet> result);
   void cancelWaitForUpdates();

   /**
    * Has only maxWaitSeconds in this stub; the vSphere API's WaitOptions also has
    * maxObjectUpdates.
    */
   public static class WaitOptions implements DynamicData {
      private static final long serialVersionUID = 1L;

      public Integer maxWaitSeconds;

      public Integer getMaxWaitSeconds() {
         return maxWaitSeconds;
      }

      public void setMaxWaitSeconds(Integer maxWaitSeconds) {
         this.maxWaitSeconds = maxWaitSeconds;
      }
   }

   /**
    * Has no truncated flag in this stub, unlike the vSphere API's UpdateSet.
    */
   public static class UpdateSet implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String version;
      public FilterUpdate[] filterSet;

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public FilterUpdate[] getFilterSet() {
         return filterSet;
      }

      public void setFilterSet(FilterUpdate[] filterSet) {
         this.filterSet = filterSet;
      }
   }

   public static class FilterUpdate implements DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference filter;
      public ObjectUpdate[] objectSet;

      public ManagedObjectReference getFilter() {
         return filter;
      }

      public void setFilter(ManagedObjectReference filter) {
         this.filter = filter;
      }

      public ObjectUpdate[] getObjectSet() {
         return objectSet;
      }

      public void setObjectSet(ObjectUpdate[] objectSet) {
         this.objectSet = objectSet;
      }
   }

   public static class ObjectUpdate implements DynamicData {
      private static final long serialVersionUID = 1L;

      public Kind kind;
      public ManagedObjectReference obj;
      public Change[] changeSet;

      public Kind getKind() {
         return kind;
      }

      public void setKind(Kind kind) {
         this.kind = kind;
      }

      public ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public Change[] getChangeSet() {
         return changeSet;
      }

      public void setChangeSet(Change[] changeSet) {
         this.changeSet = changeSet;
      }

      public enum Kind {
         modify, enter, leave
      }
   }

   public static class FilterSpec implements DynamicData {
      private static final long serialVersionUID = 1L;

      public PropertySpec[] propSet;
      public ObjectSpec[] objectSet;
      public Boolean reportMissingObjectsInResults;

      public FilterSpec() {
      }

      public FilterSpec(PropertySpec[] propSet, ObjectSpec[] objectSet, Boolean reportMissingObjectsInResults) {
         this.propSet = propSet;
         this.objectSet = objectSet;
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }

      public PropertySpec[] getPropSet() {
         return propSet;
      }

      public void setPropSet(PropertySpec[] propSet) {
         this.propSet = propSet;
      }

      public ObjectSpec[] getObjectSet() {
         return objectSet;
      }

      public void setObjectSet(ObjectSpec[] objectSet) {
         this.objectSet = objectSet;
      }

      public Boolean getReportMissingObjectsInResults() {
         return reportMissingObjectsInResults;
      }

      public void setReportMissingObjectsInResults(Boolean reportMissingObjectsInResults) {
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }
   }

   public static class ObjectContent implements DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public DynamicProperty[] propSet;

      public ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public DynamicProperty[] getPropSet() {
         return propSet;
      }

      public void setPropSet(DynamicProperty[] propSet) {
         this.propSet = propSet;
      }
   }

   public static class ObjectSpec implements DynamicData {
      private static final long serialVersionUID = 1L;

      public ManagedObjectReference obj;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public ObjectSpec() {
      }

      public ObjectSpec(ManagedObjectReference obj, Boolean skip, SelectionSpec[] selectSet) {
         this.obj = obj;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public ManagedObjectReference getObj() {
         return obj;
      }

      public void setObj(ManagedObjectReference obj) {
         this.obj = obj;
      }

      public Boolean getSkip() {
         return skip;
      }

      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   public static class PropertySpec implements DynamicData {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public Boolean all;
      public String[] pathSet;

      public PropertySpec() {
      }

      public PropertySpec(TypeName type, Boolean all, String[] pathSet) {
         this.type = type;
         this.all = all;
         this.pathSet = pathSet;
      }

      public TypeName getType() {
         return type;
      }

      public void setType(TypeName type) {
         this.type = type;
      }

      public Boolean getAll() {
         return all;
      }

      public void setAll(Boolean all) {
         this.all = all;
      }

      public String[] getPathSet() {
         return pathSet;
      }

      public void setPathSet(String[] pathSet) {
         this.pathSet = pathSet;
      }
   }

   public static class SelectionSpec implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String name;

      public SelectionSpec() {
      }

      public SelectionSpec(String name) {
         this.name = name;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class TraversalSpec extends SelectionSpec {
      private static final long serialVersionUID = 1L;

      public TypeName type;
      public String path;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public TraversalSpec() {
      }

      public TraversalSpec(String name, TypeName type, String path, Boolean skip, SelectionSpec[] selectSet) {
         this.name = name;
         this.type = type;
         this.path = path;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public TypeName getType() {
         return type;
      }

      public void setType(TypeName type) {
         this.type = type;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public Boolean getSkip() {
         return skip;
      }

      public void setSkip(Boolean skip) {
         this.skip = skip;
      }

      public SelectionSpec[] getSelectSet() {
         return selectSet;
      }

      public void setSelectSet(SelectionSpec[] selectSet) {
         this.selectSet = selectSet;
      }
   }

   public static class Change implements DynamicData {
      private static final long serialVersionUID = 1L;

      public String name;
      public Op op;
      public Object val;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Op getOp() {
         return op;
      }

      public void setOp(Op op) {
         this.op = op;
      }

      public Object getVal() {
         return val;
      }

      public void setVal(Object val) {
         this.val = val;
      }

      public enum Op {
         add, remove, assign, indirectRemove
      }
   }
}
