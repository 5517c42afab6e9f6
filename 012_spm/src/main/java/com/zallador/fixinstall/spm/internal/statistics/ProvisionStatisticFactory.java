/*
 * Builds statistics models with a staged builder. Each stage interface offers only the next
 * required setter, so the compiler forces the order provision type, status, SUM version, SUM API
 * version, date and fixes after the empower ID. Only then does the Build stage appear, whose
 * optional setters can be called in any order before build(). The Builder holds every value, and
 * ProvisionStatisticsModel reads them back through its getters, sharing the builder's collections
 * rather than copying them.
 */
package com.zallador.fixinstall.spm.internal.statistics;

import com.wm.distman.install.DistManUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProvisionStatisticFactory {

  ProvisionStatisticsModel jsonModel;

  public static ProvisionStatisticFactory newFactory() {
    return new ProvisionStatisticFactory();
  }

  /**
   * Each stage is named for the value set just before it, e.g. EmpowerID offers setProvisionType
   * and SumApiVersion offers setProvisionDate.
   */
  public interface ProvisionDate {
    public Build setFixes(List<IProvisionStatisticFixModel> failedFixes);
  }

  public interface SumApiVersion {
    public ProvisionDate setProvisionDate(ZonedDateTime date);
  }

  public interface SumVersion {
    public SumApiVersion setSumApiVersion(String sumApiVersion);
  }

  public interface ProvisionStatus {
    public SumVersion setSumVersion(String sumVersion);
  }

  public interface ProvisionType {
    public ProvisionStatus setProvisionStatus(String provisionStatus);
  }

  public interface EmpowerID {
    public ProvisionType setProvisionType(String provisionType);
  }

  /**
   * Final stage: every setter returns this same stage, so setters can be skipped or repeated; a
   * skipped number stays 0 and a skipped os falls back in getOs.
   */
  public interface Build {
    public Build setOptions(Map<String, String> options);

    public Build setErrors(Collection<String> errors);

    public Build setOs(String os);

    public Build setDownloadSize(long downloadSize);

    public Build setOperationTime(long operationTime);

    public IProvisionStatisticModel build();
  }

  /**
   * Non-static inner class, so each Builder needs a factory instance, which builder() supplies; it
   * implements every stage and each setter returns this, typed as the next stage.
   */
  public class Builder implements EmpowerID, ProvisionType, ProvisionStatus, SumApiVersion, SumVersion, ProvisionDate,
      Build {

    private String empowerID;
    private String provisionType;
    private String provisionStatus;
    private String SUMVersion;
    private String SUMApiVersion;
    private ZonedDateTime provisionDate;
    /**
     * Collections start empty and the collection setters add to them, so a second call accumulates
     * entries rather than replacing them; a null argument throws NullPointerException from addAll
     * or putAll.
     */
    private Map<String, String> options = new HashMap<>();
    private List<IProvisionStatisticFixModel> provisinedFixes = new ArrayList<>();
    private Collection<String> errors = new ArrayList<>();
    private String os;
    private long downloadSize;
    private long operationTime;

    public Builder(final String empowerID) {
      this.empowerID = empowerID;
    }

    @Override
    public Build setFixes(List<IProvisionStatisticFixModel> failedFixes) {
      this.provisinedFixes.addAll(failedFixes);
      return this;
    }

    @Override
    public SumVersion setSumVersion(String sumVersion) {
      this.SUMVersion = sumVersion;
      return this;
    }

    @Override
    public SumApiVersion setSumApiVersion(String sumApiVersion) {
      this.SUMApiVersion = sumApiVersion;
      return this;
    }

    @Override
    public ProvisionStatus setProvisionStatus(String provisiongStatus) {
      this.provisionStatus = provisiongStatus;
      return this;
    }

    @Override
    public ProvisionType setProvisionType(String provisionType) {
      this.provisionType = provisionType;
      return this;
    }

    @Override
    public ProvisionDate setProvisionDate(ZonedDateTime date) {
      this.provisionDate = date;
      return this;
    }

    @Override
    public Build setOptions(Map<String, String> options) {
      this.options.putAll(options);
      return this;
    }

    @Override
    public Build setErrors(Collection<String> errors) {
      this.errors.addAll(errors);
      return this;
    }

    @Override
    public IProvisionStatisticModel build() {
      // The model keeps this builder's option map, fix list and error collection themselves, so
      // changes made through the builder after build() also show in the model.
      return new ProvisionStatisticsModel(this);
    }

    @Override
    public Build setOs(String os) {
      this.os = os;
      return this;
    }

    @Override
    public Build setDownloadSize(long downloadSize) {
      this.downloadSize = downloadSize;
      return this;
    }

    @Override
    public Build setOperationTime(long operationTime) {
      this.operationTime = operationTime;
      return this;
    }

    public String getEmpowerID() {
      return empowerID;
    }

    public String getProvisionType() {
      return provisionType;
    }

    public String getProvisionStatus() {
      return provisionStatus;
    }

    public String getSUMVersion() {
      return SUMVersion;
    }

    public String getSUMApiVersion() {
      return SUMApiVersion;
    }

    public ZonedDateTime getProvisionDate() {
      return provisionDate;
    }

    public Map<String, String> getOptions() {
      return null == options ? Collections.emptyMap() : options;
    }

    public List<IProvisionStatisticFixModel> getProvisinedFixes() {
      return provisinedFixes;
    }

    public Collection<String> getErrors() {
      return null == errors ? Collections.emptyList() : errors;
    }

    /**
     * A null os, including one never set, is reported as DistManUtils.pkgString() instead.
     */
    public String getOs() {
      return null == os ? DistManUtils.pkgString() : os;
    }

    public long getDownloadSize() {
      return downloadSize;
    }

    public long getOperationTime() {
      return operationTime;
    }
  }

  /**
   * Entry point of the chain: the returned EmpowerID stage allows only setProvisionType next.
   */
  public EmpowerID builder(String empowerID) {
    return new Builder(empowerID);
  }
}
