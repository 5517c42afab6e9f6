package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ProvisionOptions;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * <pre>
 * Filtering in case the installationSpecific provision option is specified.
 * Cumulated fixes should supersede installation specific fixes.
 *  
 * in case we install a fix but for it is available a super-fix and option installationSpecific
 * is specified we should filter out the fix. The implementation logic here is
 * just to filter out all sub-fixes whose super-fix is among the input fixes.
 * 
 * if the verify() method fails, it adds these fixes to the failed fixes.
 * </pre>
 */
public class SubfixesFilterAction extends AbstractFilterAction {
  private Set<String> superFixes = new HashSet<>();
  private ProvisionOptions provisionOptions;

  public SubfixesFilterAction(Set<String> fixesForInstall, ProvisionOptions provisionOptions) {
    super();
    this.fixesForInstall = fixesForInstall;
    this.provisionOptions = provisionOptions;
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    // Sub-fixes are removed only when the installationSpecific option is set; otherwise every fix
    // passes.
    return provisionOptions.isInstallationSpecific()? filterBySubFix().negate(): f -> true;
  }

  @Override
  public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
    // collect the super fix names used by filterBySubFix()
    superFixes = inputFixes
        .stream()
        .filter(filterBySuperFix())
        .map(IFixUnit::getInternalName)
        .collect(Collectors.toSet());
    return super.execute(inputFixes);
  }

  @Override
  public String getFailureMessage() {
    return "You have selected a sub-fix %s, but the super-fix should be installed!";
  }

  /**
   * Filter applied to decide which fixes should be included in final list
   * 
   * @return predicate filter by super fix. True if fix passed is a super-fix else false.
   */
  public Predicate<IFixUnit> filterBySuperFix() {
    return IFixUnit::isSuperFix;
  }
  
  
  /**
   * Filter applied to decide which fixes should not be included in final list
   * 
   * @return predicate filter by sub fix. True if fix is a sub-fix of a collected super-fix.
   */
  public Predicate<IFixUnit> filterBySubFix() {
    // checks for subfix and is in super fixes names set which gathered from the input fixes
    return f -> f.isSubFix() && superFixes.contains(f.getExtendedFixData().getFixName());

  }
}
