package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Filtering based on signatures given on command line. If signatures are found in the repository
 * are added to the filter else not.
 * 
 * <pre>
 *  
 * Case 2:
        Case 2.1:
      The tool should be able to filter fixes according to signatures without any description additional (ex: filter for fixes with signature Zlib.* will filter fixes like Zlib.WinNative.MKS.x86_64, Zlib.WinNativeSPK1MCS.x86_32, etc, with any zlib fix descriptions, if available) Otherwise it should return an error that those are not available.
Case 2.2:
      The tool should be able to filter fixes according to signatures without any descriptions, although some signatures may can have descriptions (ex: filter for wMFix.DBC.*SAG will filter fixes like wMFix.DBC.20140828.SAG, wMFix.DBC.20140812.SAG, etc). Otherwise it should return an error that those are not available.
 *
 * </pre>
 */
public class SignatureFilterAction extends AbstractFilterAction {

  /**
   * @param fixesForInstall - signatures given on command line. execute() keeps the fixes matching
   *        them; without signatures it keeps all fixes which are not Customer Diagnosers.
   */
  public SignatureFilterAction(Set<String> fixesForInstall) {
    super();
    this.fixesForInstall = fixesForInstall;
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    /*
     * This action override execute method and there is its implementation.
     */
    return null;
  }

  @Override
  public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
    // With no signatures, every input fix except Customer Diagnosers is kept. The manager adds
    // this action only when signatures are given.
    if (fixesForInstall.isEmpty()) {
      filteredFixes.addAll(inputFixes.stream()
          .filter(f -> !f.isCustomDiagnoser())
          .collect(Collectors.toSet()));
    } else {
      for (String fixForInstall : fixesForInstall) {
        // Results are collected for each signature, so a fix matching several signatures appears
        // only once.
        filteredFixes.addAll(filterBySignature(inputFixes.stream(), fixForInstall)
            .collect(Collectors.toSet()));
      }
    }
    verify();
    return filteredFixes;

  }

  @Override
  public String getFailureMessage() {
    return "You've selected %s, but it is not available in the repository!";
  }

}
