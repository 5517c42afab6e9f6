package com.zallador.fixinstall.shared.actions.csp.comm;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binds the fields directly, so XML attribute names follow the field names and the getters
 * and setters play no part in marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UseRemoteService")
public class UseRemoteService {

    /**
     * Required by the schema; a document without a name attribute does not validate against it.
     */
    @XmlAttribute(required = true)
    protected String name;
    /**
     * Left null when the attribute is absent, and no default is applied here, so callers must
     * handle null.
     */
    @XmlAttribute
    protected StYesNo start;
    /**
     * The schema type positiveInteger allows only values of 1 or more, but the setter does not
     * check this, so the range only holds for validated input.
     */
    @XmlAttribute
    @XmlSchemaType(name = "positiveInteger")
    protected BigInteger port;
    /**
     * The schema type nonNegativeInteger allows 0 or more. No check ties minPoolSize to
     * maxPoolSize.
     */
    @XmlAttribute
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger minPoolSize;
    @XmlAttribute
    @XmlSchemaType(name = "nonNegativeInteger")
    protected BigInteger maxPoolSize;
    @XmlAttribute
    protected StYesNo enableReturnCodes;
    /**
     * Free-form text with no schema type; it is stored as given, which can be null.
     */
    @XmlAttribute
    protected String useAdditionalParams;

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the start property.
     * 
     * @return
     *     possible object is
     *     {@link StYesNo }
     *     
     */
    public StYesNo getStart() {
        return start;
    }

    /**
     * Sets the value of the start property.
     * 
     * @param value
     *     allowed object is
     *     {@link StYesNo }
     *     
     */
    public void setStart(StYesNo value) {
        this.start = value;
    }

    /**
     * Gets the value of the port property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getPort() {
        return port;
    }

    /**
     * Sets the value of the port property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setPort(BigInteger value) {
        this.port = value;
    }

    /**
     * Gets the value of the minPoolSize property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMinPoolSize() {
        return minPoolSize;
    }

    /**
     * Sets the value of the minPoolSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMinPoolSize(BigInteger value) {
        this.minPoolSize = value;
    }

    /**
     * Gets the value of the maxPoolSize property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * Sets the value of the maxPoolSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMaxPoolSize(BigInteger value) {
        this.maxPoolSize = value;
    }

    /**
     * Gets the value of the enableReturnCodes property.
     * 
     * @return
     *     possible object is
     *     {@link StYesNo }
     *     
     */
    public StYesNo getEnableReturnCodes() {
        return enableReturnCodes;
    }

    /**
     * Sets the value of the enableReturnCodes property.
     * 
     * @param value
     *     allowed object is
     *     {@link StYesNo }
     *     
     */
    public void setEnableReturnCodes(StYesNo value) {
        this.enableReturnCodes = value;
    }

    /**
     * Gets the value of the useAdditionalParams property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUseAdditionalParams() {
        return useAdditionalParams;
    }

    /**
     * Sets the value of the useAdditionalParams property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUseAdditionalParams(String value) {
        this.useAdditionalParams = value;
    }

}
