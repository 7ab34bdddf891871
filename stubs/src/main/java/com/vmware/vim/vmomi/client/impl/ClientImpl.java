/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.impl;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.ClientConfiguration;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vim.vmomi.client.exception.RemoteException;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** The client: stubs are proxies, each call one HTTP request in the format of {@link StubCall}. */
public class ClientImpl implements Client, ProtocolBinding {
   static final String SESSION_COOKIE = "vmware_soap_session";
   static final String FAULT_HEADER = "X-Fault";

   /**
    * Runs the asynchronous calls, each on its own thread while it waits for the answer; the
    * configured executor is left to the caller's own work, so a caller waiting on a Future in it
    * cannot block the call's completion.
    */
   private static final ExecutorService CALL_EXECUTOR = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "vmomi-client");
      t.setDaemon(true);
      return t;
   });

   private final URI uri;
   private final ClientConfiguration config;
   private volatile Session session;
   private volatile boolean shutdown;

   public ClientImpl(URI uri, ClientConfiguration config) {
      this.uri = uri;
      this.config = config;
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference ref) {
      // the stub is of the reference's own type where that is a sub-type of the one asked for
      Class<?> stubType = type;
      try {
         Class<?> refType = Class.forName(type.getPackage().getName() + "." + ref.getType(), false,
               type.getClassLoader());
         stubType = type.isAssignableFrom(refType) ? refType : type;
      } catch (ClassNotFoundException e) {
         // a type of another package: the one asked for
      }
      Object proxy = Proxy.newProxyInstance(type.getClassLoader(),
            new Class<?>[] { stubType, Stub.class }, new StubHandler(ref));
      return type.cast(proxy);
   }

   @Override
   public <T extends ManagedObject> T createStub(Class<T> type, String moId) {
      wsdlName name = type.getAnnotation(wsdlName.class);
      return createStub(type, new ManagedObjectReference(name != null ? name.value() : type.getSimpleName(), moId));
   }

   @Override
   public ProtocolBinding getBinding() {
      return this;
   }

   @Override
   public void shutdown() {
      shutdown = true;
   }

   @Override
   public URI getEndpointUri() {
      return uri;
   }

   @Override
   public Session getSession() {
      return session;
   }

   @Override
   public void setSession(Session session) {
      this.session = session;
   }

   @Override
   public Session createSession(String id) {
      return () -> id;
   }

   /** Answers the stub methods itself and sends every other call to the server. */
   private class StubHandler implements InvocationHandler {
      private final ManagedObjectReference ref;
      private volatile RequestContext requestContext;

      StubHandler(ManagedObjectReference ref) {
         this.ref = ref;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         switch (method.getName()) {
         case "_getRef":
            return ref;
         case "_getRequestContext":
            return requestContext;
         case "_setRequestContext":
            requestContext = (RequestContext) args[0];
            return null;
         case "equals":
            return proxy == args[0];
         case "hashCode":
            return System.identityHashCode(proxy);
         case "toString":
            return "Stub(" + ref.getType() + ":" + ref.getValue() + ")";
         default:
            break;
         }
         Object[] callArgs = args == null ? new Object[0] : args;
         Class<?>[] types = method.getParameterTypes();
         if (types.length > 0 && Future.class.isAssignableFrom(types[types.length - 1])) {
            @SuppressWarnings("unchecked")
            Future<Object> future = (Future<Object>) callArgs[callArgs.length - 1];
            StubCall call = newCall(method, Arrays.copyOf(callArgs, callArgs.length - 1));
            CALL_EXECUTOR.execute(() -> {
               try {
                  future.set(send(call));
               } catch (Exception e) {
                  future.setException(e);
               } catch (Throwable t) {
                  future.setException(new RemoteException(t.toString(), t));
               }
            });
            return null;
         }
         return send(newCall(method, callArgs));
      }

      private StubCall newCall(Method method, Object[] args) {
         StubCall call = new StubCall();
         call.type = ref.getType();
         call.id = ref.getValue();
         call.method = method.getName();
         call.args = args;
         RequestContext context = requestContext();
         if (context != null) {
            // Only the token's XML is sent and the sign info's private key is never used, so no
            // request is signed, unlike the vmomi library, which signs each request with that
            // holder-of-key key.
            if (context.getSignInfo() != null && context.getSignInfo().getSamlToken() != null) {
               call.token = context.getSignInfo().getSamlToken().toXml();
            }
            call.context = new HashMap<>(context);
         }
         // the operation the calling thread works for (its logging context's opId) is the call's
         // activation id, by which the server's tasks are found
         String opId = org.slf4j.MDC.get("opId");
         if (opId != null) {
            if (call.context == null) {
               call.context = new HashMap<>();
            }
            call.context.putIfAbsent("activationId", opId);
         }
         return call;
      }

      private RequestContext requestContext() {
         if (requestContext != null || !(config instanceof HttpClientConfiguration)) {
            return requestContext;
         }
         HttpClientConfiguration httpConfig = (HttpClientConfiguration) config;
         if (httpConfig.getRequestContextProvider() != null) {
            return httpConfig.getRequestContextProvider().getRequestContext(new InvocationContext() {
            });
         }
         return httpConfig.getRequestContext();
      }
   }

   /**
    * Sends one call and returns its result, or throws its fault. The SSO and lookup client
    * stand-ins send their calls through here too.
    */
   public Object send(StubCall call) throws Throwable {
      if (shutdown) {
         throw new IllegalStateException("Client is shut down");
      }
      Object answer;
      boolean fault;
      try {
         HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
         configureTls(conn);
         conn.setRequestMethod("POST");
         conn.setDoOutput(true);
         conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
         Session current = session;
         if (current != null) {
            conn.setRequestProperty("Cookie", SESSION_COOKIE + "=" + current.getId());
         }
         // The body is the StubCall written as a serialized Java object, where the vmomi library
         // sends a SOAP envelope in XML, so only a server that reads this format can answer.
         try (OutputStream out = conn.getOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(call);
         }
         int status = conn.getResponseCode();
         if (status != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new UnexpectedStatusCodeException(status);
         }
         readSessionCookie(conn.getHeaderFields());
         // A fault is known here by the X-Fault header on a 200 answer, not by a SOAP fault in the
         // body as the library expects, and its body is deserialized and thrown as it stands.
         fault = "true".equalsIgnoreCase(conn.getHeaderField(FAULT_HEADER));
         try (InputStream in = conn.getInputStream(); ObjectInputStream ois = new ObjectInputStream(in)) {
            answer = ois.readObject();
         }
      } catch (IOException | ClassNotFoundException e) {
         throw new RemoteException("Call " + call + " to " + uri + " failed: " + e, e);
      }
      if (fault) {
         throw (Throwable) answer;
      }
      return answer;
   }

   private void readSessionCookie(Map<String, List<String>> headers) {
      for (Map.Entry<String, List<String>> header : headers.entrySet()) {
         if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
            continue;
         }
         for (String cookie : header.getValue()) {
            String pair = cookie.split(";", 2)[0].trim();
            if (pair.startsWith(SESSION_COOKIE + "=")) {
               session = createSession(pair.substring(SESSION_COOKIE.length() + 1));
            }
         }
      }
   }

   /** Trusts the configured trust store on https connections. */
   private void configureTls(HttpURLConnection conn) throws IOException {
      if (!(conn instanceof HttpsURLConnection) || !(config instanceof HttpClientConfiguration)) {
         return;
      }
      HttpConfiguration httpConfig = ((HttpClientConfiguration) config).getHttpConfiguration();
      KeyStore trustStore = httpConfig != null ? httpConfig.getTrustStore() : null;
      if (trustStore == null) {
         return;
      }
      try {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init(trustStore);
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, tmf.getTrustManagers(), null);
         ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
      } catch (GeneralSecurityException e) {
         throw new IOException(e);
      }
   }
}
