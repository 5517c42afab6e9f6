package com.zallador.fixinstall.products.designer.products;

import com.zallador.fixinstall.products.pls.products.AppPlatformProduct;

/**
 * Platform Designer IS product.
 */
public class AppPlatformDesignerISProduct extends AppPlatformProduct {

	/**
	 * Returns "PLDISBundles" - for Designer specific Platform Designer IS
	 * fixes.
	 */
	@Override
	public String getId() {
		// The id is separate from the core variant, so IS bundle fixes are matched on their own.
		return "PLDISBundles";
	}

}
