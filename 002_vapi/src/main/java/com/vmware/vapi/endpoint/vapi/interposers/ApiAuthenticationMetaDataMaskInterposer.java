/*
 * Wraps the result handle of calls to the authentication metadata services so that successful
 * outputs are changed in place before the caller sees them. interpose picks the rewrite from the
 * fully qualified method name. Component info descends into package info, package info into
 * service info, and service info into operation info. At each level the "schemes" list is
 * filtered: a set session_manager is pointed at com.vmware.cis.session, sessionless bearer and
 * user_pass entries are dropped, and the session-aware entry is appended when a hok or user_pass
 * entry was seen. The create operation of com.vmware.cis.session instead gets a fixed list of the
 * three sessionless schemes.
 */
package com.vmware.vapi.endpoint.vapi.interposers;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.AsyncHandle;
import com.vmware.vapi.core.DecoratorApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.endpoint.log.Logger;
import com.vmware.vapi.metadata.authentication.AuthenticationInfo;
import com.vmware.vapi.util.async.DecoratorAsyncHandle;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Interposer for processing the VAPI Authentication metadata returned
 * from the provider in order to correctly filter the returned
 * authentication schemes for use with the vAPI endpoint.
 *
 * Any set session_manager interface identifier is rewritten to
 * com.vmware.cis.session in order for the endpoint flow to work correctly.
 *
 * The create operation from the com.vmware.cis.session interface gets
 * rewritten metadata so that only the session-less authentication schemes
 * are listed - saml_hok_token, saml_bearer_token and user_pass.
 */
public class ApiAuthenticationMetaDataMaskInterposer extends DecoratorApiProvider {
    /**
     * Field of the operation.get input struct that names the operation whose info is returned.
     */
    private static final String OPERATION_ID = "operation_id";

    /**
     * Field of the operation.get and service.get input structs that names the service whose info
     * is returned.
     */
    private static final String SERVICE_ID = "service_id";

    /* The logger that will be used to log invocations */
    private static final Logger LOGGER = Logger.get(ApiAuthenticationMetaDataMaskInterposer.class);

    /**
     * Struct name given to every synthesized scheme entry; narrowStructOfType does not check
     * scheme entries, but the equals comparisons against the templates below take it into account.
     */
    private static final String AUTHENTICATION_INFO_CLASS =
            "com.vmware.vapi.metadata.authentication.authentication_info";

    private static final String SCHEME_TYPE_FIELD = "scheme_type";

    private static final String SCHEME_FIELD = "scheme";

    private static final String SESSION_MANAGER_FIELD = "session_manager";

    private static final String SESSION_MANAGER_API_ENDPOINT = "com.vmware.cis.session";

    private static final String METHOD_LOGIN = "create";

    public static final String METHOD_OPERATION_GET =
            "com.vmware.vapi.metadata.authentication.service.operation.get";

    public static final String METHOD_SERVICE_GET =
            "com.vmware.vapi.metadata.authentication.service.get";

    public static final String METHOD_PACKAGE_GET =
            "com.vmware.vapi.metadata.authentication.package.get";

    public static final String METHOD_COMPONENT_GET =
            "com.vmware.vapi.metadata.authentication.component.get";


    private static final String FIELD_SCHEMES = "schemes";

    private static final String FIELD_INFO = "info";

    /**
     * Session-aware entry whose session_manager is com.vmware.cis.session, appended to a filtered
     * list when a hok or user_pass sessionless scheme was present.
     */
    private final StructValue sessionFullAuthInfo =
            new StructValue(AUTHENTICATION_INFO_CLASS);

    /**
     * Sessionless saml_hok_token template, kept by the filter and also used as the first entry of
     * the login list.
     */
    private final StructValue sessionLessAuthInfo;

    /**
     * Sessionless saml_bearer_token template; entries equal to it are dropped from filtered lists.
     */
    private final StructValue sessionLessBearerAuthInfo;

    /**
     * Sessionless user_pass template; entries equal to it trigger the session entry and are then
     * dropped.
     */
    private final StructValue sessionLessUserPassAuthInfo;

