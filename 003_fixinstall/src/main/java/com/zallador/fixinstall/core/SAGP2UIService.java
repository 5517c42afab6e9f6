package com.zallador.fixinstall.core;

import com.zallador.fixinstall.app.EmpowerSession;
import com.zallador.fixinstall.core.logging.LoggerFactory;
import com.zallador.fixinstall.framework.IFixLogger;

import java.security.cert.Certificate;

import org.eclipse.equinox.p2.core.UIServices;

/**
 * This class provides UI services for P2 agent for various notifications and message popup. Any
 * class implementing this for UI should ideally use this class as super class and override required
 * methods.
 */

public class SAGP2UIService extends UIServices {

	private static final IFixLogger logger = LoggerFactory.getLogger(SAGP2UIService.class);

	EmpowerSession empowerSession = null;
	private boolean isSelfupdate = false;

	public SAGP2UIService(EmpowerSession empowerSession) {
		this.empowerSession = empowerSession;
		
	}

	/**
	 * The self-update flag is only stored and returned by isSelfupdate.
	 */
	public SAGP2UIService(EmpowerSession empowerSession,boolean isSelfUpdate) {
		this(empowerSession);
		this.isSelfupdate = isSelfUpdate;
	}
	
	@Override
    public AuthenticationInfo getUsernamePassword(String location) {
        logger.debug("->getUsernamePassword");
        String userId = this.empowerSession.getHtAuthUserId();
        String pwd = this.empowerSession.getHtAuthPassword();
        logger.debug("<-getUsernamePassword");
        return new AuthenticationInfo(userId, pwd, false);
    }
	
	@Override
	public AuthenticationInfo getUsernamePassword(String location,AuthenticationInfo previousInfo)
	    {
        return this.getUsernamePassword(location);
	    }

	@Override
	public TrustInfo getTrustInfo(Certificate[][] untrustedChain,
			String[] unsignedDetail) {
		// trusts no offered certificate, but accepts unsigned content
		return new TrustInfo(null, false, true);
	}
	
    /**
     * Method to check if current call is for P2 self update
     *
     * @return boolean
     */
    public boolean isSelfupdate() {
        return isSelfupdate;
    }
    
}
