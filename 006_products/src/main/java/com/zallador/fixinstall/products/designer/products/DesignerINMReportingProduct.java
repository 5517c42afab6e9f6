package com.zallador.fixinstall.products.designer.products;

/**
 * Designer INM Reporting product.
 */
public class DesignerINMReportingProduct extends AbstractDesignerProduct {

	/**
	 * This id must stay distinct from DesignerINSReporting, which differs only in INM versus INS.
	 */
	public static final String PRODUCT_ID = "DesignerINMReporting";

	/**
	 * Returns "DesignerINMReporting" - which is the basis used internally to
	 * identify Designer INM Reporting products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}

}
