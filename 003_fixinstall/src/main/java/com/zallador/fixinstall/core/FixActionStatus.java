/*
 * Bundles an executed action wrapper, its context and its response so callers can check and log
 * the outcome. The status accessors read the response's current IStatus on each call, so they
 * reflect later setStatus calls and throw NullPointerException while no status is set.
 */
package com.zallador.fixinstall.core;

import com.zallador.fixinstall.core.processors.FixActionWrapper;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixDialog;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

public class FixActionStatus {
	private FixActionWrapper action;
	private IFixActionContext context;
	private IFixActionResponse response;

	public FixActionStatus(FixActionWrapper action, IFixActionContext context,
			IFixActionResponse response) {
		super();
		this.action = action;
		this.context = context;
		this.response = response;
	}

	public FixActionWrapper getAction() {
		return action;
	}

	public IFixActionContext getContext() {
		return context;
	}

	public IFixActionResponse getResponse() {
		return response;
	}

	public IStatus getStatus() {
		return response.getStatus();
	}

	public boolean isOK() {
		return response.getStatus().isOK();
	}

	public String getMessage() {
		return response.getStatus().getMessage();
	}

	public Throwable getException() {
		return response.getStatus().getException();
	}

	/**
	 * Success logs one info line. Failure logs an error line with the message, plus a stack dump
	 * and the exception when the status carries one.
	 */
	public void logStatus(IFixLogger logger) {
		String actionInfo = "Action: " + getActionName() + "; "  + "Args: "
				+ getArgsDetail();
		if (isOK())
			logger.info(actionInfo + " Status: OK");
		else {
			logger.error(actionInfo + "; Status: ERROR; Error Message:"
					+ getMessage());
			if (getException() != null){
				logger.dumpStackTrace();
				logger.error(actionInfo
						+ "; Error Detail:", getException());
			}
		}
	}
	
	/**
	 * Works only when the response is a FixActionResponseImpl; any other implementation causes a
	 * ClassCastException.
	 */
	public Collection<IFixDialog> getDialogs(){
		return ((FixActionResponseImpl)response).getDialogs();
	}

	private String getActionName() {
		return action.getAction().getName();
	}

	/**
	 * Example: args {file=a.txt} yield "file:a.txt;"; entries follow the map's iteration order.
	 */
	private String getArgsDetail() {
		StringBuilder buffer = new StringBuilder();
		for (Map.Entry<String, String> entry : action.getArgs().entrySet()) {
			buffer.append(entry.getKey()).append(':').append(entry.getValue())
					.append(';');
		}
		return buffer.toString();

	}
}
