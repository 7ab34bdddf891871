/*
 * An EndpointException with an optional message and no further fields or behaviour.
 */
package com.vmware.vapi.endpoint.common;

public class UnacceptableResponseException extends EndpointException {
	private static final long serialVersionUID = 1L;

	public UnacceptableResponseException() {
        super();
    }

    public UnacceptableResponseException(String message) {
       super(message);
    }
}
