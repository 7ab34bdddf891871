/*
 * Queries generic compute resources and returns one ComputeResourceModel per row. Callers can
 * filter by parent folder and select the id; each of these calls records a clause in the inherited
 * QueryBaseImpl state and returns this. list then runs the query, either blocking or through a
 * callback, and maps each row. The id arrives as a reference and is returned as a global id.
 */
package com.vmware.vsphereshim.query.dataservice_library.impl;

import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.std.Progress;
import com.vmware.vim.binding.vim.dp.ResultSet;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.ComputeResourceQuery;
import com.vmware.vsphereshim.query.model.ComputeResourceModel;

import java.util.ArrayList;
import java.util.List;

public class ComputeResourceQueryImpl
   extends QueryBaseImpl
   implements ComputeResourceQuery
{

   private static final String RESOURCE_NAME = "ComputeResource";

   // Property paths
   private static final String MODEL_KEY     = "@modelKey";
   private static final String PARENT_KEY    = "parent";


   public ComputeResourceQueryImpl(QueryService queryService)
   {
      super(RESOURCE_NAME, queryService);
   }


   @Override
   public ComputeResourceQuery whereFolder(
         ComparisonOperator op,
         String ...         val
   )
   {
      // The given global ids are converted with the Folder type and matched against the parent
      // property.
      super.where(PARENT_KEY, op, fromGlobalCisIds( "Folder", val));
      return this;
   }


   @Override
   public ComputeResourceQuery selectId()
   {
      // The id is the only property this query can select, so each model carries at most an id.
      super.select(ComputeResourceQueryImpl.MODEL_KEY);
      return this;
   }


   private List<ComputeResourceModel> processResult(ResultSet resultSet)
   {
      // A null or empty item array yields a new empty list, never null.
      if ((resultSet.getItems() == null) || (resultSet.getItems().length == 0)) {
         return new ArrayList<ComputeResourceModel>();
      }

      String[] props = resultSet.getProperties();
      List<ComputeResourceModel> result = new ArrayList<ComputeResourceModel>();
      // Rows are converted in result-set order.
      for (int i = 0; i < resultSet.getItems().length; i++) {
         ResourceItem item = ResourceItem.prepareResourceItem(resultSet, i);
         result.add(createComputeResourceModel(item, props));
      }

      return result;
   }


   private ComputeResourceModel createComputeResourceModel(
         ResourceItem item,
         String[]     props
   )
   {
      String id = null;

      // For example, after selectId, props is ["@modelKey"] and the id is filled. If props is
      // empty, the loop does nothing and the model is built with a null id.
      for (String prop : props) {
         switch (prop) {
            case MODEL_KEY:
               if (item.get(MODEL_KEY) != null) {
                  id = toGlobalCisId((ManagedObjectReference) item.get(MODEL_KEY));
               }
               break;
            default:
               // Unknown property names fail only when assertions are enabled; otherwise they are
               // ignored.
               assert(false);
               break;
         }
      }

      ComputeResourceModel result = new ComputeResourceModel(id);
      return result;
   }


   @Override
   public List<ComputeResourceModel> list()
   {
      ResultSet resultSet = super.doQuery();
      return processResult(resultSet);
   }


   @Override
   public void list(final AsyncCallback<List<ComputeResourceModel>> asyncCallback)
   {
      // Progress and errors are forwarded unchanged, and results are mapped with processResult
      // before they reach the caller.
      super.doQuery(new AsyncCallback<ResultSet>() {

         @Override
         public void onProgress (Progress progress)
         {
            asyncCallback.onProgress(progress);
         }

         @Override
         public void onResult (ResultSet result)
         {
            asyncCallback.onResult(processResult(result));
         }

         @Override
         public void onError (RuntimeException error)
         {
            asyncCallback.onError(error);
         }
      });
   }

}
