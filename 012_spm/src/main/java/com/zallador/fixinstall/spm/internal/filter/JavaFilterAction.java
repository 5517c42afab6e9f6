package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.ErrorCodes;
import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Filtering based on does installation have 32bit java in itself.
 * 
 * <pre>
 * No fix is filtered out. If the verify() method finds a 32-bit Java fix while no 32-bit Java
 * is installed, it adds the selected fixes to the failed ones.
 * </pre>
 */
public class JavaFilterAction extends AbstractFilterAction {

  boolean is32BitJavaInstalled;

  public JavaFilterAction() {
  }
  
  /**
   * @param fixesForInstall given from command line
   * @param is32BitJavaInstalled whether the installation has 32-bit Java
   */
  public JavaFilterAction(Set<String> fixesForInstall, boolean is32BitJavaInstalled) {
    super();
    this.fixesForInstall = fixesForInstall;
    this.is32BitJavaInstalled = is32BitJavaInstalled;
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    return f -> true;
  }

  @Override
  public void verify() {
    /*
     * Check whether a 32-bit Java fix is selected and thus it should be reported that the
     * fix does not match the installation
     */
    for (String f: fixesForInstall) {
      // Only the selected 32-bit Java fix signature is marked as failed.
      if (!is32BitJavaInstalled && filterBySignature(filterBySignature(filteredFixes.stream(), "wMFix.SJP.Java32.W64"), f).findFirst().isPresent()) {
        failedFixes.put(f, getFailureMessage());
      }
    }
  }

  @Override
  public String getFailureMessage() {
    return "You've selected a Java Fix %s for 32-bit Java, but you don't have 32-bit Java installed!";
  }

  @Override
  public int getResultCode() {
    // Any failure maps to the SHUTDOWN_REQUIRED code rather than 0.
    return !failedFixes.isEmpty() ? ErrorCodes.SHUTDOWN_REQUIRED.intValue() : 0;
  }

}
