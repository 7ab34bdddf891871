package com.vmware.vapi.rest.configuration;

import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.rest.security.SecurityContextParser;
import com.vmware.vapi.rest.security.SecurityContextParsersFactory;

import java.util.List;

/**
 * {@link SecurityContextParsersFactory} implementation for REST-specific
 * APIs. It creates instances of list of parsers based on the operation for
 * the login API since in this case no authentication-related information is
 * expected.
 *
 */
public class RestSecurityContextParsersFactory implements SecurityContextParsersFactory {

    private static final String SESSION_MANAGER_API_ENDPOINT = "com.vmware.cis.session";
    private static final String METHOD_LOGIN = "create";

    /**
     * The login operation is "create" on the session interface; it alone is served by the login
     * parser list.
     */
    private static final MethodIdentifier METHOD_IDENTIFIER_LOGIN =
            new MethodIdentifier(new InterfaceIdentifier(SESSION_MANAGER_API_ENDPOINT), METHOD_LOGIN);

    private final List<SecurityContextParser> securityContextParserLogin;
    private final List<SecurityContextParser> securityContextParserNonLogin;

    /**
     * Constructor.
     *
     * @param securityContextParserLogin List of {@link SecurityContextParser}s
     * for the login operation.
     * @param securityContextParserNonLogin List of {@link SecurityContextParser}s
     * for all operations other than the login one.
     */
    public RestSecurityContextParsersFactory(
            List<SecurityContextParser> securityContextParserLogin,
            List<SecurityContextParser> securityContextParserNonLogin) {
        this.securityContextParserLogin = securityContextParserLogin;
        this.securityContextParserNonLogin = securityContextParserNonLogin;
    }

    @Override
    public List<SecurityContextParser> create(MethodIdentifier methodIdentifier) {
        // Only an exactly equal identifier gets the login parsers. Every other operation,
        // including other session methods, gets the non-login list. Both lists are the same
        // instances passed to the constructor, not copies.
        if (METHOD_IDENTIFIER_LOGIN.equals(methodIdentifier)) {
            return securityContextParserLogin;
        }

        return securityContextParserNonLogin;
    }

}
