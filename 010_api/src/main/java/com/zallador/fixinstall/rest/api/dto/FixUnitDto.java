/*
 * Holds one fix unit read from JSON and exposes it through the IFixUnit interface. Jackson fills
 * it: unknown properties are ignored, several fields take their JSON names from annotations, and
 * the install date is parsed from formatted text. A nested version object is turned into an OSGi
 * Version by a private annotated method. Equality and hashing depend only on internalName, and the
 * three deprecated IFixUnit methods return null. The nested ExtendedFixData class is a simple
 * mutable implementation of IExtendedFixData.
 */
package com.zallador.fixinstall.rest.api.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IExtendedFixData;
import com.zallador.fixinstall.spm.api.IFixOSGiData;
import com.zallador.fixinstall.spm.api.IFixRequirement;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ITargetProduct;
import com.zallador.fixinstall.spm.api.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.Version;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FixUnitDto implements IFixUnit {
    /**
     * A JSON property named displayName also fills this field, besides the default property name.
     */
    @JsonAlias("displayName")
    private String name;
    private String groupName;
    private String internalName;
    private String fixCategory;
    private String customDiagnoserKey;
    /**
     * Read and written under the JSON name fixID.
     */
    @JsonProperty("fixID")
    private String fixId;
    private int fixNumber;
    private long downloadSize;
    private IFixOSGiData osgiData;
    private IExtendedFixData extendedFixData;
    private FixUnitState state;
    private Version version;
    /**
     * Read and written as text: abbreviated month, day, year, then 12-hour time with seconds and
     * an AM/PM marker.
     */
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="MMM dd, yyyy hh:mm:ss a")
    private Date installDate;
    /**
     * Both lists start empty and their getters copy them, so a null stored through a setter would
     * make the matching getter throw.
     */
    private Collection<String> targetPlatforms = new ArrayList<>();
    private Collection<ITargetProduct> targetProducts = new ArrayList<>();
    private Map<String, String> additionalProperties;
    /**
     * These boolean fields get JSON names without the is prefix, the same names Jackson derives
     * from their isXxx() getters, for example isSubFix() giving subFix.
     */
    @JsonProperty("subFix")
    private boolean isSubFix;
    @JsonProperty("customDiagnoser")
    private boolean isCustomDiagnoser;
    private boolean hasPreInstallSteps;
    private boolean hasPostInstallSteps;
    private boolean hasPreUninstallSteps;
    private boolean hasPostUninstallSteps;
    @JsonProperty("superFix")
    private boolean isSuperFix;
    @JsonProperty("notUninstallable")
    private boolean isNotUninstallable;
    @JsonProperty("extendedMaintenance")
    private boolean isExtendedMaintenance;
    private String internalId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public String getInternalName() {
        return internalName;
    }

    public void setFixCategory(String fixCategory) {
        this.fixCategory = fixCategory;
    }

    @Override
    public String getFixCategory() {
        return fixCategory;
    }

    @Override
    public String getCustomDiagnoserKey() {
        return customDiagnoserKey;
    }

    public void setCustomDiagnoserKey(String customDiagnoserKey) {
        this.customDiagnoserKey = customDiagnoserKey;
    }


    @Override
    public String getFixID() {
        return fixId;
    }

    public void setFixId(String fixId) {
        this.fixId = fixId;
    }

    @Override
    public int getFixNumber() {
        return fixNumber;
    }

    public void setFixNumber(int fixNumber) {
        this.fixNumber = fixNumber;
    }

    @Override
    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    @Override
    public IFixOSGiData getOSGiData() {
        return osgiData;
    }

    public void setOsgiData(IFixOSGiData osgiData) {
        this.osgiData = osgiData;
    }

    @Override
    public IExtendedFixData getExtendedFixData() {
        return extendedFixData;
    }

    public void setExtendedFixData(IExtendedFixData extendedFixData) {
        this.extendedFixData = extendedFixData;
    }

    @Override
    public FixUnitState getState() {
        return state;
    }

    @Override
    public void setState(FixUnitState newState) {
        state = newState;
    }

    @Override
    public Collection<String> getTargetPlatforms() {
        // Returns a copy, so callers cannot change the stored list; the setter, by contrast, keeps
        // the caller's collection itself.
        return new ArrayList<>(targetPlatforms);
    }

    public void setTargetPlatforms(Collection<String> targetPlatforms) {
        this.targetPlatforms = targetPlatforms;
    }

    @Override
    public Collection<ITargetProduct> getTargetProducts() {
        return new ArrayList<>(targetProducts);
    }

    public void setTargetProducts(Collection<ITargetProduct> targetProducts) {
        this.targetProducts = targetProducts;
    }

    public Map<String, String> getAdditionalProperties() {
        // Returns null while the map is still unset, since the field has no initial value;
        // otherwise a copy.
        return additionalProperties != null ? new HashMap<>(additionalProperties) : null;
    }

    public void setAdditionalProperties(Map<String, String> additionalProperties) {
        // A null argument throws here; a copy is stored so later changes to the caller's
        // map have no effect.
        this.additionalProperties = new HashMap<>(additionalProperties);
    }

    @Override
    public boolean isSubFix() {
        return isSubFix;
    }

    public void setIsSubFix(boolean isSubFix) {
        this.isSubFix = isSubFix;
    }

    public boolean isCustomDiagnoser() {
        return isCustomDiagnoser;
    }

    public void setIsCustomDiagnoser(boolean isCustomDiagnoser) {
        this.isCustomDiagnoser = isCustomDiagnoser;
    }

    public boolean isHasPreInstallSteps() {
        return hasPreInstallSteps;
    }

    public void setHasPreInstallSteps(boolean hasPreInstallSteps) {
        this.hasPreInstallSteps = hasPreInstallSteps;
    }

    public boolean isHasPostInstallSteps() {
        return hasPostInstallSteps;
    }

    public void setHasPostInstallSteps(boolean hasPostInstallSteps) {
        this.hasPostInstallSteps = hasPostInstallSteps;
    }

    public boolean isHasPreUninstallSteps() {
        return hasPreUninstallSteps;
    }

    public void setHasPreUninstallSteps(boolean hasPreUninstallSteps) {
        this.hasPreUninstallSteps = hasPreUninstallSteps;
    }

    public boolean isHasPostUninstallSteps() {
        return hasPostUninstallSteps;
    }

    public void setHasPostUninstallSteps(boolean hasPostUninstallSteps) {
        this.hasPostUninstallSteps = hasPostUninstallSteps;
    }

    public boolean isSuperFix() {
        return isSuperFix;
    }

    public void setIsSuperFix(boolean isSuperFix) {
        this.isSuperFix = isSuperFix;
    }

    public boolean isNotUninstallable() {
        return isNotUninstallable;
    }

    public void setIsNotUninstallable(boolean isNotUninstallable) {
        this.isNotUninstallable = isNotUninstallable;
    }

    public boolean isExtendedMaintenance() {
        return isExtendedMaintenance;
    }

    /**
     * The setter is bound to the JSON name isExtendedMaintenance, while the field and getter use
     * extendedMaintenance.
     */
    @JsonProperty("isExtendedMaintenance")
    public void setExtendedMaintenance(boolean isExtendedMaintenance) {
        this.isExtendedMaintenance = isExtendedMaintenance;
    }

    /**
     * Date is mutable, so both getter and setter copy it by its millisecond value; null passes
     * through unchanged.
     */
    @Override
    public Date getInstallDate() {
        return installDate != null ? new Date(installDate.getTime()) : null;
    }

    public void setInstallDate(Date installDate) {
        this.installDate = installDate != null ? new Date(installDate.getTime()) : installDate;
    }

    /**
     * True only when the map is set and its shutdownRequired value parses as true, ignoring case:
     * "TRUE" gives true, "yes", a missing key or a null map give false.
     */
    @Override
    public boolean isShutdownRequired() {
        return additionalProperties != null && Boolean.parseBoolean(additionalProperties.get("shutdownRequired"));
    }

    @Override
    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    /**
     * Each of the three deprecated methods returns null rather than data.
     */
    @Deprecated
    @Override
    public IInstallableUnit getP2Unit() {
        return null;
    }

    @Deprecated
    @Override
    public List<IFixRequirement> getFixRequirements() {
        return null;
    }

    @Deprecated
    @Override
    public Collection<String> getTargetProductIds() {
        return null;
    }

    /**
     * Jackson calls this private method for the JSON property version because of the annotation.
     * It parses the major, minor and micro strings as integers and builds an OSGi version with the
     * qualifier: major 1, minor 2, micro 3, qualifier v1 give 1.2.3.v1. A null or non-numeric part
     * throws NumberFormatException, and a null versionDto throws NullPointerException.
     */
    @JsonProperty("version")
    private void unpackVersion(VersionDto versionDto){
        version = Version.createOSGi(Integer.parseInt(versionDto.getMajor()),
                Integer.parseInt(versionDto.getMinor()), Integer.parseInt(versionDto.getMicro()), versionDto.getQualifier());
    }

    @Override
    public String toString() {
        // Appends each token that Util.getTokens returns for groupName, each followed by an arrow,
        // then the name: tokens a and b with name X give a->b->X.
        StringBuilder buffer = new StringBuilder();
        String[] groupTokens = Util.getTokens(groupName, '.', '\\');
        for (String token : groupTokens) {
            buffer.append(token);
            buffer.append("->");
        }

        buffer.append(name);
        return buffer.toString();
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a FixUnitDto, then
     * compares internalName alone, with two nulls counted as equal. hashCode matches this by
     * hashing internalName only, giving 31 when it is null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FixUnitDto other = (FixUnitDto) obj;
        if (internalName == null) {
            if (other.internalName != null)
                return false;
        } else if (!internalName.equals(other.internalName))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((internalName == null) ? 0 : internalName.hashCode());
        return result;
    }

    /**
     * The no-argument constructor leaves name and version null and the flag false, so the setters
     * can fill them later.
     */
    public static class ExtendedFixData implements IExtendedFixData {

        private String name;
        private String vesion;
        private boolean isSuperFix;

        public ExtendedFixData() {
            //default constructor
        }

        public ExtendedFixData(String name, String version, boolean isSuperFix) {
            this.name = name;
            this.vesion = version;
            this.isSuperFix = isSuperFix;
        }

        /**
         * Joins name and version with an underscore: name fixA and version 2 give fixA_2, and
         * unset fields print as null_null.
         */
        @Override
        public String getFixName() {
            return String.format("%s_%s", name, vesion);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVesion() {
            return vesion;
        }

        @Override
        public boolean isSuperFix() {
            return isSuperFix;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setVesion(String vesion) {
            this.vesion = vesion;
        }

        public void setSuperFix(boolean isSuperFix) {
            this.isSuperFix = isSuperFix;
        }

    }
}
