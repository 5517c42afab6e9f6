package com.zallador.fixinstall.shared.actions.csp.comm;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a COMM_CONFIGURATION document. Field access means JAXB reads and writes the fields
 * directly, so the getters and setters play no part in binding. The propOrder fixes the element
 * order on output: SERVICE_DEFINITION, then LOCAL, then REMOTE.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "servicedefinition", "local", "remote" })
@XmlRootElement(name = "COMM_CONFIGURATION")
public class COMMCONFIGURATION {

	// required = true shapes only the generated schema and the nillability of the element.
	// Unmarshalling does not reject a document that lacks it, so the field can still be null after
	// reading.
	@XmlElement(name = "SERVICE_DEFINITION", required = true)
	protected COMMCONFIGURATION.SERVICEDEFINITION servicedefinition;
	// Holds exactly one COMM entry for the local side. A null here is left out when marshalled,
	// even though the schema calls for it.
	@XmlElement(name = "LOCAL", required = true)
	protected COMMCONFIGURATION.LOCAL local;
	// The element is required, but its list of COMM entries may be empty, so a REMOTE with no
	// children is valid.
	@XmlElement(name = "REMOTE", required = true)
	protected COMMCONFIGURATION.REMOTE remote;

	/**
	 * Gets the value of the servicedefinition property.
	 * 
	 * @return possible object is {@link COMMCONFIGURATION.SERVICEDEFINITION }
	 * 
	 */
	public COMMCONFIGURATION.SERVICEDEFINITION getSERVICEDEFINITION() {
		// Returns null when the document had no SERVICE_DEFINITION element. No empty instance is
		// built in its place.
		return servicedefinition;
	}

	/**
	 * Sets the value of the servicedefinition property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link COMMCONFIGURATION.SERVICEDEFINITION }
	 * 
	 */
	public void setSERVICEDEFINITION(COMMCONFIGURATION.SERVICEDEFINITION value) {
		this.servicedefinition = value;
	}

	/**
	 * Gets the value of the local property.
	 * 
	 * @return possible object is {@link COMMCONFIGURATION.LOCAL }
	 * 
	 */
	public COMMCONFIGURATION.LOCAL getLOCAL() {
		// Returns null when LOCAL was absent. Callers must check before calling getCOMM on it.
		return local;
	}

	/**
	 * Sets the value of the local property.
	 * 
	 * @param value
	 *            allowed object is {@link COMMCONFIGURATION.LOCAL }
	 * 
	 */
	public void setLOCAL(COMMCONFIGURATION.LOCAL value) {
		this.local = value;
	}

	/**
	 * Gets the value of the remote property.
	 * 
	 * @return possible object is {@link COMMCONFIGURATION.REMOTE }
	 * 
	 */
	public COMMCONFIGURATION.REMOTE getREMOTE() {
		// Returns null when REMOTE was absent. This differs from an empty REMOTE, whose getCOMM
		// returns an empty list.
		return remote;
	}

	/**
	 * Sets the value of the remote property.
	 * 
	 * @param value
	 *            allowed object is {@link COMMCONFIGURATION.REMOTE }
	 * 
	 */
	public void setREMOTE(COMMCONFIGURATION.REMOTE value) {
		this.remote = value;
	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType&gt;
	 *   &lt;complexContent&gt;
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
	 *       &lt;sequence&gt;
	 *         &lt;element ref="{}COMM"/&gt;
	 *       &lt;/sequence&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "comm" })
	public static class LOCAL {

		// The single COMM child, typed as LocalCOMMType. The same element name COMM under REMOTE
		// binds to RemoteCOMMType, so the type is chosen by the parent element, not by the name.
		@XmlElement(name = "COMM", required = true)
		protected LocalCOMMType comm;

		/**
		 * Gets the value of the comm property.
		 * 
		 * @return possible object is {@link LocalCOMMType }
		 * 
		 */
		public LocalCOMMType getCOMM() {
			return comm;
		}

		/**
		 * Sets the value of the comm property.
		 * 
		 * @param value
		 *            allowed object is {@link LocalCOMMType }
		 * 
		 */
		public void setCOMM(LocalCOMMType value) {
			this.comm = value;
		}

	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType&gt;
	 *   &lt;complexContent&gt;
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
	 *       &lt;sequence&gt;
	 *         &lt;element ref="{}COMM" maxOccurs="unbounded" minOccurs="0"/&gt;
	 *       &lt;/sequence&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "comm" })
	public static class REMOTE {

		// The field stays null until first read or until unmarshalling adds an entry. A missing
		// list and an empty list both marshal to no COMM elements.
		@XmlElement(name = "COMM")
		protected List<RemoteCOMMType> comm;

		/**
		 * Gets the value of the comm property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
		 * <CODE>set</CODE> method for the comm property.
		 * 
		 * <p>
		 * For example, to add a new item, do as follows:
		 * 
		 * <pre>
		 * getCOMM().add(newItem);
		 * </pre>
		 * 
		 * 
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link RemoteCOMMType }
		 * 
		 * 
		 */
		public List<RemoteCOMMType> getCOMM() {
			// Lazy creation means getCOMM never returns null, so callers may add to it directly.
			// Setting the field by reflection to a list that JAXB later appends to would share
			// that list.
			if (comm == null) {
				comm = new ArrayList<RemoteCOMMType>();
			}
			return this.comm;
		}

	}

	/**
	 * <p>
	 * Java class for anonymous complex type.
	 * 
	 * <p>
	 * The following schema fragment specifies the expected content contained
	 * within this class.
	 * 
	 * <pre>
	 * &lt;complexType&gt;
	 *   &lt;complexContent&gt;
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
	 *       &lt;sequence&gt;
	 *         &lt;element ref="{}SERVICE" maxOccurs="unbounded"/&gt;
	 *       &lt;/sequence&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "service" })
	public static class SERVICEDEFINITION {

		// The schema gives minOccurs of 1 for SERVICE, but nothing here enforces it. An empty list
		// marshals to a SERVICE_DEFINITION element with no SERVICE children.
		@XmlElement(name = "SERVICE", required = true)
		protected List<DefineSERVICE> service;

		/**
		 * Gets the value of the service property.
		 * 
		 * <p>
		 * This accessor method returns a reference to the live list, not a
		 * snapshot. Therefore any modification you make to the returned list
		 * will be present inside the JAXB object. This is why there is not a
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
		 * {@link com.zallador.fixinstall.shared.actions.csp.comm.DefineSERVICE }
		 * 
		 * 
		 */
		public List<DefineSERVICE> getSERVICE() {
			// The same lazy-create rule applies as for REMOTE.getCOMM. The returned list is the
			// stored one, so any change to it shows up in later marshalling.
			if (service == null) {
				service = new ArrayList<DefineSERVICE>();
			}
			return this.service;
		}

	}

}
