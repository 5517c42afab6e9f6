/*
 * Implements an action that only reports OK status; it has a null name, no action message and
 * queues no uninstall instructions.
 */
package com.zallador.fixinstall.shared.actions.broker;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;

import java.util.Map;

import org.eclipse.core.runtime.Status;

public class BrokerFixInstallAction implements IFixAction{
	public IFixActionResponse execute(IFixActionContext context,Map<String, String> args) throws java.lang.Exception{
		
		IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
		response.setStatus(Status.OK_STATUS);
		return response;
	}
	
	public String getName(){
		// Returns null, while the other broker actions return fixed names such as 'restartBroker'.
		return null;
	}
	
	public boolean isSingleton(){
		return false;
	}
	
	public String getActionMessage(IFixActionContext context,Map<String, String> args){
		return null;
	}
}
