/* Stand-in for the maker's vmomi client library: only what this project calls. */
package com.vmware.vim.vmomi.client.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * One call on a stub, as the client sends it. Wire format (the management-server stand-in serves
 * it):
 * <ul>
 * <li>Request: {@code POST} to the client's URI (e.g. {@code http://localhost:80/sdk}),
 * {@code Content-Type: application/x-java-serialized-object}, body = this object written with
 * {@link java.io.ObjectOutputStream}. {@link #method} is the Java method name of the binding
 * interface ({@code powerOn}, {@code getContent}, {@code retrieveContents}...); property getters
 * ({@code getXxx()} without arguments) are sent the same way, and the server reads the property.
 * {@link #args} are the call's arguments without the trailing {@code Future} of the asynchronous
 * form. When the client holds a session, the request carries
 * {@code Cookie: vmware_soap_session=<id>}.</li>
 * <li>Response: status 200 and body = the result written with {@link java.io.ObjectOutputStream}
 * ({@code null} for void methods). A fault is status 200 with the header {@code X-Fault: true}
 * and body = the serialized {@link Throwable} (a {@code MethodFault}); the client throws it (sync
 * form) or sets it on the call's {@code Future} (async form). Any other status fails the call with
 * {@code UnexpectedStatusCodeException}.</li>
 * <li>Session: an answer with {@code Set-Cookie: vmware_soap_session=<id>} (the login) sets the
 * client's session; later calls send it back.</li>
 * </ul>
 */
public class StubCall implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Managed-object type of the stub's reference, e.g. "VirtualMachine". */
   public String type;
   /** Managed-object id of the stub's reference, e.g. "vm-42". */
   public String id;
   /** The Java method name called. */
   public String method;
   /** The arguments, without the trailing Future. */
   public Object[] args;
   /**
    * The SAML token (its XML) of the stub's request context, when it has sign info; the server
    * logs in by token with it ({@code loginByToken}).
    */
   public String token;
   /** The other entries of the request context, e.g. "vcSessionCookie" for the policy API. */
   public Map<String, Object> context;

   @Override
   public String toString() {
      return type + ":" + id + "." + method + Arrays.toString(args);
   }
}
