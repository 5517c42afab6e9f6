package com.zallador.fixinstall.spm.internal;

import com.zallador.fixinstall.spm.api.ITargetProduct;

import java.util.Objects;

/**
 * A product a fix targets, as a name and a version; its plain form is <code>name_version</code>,
 * e.g. <code>wMProduct.wMISServer_9.7.0</code>, the form installed products are listed in.
 */
public class FixTargetProduct implements ITargetProduct {

    private String name;
    private String version;
    private boolean mandatory;

    /**
     * For Jackson.
     */
    public FixTargetProduct() {
    }

    /**
     * @param product the plain form <code>name_version</code>; without '_' the whole text is the
     *            name and the version stays null
     */
    public FixTargetProduct(String product) {
        // Only the last '_' separates, so wMProduct.my_server_9.7.0 gives name wMProduct.my_server
        // and version 9.7.0. Because idx must be above 0, "_9.7" stays whole as the name.
        int idx = product.lastIndexOf('_');
        if (idx > 0) {
            this.name = product.substring(0, idx);
            this.version = product.substring(idx + 1);
        } else {
            this.name = product;
        }
    }

    public FixTargetProduct(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String toPlainForm() {
        // An empty version prints like a missing one, as the bare name.
        return (version == null || version.isEmpty()) ? name : name + '_' + version;
    }

    @Override
    public int hashCode() {
        // mandatory is part of equality, so the same name and version with different flags count
        // as two products.
        return Objects.hash(name, version, mandatory);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FixTargetProduct)) {
            return false;
        }
        FixTargetProduct other = (FixTargetProduct) obj;
        return mandatory == other.mandatory && Objects.equals(name, other.name) && Objects.equals(version, other.version);
    }

    @Override
    public String toString() {
        return toPlainForm();
    }
}
