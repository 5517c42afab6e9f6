/*
 * Holds the repository server host names as enum constants whose toString returns the host.
 * RepositoryID repeats the same host names as string constants.
 */
package com.zallador.fixinstall.core.utils;

/**
 * Centralize all repositories servers that are in production
 */
public enum ProductionServers {

  PROD_REPO_SERVER("repo.example"), EMERGENCY_REPO_SERVER("repo-backup.example"), //
  SDC31("mirror1.internal.example"), SDC32("mirror2.internal.example"), SDC33("mirror3.internal.example"), SDC34("mirror4.internal.example");

  private final String server;

  private ProductionServers(String server) {
    this.server = server;
  }

  @Override
  public String toString() {
    return server;
  }


  /**
   * Changing a value here does not change the enum constant of the same name, or the other way
   * round. The private constructor throws, so the class holds constants only.
   */
  public class RepositoryID {
    public static final String PROD_REPO_SERVER = "repo.example";
    public static final String EMERGENCY_REPO_SERVER = "repo-backup.example";
    public static final String SDC31 = "mirror1.internal.example";
    public static final String SDC32 = "mirror2.internal.example";
    public static final String SDC33 = "mirror3.internal.example";
    public static final String SDC34 = "mirror4.internal.example";

    private RepositoryID() {
      throw new IllegalStateException("Utility class");
    }
  }
}
