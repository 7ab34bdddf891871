package com.vmware.vapi.endpoint;

import com.vmware.vapi.bindings.StaticStructure;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.client.exception.BindingsException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.bindings.BindingsUtil;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Set;

// The URL used to access the API provider service endpoint.
public final  class  ProviderConnection implements Serializable, StaticStructure {

    /**
     * Static fields live in the Java fields below. Fields outside the type definition live in
     * __dynamicStructureFields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * {@link URI} The URL used to access the API provider service endpoint.
     * 
     */
    private  URI  url;

    /**
     * {@link Set} of {@link String} The set of services available on
     * the API provider service endpoint.
     * 
     */
    private  Set<String>  services;

    /**
     * {@link String} The lookup service endpoint type.
     * 
     */
    private  String  vmwLkupEndpointType;

    /**
     * {@link String} The lookup service type.
     * 
     */
    private  String  vmwLkupType;

    /**
     * {@link String} The lookup service product.
     * 
     */
    private  String  vmwLkupProduct;

    /**
     * {@link String} The name of the external identifier bean.
     * 
     */
    private  String  externalIdentifierBean;

    /**
     * Null until a dynamic field is set or the instance is created from a StructValue. Its name,
     * not the class type name, is then reported by _getCanonicalName.
     */
    protected StructValue  __dynamicStructureFields;

    /**
     * Create an instance of the class.
     */
    public ProviderConnection() {
    }

    /**
     * Create an instance backed by a {@link StructValue}.
     * @param backing {@link StructValue} to use as the backing for this instance.
     */
    protected ProviderConnection(final StructValue backing) {
        // The StructValue is stored by reference. Later _setDynamicField calls write into the
        // caller's object, and the static Java fields stay null until their setters run.
        this.__dynamicStructureFields = backing;
    }

    public  URI getUrl() {
        return url;
    }

    public  void setUrl( URI url) {
        this.url = url;
    }

    public  Set<String> getServices() {
        return services;
    }

    public  void setServices( Set<String> services) {
        this.services = services;
    }

    public  String getVmwLkupEndpointType() {
        return vmwLkupEndpointType;
    }

    public  void setVmwLkupEndpointType( String vmwLkupEndpointType) {
        this.vmwLkupEndpointType = vmwLkupEndpointType;
    }

    public  String getVmwLkupType() {
        return vmwLkupType;
    }

    public  void setVmwLkupType( String vmwLkupType) {
        this.vmwLkupType = vmwLkupType;
    }

    public  String getVmwLkupProduct() {
        return vmwLkupProduct;
    }

    public  void setVmwLkupProduct( String vmwLkupProduct) {
        this.vmwLkupProduct = vmwLkupProduct;
    }

    public  String getExternalIdentifierBean() {
        return externalIdentifierBean;
    }

    public  void setExternalIdentifierBean( String externalIdentifierBean) {
        this.externalIdentifierBean = externalIdentifierBean;
    }

    public  StructType _getType() {
        return StructDefinitions.providerConnection;
    }

    public  StructValue _getDataValue() {
        StructValue dataValue;
        // The static fields are written onto the result of copy(), not onto
        // __dynamicStructureFields itself. Dynamic fields come first and the six static fields are
        // then set over them.
        if (__dynamicStructureFields != null) {
            dataValue = __dynamicStructureFields.copy();
        } else {
            dataValue = createEmptyStructValue();
        }
        _updateDataValue(dataValue);
        return dataValue;
    }

    /**
     * Populate a {@link StructValue} representing this instance.
     * @param structValue {@link StructValue} instance to populate.
     */
    protected void _updateDataValue( StructValue structValue) {
        // Each key must match a canonical name registered in StructDefinitions, for example
        // vmwLkupEndpointType as "vmw_lkup_endpoint_type". A mismatch here breaks getField and the
        // data value.
        structValue.setField("url", BindingsUtil.toDataValue(this.url, _getType().getField("url")));
        structValue.setField("services", BindingsUtil.toDataValue(this.services, _getType().getField("services")));
        structValue.setField("vmw_lkup_endpoint_type", BindingsUtil.toDataValue(this.vmwLkupEndpointType, _getType().getField("vmw_lkup_endpoint_type")));
        structValue.setField("vmw_lkup_type", BindingsUtil.toDataValue(this.vmwLkupType, _getType().getField("vmw_lkup_type")));
        structValue.setField("vmw_lkup_product", BindingsUtil.toDataValue(this.vmwLkupProduct, _getType().getField("vmw_lkup_product")));
        structValue.setField("external_identifier_bean", BindingsUtil.toDataValue(this.externalIdentifierBean, _getType().getField("external_identifier_bean")));
    }

    @Override
    public  void _validate() {
        // Validation runs on a freshly built data value, so it sees the current setter values
        // together with any dynamic fields.
        _getType().validate(_getDataValue());
    }

    @Override
    public  boolean equals(Object obj) {
        // Equality and hashCode both delegate to BindingsUtil over the whole structure. Keep them
        // paired so that equal objects hash equally.
        return BindingsUtil.areEqual(this, obj);
    }

    @Override
    public  int hashCode() {
        return BindingsUtil.computeHashCode(this);
    }

    @Override
    public  String toString() {
        return BindingsUtil.convertToString(this, this.__dynamicStructureFields);
    }

    @Override
    public  boolean _hasTypeNameOf(
             Class<? extends Structure> clazz) {
        // Builds a complete data value on every call.
        return BindingsUtil.hasTypeNameOf(this._getDataValue(), clazz);
    }

    @Override
    public <T extends Structure>  T _convertTo(
             Class<T> clazz) {
        @SuppressWarnings("unchecked")
        final T result = (T) BindingsUtil.convertTo(this,clazz);
        return result;
    }

