/*
 * Contract for building a diagnoser tree under a progress monitor and resolving it.
 */
package com.zallador.fixinstall.core;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDiagnoserOperation {
	public ProvResponse.Tree getDiagnoserTree(IProgressMonitor monitor);
	public ProvResponse.ResolvedTree resolveDiagnoserTree() throws Exception;
}
