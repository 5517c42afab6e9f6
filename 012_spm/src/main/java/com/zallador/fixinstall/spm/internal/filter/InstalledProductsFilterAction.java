package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ITargetProduct;
import com.zallador.fixinstall.spm.internal.FixTargetProduct;
import com.zallador.fixinstall.spm.internal.util.FixUnitUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * <pre>Case 1 (when no options specified):
        The installer should show/install all existing fixes that refer installed products.
        For example, if you have installed only Insight Business Operations,
        only fixes for Insight Business Operations should be shown/installed; no fixes for core products,
        native/bundle or other microservices will be shown (for example Predefined Universal Messaging
        Cluster, Node or Insight Business Monitoring microservice).
 * Keeps only fixes whose required products are installed.
 * </pre>
 */
public class InstalledProductsFilterAction extends AbstractFilterAction {


  private Set<String> installedProducts;
  private Collection<IFixUnit> fixesFromRepo;
  

  /**
   * 
   * @param fixesForInstall given from command line
   * @param installedProducts from which which depended fixes should be installed.
   * @param fixesFromRepo fixes used to describe the failure of a fix
   */
  public InstalledProductsFilterAction(Set<String> fixesForInstall, Set<String> installedProducts,
      Collection<IFixUnit> fixesFromRepo) {
    super();
    this.fixesForInstall = new HashSet<>(fixesForInstall);
    this.installedProducts = new HashSet<>(installedProducts);
    this.fixesFromRepo = fixesFromRepo;
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    /*
     * Check whether all required products are installed on given installation
     */
    return f -> FixUnitUtil.isRequiredProductsInstalled(f, installedProducts);
  }

  @Override
  public String getFailureMessage() {
    return "You've selected %s, but you don't have the target product(s) in your installation!";
  }

  @Override
  public String getAdditionalInfoForFailureMessage(String fix) {
    // The failure is explained from the full repository, not from the filtered set, because the
    // fix may already be gone from it.
    Set<IFixUnit> fixUnits = filterBySignature(fixesFromRepo.stream(), fix)
        .collect(Collectors.toSet());
    
    StringBuilder additionalFailureMessage = new StringBuilder();
    
    if (!fixUnits.isEmpty()) {
      Set<ITargetProduct> targetProducts = fixUnits.stream()
          .flatMap(tp -> tp.getTargetProducts().stream())
          .collect(Collectors.toSet());
      
      Set<FixTargetProduct> installedProducts = this.installedProducts.stream()
          .map(FixTargetProduct::new)
          .collect(Collectors.toSet());
      
      // The version-mismatch message is used only when a target product name is installed but no
      // installed name and version pair matches. Otherwise the required products are listed.
      if (isHaveInstalledTargetProduct(installedProducts, targetProducts) 
          && isProductVersionMismatch(installedProducts, targetProducts)) {
        
        additionalFailureMessage
          .append(getProductVersionMismatchMessage(installedProducts, targetProducts));
        
      } else {
        additionalFailureMessage
          .append("Required products are: ")
          .append(String.join(", ", targetProducts
                                      .stream()
                                      .map(tp -> tp.toPlainForm())
                                      .collect(Collectors.toSet()))); 
      }
    } else {
      additionalFailureMessage.append("There is no information about this fix.");
    }
    
    return additionalFailureMessage.toString();
  }
  
  private boolean isHaveInstalledTargetProduct(
      Set<FixTargetProduct> installedProducts, 
      Set<ITargetProduct> targetProducts) {
    
    return targetProducts.stream()
      .anyMatch(tp -> installedProducts.stream()
                      .anyMatch(ip -> ip.getName().equals(tp.getName())));
  }
  
  private boolean isProductVersionMismatch(
      Set<FixTargetProduct> installedProducts, 
      Set<ITargetProduct> targetProducts) {
    
    // This returns true only when no target product matches an installed product in both name and
    // version.
    return !targetProducts.stream()
      .anyMatch(tp -> installedProducts
                        .stream()
                        .anyMatch(ip -> ip.getName().equals(tp.getName()) 
                            && ip.getVersion().equals(tp.getVersion())));
  }
  
  private String getProductVersionMismatchMessage(
      Set<FixTargetProduct> installedProducts, 
      Set<ITargetProduct> targetProducts) {
    
    StringBuilder sb = new StringBuilder();
    String outputMsgFormat = "Installed product is %s. Target product(s) for this fix is(are) %s";
    String nameAndVersionFormat = "%s_%s";
  
    // One line is written per installed product whose name is targeted but whose version none of
    // the targets have. For example, an installed X_1 with a target X_2 produces "X_2" as the
    // wanted version.
    installedProducts.stream()
    .filter(ip -> targetProducts.stream().anyMatch(tp -> tp.getName().equals(ip.getName()))
                  && targetProducts.stream().noneMatch(tp -> tp.getVersion().equals(ip.getVersion())))
    .forEach(ip -> sb.append(String.format(outputMsgFormat, ip.toString(),
            String.format(nameAndVersionFormat,
                    ip.getName(),
                    String.join(", ",
                            targetProducts
                                    .stream()
                                    .filter(tp -> tp.getName().equals(ip.getName()))
                                    .map(tp -> tp.getVersion())
                                    .collect(Collectors.toSet()))))).append(System.lineSeparator()));
    return sb.toString();
  }
}
