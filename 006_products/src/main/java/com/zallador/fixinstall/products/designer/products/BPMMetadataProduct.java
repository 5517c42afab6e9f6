package com.zallador.fixinstall.products.designer.products;

/**
 * BPM Designer product.
 */
public class BPMMetadataProduct extends AbstractDesignerProduct {

	/**
	 * This id is a prefix of BPMMetadataCS, so only exact matching keeps the two products apart.
	 */
	public static final String PRODUCT_ID = "BPMMetadata";

	/**
	 * Returns "BPMMetadata" - which is the basis used internally to identify
	 * BPM Designer products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
