package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.IFixProgressListener;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Passes the progress of a provisioning step to a front end's listener. While fixes are being
 * downloaded (setShowInformation(true)) the download's sub tasks are passed on as well, so the
 * front end can count the fixes against getNumberOfFixes.
 */
public class FixProgressMonitor implements IProgressMonitor {

	/**
	 * These fields are static, so they are shared by every monitor and a change affects all of
	 * them at once. volatile makes a change made on one thread visible on others.
	 */
	private static volatile int numberOfFixes;
	private static volatile boolean showInformation;

	private final IFixProgressListener listener;
	/**
	 * Kept here only: the listener is never told of a cancellation.
	 */
	private volatile boolean canceled;

	public FixProgressMonitor(IFixProgressListener listener) {
		this.listener = listener;
	}

	/**
	 * @return the number of fixes of the current download
	 */
	public static int getNumberOfFixes() {
		return numberOfFixes;
	}

	public static void setNumberOfFixes(int number) {
		numberOfFixes = number;
	}

	public static void setShowInformation(boolean show) {
		showInformation = show;
	}

	@Override
	public void beginTask(String name, int totalWork) {
		listener.beginTask(name, totalWork);
	}

	@Override
	public void done() {
		listener.done();
	}

	@Override
	public void internalWorked(double work) {
		// only whole units are reported to the listener
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean value) {
		canceled = value;
	}

	@Override
	public void setTaskName(String name) {
		listener.setTaskName(name);
	}

	@Override
	public void subTask(String name) {
		// Sub tasks are dropped unless showInformation is on.
		if (showInformation) {
			listener.subTask(name);
		}
	}

	@Override
	public void worked(int work) {
		listener.worked(work);
	}
}
