/*
 * Reads a fix IU's target-product properties once, at creation through generateTargetProducts, and
 * sorts each product into one of two lists. The properties are either a single unnumbered set or a
 * count plus sets numbered from 1. Names containing '&' are expanded by FixUnitUtil into required
 * products; other names become one product with an optional version. Both lists are exposed
 * directly after construction.
 */
package com.zallador.fixinstall.common.entities.impl;

import com.zallador.fixinstall.core.utils.FixUnitUtil;
import com.zallador.fixinstall.core.utils.IUsPropertiesConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

public final class FixTargetProductsGenerator implements IUsPropertiesConstants
{

	private List<FixTargetProduct> targetRequiredProducts = new ArrayList<>();
	private List<FixTargetProduct> targetProductIds = new ArrayList<>();

	private FixTargetProductsGenerator(IInstallableUnit iu)
	{
		populateTargetProductIds(iu);
	}

	public static FixTargetProductsGenerator generateTargetProducts(IInstallableUnit iu)
	{
		FixTargetProductsGenerator generator = new FixTargetProductsGenerator(iu);
		return generator;
	}

	private void populateTargetProductIds(IInstallableUnit iu)
	{
		String prodsCntProp = iu.getProperty("com.zallador.wm.fix.targetProductsCnt");
		// A missing or blank count selects the single, unnumbered property form.
		if (prodsCntProp == null || prodsCntProp.trim().isEmpty())
		{
			String targetProduct = iu.getProperty("com.zallador.wm.fix.targetProduct");
			// Only the presence of the targetProduct property decides whether a product is
			// created; its value is not read further.
			if (targetProduct == null)
			{
				return;
			}

			String targetProductName = iu.getProperty("com.zallador.wm.fix.targetProductName");

			String targetProductVersion = iu.getProperty("com.zallador.wm.fix.targetProductVersion");

			createProduct(targetProductName, targetProductVersion);
		}
		else
		{
			// The count must parse as an integer, or parseInt throws NumberFormatException. For
			// example, a count of 2 reads suffixes .1 and .2 and skips any index that has no
			// targetProduct property.
			int prodsCnt = Integer.parseInt(prodsCntProp);
			String targetProduct = null;
			String targetProductName = null;
			String targetProductVersion = null;

			for (int i = 1; i <= prodsCnt; i++)
			{
				targetProduct = iu.getProperty("com.zallador.wm.fix.targetProduct." + i);
				if (targetProduct == null)
				{
					continue;
				}

				targetProductName = iu.getProperty("com.zallador.wm.fix.targetProductName." + i);

				targetProductVersion = iu.getProperty("com.zallador.wm.fix.targetProductVersion." + i);

				createProduct(targetProductName, targetProductVersion);
			}
		}
	}

	private void createProduct(String targetProductName, String targetProductVersion)
	{
		// The name must not be null; a null version is kept as null.
		targetProductName = targetProductName.trim();
		if (targetProductVersion != null)
		{
			targetProductVersion = targetProductVersion.trim();
		}

		// a name joined with '&' lists several required products
		if (targetProductName.contains("&"))
		{
			targetRequiredProducts.addAll(FixUnitUtil.getTargetProductsRequired(targetProductName));
		}
		else
		{
			targetProductIds.add(new FixTargetProduct(targetProductName, targetProductVersion));
		}
	}

	public List<FixTargetProduct> getTargetRequiredProducts()
	{
		return targetRequiredProducts;
	}

	public List<FixTargetProduct> getTargetProductIds()
	{
		return targetProductIds;
	}

}
