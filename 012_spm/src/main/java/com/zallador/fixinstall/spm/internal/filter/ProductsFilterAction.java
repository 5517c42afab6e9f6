package com.zallador.fixinstall.spm.internal.filter;

import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.ITargetProduct;
import com.zallador.fixinstall.spm.internal.FixTargetProduct;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * <pre>
 * The tool should be able to filter for installed products (ex: give me the latest fixes for
 * Command Central).
 * Otherwise it should return an error that the product is not available.
 * </pre>
 */
public class ProductsFilterAction extends AbstractFilterAction {

  private Set<String> products;
  private Set<String> installedProducts;
  private Set<IFixUnit> inputFixes;
  private String failureMessage;

  public ProductsFilterAction(Set<String> products, Set<String> installedProducts) {
    super();
    this.products = new HashSet<>(products);
    this.installedProducts = new HashSet<>(installedProducts);
    // inputFixes is recorded in execute() before super.execute(), because verify() reads it to
    // name all the input fixes in a single entry.
    this.filteredFixes = new HashSet<>();
  }

  @Override
  public void verify() {
    Set<String> targetProducts =
        // convert the installed products to fix target products to compare by name
        this.installedProducts.stream()
            .map(FixTargetProduct::new)
            .map(ITargetProduct::getName)
            .collect(Collectors.toSet());


    Set<String> tempLowerCaseTargetProducts = targetProducts
        .stream().map(String::toLowerCase)
        .collect(Collectors.toSet());

    // A typed product is accepted when it equals an installed product name exactly, or equals its
    // lower-cased form. Typed names in mixed case that differ from both are reported as missing.
    Set<String> missingProducts = products.stream()
        .filter(p -> !(targetProducts.contains(p) ||
                       tempLowerCaseTargetProducts.contains(p)))
        .collect(Collectors.toSet());

    if (!missingProducts.isEmpty()) {
      // The message is stored because getFailureMessage() returns it, and the failedFixes entry
      // just below reads it.
      failureMessage = new StringBuilder()
          .append("An operation was started to install the available fixes for ")
          .append(String.join(", ", products))
          .append(", but ")
          .append(String.join(", ", missingProducts))
          .append((missingProducts.size() == 1)? " is ": " are ")
          .append("not installed!").toString();

      // sets all input fixes which we will print in error message
      failedFixes.put(
          String.join(", ", inputFixes.stream()
              .map(IFixUnit::getInternalName)
              .collect(Collectors.toSet())),
          // put actual failure message to use it later
          getFailureMessage());
      return;
    }
  }

  @Override
  public Predicate<IFixUnit> actionCondition() {
    // checking the fix targets one of the given products
    return f -> f.getTargetProducts().stream()
        .map(ITargetProduct::getName)
        .anyMatch(p -> products.contains(p) || products.contains(p.toLowerCase()));
  }

  @Override
  public Set<IFixUnit> execute(Set<IFixUnit> inputFixes) {
    this.inputFixes = inputFixes;
    return super.execute(inputFixes);
  }

  @Override
  public String getFailureMessage() {
    // Before verify() runs, a generic message is returned.
    return failureMessage != null? failureMessage: "Some products are not installed!";
  }
}
