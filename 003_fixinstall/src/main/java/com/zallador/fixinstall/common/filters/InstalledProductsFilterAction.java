/*
 * Keeps fixes whose required products are installed, as decided by
 * FixUnitUtil.isRequiredProductsInstalled. Requested fixes missing from the result are then
 * reported with their required products appended.
 */
package com.zallador.fixinstall.common.filters;

import com.zallador.fixinstall.common.entities.IFixUnit;
import com.zallador.fixinstall.core.utils.FixUnitUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class InstalledProductsFilterAction extends AbstractFilterAction {

    private Set<String> installedProducts;
    private Collection<IFixUnit> fixesFromRepo;

    public InstalledProductsFilterAction(Set<String> fixesForInstall, Set<String> installedProducts,
            Collection<IFixUnit> fixesFromRepo) {
        // All three inputs are copied, so the action keeps its own snapshot of them.
        this.fixesForInstall = new HashSet<>(fixesForInstall);
        this.installedProducts = new HashSet<>(installedProducts);
        this.fixesFromRepo = new HashSet<>(fixesFromRepo);
    }

    @Override
    public Predicate<IFixUnit> actionCondition() {
        return f -> FixUnitUtil.isRequiredProductsInstalled(f, installedProducts);
    }

    @Override
    public String getFailureMessage() {
        return "You have selected %s, but you don't have the target product(s) in your installation!";
    }

	@Override
	public String getAdditionalInfoForFailureMessage(String fix) {
		// The lookup uses the full repository set, not the filtered one, so a fix that this action
		// just removed can still list its target products. The text is appended directly after the
		// base message, giving "...installation!Required products are: X, Y".
		Optional<IFixUnit> fixUnit = filterBySignature(fixesFromRepo.stream(), fix).findFirst();
		StringBuilder additionalFailureMessage = new StringBuilder("Required products are: ");
		if(fixUnit.isPresent()){
			additionalFailureMessage.append(fixUnit.get().getTargetProducts()
				.stream().map(tp -> tp.toPlainForm())
				.collect(Collectors.joining(", ")));
		} else {
			additionalFailureMessage.append("There is no information about this fix."); 
		}
		
		return additionalFailureMessage.toString();
	}
}
