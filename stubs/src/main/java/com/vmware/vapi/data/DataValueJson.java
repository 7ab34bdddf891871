/* Stand-in for the maker's API runtime: only what this project calls. */
package com.vmware.vapi.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

/**
 * The one JSON form of data values:
 * <ul>
 * <li>string, secret: JSON string; blob: base64 string; integer, double: JSON number;
 * boolean: true/false;</li>
 * <li>void and unset optional: null; a set optional: its value;</li>
 * <li>list (and map, a list of key/value structures): JSON array;</li>
 * <li>structure: JSON object of its fields plus {@code "_name": <structure name>} unless the name
 * is empty (map entries);
 * error: JSON object of its fields plus {@code "_error": <error type>}.</li>
 * </ul>
 * Reading gives StringValue for strings, IntegerValue for integral numbers, DoubleValue for others,
 * an unset OptionalValue for null, and a StructValue named "" when an object has no "_name".
 */
public final class DataValueJson {
    public static final String NAME = "_name";
    public static final String ERROR = "_error";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private DataValueJson() {
    }

    public static String toJson(DataValue value) {
        try {
            return MAPPER.writeValueAsString(toTree(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataValue fromJson(String json) {
        try {
            return fromTree(MAPPER.readTree(json));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
    }

    public static JsonNode toTree(DataValue value) {
        if (value == null || value instanceof VoidValue) {
            return NODES.nullNode();
        }
        switch (value.getType()) {
        case BOOLEAN:
            return NODES.booleanNode(((BooleanValue) value).getValue());
        case INTEGER:
            return NODES.numberNode(((IntegerValue) value).getValue());
        case DOUBLE:
            return NODES.numberNode(((DoubleValue) value).getValue());
        case STRING:
            return NODES.textNode(((StringValue) value).getValue());
        case SECRET:
            char[] secret = ((SecretValue) value).getValue();
            return secret == null ? NODES.nullNode() : NODES.textNode(new String(secret));
        case BLOB:
            return NODES.textNode(Base64.getEncoder().encodeToString(((BlobValue) value).getValue()));
        case OPTIONAL:
            return toTree(((OptionalValue) value).getValue());
        case LIST:
            ArrayNode array = NODES.arrayNode();
            for (DataValue element : (ListValue) value) {
                array.add(toTree(element));
            }
            return array;
        default:
            StructValue struct = (StructValue) value;
            ObjectNode object = NODES.objectNode();
            if (value instanceof ErrorValue || struct.getName() != null && !struct.getName().isEmpty()) {
                object.put(value instanceof ErrorValue ? ERROR : NAME, struct.getName());
            }
            for (Map.Entry<String, DataValue> field : struct.getFields().entrySet()) {
                object.set(field.getKey(), toTree(field.getValue()));
            }
            return object;
        }
    }

    public static DataValue fromTree(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return new OptionalValue();
        }
        if (node.isBoolean()) {
            return BooleanValue.getInstance(node.booleanValue());
        }
        if (node.isIntegralNumber()) {
            return new IntegerValue(node.longValue());
        }
        if (node.isNumber()) {
            return new DoubleValue(node.doubleValue());
        }
        if (node.isTextual()) {
            return new StringValue(node.textValue());
        }
        if (node.isArray()) {
            ListValue list = new ListValue();
            for (JsonNode element : node) {
                list.add(fromTree(element));
            }
            return list;
        }
        StructValue struct = node.has(ERROR) ? new ErrorValue(node.get(ERROR).asText())
                : new StructValue(node.has(NAME) ? node.get(NAME).asText() : "");
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            if (!field.getKey().equals(NAME) && !field.getKey().equals(ERROR)) {
                struct.setField(field.getKey(), fromTree(field.getValue()));
            }
        }
        return struct;
    }
}
