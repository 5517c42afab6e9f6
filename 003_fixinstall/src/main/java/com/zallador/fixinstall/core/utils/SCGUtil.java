/*
 * Expands the key "SCGAffectedProducts" into a comma-separated list of product names, built in a
 * static initializer; any other input, including null, comes back unchanged.
 */
package com.zallador.fixinstall.core.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SCGUtil {

    static Map<String, List<String>> scgAffectedProducts = new HashMap<>();
    static ArrayList<String> scgAffectedProductsList = new ArrayList<>();

    static {
        scgAffectedProductsList.add("integrationServer");
        scgAffectedProductsList.add("MwsProgramFiles");
        scgAffectedProductsList.add("optimizeWSDataCollector");
        scgAffectedProductsList.add("optimizePrediction");
        scgAffectedProductsList.add("optimizeAnalysis");
        // The map holds this same list object, so later changes to the list show up through the
        // map.
        scgAffectedProducts.put("SCGAffectedProducts", scgAffectedProductsList);
    }

    public static String getSCGAffectedProducts(String affectedProducts) {
        List<String> scgAffectedProductsList = scgAffectedProducts.get(affectedProducts);

        if (scgAffectedProductsList != null) {
            StringBuilder buffer = new StringBuilder();

            for (String string : scgAffectedProductsList) {
                buffer.append(string);
                buffer.append(',');
            }

            // Removes the trailing comma, so "integrationServer,MwsProgramFiles," becomes
            // "integrationServer,MwsProgramFiles".
            buffer.replace(buffer.length()-1, buffer.length(), "");

            affectedProducts = buffer.toString();
        }

        return affectedProducts;
    }

    private SCGUtil() {}

}
