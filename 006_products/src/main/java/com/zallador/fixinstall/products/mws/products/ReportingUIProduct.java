/*
 * Takes the MWSBaseProduct defaults unchanged and supplies only its short id.
 */
package com.zallador.fixinstall.products.mws.products;

import com.zallador.fixinstall.products.mws.MWSBaseProduct;

public class ReportingUIProduct extends MWSBaseProduct {
	public String getId() {
		return "reportingUI";
	}
}
