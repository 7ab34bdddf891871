/*
 * Builds, once when the class initializes, the StructType that describes ProviderConnection, and
 * keeps it in the public constant that ProviderConnection returns from _getType and _getClassType.
 * The type lists six fields in a fixed order. Each field has a data type and the Java field,
 * getter and setter names that bind its canonical name to ProviderConnection's members.
 * ProviderConnection's _updateDataValue looks up field types with these same canonical keys.
 */
package com.vmware.vapi.endpoint;

import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.SetType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.UriType;
import com.vmware.vapi.internal.data.ConstraintValidator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class containing the class type definitions of all structs defined in the
 * service definition files.
 */
public class StructDefinitions {

    /**
     * Structure describing the connection to the service endpoint providing the
     * API.
     */
    public static final  StructType providerConnection = providerConnectionInit();

    private static  StructType providerConnectionInit() {
        Map<String,Type> fields = null;
        Map<String,StructType.FieldNameDetails> fieldNameDetails = null;
        StructType.FieldNameDetails details = null;
        List<ConstraintValidator> structValidators = null;
        // A LinkedHashMap keeps insertion order, so the fields come out as url, services, then the
        // four lookup and bean strings.
        fields = new LinkedHashMap<String,Type>();
        // Keyed by canonical name. Each entry holds the canonical name, Java field name, getter
        // and setter in that order, e.g. vmw_lkup_type maps to vmwLkupType, getVmwLkupType and
        // setVmwLkupType.
        fieldNameDetails = new HashMap<String,StructType.FieldNameDetails>();
        fields.put("url", new  UriType()) ;
        details = new StructType.FieldNameDetails("url",
              "url",
              "getUrl",
              "setUrl");
        fieldNameDetails.put(details.getCanonicalName(), details);

        fields.put("services", new  SetType(new  StringType())) ;
        details = new StructType.FieldNameDetails("services",
              "services",
              "getServices",
              "setServices");
        fieldNameDetails.put(details.getCanonicalName(), details);

        // This and the three string fields after it are wrapped in OptionalType, while url and
        // services are not, which matches the Builder constructor that takes only url and
        // services.
        fields.put("vmw_lkup_endpoint_type", new  OptionalType(new  StringType())) ;
        details = new StructType.FieldNameDetails("vmw_lkup_endpoint_type",
              "vmwLkupEndpointType",
              "getVmwLkupEndpointType",
              "setVmwLkupEndpointType");
        fieldNameDetails.put(details.getCanonicalName(), details);

        fields.put("vmw_lkup_type", new  OptionalType(new  StringType())) ;
        details = new StructType.FieldNameDetails("vmw_lkup_type",
              "vmwLkupType",
              "getVmwLkupType",
              "setVmwLkupType");
        fieldNameDetails.put(details.getCanonicalName(), details);

        fields.put("vmw_lkup_product", new  OptionalType(new  StringType())) ;
        details = new StructType.FieldNameDetails("vmw_lkup_product",
              "vmwLkupProduct",
              "getVmwLkupProduct",
              "setVmwLkupProduct");
        fieldNameDetails.put(details.getCanonicalName(), details);

        fields.put("external_identifier_bean", new  OptionalType(new  StringType())) ;
        details = new StructType.FieldNameDetails("external_identifier_bean",
              "externalIdentifierBean",
              "getExternalIdentifierBean",
              "setExternalIdentifierBean");
        fieldNameDetails.put(details.getCanonicalName(), details);

        // This name is what ProviderConnection._getCanonicalTypeName returns and what its new
        // StructValues are named; structValidators is still null at this point.
        return new  StructType(
                "com.vmware.vapi.endpoint.provider_connection", fields, ProviderConnection.class, structValidators, false, null, fieldNameDetails, null, null);
    }
}