    /**
     * Built once in the constructor, and the same ListValue instance is set as "schemes" on every
     * login operation_info that is rewritten.
     */
    private final ListValue loginAuthInfoList;

    /* key value map type's key field */
    public static final String MAP_TYPE_ENTRY_KEY_FIELD = "key";

    /* key value map type's value field */
    public static final String MAP_TYPE_ENTRY_VALUE_FIELD = "value";

    /**
     * {@inheritDoc DecoratorApiProvider#DecoratorApiProvider(ApiProvider)}
     */
    public ApiAuthenticationMetaDataMaskInterposer(
            ApiProvider apiProvider) {
        super(apiProvider);
        this.sessionFullAuthInfo.setField(
                SCHEME_TYPE_FIELD, AuthenticationInfo.SchemeType.SESSION_AWARE.name());
        this.sessionFullAuthInfo.setOptionalField(
                SESSION_MANAGER_FIELD, SESSION_MANAGER_API_ENDPOINT);
        this.sessionFullAuthInfo.setField(
                SCHEME_FIELD, "com.vmware.vapi.std.security.session_id");
        this.sessionLessAuthInfo = new StructValue(AUTHENTICATION_INFO_CLASS);
        this.sessionLessAuthInfo.setField(
                SCHEME_TYPE_FIELD, AuthenticationInfo.SchemeType.SESSIONLESS.name());
        this.sessionLessAuthInfo.setField(
                SCHEME_FIELD, "com.vmware.vapi.std.security.saml_hok_token");
        // An unset optional marks these templates as having no session manager, which
        // rewriteSessionManagerField leaves alone, since it only changes set optionals.
        this.sessionLessAuthInfo.setField(
                SESSION_MANAGER_FIELD, new OptionalValue());
        this.sessionLessBearerAuthInfo = new StructValue(AUTHENTICATION_INFO_CLASS);
        this.sessionLessBearerAuthInfo.setField(
                SCHEME_TYPE_FIELD, AuthenticationInfo.SchemeType.SESSIONLESS.name());
        this.sessionLessBearerAuthInfo.setField(
                SCHEME_FIELD, "com.vmware.vapi.std.security.saml_bearer_token");
        this.sessionLessBearerAuthInfo.setField(
                SESSION_MANAGER_FIELD, new OptionalValue());
        this.sessionLessUserPassAuthInfo = new StructValue(AUTHENTICATION_INFO_CLASS);
        this.sessionLessUserPassAuthInfo.setField(
                SCHEME_TYPE_FIELD, AuthenticationInfo.SchemeType.SESSIONLESS.name());
        this.sessionLessUserPassAuthInfo.setField(
                SCHEME_FIELD, "com.vmware.vapi.std.security.user_pass");
        this.sessionLessUserPassAuthInfo.setField(
                SESSION_MANAGER_FIELD, new OptionalValue());
        this.loginAuthInfoList = new ListValue();
        // Order of the login list: hok token, bearer token, user/password.
        this.loginAuthInfoList.addAll(Arrays.asList(new StructValue[] {
            this.sessionLessAuthInfo,
            this.sessionLessBearerAuthInfo,
            this.sessionLessUserPassAuthInfo
        }));
    }

    /**
     * {@inheritDoc DecoratorApiProvider#invoke(String, String, DataValue,
     * ExecutionContext, AsyncHandle)}
     */
    @Override
    public void invoke(String serviceId, String operationId,
                       DataValue input, ExecutionContext ctx,
                       AsyncHandle<MethodResult> asyncHandle) {
        // Captured for the wrapped handle, whose setResult needs the fully qualified name to
        // compare against the METHOD_* constants.
        final MethodIdentifier methodIdentifier = new MethodIdentifier(
                        new InterfaceIdentifier(serviceId),
                        operationId);
        final DataValue apiInput = input;
        AsyncHandle<MethodResult> decoratorAsyncHandle = asyncHandle;
        // Only the authentication metadata services get a wrapping handle; every other call keeps
        // the caller's handle and passes through untouched.
        if (serviceId.startsWith("com.vmware.vapi.metadata.authentication")) {
            decoratorAsyncHandle = new DecoratorAsyncHandle<MethodResult>(asyncHandle) {
                @Override
                public void setResult(MethodResult result) {
                    // The output is changed in place first, so the decorated handle receives the
                    // rewritten result object.
                    interpose(
                            methodIdentifier.getFullyQualifiedName(),
                            result,
                            apiInput);
                    decorated.setResult(result);
                }
            };
        }
        decoratedProvider.invoke(serviceId, operationId, input, ctx, decoratorAsyncHandle);
    }

