package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Fix target product Generator
 *
 */
public class FixTargetProductsGenerator {

    private List<FixTargetProduct> targetRequiredProducts = new ArrayList<>();

    private List<FixTargetProduct> targetProductIds = new ArrayList<>();

    private FixTargetProductsGenerator(IInstallableUnit iu) {
        populateTargetProductIds(iu);
    }

    /**
     * All parsing happens in the constructor, so the returned generator's lists are already final.
     */
    public static FixTargetProductsGenerator generateTargetProducts(IInstallableUnit iu) {
        return new FixTargetProductsGenerator(iu);
    }
    
    /**
     * Collects the target products of an IU. If the targetProduct is multiple one (like uMAdmin for ex), 
     * multiple properties will be available using indexes.
     * @param iu the installable unit to read the target product properties from
     */
    private void populateTargetProductIds(IInstallableUnit iu) {

        String prodsCntProp = iu.getProperty("com.zallador.wm.fix.targetProductsCnt");

        if (prodsCntProp == null || prodsCntProp.trim().isEmpty()) {

            String targetProduct = iu.getProperty("com.zallador.wm.fix.targetProduct");
            // The targetProduct value only gates whether an entry exists; the name and version
            // come from separate properties.
            if (targetProduct == null) {
                return;
            }

            String targetProductName = iu.getProperty("com.zallador.wm.fix.targetProductName");
            String targetProductVersion = iu.getProperty("com.zallador.wm.fix.targetProductVersion");
            createProduct(targetProductName, targetProductVersion);
        } else {
            // get the products containing multiple entries
            int prodsCnt = Integer.parseInt(prodsCntProp);
            for (int i = 1; i <= prodsCnt; i++) {

                String targetProduct = iu.getProperty("com.zallador.wm.fix.targetProduct." + i);
                if (targetProduct == null) {
                    continue;
                }
                
                String targetProductName = iu.getProperty("com.zallador.wm.fix.targetProductName." + i);
                String targetProductVersion = iu.getProperty("com.zallador.wm.fix.targetProductVersion." + i);
                createProduct(targetProductName, targetProductVersion);
            }
        }
    }

    /**
     * Creates a new product and adds it to the target product ids or to the required target products
     * @param targetProductName
     * @param targetProductVersion
     */
    private void createProduct(String targetProductName, String targetProductVersion) {
        if (targetProductName == null) {
            return;
        }
        targetProductName = targetProductName.trim();
        if (targetProductVersion != null) {
            targetProductVersion = targetProductVersion.trim();
        }

        //If the name of the target products contains an & then we have an dependency between those products, so we include everything.
        if (targetProductName.contains("&")) {
        	// Combined names joined by "&" are expanded by FixUnitUtil into the required list and
        	// never appear in targetProductIds.
        	targetRequiredProducts.addAll(FixUnitUtil.getTargetProductsRequired(targetProductName));
        } else {
        	targetProductIds.add(new FixTargetProduct(targetProductName, targetProductVersion));
        }
    }
    
    public List<FixTargetProduct> getTargetRequiredProducts() {
		return targetRequiredProducts;
	}
    
    public List<FixTargetProduct> getTargetProductIds() {
		return targetProductIds;
	}
}
