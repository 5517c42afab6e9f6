package com.zallador.fixinstall.publisher.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.publisher.AbstractPublisherAction;
import org.eclipse.equinox.p2.publisher.IPublisherInfo;
import org.eclipse.equinox.p2.publisher.IPublisherResult;

/**
 * Base of the publisher actions that publish the content found at a set of locations. perform()
 * starts a fresh final status, runs performCustom and returns that status when a problem was added
 * to it.
 */
public abstract class BinaryAction extends AbstractPublisherAction {

	/**
	 * Replaced at each perform; performCustom adds its problems here.
	 */
	protected MultiStatus finalStatus;

	/**
	 * The locations are kept by the subclass; it passes them to expandLocations itself.
	 */
	public BinaryAction(File[] locations) {
		super();
	}

	@Override
	public IStatus perform(IPublisherInfo publisherInfo, IPublisherResult results, IProgressMonitor monitor) {
		// queryForIU and the other helpers of AbstractPublisherAction read the info set here.
		setPublisherInfo(publisherInfo);
		// A fresh status per call, so problems of an earlier run are never returned again.
		finalStatus = new MultiStatus(getClass().getName(), 0, "Problems publishing " + getClass().getSimpleName(), null);
		try {
			performCustom(publisherInfo, results, monitor);
		} catch (OperationCanceledException e) {
			// Cancelling drops any problems already collected and reports only the cancel.
			return Status.CANCEL_STATUS;
		}
		// Only a status that received a problem is returned; otherwise the shared OK status.
		if (!finalStatus.isOK()) {
			return finalStatus;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Adds problems to finalStatus; throwing OperationCanceledException turns the result into a
	 * cancel.
	 */
	protected abstract void performCustom(IPublisherInfo info, IPublisherResult results, IProgressMonitor monitor);

	/**
	 * Walks the given locations: a file, or a folder holding META-INF/MANIFEST.MF, is one location;
	 * any other folder is replaced by the locations found in it.
	 */
	protected File[] expandLocations(File[] list) {
		List<File> result = new ArrayList<>();
		expandLocations(list, result);
		return result.toArray(new File[0]);
	}

	private void expandLocations(File[] list, List<File> result) {
		// A null list adds nothing; listFiles gives null for a folder it cannot read.
		if (list == null) {
			return;
		}
		for (File location : list) {
			// A folder with a manifest is kept whole, not descended; for example fixes/a holding
			// META-INF/MANIFEST.MF yields fixes/a itself.
			if (location.isDirectory() && !new File(location, "META-INF/MANIFEST.MF").exists()) {
				expandLocations(location.listFiles(), result);
			} else {
				result.add(location);
			}
		}
	}
}
