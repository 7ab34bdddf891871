/* Stand-in for the management server's data service (the server is not rebuilt): resource-model
 * queries over JSON-RPC, answered from the stand-in's inventory. */
package standin.mgmt;

import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vapi.internal.protocol.common.json.JsonRpc;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.Unauthenticated;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves {@code com.vmware.cis.data.resource_model} operation {@code query} in the JSON-RPC
 * format of the endpoint: the spec's one resource model, properties, predicates, sort properties
 * and limit run as a {@link DataQuery}. The caller's session is a management-server session, or
 * the session of the API endpoint that the shim runs in (it passes its own session id), which
 * that endpoint confirms when the stand-in was told its address.
 */
final class DataServiceServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   static final String SERVICE = "com.vmware.cis.data.resource_model";

   private static final long CONFIRM_TIMEOUT_SEC = 30;

   private final transient ManagementServer ms;
   private final transient TypeConverterImpl converter = new TypeConverterImpl();
   private final transient ProviderServices providerServices;
   /** The endpoint's JSON-RPC address, or null. */
   private final String endpoint;

   DataServiceServlet(ManagementServer ms, String endpoint) {
      this.ms = ms;
      this.endpoint = endpoint;
      this.providerServices = new ProviderServices(ms, converter);
   }

   @Override
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      byte[] answer;
      try {
         JsonRpc.Request call = JsonRpc.readRequest(req.getInputStream());
         answer = JsonRpc.writeResult(call.id, answer(call));
      } catch (JsonRpc.ProtocolException e) {
         answer = JsonRpc.writeProtocolError(null, e.code, e.getMessage());
      }
      resp.setContentType(JsonRpc.CONTENT_TYPE);
      resp.getOutputStream().write(answer);
   }

   private MethodResult answer(JsonRpc.Request call) {
      Object caller = call.securityContext == null ? null : call.securityContext.get(SessionSecurityContext.SESSION_ID);
      try {
         MethodResult provided = providerServices.answer(call,
               ms.sessions.find(caller instanceof char[] ? new String((char[]) caller) : (String) caller));
         if (provided != null) {
            return provided;
         }
      } catch (RuntimeException e) {
         return error(e);
      } catch (Exception e) {
         return error(new IllegalStateException(e));
      }
      if (!SERVICE.equals(call.serviceId) || !"query".equals(call.operationId)) {
         return error(new InvalidArgument(messages("No operation " + call.serviceId + "." + call.operationId), null));
      }
      Object session = call.securityContext == null ? null : call.securityContext.get(SessionSecurityContext.SESSION_ID);
      String sessionId = session instanceof char[] ? new String((char[]) session) : (String) session;
      if (ms.sessions.find(sessionId) == null && !endpointSession(sessionId)) {
         return error(new Unauthenticated(messages("No valid session"), null));
      }
      ResourceModelTypes.QuerySpec spec;
      try {
         spec = (ResourceModelTypes.QuerySpec) converter.convertToJava(
               ((StructValue) call.input).getField("spec"), ResourceModelTypes.QuerySpec.class);
      } catch (RuntimeException e) {
         return error(new InvalidArgument(messages("Bad query spec: " + e.getMessage()), null));
      }
      if (spec.getResourceModels() == null || spec.getResourceModels().size() != 1) {
         return error(new InvalidArgument(messages("A query names one resource model"), null));
      }
      List<DataQuery.Predicate> predicates = new ArrayList<>();
      if (spec.getFilter() != null && spec.getFilter().getCriteria() != null) {
         for (ResourceModelTypes.PropertyPredicate p : spec.getFilter().getCriteria()) {
            List<Object> values = new ArrayList<>();
            for (DataValue v : p.getComparableList() != null ? p.getComparableList()
                  : Collections.singletonList(p.getComparableValue())) {
               values.add(plain(v));
            }
            predicates.add(new DataQuery.Predicate(p.getProperty(), p.getOperator(), values));
         }
      }
      List<String> sortBy = new ArrayList<>();
      if (spec.getSortCriteria() != null) {
         // Sort direction is not read here: every sort criterion passes only its property, whereas
         // the real data service honours each criterion's ascending or descending direction.
         for (ResourceModelTypes.SortCriterion c : spec.getSortCriteria()) {
            sortBy.add(c.getProperty());
         }
      }
      List<String> properties = spec.getProperties() == null ? new ArrayList<>() : spec.getProperties();
      List<ResourceModelTypes.ResourceItem> items = new ArrayList<>();
      // The spec's offset is never passed to the query, so in this stub every query starts at the
      // first matching item; the real service skips offset items before applying the limit.
      for (List<Object> row : new DataQuery(ms.inventory).run(spec.getResourceModels().get(0), properties,
            predicates, sortBy, spec.getLimit())) {
         List<DataValue> values = new ArrayList<>();
         for (Object value : row) {
            values.add(converter.convertToVapi(value));
         }
         ResourceModelTypes.ResourceItem item = new ResourceModelTypes.ResourceItem();
         item.setPropertyValues(values);
         items.add(item);
      }
      // The result set's total count is never filled in, even when the spec asks for it; the real
      // service returns it when requested.
      ResourceModelTypes.ResultSet result = new ResourceModelTypes.ResultSet();
      result.setProperties(properties);
      result.setItems(items);
      return MethodResult.newResult(converter.convertToVapi(result));
   }

   /** Whether the endpoint knows the session: its {@code com.vmware.cis.session get} succeeds. */
   private boolean endpointSession(String sessionId) {
      if (endpoint == null || sessionId == null) {
         return false;
      }
      ProtocolConnection connection = new ProtocolFactory().getHttpConnection(endpoint,
            new ClientConfiguration.Builder().getConfig(), new HttpConfiguration.Builder()
                  .setLibraryType(HttpConfiguration.LibType.APACHE_HTTP_ASYNC_CLIENT).getConfig());
      CompletableFuture<MethodResult> result = new CompletableFuture<>();
      try {
         connection.getApiProvider().invoke("com.vmware.cis.session", "get", new StructValue("operation-input"),
               new ExecutionContext(null, SecurityContextFactory.createSessionSecurityContext(sessionId.toCharArray())),
               new AsyncHandle<MethodResult>() {
                  @Override
                  public void updateProgress(DataValue progress) {
                  }

                  @Override
                  public void setResult(MethodResult r) {
                     result.complete(r);
                  }

                  @Override
                  public void setError(RuntimeException error) {
                     result.completeExceptionally(error);
                  }
               });
         return result.get(CONFIRM_TIMEOUT_SEC, TimeUnit.SECONDS).success();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      } catch (ExecutionException | TimeoutException e) {
         return false;
      } finally {
         connection.disconnect();
      }
   }

   private MethodResult error(RuntimeException error) {
      return MethodResult.newErrorResult((ErrorValue) converter.convertToVapi(error));
   }

   static List<LocalizableMessage> messages(String text) {
      LocalizableMessage message = new LocalizableMessage();
      message.setId("standin.dataservice.error");
      message.setDefaultMessage(text);
      message.setArgs(new ArrayList<>());
      return Collections.singletonList(message);
   }

   private static Object plain(DataValue v) {
      if (v instanceof StringValue) {
         return ((StringValue) v).getValue();
      }
      if (v instanceof IntegerValue) {
         return ((IntegerValue) v).getValue();
      }
      if (v instanceof DoubleValue) {
         return ((DoubleValue) v).getValue();
      }
      if (v instanceof BooleanValue) {
         return ((BooleanValue) v).getValue();
      }
      return null;
   }
}