    /**
     * Change the authentication information that is supported by the API
     * provider so it can be used by the API endpoint.
     *
     * @param methodIdentifier fully qualified name of the invoked method
     * @param methodResult the result that will be returned to the client
     * @param apiInput the input of the invoked method
     */
    void interpose(String methodIdentifier, MethodResult methodResult, DataValue apiInput) {
        LOGGER.trace("Interposing result of method {0}", methodIdentifier);
        // Error results are forwarded unchanged, and so are successful results of methods other
        // than the four gets.
        if (methodResult.success()) {
            DataValue output = methodResult.getOutput();
            if (METHOD_OPERATION_GET.equals(methodIdentifier)) {
                // The input struct is accepted under any name; its service_id and operation_id
                // decide whether this is the session create operation.
                StructValue params = narrowStructOfType(apiInput, null);
                if (params != null) {
                    String serviceName = getStringFieldOrNull(params, SERVICE_ID);
                    String operationName = getStringFieldOrNull(params, OPERATION_ID);
                    fixOperationInfo(output, serviceName, operationName);
                }
            } else if (METHOD_SERVICE_GET.equals(methodIdentifier)) {
                StructValue params = narrowStructOfType(apiInput, null);
                if (params != null) {
                    String serviceName = getStringFieldOrNull(params, SERVICE_ID);
                    fixServiceInfo(output, serviceName);
                }
            } else if (METHOD_PACKAGE_GET.equals(methodIdentifier)) {
                // Package and component gets have no service name in their input; fixPackageInfo
                // takes service names from the keys of the map entries instead.
                fixPackageInfo(output);
            } else if (METHOD_COMPONENT_GET.equals(methodIdentifier)) {
                fixComponentInfo(output);
            }
        }
    }

    /**
     * Expects component_data whose "info" is component_info; each "packages" element is a
     * key/value entry whose value is handed to fixPackageInfo.
     */
    private void fixComponentInfo(DataValue output) {
        final String TYPE_COMPONENT_DATA =
                "com.vmware.vapi.metadata.authentication.component_data";
        final String TYPE_COMPONENT_INFO =
                "com.vmware.vapi.metadata.authentication.component_info";
        final String FIELD_PACKAGES = "packages";
        StructValue componentData = narrowStructOfType(output, TYPE_COMPONENT_DATA);
        StructValue componentInfo = narrowStructOfType(componentData.getField(FIELD_INFO), TYPE_COMPONENT_INFO);
        for (DataValue dv : getListField(componentInfo,FIELD_PACKAGES)) {
            StructValue data = narrowStructOfType(dv, null);
            fixPackageInfo(getFieldOrNull(data, MAP_TYPE_ENTRY_VALUE_FIELD));
        }
    }

    /**
     * Rewrites the package's own schemes, then treats each "services" element as an entry whose
     * key is the service name and whose value is that service's info.
     */
    private void fixPackageInfo(DataValue output) {
        final String TYPE_PACKAGE_INFO = "com.vmware.vapi.metadata.authentication.package_info";
        final String FIELD_SERVICES = "services";
        StructValue packageInfo =
                rewriteNonEmptyListFieldInStructOfType(output, TYPE_PACKAGE_INFO);
        for (DataValue dv : getListField(packageInfo, FIELD_SERVICES)) {
            StructValue data = narrowStructOfType(dv, null);
            fixServiceInfo(
                    getFieldOrNull(data, MAP_TYPE_ENTRY_VALUE_FIELD),
                    getStringFieldOrNull(data, MAP_TYPE_ENTRY_KEY_FIELD));
        }
    }