    @Override
    public  void _setDynamicField(
             String fieldName,
             DataValue value) {
        // A dynamic field may never shadow one of the six static names. The backing value is
        // created lazily and named with the canonical type name.
        if (_getType().getFieldNames().contains(fieldName)) {
            throw new BindingsException("The structure contains static field with name " + fieldName);
        } else {
            if (__dynamicStructureFields == null) {
                __dynamicStructureFields = createEmptyStructValue();
            }
            __dynamicStructureFields.setField(fieldName, value);
        }
    }

    @Override
    public  DataValue _getDynamicField(
             String fieldName) {
        // A missing field, or no backing value at all, throws BindingsException instead of
        // returning null.
        if (__dynamicStructureFields != null && __dynamicStructureFields.getFieldNames().contains(fieldName)) {
            return __dynamicStructureFields.getField(fieldName);
        } else {
            throw new BindingsException("The structure doesn't contain dynamic field with name " + fieldName);
        }
    }

    @Override
    public  Set<String> _getDynamicFieldNames() {
        if (this.__dynamicStructureFields == null) {
            // The returned empty set is immutable.
            return Collections.emptySet();
        }
        return this.__dynamicStructureFields.getFieldNames();
    }

    /**
     * {@link StructType} representing this structure.
     * @return {@link StructType} instance containing the type definition.
     */
    public static  StructType _getClassType() {
        return StructDefinitions.providerConnection;
    }

    @Override
    public  String _getCanonicalName() {
        // Backed instances report the name of their backing StructValue, which need not equal
        // "com.vmware.vapi.endpoint.provider_connection".
        return this.__dynamicStructureFields != null ? this.__dynamicStructureFields.getName() : _getClassType().getName();
    }

    /**
     * Canonical name of the structure.
     * @return A {@link String} containing the canonical name of the structure.
     */
    public static  String _getCanonicalTypeName() {
        return _getClassType().getName();
    }

    private static  StructValue createEmptyStructValue() {
        return new StructValue(_getCanonicalTypeName());
    }

    /**
     * Creates an instance backed by a specific StructValue.
     * @param structValue backing.
     * @return new instance backed by a specific StructValue.
     */
    public static  ProviderConnection  _newInstance(
             StructValue structValue) {
        return new ProviderConnection(structValue);
    }

    /**
     * Creates an instance backed by a specific StructValue.
     * @param structValue backing.
     * @return new instance backed by a specific StructValue.
     */
    public static  ProviderConnection  _newInstance2(
             StructValue structValue) {
        // Identical to _newInstance.
        return new ProviderConnection(structValue);
    }

    /**
     * Builder class holding the fields definitions of the structure.
     * This class provides setters for all optional fields and one constructor
     * for all the mandatory fields.
     */
    public static final class Builder {

         private URI url;
         private Set<String> services;
         private String vmwLkupEndpointType;
         private String vmwLkupType;
         private String vmwLkupProduct;
         private String externalIdentifierBean;

         /**
          * Creates Builder with all the mandatory fields of
          * {@link com.vmware.vapi.endpoint.ProviderConnection}.
          * @param url {@link  URI} . This field is mandatory.
          * @param services {@link  Set} of {@link String} . This field is mandatory.
          */
        public Builder(
                 URI url,
                 Set<String> services) {
            // The mandatory fields are stored as given, with no null check. The Set is shared, not
            // copied.
            this.url = url;
            this.services = services;
        }

        /**
         * Sets the optional field {@code vmwLkupEndpointType}, the lookup service
         * endpoint type.
         * @param vmwLkupEndpointType {@link String} . This field is optional.
         * @return The current builder instance.
         */
        public  Builder setVmwLkupEndpointType( String vmwLkupEndpointType) {
            this.vmwLkupEndpointType = vmwLkupEndpointType;
            return this;
        }

        /**
         * Sets the optional field {@code vmwLkupType}, the lookup service type.
         * @param vmwLkupType {@link String} . This field is optional.
         * @return The current builder instance.
         */
        public  Builder setVmwLkupType( String vmwLkupType) {
            this.vmwLkupType = vmwLkupType;
            return this;
        }

        /**
         * Sets the optional field {@code vmwLkupProduct}, the lookup service product.
         * @param vmwLkupProduct {@link String} . This field is optional.
         * @return The current builder instance.
         */
        public  Builder setVmwLkupProduct( String vmwLkupProduct) {
            this.vmwLkupProduct = vmwLkupProduct;
            return this;
        }

        /**
         * Sets the optional field {@code externalIdentifierBean}, the name of the
         * external identifier bean.
         * @param externalIdentifierBean {@link String} . This field is optional.
         * @return The current builder instance.
         */
        public  Builder setExternalIdentifierBean( String externalIdentifierBean) {
            this.externalIdentifierBean = externalIdentifierBean;
            return this;
        }

        /**
         * Builds an instance of {@link ProviderConnection}.
         * @return An instance of
         * {@link com.vmware.vapi.endpoint.ProviderConnection} initialized according to
         * the values set on this builder instance.
         */
        public  ProviderConnection build() {
            // Each call creates a fresh instance with no dynamic fields. Every instance built from
            // this builder shares the same services set.
            final ProviderConnection it = new ProviderConnection();
            it.setUrl(this.url);
            it.setServices(this.services);
            it.setVmwLkupEndpointType(this.vmwLkupEndpointType);
            it.setVmwLkupType(this.vmwLkupType);
            it.setVmwLkupProduct(this.vmwLkupProduct);
            it.setExternalIdentifierBean(this.externalIdentifierBean);
            return it;
        }
    }
}
