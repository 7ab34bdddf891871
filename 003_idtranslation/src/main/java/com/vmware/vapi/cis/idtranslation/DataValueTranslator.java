package com.vmware.vapi.cis.idtranslation;

import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.metadata.metamodel.ComponentData;
import com.vmware.vapi.metadata.metamodel.ElementMap;
import com.vmware.vapi.metadata.metamodel.ElementValue;
import com.vmware.vapi.metadata.metamodel.FieldInfo;
import com.vmware.vapi.metadata.metamodel.GenericInstantiation;
import com.vmware.vapi.metadata.metamodel.OperationInfo;
import com.vmware.vapi.metadata.metamodel.PackageInfo;
import com.vmware.vapi.metadata.metamodel.ServiceInfo;
import com.vmware.vapi.metadata.metamodel.StructureInfo;
import com.vmware.vapi.metadata.metamodel.Type;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to populate the service metadata and then used to
 * transform data values
 */
public class DataValueTranslator {

    private static final Logger logger = LoggerFactory
            .getLogger(DataValueTranslator.class);
    private static final String VALUE = "value";
    private static final String KEY = "key";
    private static final String TYPE_HOLDER = "typeHolder";
    private static final String RESOURCE_ANNOTATION = "Resource";
    private static final String RESULT_SUFFIX = "#result";
    private static final String SEPARATOR = ".";

    /**
     * Maps a field path to the name of a sibling field in the same struct. At runtime, that
     * field's string value decides whether this field is translated.
     */
    private Map<String, String> dynamicResources;
    /**
     * Paths of fields that are always translated. Parameter paths look like
     * "service.operation.param", results look like "service.operation.#result", and structure
     * fields look like "StructName.field".
     */
    private Set<String> staticResourcePaths;
    /**
     * Keyed by a field path, plus one extra key per nested map level with "#value" appended, e.g.
     * "S.f" and "S.f#value".
     */
    private Map<String, MapInfo> mapInfoPaths;
    private Transformer inputTransformer;
    private Transformer outputTransformer;
    private ResourceTypeMatcher resourceTypeMatcher;

    /**
     * Matcher for resource types
     */
    public interface ResourceTypeMatcher {
        /**
         * Check if a particular resource type matches
         * @param resourceType
         *             The resource type to match
         * @return true if the resource type matches, false otherwise
         */
        boolean match(String resourceType);
    }

    /**
     * Transform a string values to something else
     */
    public interface Transformer {
        /**
         * Transform an id, example id translation
         * @param stringValue
         *             The value to transform
         * @return The transformed value
         */
        String transform(String stringValue);
    }

    /**
     * Metadata about map fields or parameters with map children fields.
     */
    public static class MapInfo {
        private boolean isValueRequireTranslation;
        private boolean isKeyRequireTranslation;

        /**
         * Instantiate a MapInfo object
         * @param isValueId A boolean indicating if the map value is an ID
         * @param isKeyId A boolean indicating if the map key is an ID
         */
        public MapInfo(boolean isValueId, boolean isKeyId) {
            this.isValueRequireTranslation = isValueId;
            this.isKeyRequireTranslation = isKeyId;
        }

        /**
         * Check if ID translation should be performed on the value
         *
         * @return true if the value is ID, false otherwise
         */
        public boolean isValueRequireTranslation() {
            return this.isValueRequireTranslation;
        }

        /**
         * Check if ID translation should be performed on the key
         *
         * @return true if the key is ID, false otherwise
         */
        public boolean isKeyRequireTranslation() {
            return isKeyRequireTranslation;
        }

        @Override
        public String toString() {
            return "MapInfo [isValueRequireTranslation="
                    + isValueRequireTranslation + ", isKeyRequireTranslation="
                    + isKeyRequireTranslation + "]";
        }
    }

