/*
 * Snapshot of one provisioning run, filled once from a finished builder and serialized by Jackson
 * through its annotated getters. Each @JsonProperty fixes the exact key written, e.g. empowerId
 * and provisionedFixes, which differ from the getter names getEmpowerID and getFixes. The date is
 * kept as a ZonedDateTime and only turned into a UTC string when read.
 */
package com.zallador.fixinstall.spm.internal.statistics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ProvisionStatisticsModel implements IProvisionStatisticModel {

  private String empowerID;
  private String provisionType;
  private String provisionStatus;
  private String SUMVersion;
  private String SUMApiVersion;
  private ZonedDateTime provisionDate;
  /**
   * A static constant shared by every instance; unlike the other fields it is not taken from the
   * builder.
   */
  private static final String HOSTNAME = "";
  private Map<String, String> options;
  private Collection<String> errors;
  private List<IProvisionStatisticFixModel> provisionedFixes;
  private String os;
  private long operationTime;
  private long downloadSize;

  /**
   * Package-private, so only code in this package, such as the factory's builder, creates models;
   * the collections are taken from the builder as they are, without copying.
   */
  ProvisionStatisticsModel(ProvisionStatisticFactory.Builder builder) {
    this.empowerID = builder.getEmpowerID();
    this.provisionType = builder.getProvisionType();
    this.provisionStatus = builder.getProvisionStatus();
    this.SUMVersion = builder.getSUMVersion();
    this.SUMApiVersion = builder.getSUMApiVersion();
    this.provisionDate = builder.getProvisionDate();
    this.options = builder.getOptions();
    this.provisionedFixes = builder.getProvisinedFixes();
    this.errors = builder.getErrors();
    this.os = builder.getOs();
    this.operationTime = builder.getOperationTime();
    this.downloadSize = builder.getDownloadSize();
  }

  @Override
  @JsonProperty("empowerId")
  public String getEmpowerID() {
    return empowerID;
  }

  @Override
  @JsonProperty("provisionType")
  public String getProvisionType() {
    return provisionType;
  }

  @Override
  @JsonProperty("provisionStatus")
  public String getProvisionStatus() {
    return provisionStatus;
  }

  @Override
  @JsonProperty("SUMVersion")
  public String getSUMVersion() {
    return SUMVersion;
  }

  @Override
  @JsonProperty("SUMApiVersion")
  public String getSUMApiVersion() {
    return SUMApiVersion;
  }

  @Override
  @JsonProperty("provisionDate")
  public String getProvisionDate() {
    // Converts to UTC before formatting with a literal Z; 14:05 at +02:00
    // prints as "...T12:05:00.000Z". Throws if the date was null.
    return provisionDate.withZoneSameInstant(ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
  }

  @Override
  @JsonProperty("hostname")
  public String getHostname() {
    return HOSTNAME;
  }

  @Override
  @JsonProperty("options")
  public Map<String, String> getOptions() {
    return options;
  }

  @Override
  @JsonProperty("errors")
  public Collection<String> getErrors() {
    return errors;
  }

  @Override
  @JsonProperty("provisionedFixes")
  public List<IProvisionStatisticFixModel> getFixes() {
    return provisionedFixes;
  }

  @Override
  @JsonProperty("os")
  public String getOS() {
    return os;
  }

  /**
   * Returns true regardless of any builder value, the same as the interface default.
   */
  @Override
  @JsonProperty("isCCE")
  public boolean isCCE() {
    return true;
  }

  /**
   * Both numbers are 0 when the matching builder setter was never called.
   */
  @Override
  @JsonProperty("downloadSize")
  public long getDownloadSize() {
    return downloadSize;
  }

  @Override
  @JsonProperty("operationTime")
  public long getOperationTime() {
    return operationTime;
  }
}
