package com.vmware.vapi.endpoint.session;

/*
 * A token compressor can compact tokens to special objects and can look the
 * tokens up again from those objects.
 */
public interface TokenCompressor {

    /**
     * Takes a String token and returns an object which represents the token but is more compact in representation
     *
     * @param token The token string to be compressed
     * @return The object that can be used to retrieve the actual string at a later point of time
     */
    Object compact(String token);

    /**
     * Takes a compacted token as input and retrieves the actual token
     *
     * @param compressedToken
     * @return the actual token
     */
    String expand(Object compressedToken);

}
