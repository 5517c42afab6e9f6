/*
 * Holds one process-wide DesignerFixTracker that gathers install and uninstall IU strings across
 * actions. Each list keeps insertion order, ignores null, empty and exactly repeated entries, and
 * is read back as one comma-joined string or as an array. Lookups match either the exact string or
 * only the id part before "/". The bulkFailed flag is cleared by every add.
 */
package com.zallador.fixinstall.shared.actions.designer.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class DesignerFixTracker {

    /**
     * Created on the first getInstance call and then reused.
     */
    private static DesignerFixTracker _instance = null;

    List<String> ius = new ArrayList<String>();
    List<String> uius = new ArrayList<String>();

    boolean bulkFailed;

    private DesignerFixTracker() {
    }

    public static DesignerFixTracker getInstance() {
        if (_instance == null) {
            _instance = new DesignerFixTracker();
        }
        return _instance;
    }

    /**
     * Each argument is checked separately, so null for one still records the other. For example,
     * (null, "x/1.0") adds only to the uninstall list.
     */
    public void addInstalltionUnit(String iu, String uiu) {
        if (iu != null && !iu.isEmpty() && !ius.contains(iu)) {
            ius.add(iu);
        }
        if (uiu != null && !uiu.isEmpty() && !uius.contains(uiu)) {
            uius.add(uiu);
        }
        // This resets the flag even when both arguments were skipped.
        bulkFailed = false;
    }

    public String getInstallIU() {
        return ius.stream().collect(Collectors.joining(","));
    }

    public String getUninstallIU() {
        return uius.stream().collect(Collectors.joining(","));
    }

    public String[] getUninstallIUs() {
        return uius.toArray(new String[uius.size()]);
    }

    /**
     * This clears both lists but leaves bulkFailed unchanged.
     */
    public void clearInstalltionUnit() {
        ius.clear();
        uius.clear();
    }

    public boolean hasInstallIU() {
        return ius.size() > 0;
    }

    public boolean isBulkFailed() {
        return bulkFailed;
    }

    public void setBulkFailed(boolean bulkFailed) {
        this.bulkFailed = bulkFailed;
    }

    /**
     * Matches by id alone as well. With uius ["x/1.0"], both "x/2.0" and "x" return true.
     */
    public boolean hasUninstallIU(String uniu) {
        if (uius.contains(uniu)) {
            return true;
        }
        for (String featureID : uius) {
            String uniuId = featureID.split("/")[0];
            if (uniuId.equals(uniu.split("/")[0])) {
                return true;
            }
        }
        return false;
    }

    public boolean hasInstallIU(String iu) {
        if (ius.contains(iu)) {
            return true;
        }
        for (String featureID : ius) {
            String uniuId = featureID.split("/")[0];
            if (uniuId.equals(iu.split("/")[0])) {
                return true;
            }
        }
        return false;
    }
}
