package com.zallador.fixinstall.shared.actions.csp.comm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Named schema type for a local COMM entry. Its attributes are unordered, so propOrder lists only
 * the SERVICE elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LocalCOMMType", propOrder = { "service" })
public class LocalCOMMType {

	// The schema calls for SERVICE, but the list may be empty or null until getSERVICE creates it.
	@XmlElement(name = "SERVICE", required = true)
	protected List<UseLocalService> service;
	@XmlAttribute(required = true)
	protected String name;
	// Both name and host are marked required, yet either may be null after unmarshalling input
	// that lacks them.
	@XmlAttribute(required = true)
	protected String host;
	@XmlAttribute
	protected String domain;
	@XmlAttribute
	protected String stage;
	// Declared as positiveInteger, so valid values are 1 or more. The BigInteger type itself does
	// not stop a zero or negative value from being set and written.
	@XmlAttribute
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger streamBufferSize;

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
	 * {@link UseLocalService }
	 * 
	 * 
	 */
	public List<UseLocalService> getSERVICE() {
		// Lazy creation means getSERVICE never returns null. The caller gets the stored list, not
		// a copy.
		if (service == null) {
			service = new ArrayList<UseLocalService>();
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

	/**
	 * Gets the value of the streamBufferSize property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getStreamBufferSize() {
		// Null when the attribute was absent. No default size is applied here.
		return streamBufferSize;
	}

	/**
	 * Sets the value of the streamBufferSize property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setStreamBufferSize(BigInteger value) {
		this.streamBufferSize = value;
	}

}