    /**
     * Rewrites the service's own schemes, then passes each operation entry's value on with the
     * service name and the entry key as the operation name.
     */
    private void fixServiceInfo(DataValue output, String serviceName) {
        final String TYPE_SERVICE_INFO = "com.vmware.vapi.metadata.authentication.service_info";
        final String FIELD_OPERATIONS = "operations";
        StructValue serviceInfo =
                rewriteNonEmptyListFieldInStructOfType(output, TYPE_SERVICE_INFO);
        for (DataValue dv : getListField(serviceInfo, FIELD_OPERATIONS)) {
            StructValue data = narrowStructOfType(dv, null);
            String operationName = getStringFieldOrNull(data, MAP_TYPE_ENTRY_KEY_FIELD);
            fixOperationInfo(
                    getFieldOrNull(data, MAP_TYPE_ENTRY_VALUE_FIELD),
                    serviceName,
                    operationName);
        }
    }

    /**
     * Example: service "com.vmware.cis.session" with operation "create" gets the fixed login list;
     * the same service with "delete", or a null name from a missing input field, goes through the
     * normal filter.
     */
    private void fixOperationInfo(DataValue output, String serviceName, String operationName) {
        final String TYPE_OPERATION_INFO = "com.vmware.vapi.metadata.authentication.operation_info";
        if (SESSION_MANAGER_API_ENDPOINT.equals(serviceName)
                && METHOD_LOGIN.equals(operationName)) {
            rewriteSessionLoginInStructOfType(output, TYPE_OPERATION_INFO);
        } else {
            rewriteNonEmptyListFieldInStructOfType(output, TYPE_OPERATION_INFO);
        }
    }

    /**
     * Override the login operation authentication schemes with the
     * session-less authentication schemes.
     *
     * @param value the DataValue that should be casted to struct
     * @param expectedType the expected struct type
     */
    private void rewriteSessionLoginInStructOfType(DataValue value, String expectedType) {
        // Unlike the filter, this replaces the whole schemes field and ignores what the provider
        // listed.
        LOGGER.trace("Overriding endpoint login authentication schemes");
        StructValue result = narrowStructOfType(value, expectedType);
        if (result != null) {
            LOGGER.trace("Masking authentication schemes with: {0}", this.loginAuthInfoList);
            result.setField("schemes", this.loginAuthInfoList);
        }
    }

