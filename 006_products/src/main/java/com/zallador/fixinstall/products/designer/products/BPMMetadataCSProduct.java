package com.zallador.fixinstall.products.designer.products;

/**
 * BPM Designer product.
 */
public class BPMMetadataCSProduct extends AbstractDesignerProduct {

	/**
	 * This id differs from BPMMetadata only by the CS suffix, so the two must not be merged.
	 */
	public static final String PRODUCT_ID = "BPMMetadataCS";

	/**
	 * Returns "BPMMetadataCS" - which is the basis used internally to identify
	 * BPM Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
