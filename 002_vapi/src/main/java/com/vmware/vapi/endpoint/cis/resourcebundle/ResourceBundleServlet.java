/*
 * Streams one file from disk as a downloadable attachment in answer to GET requests. The
 * constructor resolves the Spring resource to an absolute file once. Each doGet then sets the
 * content type, disposition and length headers from that file and copies its bytes to the response
 * in 16 KiB chunks. Any failure is logged and rethrown as a ServletException.
 */
package com.vmware.vapi.endpoint.cis.resourcebundle;

import com.vmware.vapi.endpoint.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;

/**
 * Servlet for streaming local resources.
 *
 */
public class ResourceBundleServlet extends HttpServlet {

   private static final long serialVersionUID = 1L;

   private static final Logger LOGGER = Logger.get(ResourceBundleServlet.class);

   private final File file;

   /**
    * Create new servlet that is able to stream the file from {@code resource}
    *
    * @param resource
    * @throws IOException
    */
   public ResourceBundleServlet(final Resource resource) throws IOException {
      // resource.getFile() throws IOException when the resource has no file system path, so a bad
      // resource fails here at construction rather than on the first request.
      this.file = new File(resource.getFile().getAbsolutePath());
   }

   @Override
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
      try {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("doGet: Entering (%s)", req.getRequestURI()));
         }

         resp.setContentType("application/jar");
         resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
         // The length is read from the file on every request, so it reflects the file as it is
         // now; File.length gives 0 for a missing file.
         resp.setHeader("Content-Length", String.valueOf(file.length()));

         ServletOutputStream sOut = resp.getOutputStream();

         // The headers are set before anything is written because they can no longer change once
         // the response is committed. Closing bos at the end of this block flushes the last
         // buffered bytes and also closes the servlet output stream.
         try (InputStream in = new FileInputStream(file);
              BufferedInputStream bis = new BufferedInputStream(in);
              BufferedOutputStream bos = new BufferedOutputStream(sOut)) {

            byte[] buff = new byte[16 * 1024];
            int bytesRead;

            while(-1 != (bytesRead = bis.read(buff, 0, buff.length))) {
               bos.write(buff, 0, bytesRead);
            }
         }

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("doGet: Leaving (%s)", req.getRequestURI()));
         }
      } catch (Exception e) {
         LOGGER.error("doGet: Failed to stream data", e);
         throw new ServletException(e);
      }
   }
}
