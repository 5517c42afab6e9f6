package com.zallador.fixinstall.products.designer.products;

/**
 * Designer INS Web Services Management product.
 */
public class DesignerINSWebServicesManagementProduct extends AbstractDesignerProduct {

	/**
	 * The id is the full unabbreviated name and is matched exactly.
	 */
	public static final String PRODUCT_ID = "DesignerINSWebServicesManagement";

	/**
	 * Returns "DesignerINSWebServicesManagement" - which is the basis used
	 * internally to identify Designer INS Web Services Management products.
	 */
	public String getId() {
		return PRODUCT_ID;
	}
}
