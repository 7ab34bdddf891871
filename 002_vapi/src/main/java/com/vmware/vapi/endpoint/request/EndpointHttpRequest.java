/*
 * Buffers the wrapped request's body so it can be read more than once. The first getInputStream
 * call drains the container stream into httpBody, and every call returns a new stream that starts
 * at byte 0 of that buffer. The servlet path is captured when the wrapper is built and returned
 * from then on. clearBody drops the buffer: streams created afterwards read as empty, while
 * streams already handed out keep their own reference.
 */
package com.vmware.vapi.endpoint.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * HttpServletRequest wrapper that reads the http body to allow for modifications.
 */
public class EndpointHttpRequest extends HttpServletRequestWrapper {
   byte[] httpBody;
   /**
    * Set before reading so the container stream is drained at most once, even after clearBody.
    */
   boolean initialized = false;
   String servletPath;

   public EndpointHttpRequest(HttpServletRequest request) {
      super(request);
      servletPath = request.getServletPath();
   }

   void readHttpBody(InputStream is) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[32768];

      while (true) {
         int read = is.read(buffer);
         if (read == -1) {
            break;
         }

         baos.write(buffer, 0, read);
      }

      httpBody = baos.toByteArray();
   }

   @Override
   public ServletInputStream getInputStream() throws IOException {
      if (!initialized) {
         initialized = true;
         readHttpBody(super.getInputStream());
      }
      return new ServletInputStream() {
         byte buf[] = httpBody;
         int pos = 0;
         int count = (buf == null) ? 0 : buf.length;

         @Override
         public int read() throws IOException {
            if (buf == null) {
               return -1;
            }
            // Masking maps a stored 0xFF byte (-1 as a Java byte) to 255, so only the end of the
            // buffer yields -1.
            if (pos < count) {
               // In java byte is signed while -1 means EOF.
               return (buf[pos++] & 0xFF);
            } else {
               buf = null; // Ensure EOF at next call.
               return -1;
            }
         }

         @Override
         public boolean isReady() {
            return false;
         }

         @Override
         public boolean isFinished() {
            return false;
         }

         @Override
         public void setReadListener(ReadListener readListener) {
         }
      };
   }

   @Override
   public String getServletPath() {
      return servletPath;
   }

   public void clearBody() {
      httpBody = null;
   }

}
