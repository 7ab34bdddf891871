package com.vmware.vapi.endpoint.session.impl;

import com.vmware.vapi.endpoint.session.TokenCompressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip compression for tokens
 */
public class GZipTokenCompressor implements TokenCompressor {

    @Override
    public byte[] compact(String token) {
        try {
            // Both directions use UTF-8, so compact followed by expand returns the original
            // string.
            return compress(token);
        } catch (IOException ex) {
            throw new RuntimeException("Failed to compress SAML token", ex);
        }
    }

    @Override
    public String expand(Object serialized) {
        // null is not an instance of byte[], so expanding a token that was never cached throws
        // IllegalArgumentException here.
        if (!(serialized instanceof byte[])) {
            throw new IllegalArgumentException("Invalid serialized token. Expecting byte[]");
        }
        try {
            return decompress(serialized);
        } catch (IOException ex) {
            throw new IllegalArgumentException("Failed to decompress SAML token", ex);
        }
    }

    private static byte[] compress(String xml) throws IOException {
        // convert to ByteBuffer
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(xml);
        // serialize the encoded data
        return serializeGZip(buffer);
    }

    private static String decompress(Object serialized) throws IOException {
        ByteBuffer buffer = deSerializeGZip((byte[]) serialized);
        String xml = StandardCharsets.UTF_8.decode(buffer).toString();
        return xml;
    }

    /**
     * Takes a ByteBuffer and serializes it into GZIP format
     *
     * @param buffer ByteBuffer to be serialized
     * @return byte array containing the serialized ByteBuffer
     * @throws java.io.IOException
     */
    static byte[] serializeGZip(ByteBuffer buffer) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream zos = new GZIPOutputStream(baos);
        // Copy only the remaining bytes, because the encoder's backing array can be longer than
        // its content.
        byte [] array = new byte[buffer.remaining()];
        buffer.get(array);
        zos.write(array);
        // Closing writes the gzip trailer. Reading baos before this would give a truncated stream.
        zos.close();
        return baos.toByteArray();
    }

    /**
     * This takes a serialized GZIP stream and returns unserialized ByteBuffer
     *
     * @param bytes serialized GZIP stream
     * @return ByteBuffer containing unserialized ByteBuffer
     * @throws java.io.IOException
     */
    static ByteBuffer deSerializeGZip(byte[] bytes) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais =
                new ByteArrayInputStream(bytes);
        GZIPInputStream zis = new GZIPInputStream(bais);
        // 50000 is only the chunk size. The loop reads until -1, so larger tokens are still read
        // in full.
        byte []tmpBuffer = new byte[50000];
        int n;
        while ((n = zis.read(tmpBuffer)) >= 0) {
            baos.write(tmpBuffer, 0, n);
        }
        zis.close();
        return ByteBuffer.wrap(baos.toByteArray());
    }
}
