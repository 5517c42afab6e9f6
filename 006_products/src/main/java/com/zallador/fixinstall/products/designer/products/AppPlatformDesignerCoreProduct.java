package com.zallador.fixinstall.products.designer.products;

import com.zallador.fixinstall.products.pls.products.AppPlatformProduct;

/**
 * Platform Designer Core product.
 */
public class AppPlatformDesignerCoreProduct extends AppPlatformProduct {

	/**
	 * Returns "PLDCoreBundles" - for Designer specific Platform Designer Core
	 * fixes
	 */
	@Override
	public String getId() {
		// The id is separate from AppPlatformProduct's, so Designer core fixes stay apart from the
		// platform's own fixes.
		return "PLDCoreBundles";
	}

}
