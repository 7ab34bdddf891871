package com.vmware.vapi.endpoint.cis;

import com.vmware.vapi.endpoint.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class used to obtain node type
 */
public class NodeTypeUtil {

    public static final String NODE_TYPE_PROPERTY = "node";

    // Node type file resides in the configuration directory.
    private static final String NODE_CONFIG_FILE = "deployment.node.type";
    private static final String VMWARE_CFG_DIR_ENV = "VMWARE_CFG_DIR";

    /**
     * Enum which describes the possible types of nodes
     */
    public enum NodeType {
        INFRASTRUCTURE, EMBEDDED, MANAGEMENT;

        /**
         * Obtains node type enum value from a String.
         *
         * @param nodeType
         *            Name of the node type as defined in node type files
         * @return The enum value representing given string or null if the
         *         string is invalid
         */
        public static NodeType fromString(String nodeType) {
            if (nodeType == null) {
                return null;
            }
            try {
                // Locale.US keeps the upper-casing independent of the default locale. Trimming
                // after upper-casing removes the trailing newline a file value may carry. An empty
                // or unknown value is logged and returns null.
                return valueOf(StringUtils.trim(nodeType.toUpperCase(Locale.US)));
            } catch (IllegalArgumentException iae) {
                LOGGER.warn("Unknown node type found {0}", nodeType);
                return null;
            }
        }
    }

    // By default node type is Management
    private static final NodeType DEFAULT_NODE_TYPE = NodeType.MANAGEMENT;

    private static final Logger LOGGER = Logger.get(NodeTypeUtil.class);

    /**
     * Obtains node type from properties and configuration file
     *
     * @return The node type
     */
    public NodeType getNodeType() {
        NodeType nodeType = getNodeTypeFromSystemProprty();
        if (nodeType != null) {
            LOGGER.info("Node type from system property is {0}", nodeType);
            return nodeType;
        }

        nodeType = getNodeTypeFromFile();
        if (nodeType != null) {
            LOGGER.info("Node type from configuration file is {0}", nodeType);
            return nodeType;
        }

        LOGGER.info("Cannot determine node type from configuration"
                + " returning default {0}", DEFAULT_NODE_TYPE);
        return DEFAULT_NODE_TYPE;
    }

    private NodeType getNodeTypeFromSystemProprty() {
        String nodeType = System.getProperty(NODE_TYPE_PROPERTY);
        LOGGER.debug("Node type value form system properties {0}", nodeType);
        return NodeType.fromString(nodeType);
    }

    private NodeType getNodeTypeFromFile() {
        final String vmwareCfgDir = getVmwareCfgDir();
        LOGGER.debug("VMWARE_CFG_DIR is {0}", vmwareCfgDir);
        if (vmwareCfgDir == null) {
            LOGGER.debug("Cannot find {0} environment vairable"
                    + " to determine the node type. Giving up lookup of node type based on"
                    + " config file content.", VMWARE_CFG_DIR_ENV);
            return null;
        }
        final File deploymentTypeConfigFile = new File(vmwareCfgDir,
                NODE_CONFIG_FILE);
        try (Scanner scanner = new Scanner(deploymentTypeConfigFile,
                "US-ASCII")) {
            // The \A delimiter makes the whole file one token. An empty file throws
            // NoSuchElementException, which is caught below.
            final String nodeType = scanner.useDelimiter("\\A").next();
            LOGGER.debug("Node type from file is {0}", nodeType);
            return NodeType.fromString(nodeType);
        } catch (NoSuchElementException | FileNotFoundException e) {
            LOGGER.warn("Cannot access {0} file to determine the node type."
                    + " Giving up lookup of node type based on config file content.",
                    deploymentTypeConfigFile);
        }
        return null;
    }

    /**
     * Returns null when the variable is unset, which skips the file lookup.
     */
    String getVmwareCfgDir() {
        final String vmwareCfgDir = System.getenv(VMWARE_CFG_DIR_ENV);
        return vmwareCfgDir;
    }

}
