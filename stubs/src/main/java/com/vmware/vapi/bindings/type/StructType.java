/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.ConstraintValidationException;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.internal.data.ConstraintValidator;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The type of a binding structure: its name, fields and binding class. */
public class StructType implements Type {
    private final String name;
    private final Map<String, Type> fields;
    private final Class<?> bindingClass;
    private final List<ConstraintValidator> validators;

    /**
     * This stub keeps only the name, the fields, the binding class and the validators, with null
     * validators becoming an empty list. It ignores isModel, modelKeyPaths, fieldNameDetails,
     * hasFieldsOfTypes and canonicalName. The runtime's StructType stores these arguments.
     */
    public StructType(String name, Map<String, Type> fields, Class<?> bindingClass,
            List<ConstraintValidator> validators, boolean isModel, List<String> modelKeyPaths,
            Map<String, FieldNameDetails> fieldNameDetails, Set<String> hasFieldsOfTypes,
            String canonicalName) {
        this.name = name;
        this.fields = fields;
        this.bindingClass = bindingClass;
        this.validators = validators == null ? Collections.<ConstraintValidator>emptyList() : validators;
    }

    public String getName() {
        return name;
    }

    public Type getField(String field) {
        return fields.get(field);
    }

    public Set<String> getFieldNames() {
        return fields.keySet();
    }

    public Class<?> getBindingClass() {
        return bindingClass;
    }

    /** Checks that the value is a structure holding every field that is not optional. */
    public void validate(DataValue value) {
        if (!(value instanceof StructValue)) {
            throw new ConstraintValidationException("Expected structure " + name + ", got " + value);
        }
        StructValue struct = (StructValue) value;
        for (Map.Entry<String, Type> field : fields.entrySet()) {
            boolean missing = !struct.hasField(field.getKey())
                    || struct.getField(field.getKey()) instanceof OptionalValue
                            && !((OptionalValue) struct.getField(field.getKey())).isSet();
            if (missing && !(field.getValue() instanceof OptionalType)) {
                throw new ConstraintValidationException(
                        "Structure " + name + " misses required field " + field.getKey());
            }
        }
        for (ConstraintValidator validator : validators) {
            validator.validate(value);
        }
    }

    /** How a field is named in the data value and in the binding class. */
    public static final class FieldNameDetails {
        private final String canonicalName;
        private final String mixedCaseName;
        private final String getterName;
        private final String setterName;

        public FieldNameDetails(String canonicalName, String mixedCaseName, String getterName,
                String setterName) {
            this.canonicalName = canonicalName;
            this.mixedCaseName = mixedCaseName;
            this.getterName = getterName;
            this.setterName = setterName;
        }

        public String getCanonicalName() {
            return canonicalName;
        }

        public String getMixedCaseName() {
            return mixedCaseName;
        }

        public String getGetterName() {
            return getterName;
        }

        public String getSetterName() {
            return setterName;
        }
    }
}
