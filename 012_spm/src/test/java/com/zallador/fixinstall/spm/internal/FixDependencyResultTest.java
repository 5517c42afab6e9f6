/*
 * Builds a FixDependencyResult holding a computed dependency, missing and unsatisfied dependencies
 * and a duplicate, then checks the messages and provision result it produces. The helper resolved
 * builds a fresh result on each call. The single test first reads the duplicate messages with and
 * without an installed fix, then adds a missing unit and converts the whole result.
 */
package com.zallador.fixinstall.spm.internal;

import static com.zallador.fixinstall.spm.internal.TestFixes.fix;
import static com.zallador.fixinstall.spm.internal.TestFixes.fixes;
import static com.zallador.fixinstall.spm.internal.TestFixes.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.fixinstall.spm.api.FixUnitState;
import com.zallador.fixinstall.spm.api.IFixUnit;
import com.zallador.fixinstall.spm.api.IProvisionResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The result of a dependency resolution: selected fixes A and B, A requiring a missing fix and a
 * fix C, B requiring a fix that is selected in another version.
 */
class FixDependencyResultTest {

	private final FixUnit a = fix("wMFix.A", "1.0.0.1");
	private final FixUnit b = fix("wMFix.B", "1.0.0.1");
	private final FixUnit c = fix("wMFix.C", "1.0.0.1");
	private final FixUnit d1 = fix("wMFix.D", "1.0.0.1");
	/**
	 * d2 has the same id as d1 in another version and stands for the installed one in the second
	 * message check.
	 */
	private final FixUnit d2 = fix("wMFix.D", "1.0.0.2");
	private final MissingFixUnit missing = new MissingFixUnit("wMFix.Gone_1.0.0.1", FixUnitState.MISSING);

	private FixDependencyResult resolved() {
		FixDependencyResult result = new FixDependencyResult();
		result.addComputedDependency(c);
		result.addMissingFixUnitDependencies(a, missing);
		result.addUnsatisfiedDependency(a, missing);
		// The same unsatisfied dependency is added twice, and the message check below only tests
		// that it appears.
		result.addUnsatisfiedDependency(a, missing);
		result.addDuplicateDependencies(b, d1);
		// Every selected fix is listed here, so a fix with no recorded problem, C, can show up
		// among the passed fixes.
		result.setAllFixes(Arrays.asList(a, b, c));
		return result;
	}

	@Test
	void explainsDuplicatesAndFailsTheFixesThatCannotBeProvisioned() {
		FixDependencyResult result = resolved();
		assertEquals(set("Fix 'wMFix.B_1.0.0.1' requires 'wMFix.D_1.0.0.1', which is selected in another version"),
				result.getDuplicationsDetailedMessages(Collections.emptySet()));
		// Passing d2 as installed switches the wording from "selected in another version" to
		// naming the installed version.
		assertEquals(set("Fix 'wMFix.B_1.0.0.1' requires 'wMFix.D_1.0.0.1', but 'wMFix.D_1.0.0.2' is installed"),
				result.getDuplicationsDetailedMessages(Collections.singleton(d2)));

		result.addMissingFixUnit(new MissingFixUnit("wMFix.Absent", FixUnitState.MISSING));
		IProvisionResult provisionResult = result.convertToProvisionResult();
		// Only C passes: A fails on its unsatisfied dependency, B on its duplicate, and
		// wMFix.Absent on being missing.
		assertEquals(fixes(c), new HashSet<>(provisionResult.getPassedFixes()));
		assertEquals(set("wMFix.A_1.0.0.1", "wMFix.B_1.0.0.1", "wMFix.Absent"),
				provisionResult.getFailedFixes().stream().map(IFixUnit::getInternalName).collect(Collectors.toSet()));
		String message = provisionResult.getDetailedMessage();
		assertTrue(message.contains("'wMFix.A_1.0.0.1' has the following unsatisfied dependencies")
				&& message.contains("wMFix.Gone_1.0.0.1 State: Missing") && message.contains("'wMFix.Absent' is missing"),
				message);
	}
}