    /**
     * A null struct, a missing field or a field that is not a list all give an empty list, so the
     * caller's loop simply runs zero times.
     */
    private List<DataValue> getListField(StructValue struct, String listField) {
        if (null != struct) {
            DataValue dv = getFieldOrNull(struct, listField);
            if (dv instanceof ListValue) {
                ListValue opList = (ListValue)dv;
                return opList.getList();
            } else {
                LOGGER.warn("Expected ListValue in field {0} but got {1} in struct {2}",
                        listField, dv, struct);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Example: provider schemes [hok, bearer] become [hok, session entry]; [user_pass] becomes
     * [session entry]; a struct with no schemes list gets an empty "schemes" list set. The struct,
     * or null when the type does not match, is returned so that callers can walk its nested
     * entries.
     */
    private StructValue rewriteNonEmptyListFieldInStructOfType(DataValue value, String expectedType) {
        StructValue result = narrowStructOfType(value, expectedType);
        if (result != null) {
            List<DataValue> lv = getListField(result, FIELD_SCHEMES);
            if (lv != null) {
                boolean shouldAppendSessionScheme = false;
                LOGGER.debug("Original authentication schemes: {0}", lv);
                ListValue listValue = new ListValue();
                for (DataValue dataValue : lv) {
                    // The session_manager is rewritten before any comparison, so a provider
                    // session-aware session_id entry that now names com.vmware.cis.session can
                    // equal sessionFullAuthInfo in the contains check below.
                    rewriteSessionManagerField(dataValue);
                    // Accumulated with |= so that a single hok or user_pass entry anywhere in the
                    // list is enough to append the session entry.
                    shouldAppendSessionScheme |= shouldAppendSessionScheme(dataValue);
                    // user_pass has already set the append flag by this point, so dropping it here
                    // still brings in the session entry in its place.
                    if (isUnsupportedSessionlessScheme(dataValue)) {
                        LOGGER.debug(
                                "Skipping: {0} authentication schemes. user_pass and " +
                                        "saml_bearer_token are not supported by the endpoint",
                                dataValue);
                        continue;
                    }
                    listValue.add(dataValue);
                }
                if (shouldAppendSessionScheme) {
                    LOGGER.debug("Appending session manager scheme.");
                    // Skips the append when an equal entry is already in the list, for example a
                    // provider session entry rewritten above, so the session scheme never appears
                    // twice.
                    if (!listValue.getList().contains(this.sessionFullAuthInfo)) {
                        listValue.add(this.sessionFullAuthInfo);
                    }
                }
                LOGGER.debug("Masked authentication schemes: {0}", listValue);
                // The filtered copy replaces the original field; the entries themselves are the
                // provider's objects, possibly with session_manager changed.
                result.setField(FIELD_SCHEMES, listValue);
            }
        }
        return result;
    }

    /**
     * A null type accepts a struct of any name. A struct of another name, or a value that is not a
     * struct, is logged and gives null.
     */
    private StructValue narrowStructOfType(DataValue value, String type) {
        StructValue result = null;
        if (value instanceof StructValue) {
            StructValue struct = (StructValue)value;
            if (type == null || type.equals(struct.getName())) {
                result = struct;
            } else {
                LOGGER.warn("Unexpected struct type {0} exepected is {1}",
                        struct.getName(), type);
            }
        } else {
            LOGGER.warn("Expected StructValue but got {0}", value == null ? null : value.getClass());
        }
        return result;
    }

    /**
     * Gives null when the struct is null, the field is missing or the value is not a StringValue,
     * logging a warning in the last two cases.
     */
    private String getStringFieldOrNull(StructValue struct, String fieldName) {
        String res = null;
        if (null != struct) {
            DataValue dv = getFieldOrNull(struct, fieldName);
            if (dv instanceof StringValue) {
                res = ((StringValue)dv).getValue();
            } else {
                LOGGER.warn("Expected StringValue in field {0} but got {1} in struct {2}",
                        fieldName, dv, struct);
            }
        }
        return res;
    }

    /**
     * The catch turns the CoreException that getField throws for a field it cannot return into
     * null.
     */
    private DataValue getFieldOrNull(StructValue struct, String fieldName) {
        try {
            return struct.getField(fieldName);
        } catch (CoreException e) {
            return null;
        }
    }

    /**
     * Returns true only when a set session_manager optional was replaced; non-struct entries,
     * entries without the field and entries with an unset optional are left as they are.
     */
    private boolean rewriteSessionManagerField(DataValue dataValue) {
        if (!(dataValue instanceof StructValue)) {
            LOGGER.warn("Unexpected scheme, expected StructValue.");
            return false;
        }
        StructValue sv = (StructValue)dataValue;
        if (!sv.hasField(SESSION_MANAGER_FIELD)) {
            return false;
        }
        try {
            OptionalValue optional =
                    sv.getOptional(SESSION_MANAGER_FIELD);
            if (optional != null && optional.isSet()) {
                LOGGER.trace(
                        "Updating session manager from {0}.",
                        optional);
                sv.setOptionalField(
                        SESSION_MANAGER_FIELD,
                        SESSION_MANAGER_API_ENDPOINT);
                return true;
            }
        } catch (CoreException e) {
            // A CoreException from getOptional is logged and the entry is left unchanged, so it
            // stays in the list.
            LOGGER.error(e, "Invalid scheme, ignoring the entry.");
        }
        return false;
    }

    /**
     * The hok and user_pass sessionless schemes can both be used through the session service, so
     * seeing either one calls for the session entry.
     */
    private boolean shouldAppendSessionScheme(DataValue dataValue) {
        return this.sessionLessAuthInfo.equals(dataValue)
                || this.sessionLessUserPassAuthInfo.equals(dataValue);
    }

    /**
     * Bearer and user_pass are removed; bearer removal adds no session entry by itself.
     */
    private boolean isUnsupportedSessionlessScheme(
            DataValue dataValue) {
        return this.sessionLessBearerAuthInfo.equals(dataValue)
                || this.sessionLessUserPassAuthInfo.equals(dataValue);
    }
}
