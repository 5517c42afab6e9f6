package com.zallador.fixinstall.shared.actions.csp.comm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Named schema type for a remote COMM entry. Unlike LocalCOMMType, it has no streamBufferSize
 * attribute but does have use and defaultMethodCallService.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RemoteCOMMType", propOrder = { "service" })
public class RemoteCOMMType {

	// The schema calls for SERVICE, but the list may be empty. It holds UseRemoteService entries,
	// not UseLocalService.
	@XmlElement(name = "SERVICE", required = true)
	protected List<UseRemoteService> service;
	@XmlAttribute(required = true)
	protected String name;
	@XmlAttribute(required = true)
	protected String host;
	// Typed as the StYesNo enum, so an attribute value outside its constants does not map to a
	// constant and the field ends up null.
	@XmlAttribute(required = true)
	protected StYesNo use;
	// Marked required, but no check is made that it names one of the services in the list.
	@XmlAttribute(required = true)
	protected String defaultMethodCallService;
	@XmlAttribute
	protected String domain;
	@XmlAttribute
	protected String stage;

	/**
	 * Gets the value of the service property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the service property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getSERVICE().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link UseRemoteService }
	 * 
	 * 
	 */
	public List<UseRemoteService> getSERVICE() {
		// Lazy creation gives a live, never-null list, so changes made through it are marshalled.
		if (service == null) {
			service = new ArrayList<UseRemoteService>();
		}
		return this.service;
	}

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the host property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Sets the value of the host property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHost(String value) {
		this.host = value;
	}

	/**
	 * Gets the value of the use property.
	 * 
	 * @return possible object is {@link StYesNo }
	 * 
	 */
	public StYesNo getUse() {
		// May be null when the attribute was absent or did not match a StYesNo constant. Callers
		// must not unbox it or switch on it without a null check.
		return use;
	}

	/**
	 * Sets the value of the use property.
	 * 
	 * @param value
	 *            allowed object is {@link StYesNo }
	 * 
	 */
	public void setUse(StYesNo value) {
		this.use = value;
	}

	/**
	 * Gets the value of the defaultMethodCallService property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDefaultMethodCallService() {
		return defaultMethodCallService;
	}

	/**
	 * Sets the value of the defaultMethodCallService property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDefaultMethodCallService(String value) {
		this.defaultMethodCallService = value;
	}

	/**
	 * Gets the value of the domain property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * Sets the value of the domain property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDomain(String value) {
		this.domain = value;
	}

	/**
	 * Gets the value of the stage property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStage() {
		return stage;
	}

	/**
	 * Sets the value of the stage property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStage(String value) {
		this.stage = value;
	}

}
