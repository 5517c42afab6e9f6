/*
 * Creates fresh, empty instances of the COMM_CONFIGURATION binding classes for JAXB, which looks
 * for an @XmlRegistry class like this when a context is built from the package name. Each method
 * returns a new object whose fields are null, so required elements and attributes stay unset until
 * a caller fills them.
 */
package com.zallador.fixinstall.shared.actions.csp.comm;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	/**
	 * The returned object has no SERVICE list until getSERVICE() first creates one.
	 */
	public COMMCONFIGURATION.SERVICEDEFINITION createCOMMCONFIGURATIONSERVICEDEFINITION() {
		return new COMMCONFIGURATION.SERVICEDEFINITION();
	}

	public DefineSERVICE.METHODCALL createDefineSERVICEMETHODCALL() {
		return new DefineSERVICE.METHODCALL();
	}

	public DefineSERVICE.SERVER createDefineSERVICESERVER() {
		return new DefineSERVICE.SERVER();
	}

	/**
	 * The root comes back with SERVICE_DEFINITION, LOCAL and REMOTE null, though each is marked
	 * required.
	 */
	public COMMCONFIGURATION createCOMMCONFIGURATION() {
		return new COMMCONFIGURATION();
	}

	public DefineSERVICE.CONNECTION createDefineSERVICECONNECTION() {
		return new DefineSERVICE.CONNECTION();
	}

	public COMMCONFIGURATION.REMOTE createCOMMCONFIGURATIONREMOTE() {
		return new COMMCONFIGURATION.REMOTE();
	}

	public DefineSERVICE createDefineSERVICE() {
		return new DefineSERVICE();
	}

	public COMMCONFIGURATION.LOCAL createCOMMCONFIGURATIONLOCAL() {
		return new COMMCONFIGURATION.LOCAL();
	}

	public UseRemoteService createUseRemoteService() {
		return new UseRemoteService();
	}

	public RemoteCOMMType createRemoteCOMMType() {
		return new RemoteCOMMType();
	}

	public DefineSERVICE.PING createDefineSERVICEPING() {
		return new DefineSERVICE.PING();
	}

	public UseLocalService createUseLocalService() {
		return new UseLocalService();
	}

	public LocalCOMMType createLocalCOMMType() {
		return new LocalCOMMType();
	}

	public DefineSERVICE.CONNECTIONPOOL createDefineSERVICECONNECTIONPOOL() {
		return new DefineSERVICE.CONNECTIONPOOL();
	}

}
