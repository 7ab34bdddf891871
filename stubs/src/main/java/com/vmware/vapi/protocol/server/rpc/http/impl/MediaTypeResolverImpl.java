/* Stand-in for the maker's API runtime (JSON-RPC protocol): only what this project calls. */
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.internal.protocol.common.json.JsonRpc;
import com.vmware.vapi.protocol.server.msg.json.JsonServerConnection;
import com.vmware.vapi.protocol.server.rpc.http.MediaTypeResolver;

import java.util.Locale;

public class MediaTypeResolverImpl implements MediaTypeResolver {

   private final JsonServerConnection jsonConnection;

   private MediaTypeResolverImpl(JsonServerConnection jsonConnection) {
      this.jsonConnection = jsonConnection;
   }

   /**
    * A resolver that serves JSON ({@code application/json}, any parameters) only.
    */
   public static MediaTypeResolver newJsonResolver(JsonServerConnection connection) {
      return new MediaTypeResolverImpl(connection);
   }

   @Override
   public JsonServerConnection resolve(String contentType) {
      if (contentType == null) {
         return null;
      }
      String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
      return JsonRpc.CONTENT_TYPE.equals(mediaType) ? jsonConnection : null;
   }
}
