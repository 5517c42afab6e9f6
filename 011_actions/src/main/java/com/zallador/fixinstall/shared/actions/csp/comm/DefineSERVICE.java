package com.zallador.fixinstall.shared.actions.csp.comm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DefineSERVICE complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="DefineSERVICE"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}SERVER"/&gt;
 *         &lt;element ref="{}CONNECTION" minOccurs="0"/&gt;
 *         &lt;element ref="{}CONNECTION_POOL" minOccurs="0"/&gt;
 *         &lt;element ref="{}PING" minOccurs="0"/&gt;
 *         &lt;element ref="{}METHOD_CALL" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DefineSERVICE", propOrder = { "server", "connection", "connectionpool", "ping", "methodcall" })
public class DefineSERVICE {

	// SERVER is the only required child of a service definition. The other four are optional, and
	// they stay null when absent.
	@XmlElement(name = "SERVER", required = true)
	protected DefineSERVICE.SERVER server;
	// Optional. A null value omits the CONNECTION element entirely when marshalled.
	@XmlElement(name = "CONNECTION")
	protected DefineSERVICE.CONNECTION connection;
	// The XML element is CONNECTION_POOL, with an underscore, while the Java name has none.
	// Renaming the field must keep the name value in this annotation and the entry in propOrder in
	// step.
	@XmlElement(name = "CONNECTION_POOL")
	protected DefineSERVICE.CONNECTIONPOOL connectionpool;
	// Optional. Null leaves no PING element.
	@XmlElement(name = "PING")
	protected DefineSERVICE.PING ping;
	// The element is METHOD_CALL. The field name must match the "methodcall" entry in propOrder,
	// or the JAXB context fails to build.
	@XmlElement(name = "METHOD_CALL")
	protected DefineSERVICE.METHODCALL methodcall;
	// With no name given, the attribute takes the field name, "name". It is marked required in the
	// schema, but a null value simply omits the attribute on output.
	@XmlAttribute(required = true)
	protected String name;

	/**
	 * Gets the value of the server property.
	 * 
	 * @return possible object is {@link DefineSERVICE.SERVER }
	 * 
	 */
	public DefineSERVICE.SERVER getSERVER() {
		// Null when SERVER was missing from the input, despite the required flag.
		return server;
	}

	/**
	 * Sets the value of the server property.
	 * 
	 * @param value
	 *            allowed object is {@link DefineSERVICE.SERVER }
	 * 
	 */
	public void setSERVER(DefineSERVICE.SERVER value) {
		this.server = value;
	}

	/**
	 * Gets the value of the connection property.
	 * 
	 * @return possible object is {@link DefineSERVICE.CONNECTION }
	 * 
	 */
	public DefineSERVICE.CONNECTION getCONNECTION() {
		// Null means no CONNECTION element was present.
		return connection;
	}

	/**
	 * Sets the value of the connection property.
	 * 
	 * @param value
	 *            allowed object is {@link DefineSERVICE.CONNECTION }
	 * 
	 */
	public void setCONNECTION(DefineSERVICE.CONNECTION value) {
		this.connection = value;
	}

	/**
	 * Gets the value of the connectionpool property.
	 * 
	 * @return possible object is {@link DefineSERVICE.CONNECTIONPOOL }
	 * 
	 */
	public DefineSERVICE.CONNECTIONPOOL getCONNECTIONPOOL() {
		// Null means no CONNECTION_POOL element was present.
		return connectionpool;
	}

	/**
	 * Sets the value of the connectionpool property.
	 * 
	 * @param value
	 *            allowed object is {@link DefineSERVICE.CONNECTIONPOOL }
	 * 
	 */
	public void setCONNECTIONPOOL(DefineSERVICE.CONNECTIONPOOL value) {
		this.connectionpool = value;
	}

	/**
	 * Gets the value of the ping property.
	 * 
	 * @return possible object is {@link DefineSERVICE.PING }
	 * 
	 */
	public DefineSERVICE.PING getPING() {
		// Null means no PING element was present.
		return ping;
	}

	/**
	 * Sets the value of the ping property.
	 * 
	 * @param value
	 *            allowed object is {@link DefineSERVICE.PING }
	 * 
	 */
	public void setPING(DefineSERVICE.PING value) {
		this.ping = value;
	}

	/**
	 * Gets the value of the methodcall property.
	 * 
	 * @return possible object is {@link DefineSERVICE.METHODCALL }
	 * 
	 */
	public DefineSERVICE.METHODCALL getMETHODCALL() {
		// Null means no METHOD_CALL element was present.
		return methodcall;
	}

	/**
	 * Sets the value of the methodcall property.
	 * 
	 * @param value
	 *            allowed object is {@link DefineSERVICE.METHODCALL }
	 * 
	 */
	public void setMETHODCALL(DefineSERVICE.METHODCALL value) {
		this.methodcall = value;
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
	 *       &lt;attribute name="implementation" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class CONNECTION {

		/**
		 * The implementation attribute is the element's only content. The five nested types
		 * CONNECTION, CONNECTIONPOOL, METHODCALL, PING and SERVER all share this same shape but
		 * stay distinct Java types.
		 */
		@XmlAttribute(required = true)
		protected String implementation;

		/**
		 * Gets the value of the implementation property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getImplementation() {
			return implementation;
		}

		/**
		 * Sets the value of the implementation property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setImplementation(String value) {
			this.implementation = value;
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
	 *       &lt;attribute name="implementation" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class CONNECTIONPOOL {

		/**
		 * The same single required implementation attribute as in CONNECTION.
		 */
		@XmlAttribute(required = true)
		protected String implementation;

		/**
		 * Gets the value of the implementation property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getImplementation() {
			return implementation;
		}

		/**
		 * Sets the value of the implementation property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setImplementation(String value) {
			this.implementation = value;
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
	 *       &lt;attribute name="implementation" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class METHODCALL {

		/**
		 * The same single required implementation attribute as in CONNECTION.
		 */
		@XmlAttribute(required = true)
		protected String implementation;

		/**
		 * Gets the value of the implementation property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getImplementation() {
			return implementation;
		}

		/**
		 * Sets the value of the implementation property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setImplementation(String value) {
			this.implementation = value;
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
	 *       &lt;attribute name="implementation" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class PING {

		/**
		 * The same single required implementation attribute as in CONNECTION.
		 */
		@XmlAttribute(required = true)
		protected String implementation;

		/**
		 * Gets the value of the implementation property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getImplementation() {
			return implementation;
		}

		/**
		 * Sets the value of the implementation property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setImplementation(String value) {
			this.implementation = value;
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
	 *       &lt;attribute name="implementation" use="required" type="{http://www.w3.org/2001/XMLSchema}string" /&gt;
	 *     &lt;/restriction&gt;
	 *   &lt;/complexContent&gt;
	 * &lt;/complexType&gt;
	 * </pre>
	 * 
	 * 
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class SERVER {

		/**
		 * The same single required implementation attribute as in CONNECTION. This is the one
		 * nested type that DefineSERVICE marks as required.
		 */
		@XmlAttribute(required = true)
		protected String implementation;

		/**
		 * Gets the value of the implementation property.
		 * 
		 * @return possible object is {@link String }
		 * 
		 */
		public String getImplementation() {
			return implementation;
		}

		/**
		 * Sets the value of the implementation property.
		 * 
		 * @param value
		 *            allowed object is {@link String }
		 * 
		 */
		public void setImplementation(String value) {
			this.implementation = value;
		}

	}

}
