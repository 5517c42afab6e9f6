/*
 * Reduces the incoming fixes to one per P2 unit id, keeping the unit with the highest version, and
 * does this in its own execute() rather than through actionCondition(). The reduced set is stored
 * in the inherited filteredFixes, checked by verify(), and returned to the next filter.
 */
package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * <pre>
 * Keeps only the latest version of every fix unit id.
 * </pre>
 */
public class LatestFilterAction extends AbstractFilterAction {
  ProvisionOptions provisionOptions;


  public LatestFilterAction(Set<String> fixesForInstall, ProvisionOptions provisionOptions) {
    super();
    this.fixesForInstall = fixesForInstall;
    this.provisionOptions = provisionOptions;
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    /*
     * This action overrides the execute method and there is its implementation.
     */
    return null;
  }

  @Override
  public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {

    // Example: units with the same id at versions 1.0 and 2.0 form one group, and maxBy leaves
    // only the 2.0 unit.
    Map<String, Optional<IFixUnit>> latestFixes = 
            inputFixes.stream()
            .collect(Collectors.groupingBy(fixUnit -> fixUnit.getP2Unit().getId(), 
                   Collectors.maxBy((f1, f2) -> f1.getVersion().compareTo(f2.getVersion()))));

    // Unwraps each group's maximum into a new set, so fixes with different ids all survive.
    filteredFixes = 
 
      latestFixes.values()
      .stream()
      .filter(Optional::isPresent)
      .map(Optional::get)
      .collect(Collectors.toSet());

    // Called only after filteredFixes holds the reduced set, so verify() checks the latest
    // versions.
    verify();

    return filteredFixes;
  }

  @Override
  public String getFailureMessage() {
    return "You've selected %s, but it is not available!";
  }

}
