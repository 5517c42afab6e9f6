package com.zallador.fixinstall.spm.internal.backup;

import com.zallador.fixinstall.spm.backup.api.IFixesBackUpData;
import com.zallador.fixinstall.spm.internal.util.FileUtil;

import java.io.File;

/**
 * Implementation of {@link IFixesBackUpData} which contains the data needed for fixes backup operation.
 *
 * @see IFixesBackUpData#getInstallDir()
 * @see IFixesBackUpData#getPeriod()
 * @see IFixesBackUpData#getPeriodType()
 */
public class FixesBackUpData implements IFixesBackUpData
{
    private File installDir;
    private FixesBackUpPeriodType periodType;
    private boolean cleanup;

    /**
     * Initializes the variables <code>cleanup</code>, <code>periodType</code>, <code>period</code>,
     * and <code>installDir</code>
     *
     * @param cleanup    Specifies whether the user wants to enable fixes backup.
     * @param periodType The unit of the backup period.
     * @param period     Indicates how many <code>periodType</code> the backups for SUM should be saved.
     * @param installDir The installation directory where SUM will be executed.
     */
    public FixesBackUpData(boolean cleanup, FixesBackUpPeriodType periodType, int period, File installDir) {
        this.cleanup = cleanup;
        // The path is resolved here, but setInstallDir stores its argument unchanged, so callers
        // must resolve it themselves.
        this.installDir = FileUtil.resolveFilePath(installDir);
        // Period is validated before period type, so a negative period fails first even when
        // period type is also null.
        setPeriod(period);
        setPeriodType(periodType);
    }

    /**
     * Number of <code>periodType</code> units; -1 until a valid value is set.
     */
    private int period = -1;


    /**
     * Verifies the <code>period</code> value is valid. Period should be a non-negative integer.
     * <p>
     *
     * @param period Indicates how many <code>periodType</code> the backups for SUM should be saved.
     * @return true if successful and false otherwise.
     */
    private boolean validatePeriod(int period) {
        // Zero is accepted although the exception text says the value must be greater than 0.
        return period >= 0;
    }

    /**
     * Verifies the <code>periodType</code> is not null.
     *
     * @param periodType The unit of the backup period.
     * @return true if successful and false otherwise.
     */
    private boolean isNotNull(FixesBackUpPeriodType periodType) {
        return (periodType != null);
    }

    /**
     * Gets the <code>periodType</code> value.
     *
     * @return returns <code>periodType</code>.
     */
    @Override
    public FixesBackUpPeriodType getPeriodType() {
        return periodType;
    }

    /**
     * Sets the <code>periodType</code> value. If periodType is null, throws an IllegalArgumentException.
     *
     * @param periodType The unit of the backup period.
     */
    public void setPeriodType(FixesBackUpPeriodType periodType) {
        if (isNotNull(periodType)) {
            this.periodType = periodType;
        } else {
            // This message reports the current period field, not the rejected type; in the
            // constructor that is the period just set.
            throw new IllegalArgumentException("Invalid period type: " + period + "! Period type shouldn't be null!");
        }
    }

    /**
     * Gets <code>cleanup</code>
     *
     * @return True if the backup is enabled and false if disabled.
     */
    @Override
    public boolean isCleanup() {
        return cleanup;
    }

    /**
     * Sets <code>cleanup</code>
     *
     * @param cleanup True if the backup is enabled and false if disabled.
     */
    public void setCleanup(boolean cleanup) {
        this.cleanup = cleanup;
    }

    /**
     * Gets <code>period</code>
     *
     * @return Returns <code>period</code>
     */
    @Override
    public int getPeriod() {
        return period;
    }

    /**
     * Sets <code>period</code>
     *
     * @param period It should be a non-negative integer.
     */
    public void setPeriod(int period) {
        // On a rejected value the previous period is kept, which stays -1 only before the first
        // successful set.
        if (validatePeriod(period)) {
            this.period = period;
        } else {
            throw new IllegalArgumentException(
                    "Invalid period value: " + period + "! Period value has to be greater than 0!");
        }
    }

    /**
     * Gets <code>installDir</code>
     *
     * @return Returns <code>installDir</code>
     */
    @Override
    public File getInstallDir() {
        return installDir;
    }

    /**
     * Sets <code>installDir</code>
     *
     * @param installDir The installation directory where SUM will be executed.
     */
    public void setInstallDir(File installDir) {
        // No resolution or null check here; readBackUpConfFile depends on null staying possible to
        // detect a missing product dir.
        this.installDir = installDir;
    }

}
