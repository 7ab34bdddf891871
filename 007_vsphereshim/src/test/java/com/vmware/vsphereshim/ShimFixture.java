package com.vmware.vsphereshim;

import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DataValueJson;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.endpoint.props.EndpointInstanceSettings;
import com.vmware.vapi.internal.bindings.TypeConverter;
import com.vmware.vapi.internal.bindings.TypeConverterImpl;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

import standin.mgmt.ManagementServer;

/**
 * The management-server stand-in on a free port and the shim's own Spring context beside it, with
 * the beans the endpoint's state context gives it; calls go through {@code shimLocalProvider}
 * under the session the shim's session service opened.
 */
public final class ShimFixture implements AutoCloseable {
   private static final String USER = "administrator@vsphere.local";
   private static final String PASSWORD = "Admin!23";
   private static final TypeConverter CONVERTER = new TypeConverterImpl();

   private final ManagementServer server;
   private final GenericApplicationContext parent = new GenericApplicationContext();
   private final ClassPathXmlApplicationContext shim;
   private final ApiProvider provider;
   private final char[] session;

   public ShimFixture() throws Exception {
      // the shim reaches the data service on port 80 of the management host
      server = new ManagementServer(80, null);
      server.start();
      String base = "http://localhost:" + server.getPort();
      AtomicReference<Object> token = new AtomicReference<>(DefaultSecurityTokenServiceFactory
            .getSecurityTokenService(new SecurityTokenServiceConfig(
                  new SecurityTokenServiceConfig.ConnectionConfig(new URL(base + "/sts/STSService"), null, null),
                  null, null, null))
            .acquireToken(USER, PASSWORD, new TokenSpec.Builder(600).createTokenSpec()));
      EndpointInstanceSettings settings = new EndpointInstanceSettings();
      settings.setSolutionUserName(USER);
      parent.getBeanFactory().registerSingleton("vimServiceUri", URI.create(base + "/sdk"));
      parent.getBeanFactory().registerSingleton("vlsiClientConfig", HttpClientConfiguration.Factory.newInstance());
      parent.getBeanFactory().registerSingleton("endpointInstanceSettings", settings);
      parent.getBeanFactory().registerSingleton("samlTokenHolder", token);
      parent.refresh();
      shim = new ClassPathXmlApplicationContext(new String[] { "vcentershim.xml", "vcentershim-spbm.xml" }, parent);
      provider = shim.getBean("shimLocalProvider", ApiProvider.class);
      session = (char[]) invoke(SecurityContextFactory.createUserPassSecurityContext(USER, PASSWORD.toCharArray()),
            "com.vmware.cis.session", "create", new StructValue("operation-input"), char[].class);
   }

   /**
    * Calls an operation with its input structure written in JSON ({@code DataValueJson}'s form);
    * returns its result as {@code resultType} (as JSON when that is null) or throws its error as
    * the binding's error class.
    */
   public Object call(String service, String operation, Type resultType, String input) {
      return invoke(SecurityContextFactory.createSessionSecurityContext(session), "com.vmware.vcenter." + service,
            operation, (StructValue) DataValueJson.fromJson(input.replace('\'', '"')), resultType);
   }

   private Object invoke(ExecutionContext.SecurityContext security, String service, String operation,
         StructValue input, Type resultType) {
      CompletableFuture<MethodResult> answer = new CompletableFuture<>();
      // the session also goes as the endpoint's session id, which the shim passes to the data service
      ExecutionContext.ApplicationData data = new ExecutionContext.ApplicationData(session == null
            ? Collections.emptyMap() : Collections.singletonMap("vmwareSessionId", new String(session)));
      provider.invoke(service, operation, input, new ExecutionContext(data, security),
            new AsyncHandle<MethodResult>() {
               @Override
               public void updateProgress(DataValue progress) {
               }

               @Override
               public void setResult(MethodResult result) {
                  answer.complete(result);
               }

               @Override
               public void setError(RuntimeException error) {
                  answer.completeExceptionally(error);
               }
            });
      MethodResult result;
      try {
         result = answer.get(30, TimeUnit.SECONDS);
      } catch (ExecutionException e) {
         throw (RuntimeException) e.getCause();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
      if (!result.success()) {
         throw (RuntimeException) CONVERTER.convertToJava(result.getError(), RuntimeException.class);
      }
      if (resultType == null) {
         return result.getOutput() == null ? null : DataValueJson.toJson(result.getOutput());
      }
      return resultType == Void.class ? null : CONVERTER.convertToJava(result.getOutput(), resultType);
   }

   @Override
   public void close() throws Exception {
      shim.close();
      parent.close();
      server.stop();
   }
}
