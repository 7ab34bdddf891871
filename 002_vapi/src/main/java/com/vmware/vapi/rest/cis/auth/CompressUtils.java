package com.vmware.vapi.rest.cis.auth;

import com.vmware.vapi.endpoint.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class CompressUtils {

   private static final String UTF8 = "UTF-8";

   private static final Charset UTF8_CHARS = Charset.forName(UTF8);
   private static final Logger LOGGER = Logger.get(CompressUtils.class);

   private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;


   /** 
    * Assume the given input is String and get the compressed version of it. 
    * The input must not be null.
    * @param input the string to compress
    * @return the gzip-compressed, base64-encoded string
    */
   public String compress(String input) {
      try { 
         // Compress the bytes 
         ByteArrayOutputStream out = new ByteArrayOutputStream(); 
         GZIPOutputStream gzip = new GZIPOutputStream(out); 
         gzip.write(input.getBytes(UTF8_CHARS));
         // close() must come before toByteArray(), because it writes the gzip trailer. Without it
         // the output is truncated and cannot be decompressed.
         gzip.close(); 
         return Base64.encodeBase64String(out.toByteArray());
      } catch (IOException e) {
         LOGGER.error(e, "Error compressing the string.");
         throw new RuntimeException(e); 
      }
   }

   /**
    * Assume the input is compressed in (utf8,base64,gzip) order and 
    * decompress it. The given input may be null or blank - it will be
    * returned immediately.
    * @param input the compressed string
    * @return the decompressed string
    */
   public String decompress(String input) {
      if (StringUtils.isBlank(input)) {
         return input;
      }
      GZIPInputStream gis = null;
      try {
         byte[] decoded = Base64.decodeBase64(input.getBytes(UTF8_CHARS));
         ByteArrayInputStream bis = new ByteArrayInputStream(decoded);
         gis = new GZIPInputStream(bis);
         Reader in = new InputStreamReader(gis, UTF8);
         BufferedReader bf = new BufferedReader(in);
         return toString(bf); 
      } catch (UnsupportedEncodingException e) {
         LOGGER.error(e, "Unexpected error while decompressing the input.");
         throw new RuntimeException(e);
      } catch (IOException e) {
         LOGGER.error(e, "Unexpected error while decompressing the input.");
         throw new RuntimeException(e);
      } finally {
         if (gis != null) {
            try {
               gis.close();
            } catch (IOException e) {
               LOGGER.error(e, "Error closing the decompression stream.");
            }
         }
      }
   }

   /**
    * Copies in chunks of up to 4096 chars until read() returns -1. The returned count is the total
    * number of chars copied.
    */
   private static int copy(Reader input, Writer output) throws IOException {
      char[] buffer = new char[DEFAULT_BUFFER_SIZE];
      int count = 0;
      int n = 0;
      while (-1 != (n = input.read(buffer))) {
         output.write(buffer, 0, n);
         count += n;
      }
      return count;
   }

   private static String toString(Reader input) throws IOException {
      StringWriter sw = new StringWriter();
      copy(input, sw);
      return sw.toString();
   }
}
