package com.zallador.fixinstall.common;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Progress monitor containing information for percentage of work done.
 * Task can be cancelled if necessary.
 * 
 */
public class ProgressMonitor implements IProgressMonitor {
	
	/**
	 * Maximum value of percentage
	 */
	private static final int MAX_PERCENTAGE = 100;
	
	/**
	 * Flag showing if current operation was cancelled.
	 */
	private boolean canceled;
	
	/**
	 * Total work to be performed by the monitor
	 */
	private AtomicInteger totalWork = new AtomicInteger();
	
	/**
	 * Amount of work done
	 */
	private AtomicInteger worked = new AtomicInteger();
	
	/**
	 * Work done as percentage
	 */
	private AtomicInteger workDonePercentage = new AtomicInteger();
	
	/**
	 * Task name 
	 */
	private String taskName;
	
	/**
	 * Default constructor
	 */
	public ProgressMonitor() {
	}
	

	@Override
	public void beginTask(String name, int totalWork) {
		// The old worked count is not reset, so reusing the monitor for a new task carries
		// progress over.
		this.totalWork.set(totalWork);
	}

	@Override
	public void done() {
	}

	@Override
	public void internalWorked(double worked) {
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void setCanceled(boolean value) {
		this.canceled = value;
	}

	@Override
	public void setTaskName(String name) {
		if(name != null && !name.trim().isEmpty()) {
			this.taskName = name;
		}
	}
	
	/**
	 * Get the task name
	 * @return task name
	 */
	public String getTaskName() {
		return taskName;
	}

	@Override
	public void subTask(String name) {
	}

	@Override
	public void worked(int work) {
		worked.getAndAdd(work);
		// With totalWork 0 the float division gives Infinity or NaN; those cast to
		// Integer.MAX_VALUE or 0, and the cap below limits the first. Example: 30 of 120 gives 25.
		int percentDone = (int)(100.0f * worked.get() / totalWork.get());
		workDonePercentage.set(percentDone > MAX_PERCENTAGE ? MAX_PERCENTAGE : percentDone);
	}
	
	/**
	 * @return percentage of work done
	 */
	public int getProgressPercentage() {
		int currentDonePercentage = workDonePercentage.get();
		// The cap is applied again, although worked already keeps the stored value at or below
		// 100.
		return currentDonePercentage > MAX_PERCENTAGE ? MAX_PERCENTAGE : currentDonePercentage;
	}
}
