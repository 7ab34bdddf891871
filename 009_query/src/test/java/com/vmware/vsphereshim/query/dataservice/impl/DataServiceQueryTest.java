/*
 * Drives QueryFactoryImpl against RecordingResourceModel, a fake data service that stores the spec
 * it receives and then either returns fixed rows or throws a preset error. The tests check how the
 * fluent query fills the QuerySpec and how rows turn back into models by position. They also check
 * that a second limit is refused and which exception each data-service error becomes, for both the
 * blocking list and the callback list.
 */
package com.vmware.vsphereshim.query.dataservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.cis.data.ResourceModel;
import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.cis.data.ResourceModelTypes.PropertyPredicate;
import com.vmware.vapi.bindings.client.AsyncCallback;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vsphereshim.query.ComparisonOperator;
import com.vmware.vsphereshim.query.Query;
import com.vmware.vsphereshim.query.model.VirtualMachineModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataServiceQueryTest {

   /** A data service that records the query it gets and answers with given rows or an error. */
   static class RecordingResourceModel implements ResourceModel {
      /**
       * Holds the last spec received. It is null until a query runs and is overwritten on each
       * call.
       */
      ResourceModelTypes.QuerySpec spec;
      /**
       * Defaults to no rows, so a query whose rows were never set returns an empty item list.
       */
      List<List<DataValue>> rows = Collections.emptyList();
      /**
       * The spec is recorded before this is thrown, so a failing query's spec can still be
       * inspected.
       */
      RuntimeException error;

      @Override
      public ResourceModelTypes.ResultSet query(ResourceModelTypes.QuerySpec spec) {
         this.spec = spec;
         if (error != null) {
            throw error;
         }
         ResourceModelTypes.ResultSet result = new ResourceModelTypes.ResultSet();
         // The spec's own properties are echoed back, so each row's values must follow the select
         // order position by position.
         result.setProperties(spec.getProperties());
         List<ResourceModelTypes.ResourceItem> items = new java.util.ArrayList<>();
         for (List<DataValue> row : rows) {
            ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
            item.setPropertyValues(row);
            items.add(item);
         }
         result.setItems(items);
         return result;
      }

      @Override
      public void query(ResourceModelTypes.QuerySpec spec, AsyncCallback<ResourceModelTypes.ResultSet> cb) {
         try {
            cb.onResult(query(spec));
         } catch (RuntimeException e) {
            cb.onError(e);
         }
      }
   }

   @Test
   void vmListBecomesOneQueryAndRowsBecomeModels() {
      RecordingResourceModel rm = new RecordingResourceModel();
      rm.rows = Arrays.asList(
            Arrays.<DataValue>asList(new StringValue("vm-1"), new StringValue("web"), new StringValue("poweredOn")),
            Arrays.<DataValue>asList(new StringValue("vm-2"), new StringValue("db"), new StringValue("poweredOn")));

      // Three selects give three properties, with selectId sent as "@modelKey". IN with two names
      // fills comparableList, while EQUAL fills comparableValue with the power state as the string
      // "poweredOn". Sorting by VM uses "@modelKey", and limitResults(2) becomes Long 2.
      List<VirtualMachineModel> vms = new QueryFactoryImpl(rm).fromVirtualMachine()
            .selectId().selectName().selectPowerState()
            .whereName(ComparisonOperator.IN, "web", "db")
            .wherePowerState(ComparisonOperator.EQUAL, PowerState.poweredOn)
            .sortByVirtualMachine()
            .limitResults(2)
            .list();

      ResourceModelTypes.QuerySpec spec = rm.spec;
      assertEquals(Arrays.asList("VirtualMachine"), spec.getResourceModels());
      assertEquals(Arrays.asList("@modelKey", "VirtualMachine/name", "VirtualMachine/runtime/powerState"),
            spec.getProperties());
      List<PropertyPredicate> criteria = spec.getFilter().getCriteria();
      assertEquals(2, criteria.size());
      assertEquals("VirtualMachine/name", criteria.get(0).getProperty());
      assertEquals(PropertyPredicate.ComparisonOperator.IN, criteria.get(0).getOperator());
      assertEquals(Arrays.asList(new StringValue("web"), new StringValue("db")), criteria.get(0).getComparableList());
      assertEquals(PropertyPredicate.ComparisonOperator.EQUAL, criteria.get(1).getOperator());
      assertEquals(new StringValue("poweredOn"), criteria.get(1).getComparableValue());
      assertEquals("@modelKey", spec.getSortCriteria().get(0).getProperty());
      assertEquals(Long.valueOf(2), spec.getLimit());

      // Rows become models in row order. "poweredOn" is parsed back to the PowerState, and the
      // unselected CPU count stays null.
      assertEquals(2, vms.size());
      assertEquals("vm-1", vms.get(0).getVirtualMachine());
      assertEquals("db", vms.get(1).getName());
      assertEquals(PowerState.poweredOn, vms.get(1).getPowerState());
      assertNull(vms.get(0).getCpuCount());
   }

   @Test
   void queryWithoutFilterSortOrLimitLeavesThemUnset() {
      RecordingResourceModel rm = new RecordingResourceModel();
      // Nothing but a select is given, so filter, sort and limit are expected to stay null, not
      // empty.
      new QueryFactoryImpl(rm).fromDatacenter().selectId().list();
      assertNull(rm.spec.getFilter());
      assertNull(rm.spec.getSortCriteria());
      assertNull(rm.spec.getLimit());
   }

   @Test
   void secondLimitIsRefused() {
      // limitResults may be called only once on a query. The second call throws
      // IllegalStateException.
      assertThrows(IllegalStateException.class,
            () -> new QueryFactoryImpl(new RecordingResourceModel()).fromVirtualMachine().limitResults(1).limitResults(2));
   }

   @Test
   void dataServiceErrorsBecomeQueryExceptions() {
      // The same list instance is reused so that assertSame can show the exception passes the
      // messages through unchanged.
      List<LocalizableMessage> messages = Arrays.asList(
            new LocalizableMessage.Builder("vapi.bindings.method.impl.unexpected", "unexpected",
                  Arrays.asList("Unexpected status code: 503")).build());
      RecordingResourceModel rm = new RecordingResourceModel();

      rm.error = new Unauthenticated.Builder(messages).build();
      QueryBaseImpl.DataserviceUnauthenticatedException unauthenticated = assertThrows(
            QueryBaseImpl.DataserviceUnauthenticatedException.class,
            () -> new QueryFactoryImpl(rm).fromDatacenter().selectId().list());
      assertSame(messages, unauthenticated.getMessages());

      // ServiceUnavailable becomes Query.UnavailableException.
      rm.error = new ServiceUnavailable.Builder(messages).build();
      assertThrows(Query.UnavailableException.class, () -> new QueryFactoryImpl(rm).fromDatacenter().list());

      // An InternalServerError carrying the unexpected-503 message becomes
      // DataServiceUnavailableException.
      rm.error = new InternalServerError.Builder(messages).build();
      assertThrows(QueryBaseImpl.DataServiceUnavailableException.class,
            () -> new QueryFactoryImpl(rm).fromDatacenter().list());

      // An InternalServerError without messages is rethrown as the very same object. The mapping
      // therefore depends on the message, not only on the error type.
      InternalServerError other = new InternalServerError.Builder(Collections.<LocalizableMessage>emptyList()).build();
      rm.error = other;
      assertSame(other, assertThrows(InternalServerError.class, () -> new QueryFactoryImpl(rm).fromDatacenter().list()));
   }

   @Test
   void asyncListConvertsErrorsToo() {
      RecordingResourceModel rm = new RecordingResourceModel();
      rm.error = new Unauthenticated.Builder(Collections.<LocalizableMessage>emptyList()).build();
      // A one-slot array lets the anonymous callback store the error, since a captured local must
      // be effectively final.
      RuntimeException[] got = new RuntimeException[1];
      new QueryFactoryImpl(rm).fromDatacenter().selectId().list(new AsyncCallback<List<com.vmware.vsphereshim.query.model.DatacenterModel>>() {
         @Override
         public void onResult(List<com.vmware.vsphereshim.query.model.DatacenterModel> result) {
         }

         @Override
         public void onError(RuntimeException error) {
            got[0] = error;
         }
      });
      // The exact class is compared, so a subclass would fail the test.
      assertEquals(QueryBaseImpl.DataserviceUnauthenticatedException.class, got[0].getClass());
   }
}
