package com.vmware.vapi.cis.idtranslation;

/**
 * Factory for the id transformers
 */
public class TransformerFactory {
    private final String vcenterServiceId;

    /**
     * Create a new instance of the TransformerFactory class
     * @param vCenterServiceId The service ID of the associated vcenter
     */
    public TransformerFactory(String vCenterServiceId) {
        this.vcenterServiceId = vCenterServiceId;
    }

    /**
     * Create an input transformer which appends the vcenter service ID
     *
     * @return The input transformer
     */
    public DataValueTranslator.Transformer createInputTransformer() {
        // Without a service id the factory still returns a transformer, but that transformer
        // throws IllegalStateException on first use. TranslationApiProvider turns this into
        // ServiceUnavailable.
        if (vcenterServiceId == null || vcenterServiceId.isEmpty()) {
            return IllegalStateTransformer.INSTANCE;
        } else {
            // ":" plus the id is appended. For example, id "abc" turns "vm-1" into "vm-1:abc".
            return new AppendingTransformer(":" + vcenterServiceId);
        }
    }

    /**
     * Create an output transformer which removes the vcenter service ID
     *
     * @return The output transformer
     */
    public DataValueTranslator.Transformer createOutputTransformer() {
        if (vcenterServiceId == null || vcenterServiceId.isEmpty()) {
            return IllegalStateTransformer.INSTANCE;
        } else {
            // Removes the same ":" plus id suffix that the input transformer adds.
            return new TrimTransformer(":" + vcenterServiceId);
        }
    }

    // Used when the vCenterServiceId is not set
    private static class IllegalStateTransformer implements DataValueTranslator.Transformer {
        /**
         * Stateless, so a single shared instance serves every factory.
         */
        final static IllegalStateTransformer INSTANCE = new IllegalStateTransformer();

        @Override
        public String transform(String stringValue) {
            throw new IllegalStateException("Unable to apply id transformation. vCenterServiceId is not set.");
        }
    }
}