    /**
     * Create a new DataValueTranslator based on the components metadata
     *
     * @param components
     *             The list of all components used to lookup id information
     * @param resourceTypeMatcher
     *             The ResourceTypeMatcher which matches all the resource types
     * @param inputTransformer
     *             The Transformer which transforms request data values
     * @param outputTransformer
     *             The Transformer which transforms response data values
     * @return The newly initialized DataValueTranslator
     */
    public static DataValueTranslator newInstance(
            List<ComponentData> components,
            ResourceTypeMatcher resourceTypeMatcher,
            Transformer inputTransformer, Transformer outputTransformer) {
        Map<String, String> dynamicResources = new HashMap<>();
        Set<String> staticResourcePaths = new HashSet<>();
        Map<String, MapInfo> mapInfoPaths = new HashMap<>();
        buildLookupPaths(components, dynamicResources, staticResourcePaths,
                resourceTypeMatcher, mapInfoPaths);
        if (logger.isTraceEnabled()) {
            logger.trace("Dynamic resources = " + dynamicResources);
            logger.trace("Static resources = " + staticResourcePaths);
            logger.trace("Map paths: " + mapInfoPaths);
        }
        return new DataValueTranslator(staticResourcePaths, inputTransformer,
                outputTransformer, dynamicResources, resourceTypeMatcher,
                mapInfoPaths);
    }

    /**
     * Constructor
     *
     * @param staticResourcePaths
     *             Set of pathes of all ID fields. The format of the path is
     *             [servicePackageName].[serviceName].[operationName].[fieldName]
     * @param inputTransformer
     *             Transformer used for the input parameters
     * @param outputTransformer
     *             Transformer used for the response
     * @param dynamicResources
     *             Mapping between the dynamic resource field path and the type holder field name
     * @param resourceTypeMatcher
     *             Matcher to match names of resources
     * @param mapInfoPaths
     *             Mapping between map fields and parameter paths whom are of type
     *             map or which have at least one field of type map in them
     */
    public DataValueTranslator(Set<String> staticResourcePaths,
            Transformer inputTransformer, Transformer outputTransformer,
            Map<String, String> dynamicResources,
            ResourceTypeMatcher resourceTypeMatcher,
            Map<String, MapInfo> mapInfoPaths) {
        this.staticResourcePaths = staticResourcePaths;
        this.inputTransformer = inputTransformer;
        this.outputTransformer = outputTransformer;
        this.dynamicResources = dynamicResources;
        this.resourceTypeMatcher = resourceTypeMatcher;
        this.mapInfoPaths = mapInfoPaths;
    }

    /**
     * @param structValue
     *             The struct value to transform
     * @param serviceId
     *             Service ID of the operation
     * @param operationId
     *             Operation ID
     * @return The same struct value with transformed IDs
     */
    public StructValue transform(StructValue structValue, String serviceId,
            String operationId) {
        // Request parameters are found under "service.operation.param". The input struct is
        // changed in place and returned.
        this.process(structValue, serviceId + SEPARATOR + operationId,
                this.inputTransformer);
        return structValue;
    }

    /**
     * @param methodResult
     *             The method result to transform
     * @param serviceId
     *             Service ID of the operation
     * @param methodId
     *             Operation ID
     * @return
     *             The same method result, or a new one if the result
     *             itself is an ID.
     */
    public MethodResult transform(MethodResult methodResult, String serviceId,
            String methodId) {
        if (methodResult.success()) {
            // The separator stays before the suffix, giving "svc.op.#result". This matches the key
            // built in processParameters.
            final String path = serviceId + SEPARATOR + methodId + SEPARATOR
                    + RESULT_SUFFIX;
            DataValue output = methodResult.getOutput();
            // When the whole result is an id, a new MethodResult wraps the translated value.
            // Otherwise the ids inside the existing output are changed in place.
            if (this.staticResourcePaths.contains(path)) {
                return new MethodResult(
                        this.updateValue(output, this.outputTransformer, path),
                        null);
            }
            processNested(output, this.outputTransformer);
        } else {
            ErrorValue error = methodResult.getError();
            // Errors are looked up by their struct name, like any structure registered from
            // metadata.
            this.process(error, error.getName(), this.outputTransformer);
        }
        return methodResult;
    }

    // See if this value might be a struct value that can contain ID fields
    private void processNested(DataValue field, Transformer transformer) {
        if (field instanceof StructValue) {
            this.process((StructValue) field, ((StructValue) field).getName(),
                    transformer);
        } else if (field instanceof OptionalValue) {
            processNested(((OptionalValue) field).getValue(), transformer);
        } else if (field instanceof ListValue) {
            ListValue listValue = (ListValue) field;
            for (DataValue dataValue : listValue) {
                processNested(dataValue, transformer);
            }
        }
    }

