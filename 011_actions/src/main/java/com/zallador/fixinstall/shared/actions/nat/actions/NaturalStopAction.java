/*
 * Stops the Natural services as a standalone fix action. It asks NaturalConfigWrapper, set up for
 * the product NAT, to run its stopServices method. A failed wrapper initialization, a non-zero
 * return code, or an exception from callMethod each yield CANCEL_STATUS; only return code 0 yields
 * OK_STATUS.
 */
package com.zallador.fixinstall.shared.actions.nat.actions;

import com.zallador.fixinstall.framework.FixFrameworkUtil;
import com.zallador.fixinstall.framework.IFixAction;
import com.zallador.fixinstall.framework.IFixActionContext;
import com.zallador.fixinstall.framework.IFixActionResponse;
import com.zallador.fixinstall.framework.IFixLogger;

import java.util.Map;

import org.eclipse.core.runtime.Status;

public class NaturalStopAction implements IFixAction {
    
    public static final String ACTION_NAME = "nat.stop";
    public static final String ACTION_MESSAGE = "Executing "+ACTION_NAME+" action";
    
    /**
     * Static, so all instances share the logger that the latest execute call assigned.
     */
    private static IFixLogger m_logger;
    
    @Override
    public String getName() {
        return ACTION_NAME;
    }
    
    @Override
    public boolean isSingleton() {
        return false;
    }
    
    /*
     * Stops the Natural services.
     */
    @Override
    public IFixActionResponse execute(IFixActionContext context, Map<String, String> args) {
        IFixActionResponse response = FixFrameworkUtil.createFixActionResponse();
        
        m_logger = context.getLogger();
        
        String strJar = args.get("jar");
        m_logger.info("jar : "+ strJar);
        // Overwrites the argument, so the jar value only appears in the log line above.
        strJar="NAT";
        
        NaturalConfigWrapper naturalConfigWrapper = new NaturalConfigWrapper
                (context, strJar);
        
        if (!naturalConfigWrapper.getInitOK()) {
            m_logger.error("An error occured during initializing the NaturalConfigWrapper class.");
            response.setStatus(Status.CANCEL_STATUS);
            return response;
        }
        
        naturalConfigWrapper.setProd("NAT");
        
        // The default of 1 makes an exception from callMethod, which is only printed, end as
        // CANCEL_STATUS.
        Integer returnCode = 1;
        try {
            naturalConfigWrapper.callMethod("stopServices");
            returnCode = naturalConfigWrapper.getReturnCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (returnCode != 0) {
            // error handling
            m_logger.error(naturalConfigWrapper.getLogMessage());
            response.setStatus(Status.CANCEL_STATUS);
        } else {
            m_logger.info(naturalConfigWrapper.getLogMessage());
            response.setStatus(Status.OK_STATUS);
        }
        
        return response;
    }

    @Override
    public String getActionMessage(IFixActionContext context, Map<String, String> args) {
        // Returns null rather than a message built from the arguments.
        return null;
    }
}
