/*
 * Stand-in for the installer's product registry (outside code no registry serves): lists the
 * products installed in an install directory, one Java properties file per product in
 * install/products/<node>.prop, and answers their display names and versions.
 *
 * A product file holds (besides any other keys, e.g. installDate, which callers read directly):
 *   name=<display name>            optional, the node name when missing
 *   version=<x.y.z[.w.b]>          the product's version; files without it are no product record
 *   release=<release>              optional, the first two parts of the version when missing
 *   group=<product group>          optional, "products" when missing
 * The product string of a product is "<group>/<name>/<release>_<version>/<node>".
 */
package com.wm.distman.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InstallerProductProps {

    private static final String PROP_SUFFIX = ".prop";

    /** product string -> the properties of its file */
    private final Map<String, Properties> products = new LinkedHashMap<>();

    /** Reads install/products/*.prop of the access object's install directory. */
    public void initInstallerProductProps(InstallerAccess access) {
        products.clear();
        File productsDir = new File(access.getInstallDir(), "install" + File.separator + "products");
        File[] files = productsDir.listFiles((dir, name) -> name.endsWith(PROP_SUFFIX));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                continue;
            }
            String version = props.getProperty("version");
            if (version == null || version.trim().isEmpty()) {
                continue;
            }
            version = version.trim();
            String node = file.getName().substring(0, file.getName().length() - PROP_SUFFIX.length());
            String name = props.getProperty("name", node).trim();
            String release = props.getProperty("release", defaultRelease(version)).trim();
            String group = props.getProperty("group", "products").trim();
            products.put(group + "/" + name + "/" + release + "_" + version + "/" + node, props);
        }
    }

    private static String defaultRelease(String version) {
        String[] parts = version.split("\\.");
        return parts.length > 1 ? parts[0] + "." + parts[1] : version;
    }

    /** @return the product strings of all installed products, ordered by node name */
    public String[] getLocalProducts() {
        return products.keySet().toArray(new String[0]);
    }

    /** @return the last element of a product string (the name of its .prop file), null if none */
    public String getNodeName(String product) {
        if (product == null) {
            return null;
        }
        List<String> parts = elements(product);
        return parts.isEmpty() ? null : parts.get(parts.size() - 1);
    }

    /** @return the display name of the product, null when it is not installed */
    public String getProductDisplayName(String product) {
        Properties props = product == null ? null : products.get(product);
        return props == null ? null : props.getProperty("name", getNodeName(product)).trim();
    }

    /**
     * @param encryptionLevel the level the records are stored with; plain text is the only one this
     *                        stand-in writes and reads
     * @return the version of the product as recorded, null when it is not installed
     */
    public String productVersionString(String product, int encryptionLevel) {
        if (encryptionLevel != InstallerAccess.PLAIN_TEXT) {
            throw new IllegalArgumentException("Unsupported encryption level " + encryptionLevel);
        }
        Properties props = product == null ? null : products.get(product);
        return props == null ? null : props.getProperty("version").trim();
    }

    private static List<String> elements(String product) {
        List<String> parts = new ArrayList<>();
        for (String part : product.split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }
}