    // Check every field in the struct value to check if it's mapped to an ID in our map.
    // If it is mapped process this field and set back at the same place the new id.
    private void process(StructValue structValue, String path,
            Transformer transformer) {
        // Every field is checked, and it is descended into afterwards whether or not it was
        // translated.
        for (String fieldName : structValue.getFieldNames()) {
            String key = path + SEPARATOR + fieldName;
            DataValue field = structValue.getField(fieldName);
            if (this.staticResourcePaths.contains(key)) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Field " + key + " is static resource, "
                            + "appying id transformation.");
                }
                DataValue dataValue =
                        updateValue(field, transformer, key);
                structValue.setField(fieldName, dataValue);
            } else if (this.dynamicResources.containsKey(key)) {
                String typeHolder = this.dynamicResources.get(key);
                // A dynamic field is translated only when three things hold: the type holder is
                // present in the same struct, it is a StringValue, and its text is accepted by the
                // matcher. In every other case the field keeps its value.
                if (structValue.getFieldNames().contains(typeHolder)) {
                    DataValue typeHolderFieldValue =
                            structValue.getField(typeHolder);
                    if (typeHolderFieldValue instanceof StringValue) {
                        if (this.resourceTypeMatcher.match(
                                typeHolderFieldValue.toString())) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Field " + key + " is "
                                        + "dynamic resource, "
                                        + "appying id transformation. "
                                        + "Dynamic resource id set to "
                                        + typeHolderFieldValue);
                            }
                            DataValue dataValue =
                                    updateValue(field, transformer, key);
                            structValue.setField(fieldName, dataValue);
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Skipping id translation on field "
                                        + key + " dynamic resource is "
                                        + typeHolderFieldValue);
                            }
                        }
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Unexpected type holder field"
                                    + typeHolderFieldValue.getClass());
                        }
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Type holder field not set for field: "
                                + key);
                    }
                }
            }

            // Uses the value read before setField. Strings gain nothing here, and map-entry
            // structs were updated in place, so the same object is visited.
            processNested(field, transformer);
        }
    }


    /**
     * Strings, set optionals and lists are rebuilt as new values. Structs are changed in place and
     * returned. Unset optionals and all other types come back unchanged. The path only matters for
     * structs, where it selects the map info.
     */
    private DataValue updateValue(DataValue field,
            Transformer transformer, String path) {
        if (field instanceof StringValue) {
            return new StringValue(transformer.transform(field.toString()));
        } else if (field instanceof OptionalValue) {
            OptionalValue optValue = (OptionalValue) field;
            if (optValue.isSet()) {
                return new OptionalValue(updateValue(optValue.getValue(),
                        transformer, path));
            }
        } else if (field instanceof ListValue) {
            // Builds a new list in the same order, translating each element with the same path.
            ListValue listValue = new ListValue();
            for (DataValue dataValue: (ListValue)field) {
                listValue.add(updateValue(dataValue, transformer, path));
            }
            return listValue;
        } else if (field instanceof StructValue) {
            StructValue structValue = (StructValue) field;
            // A struct reached at a registered map path is treated as a map entry with "key" and
            // "value" fields. For a map of maps at "S.f", the inner entries are looked up at
            // "S.f#value".
            MapInfo mapInfo = this.mapInfoPaths.get(path);
            if (mapInfo != null) {
                if (structValue.hasField(VALUE) &&
                        mapInfo.isValueRequireTranslation) {
                    structValue.setField(
                            VALUE,
                            updateValue(
                                    structValue.getField(VALUE), transformer,
                                    path + "#" + VALUE));
                }
                // Keys are passed no path, so no nested map info applies below a key.
                if (structValue.hasField(KEY) && mapInfo.isKeyRequireTranslation) {
                    structValue.setField(
                            KEY,
                            updateValue(
                                    structValue.getField(KEY), transformer,
                                    null));
                }
            }
        }
        return field;
    }

    /**
     * Build map entry paths
     *
     * @param components components to process
     * @param dynamicResources The dynamic resource structure to fill out
     * @param staticResourcePaths The static resource structure to fill out
     * @param resourceTypeMatcher The ResourceTypeMatcher which matches all the resource types
     * @param mapInfoPaths The map info paths structure to fill out
     */
    public static void buildLookupPaths(List<ComponentData> components,
            Map<String, String> dynamicResources,
            Set<String> staticResourcePaths,
            ResourceTypeMatcher resourceTypeMatcher,
            Map<String, MapInfo> mapInfoPaths) {
        // Service parameters and results are registered per operation. Structures at both the
        // service and package level are registered by structure name. Repeated keys overwrite map
        // entries and are ignored by the set.
        for (ComponentData component : components) {
            for (PackageInfo packageInfo : component.getInfo().getPackages()
                    .values()) {
                for (ServiceInfo service : packageInfo.getServices().values()) {
                    processParameters(service, dynamicResources,
                            staticResourcePaths, resourceTypeMatcher,
                            mapInfoPaths);
                    processStructures(staticResourcePaths,
                            service.getStructures(), dynamicResources,
                            resourceTypeMatcher, mapInfoPaths);
                }
                processStructures(staticResourcePaths,
                        packageInfo.getStructures(), dynamicResources,
                        resourceTypeMatcher, mapInfoPaths);
            }
        }
    }

    // Process the parameter annotations
    private static void processParameters(ServiceInfo service,
            Map<String, String> dynamicResources,
            Set<String> staticResourcePaths,
            ResourceTypeMatcher resourceTypeMatcher,
            Map<String, MapInfo> mapInfoPaths) {
        for (OperationInfo operation : service.getOperations().values()) {
            String servicePath = service.getName() + SEPARATOR
                    + operation.getName() + SEPARATOR;
            for (FieldInfo param : operation.getParams()) {
                final String key = servicePath + param.getName();
                populateStaticResourceKeySet(param.getMetadata(), key,
                        staticResourcePaths, resourceTypeMatcher);
                populateDynamicResourceKeyMap(param.getMetadata(), key,
                        dynamicResources);
                populateMapCache(key, mapInfoPaths, param.getMetadata(),
                        param.getType(), resourceTypeMatcher);
            }
            // For the result, only static and map lookups are registered, so a result is never
            // treated as a dynamic resource.
            final String key = servicePath + RESULT_SUFFIX;
            populateStaticResourceKeySet(operation.getOutput().getMetadata(),
                    key, staticResourcePaths, resourceTypeMatcher);
            populateMapCache(key, mapInfoPaths,
                    operation.getOutput().getMetadata(),
                    operation.getOutput().getType(), resourceTypeMatcher);
        }
    }

    // Process the structures
    private static void processStructures(
            Set<String> staticResourcePaths,
            Map<String, StructureInfo> structuremetadata,
            Map<String, String> dynamicResources,
            ResourceTypeMatcher resourceTypeMatcher,
            Map<String, MapInfo> mapInfoPaths) {
        for (StructureInfo structure : structuremetadata.values()) {
            for (FieldInfo field : structure.getFields()) {
                final String key = structure.getName() + SEPARATOR
                        + field.getName();
                populateStaticResourceKeySet(field.getMetadata(), key,
                        staticResourcePaths, resourceTypeMatcher);
                populateDynamicResourceKeyMap(field.getMetadata(), key,
                        dynamicResources);
                populateMapCache(key, mapInfoPaths, field.getMetadata(), field.getType(),
                        resourceTypeMatcher);
            }
        }
    }

    // See if this field is a static ID, add it to the map
    private static void populateStaticResourceKeySet(
            Map<String, ElementMap> metadata, final String key,
            Set<String> staticResourcePaths,
            ResourceTypeMatcher resourceTypeMatcher) {
        // A field is static only when its Resource annotation has a "value" element that the
        // matcher accepts.
        ElementMap resourceAnnotation = metadata.get(RESOURCE_ANNOTATION);
        if (resourceAnnotation != null) {
            ElementValue elementValue =
                    resourceAnnotation.getElements().get(VALUE);
            if (elementValue != null &&
                    resourceTypeMatcher.match(elementValue.getStringValue())) {
                staticResourcePaths.add(key);
            } else {
                logger.trace("Field " + key + "resource annotation "
                        + "is not matched.");
            }
        } else {
            logger.trace("Field " + key + " does not have resource annotation.");
        }
    }

    // See if this field is a dynamic ID, add it to the map
    private static void populateDynamicResourceKeyMap(
            Map<String, ElementMap> metadata, final String key,
            Map<String, String> dynamicResources) {
        ElementMap resourceAnnotation = metadata
                .get(RESOURCE_ANNOTATION);
        if (resourceAnnotation != null) {
            ElementValue typeValue = resourceAnnotation
                    .getElements().get(TYPE_HOLDER);
            if (typeValue != null) {
                // Records the type holder name without consulting the matcher. The matcher is
                // applied later to the holder field's runtime value.
                dynamicResources.put(key, typeValue.getStringValue());
            } else {
                logger.trace("Field " + key + " is not dynamic resource field.");
            }
        } else {
            logger.trace("Field " + key + " does not have resource annotation.");
        }
    }

    // See if this field is a map, add it to the map
    private static void populateMapCache(String key,
            Map<String, MapInfo> mapInfoPaths, Map<String, ElementMap> metadata,
            Type type, ResourceTypeMatcher resourceTypeMatcher) {
        // Uses the same condition as the static check. So every map path is also a static path,
        // and that is how updateValue reaches map entries.
        ElementMap resourceAnnotation = metadata
                .get(RESOURCE_ANNOTATION);
        if (resourceAnnotation != null) {
            ElementValue elementValue =
                    resourceAnnotation.getElements().get(VALUE);
            if (elementValue != null &&
                    resourceTypeMatcher.match(elementValue.getStringValue())) {
                addMapEntryIfNeeded(key, mapInfoPaths, type);
            } else {
                logger.trace("Field " + key + "resource annotation is "
                        + "not matched.");
            }
        } else {
            logger.trace("Field " + key + " does not have resource annotation.");
        }
    }

    /**
     * Registers one entry per nesting level and stops at the first value type that is not a map.
     * For map<string, map<K, V>> at "S.f", this registers "S.f" and "S.f#value".
     */
    private static void addMapEntryIfNeeded(String key,
            Map<String, MapInfo> mapInfoPaths, Type type) {
        if (isMap(type)) {
            MapInfo mapInfo = new MapInfo(mapValueRequireTranslation(type),
                    mapKeyRequireTranslation(type));
            mapInfoPaths.put(key, mapInfo);
            addMapEntryIfNeeded(key + "#" + VALUE, mapInfoPaths,
                    getMapValueType(type));
        }
    }

    /**
     * Any generic instantiation other than a map is looked through to its element type, so a map
     * wrapped in another generic still counts as a map.
     */
    private static boolean isMap(Type type) {
        if (isSimpleGeneric(type)) {
            return isMap(type.getGenericInstantiation().getElementType());
        } else {
            return type.getCategory() == Type.Category.GENERIC
                    && type.getGenericInstantiation().getGenericType() ==
                        GenericInstantiation.GenericType.MAP;
        }
    }

    private static Type getMapValueType(Type type) {
        if (isSimpleGeneric(type)) {
            return getMapValueType(type.getGenericInstantiation().getElementType());
        } else if (type.getCategory() == Type.Category.GENERIC
                && type.getGenericInstantiation().getGenericType() ==
                    GenericInstantiation.GenericType.MAP) {
            return type.getGenericInstantiation().getMapValueType();
        }
        // Only called after isMap has succeeded, so this null is not reached from
        // addMapEntryIfNeeded.
        return null;
    }

    /**
     * Precondition: after unwrapping, the type is a map. Otherwise getGenericInstantiation returns
     * no instantiation to read.
     */
    private static boolean mapValueRequireTranslation(Type type) {
        if (isSimpleGeneric(type)) {
            return mapValueRequireTranslation(
                    type.getGenericInstantiation().getElementType());
        } else {
            return typeRequireTranslation(type.getGenericInstantiation().getMapValueType());
        }
    }

    private static boolean mapKeyRequireTranslation(Type type) {
        if (isSimpleGeneric(type)) {
            return mapKeyRequireTranslation(type.getGenericInstantiation().getElementType());
        } else {
            return typeRequireTranslation(type.getGenericInstantiation().getMapKeyType());
        }
    }

    private static boolean isSimpleGeneric(Type type) {
        return type.getGenericInstantiation() != null &&
                type.getGenericInstantiation().getGenericType() !=
                    GenericInstantiation.GenericType.MAP;
    }

    /**
     * A map key or value side needs translation only when its builtin type is not STRING, so
     * declared plain strings pass through. Only one generic wrapper level is looked through.
     */
    private static boolean typeRequireTranslation(Type type) {
        if (isSimpleGeneric(type)) {
            return type.getGenericInstantiation().getElementType().getBuiltinType()
                    != Type.BuiltinType.STRING;
        } else {
            return type.getBuiltinType() != Type.BuiltinType.STRING;
        }
    }

}
