package com.zallador.fixinstall.products.designer.products;

/**
 * Designer INS Reporting product.
 */
public class DesignerINSReportingProduct extends AbstractDesignerProduct {

	/**
	 * This id must stay distinct from DesignerINMReporting, which differs only in INS versus INM.
	 */
	public static final String PRODUCT_ID = "DesignerINSReporting";

	/**
	 * Returns "DesignerINSReporting" - which is the basis used internally to
	 * identify Designer INS Reporting products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
