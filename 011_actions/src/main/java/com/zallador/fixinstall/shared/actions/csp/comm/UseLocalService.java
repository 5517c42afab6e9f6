package com.zallador.fixinstall.shared.actions.csp.comm;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A local service entry made up only of attributes. Only name is marked required, and every other
 * attribute stays null when absent, so each getter can return null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UseLocalService")
public class UseLocalService {

	@XmlAttribute(required = true)
	protected String name;
	/**
	 * A StYesNo enum. A value that is absent or not recognised leaves the field null rather than
	 * choosing either constant.
	 */
	@XmlAttribute
	protected StYesNo start;
	/**
	 * Declared as positiveInteger, so a valid port is 1 or more. The stored value is not
	 * range-checked against the usual port limit.
	 */
	@XmlAttribute
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger port;
	/**
	 * Declared as nonNegativeInteger, so 0 is valid. What 0 means is decided by whoever reads this
	 * value.
	 */
	@XmlAttribute
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger maxConnections;
	/**
	 * Many numeric-looking settings, such as dataQueueReadTimeout, maxBufferSize, retryWait,
	 * httpPort and httpsPort, are plain strings. Any parsing and its failures happen where they
	 * are used, not during binding.
	 */
	@XmlAttribute
	protected String useAdditionalParams;
	@XmlAttribute
	protected String connectionPoolName;
	@XmlAttribute
	protected String inputSmiDataqueue;
	@XmlAttribute
	protected String outputSmiDataqueue;
	@XmlAttribute
	protected String dataQueueReadTimeout;
	@XmlAttribute
	protected String waitOnError;
	@XmlAttribute
	protected StYesNo enableReturnCodes;
	@XmlAttribute
	protected String maxBufferSize;
	@XmlAttribute
	protected String distConfig;
	@XmlAttribute
	protected String providerURL;
	@XmlAttribute
	protected String connectionFactory;
	@XmlAttribute
	protected String queueNames;
	/**
	 * Secret values such as keystorePassword, password, httpsKeystorePassword and
	 * httpsCertPassword are kept and marshalled as plain attribute text.
	 */
	@XmlAttribute
	protected String keystorePassword;
	@XmlAttribute
	protected String keystoreFile;
	@XmlAttribute
	protected String retryWait;
	@XmlAttribute
	protected String streamingAddress;
	@XmlAttribute
	protected String sigProvider;
	@XmlAttribute
	protected String urlPackagePrefix;
	@XmlAttribute
	protected String namingContextFactory;
	@XmlAttribute
	protected String streamConfig;
	@XmlAttribute
	protected String smiConfig;
	@XmlAttribute
	protected String httpPort;
	@XmlAttribute
	protected String httpsPort;
	/**
	 * Unlike useExpiryFromRequest, this flag is a String, so no boolean form is enforced for it.
	 */
	@XmlAttribute
	protected String requireSignature;
	/**
	 * A Boolean attribute binds xsd:boolean, so "true", "false", "1" and "0" are accepted. An
	 * absent attribute stays null, not false.
	 */
	@XmlAttribute
	protected Boolean useExpiryFromRequest;
	@XmlAttribute
	protected String requestEncoding;
	@XmlAttribute
	protected String isolatedSessions;
	@XmlAttribute
	protected String escapeXML;
	@XmlAttribute
	protected String username;
	@XmlAttribute
	protected String password;
	@XmlAttribute
	protected String qmHost;
	/**
	 * qmPort is an Integer, so it is limited to the int range, while port is an unbounded
	 * BigInteger. A value too large to fit does not bind as a number.
	 */
	@XmlAttribute
	protected Integer qmPort;
	@XmlAttribute
	protected String qmChannel;
	@XmlAttribute
	protected String qmQueueManager;
	/**
	 * processorCount, queueCapacity, destinationExpiry, jmsTimeToLive, jmsTimeToLiveMin and
	 * waitTimeout are all nonNegativeInteger, so 0 is a valid value for each.
	 */
	@XmlAttribute
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger processorCount;
	@XmlAttribute
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger queueCapacity;
	@XmlAttribute
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger destinationExpiry;
	/**
	 * No rule is applied that keeps jmsTimeToLive at or above jmsTimeToLiveMin. The two are stored
	 * independently.
	 */
	@XmlAttribute
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger jmsTimeToLive;
	@XmlAttribute
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger jmsTimeToLiveMin;
	@XmlAttribute
	@XmlSchemaType(name = "nonNegativeInteger")
	protected BigInteger waitTimeout;
	/**
	 * The field name keeps this spelling because, with no name given, it sets the XML attribute
	 * name "seperateSessionForResponses". Correcting the spelling would change the attribute that
	 * existing documents rely on.
	 */
	@XmlAttribute
	protected Boolean seperateSessionForResponses;
	@XmlAttribute
	protected String messageProcessor;
	/**
	 * Null when absent. The getter is named isUseConnectionProperties and returns a Boolean
	 * object, so unboxing it without a null check throws an exception.
	 */
	@XmlAttribute
	protected Boolean useConnectionProperties;
	@XmlAttribute
	protected String propertyFile;
	@XmlAttribute
	protected String contentTypeExpert;
	@XmlAttribute
	protected String httpsKeystoreFile;
	@XmlAttribute
	protected String httpsKeystorePassword;
	@XmlAttribute
	protected String httpsCertPassword;
	@XmlAttribute
	protected String keyManagerFactoryAlgorithm;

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
	 * Gets the value of the start property.
	 * 
	 * @return possible object is {@link StYesNo }
	 * 
	 */
	public StYesNo getStart() {
		return start;
	}

	/**
	 * Sets the value of the start property.
	 * 
	 * @param value
	 *            allowed object is {@link StYesNo }
	 * 
	 */
	public void setStart(StYesNo value) {
		this.start = value;
	}

	/**
	 * Gets the value of the port property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getPort() {
		// Null when absent. BigInteger.intValue() would silently drop high bits for an
		// out-of-range value, so check the range before converting.
		return port;
	}

	/**
	 * Sets the value of the port property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setPort(BigInteger value) {
		this.port = value;
	}

	/**
	 * Gets the value of the maxConnections property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getMaxConnections() {
		return maxConnections;
	}

	/**
	 * Sets the value of the maxConnections property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setMaxConnections(BigInteger value) {
		this.maxConnections = value;
	}

	/**
	 * Gets the value of the useAdditionalParams property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUseAdditionalParams() {
		return useAdditionalParams;
	}

	/**
	 * Sets the value of the useAdditionalParams property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUseAdditionalParams(String value) {
		this.useAdditionalParams = value;
	}

	/**
	 * Gets the value of the connectionPoolName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getConnectionPoolName() {
		return connectionPoolName;
	}

	/**
	 * Sets the value of the connectionPoolName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setConnectionPoolName(String value) {
		this.connectionPoolName = value;
	}

	/**
	 * Gets the value of the inputSmiDataqueue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getInputSmiDataqueue() {
		return inputSmiDataqueue;
	}

	/**
	 * Sets the value of the inputSmiDataqueue property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setInputSmiDataqueue(String value) {
		this.inputSmiDataqueue = value;
	}

	/**
	 * Gets the value of the outputSmiDataqueue property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOutputSmiDataqueue() {
		return outputSmiDataqueue;
	}

	/**
	 * Sets the value of the outputSmiDataqueue property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOutputSmiDataqueue(String value) {
		this.outputSmiDataqueue = value;
	}

	/**
	 * Gets the value of the dataQueueReadTimeout property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDataQueueReadTimeout() {
		return dataQueueReadTimeout;
	}

	/**
	 * Sets the value of the dataQueueReadTimeout property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDataQueueReadTimeout(String value) {
		this.dataQueueReadTimeout = value;
	}

	/**
	 * Gets the value of the waitOnError property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getWaitOnError() {
		return waitOnError;
	}

	/**
	 * Sets the value of the waitOnError property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setWaitOnError(String value) {
		this.waitOnError = value;
	}

	/**
	 * Gets the value of the enableReturnCodes property.
	 * 
	 * @return possible object is {@link StYesNo }
	 * 
	 */
	public StYesNo getEnableReturnCodes() {
		return enableReturnCodes;
	}

	/**
	 * Sets the value of the enableReturnCodes property.
	 * 
	 * @param value
	 *            allowed object is {@link StYesNo }
	 * 
	 */
	public void setEnableReturnCodes(StYesNo value) {
		this.enableReturnCodes = value;
	}

	/**
	 * Gets the value of the maxBufferSize property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMaxBufferSize() {
		return maxBufferSize;
	}

	/**
	 * Sets the value of the maxBufferSize property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMaxBufferSize(String value) {
		this.maxBufferSize = value;
	}

	/**
	 * Gets the value of the distConfig property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDistConfig() {
		return distConfig;
	}

	/**
	 * Sets the value of the distConfig property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDistConfig(String value) {
		this.distConfig = value;
	}

	/**
	 * Gets the value of the providerURL property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProviderURL() {
		return providerURL;
	}

	/**
	 * Sets the value of the providerURL property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProviderURL(String value) {
		this.providerURL = value;
	}

	/**
	 * Gets the value of the connectionFactory property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * Sets the value of the connectionFactory property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setConnectionFactory(String value) {
		this.connectionFactory = value;
	}

	/**
	 * Gets the value of the queueNames property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getQueueNames() {
		return queueNames;
	}

	/**
	 * Sets the value of the queueNames property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setQueueNames(String value) {
		this.queueNames = value;
	}

	/**
	 * Gets the value of the keystorePassword property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKeystorePassword() {
		return keystorePassword;
	}

	/**
	 * Sets the value of the keystorePassword property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKeystorePassword(String value) {
		this.keystorePassword = value;
	}

	/**
	 * Gets the value of the keystoreFile property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKeystoreFile() {
		return keystoreFile;
	}

	/**
	 * Sets the value of the keystoreFile property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKeystoreFile(String value) {
		this.keystoreFile = value;
	}

	/**
	 * Gets the value of the retryWait property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRetryWait() {
		return retryWait;
	}

	/**
	 * Sets the value of the retryWait property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRetryWait(String value) {
		this.retryWait = value;
	}

	/**
	 * Gets the value of the streamingAddress property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStreamingAddress() {
		return streamingAddress;
	}

	/**
	 * Sets the value of the streamingAddress property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStreamingAddress(String value) {
		this.streamingAddress = value;
	}

	/**
	 * Gets the value of the sigProvider property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSigProvider() {
		return sigProvider;
	}

	/**
	 * Sets the value of the sigProvider property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSigProvider(String value) {
		this.sigProvider = value;
	}

	/**
	 * Gets the value of the urlPackagePrefix property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUrlPackagePrefix() {
		return urlPackagePrefix;
	}

	/**
	 * Sets the value of the urlPackagePrefix property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUrlPackagePrefix(String value) {
		this.urlPackagePrefix = value;
	}

	/**
	 * Gets the value of the namingContextFactory property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getNamingContextFactory() {
		return namingContextFactory;
	}

	/**
	 * Sets the value of the namingContextFactory property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setNamingContextFactory(String value) {
		this.namingContextFactory = value;
	}

	/**
	 * Gets the value of the streamConfig property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getStreamConfig() {
		return streamConfig;
	}

	/**
	 * Sets the value of the streamConfig property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setStreamConfig(String value) {
		this.streamConfig = value;
	}

	/**
	 * Gets the value of the smiConfig property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSmiConfig() {
		return smiConfig;
	}

	/**
	 * Sets the value of the smiConfig property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setSmiConfig(String value) {
		this.smiConfig = value;
	}

	/**
	 * Gets the value of the httpPort property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHttpPort() {
		return httpPort;
	}

	/**
	 * Sets the value of the httpPort property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHttpPort(String value) {
		this.httpPort = value;
	}

	/**
	 * Gets the value of the httpsPort property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHttpsPort() {
		return httpsPort;
	}

	/**
	 * Sets the value of the httpsPort property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHttpsPort(String value) {
		this.httpsPort = value;
	}

	/**
	 * Gets the value of the requireSignature property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRequireSignature() {
		return requireSignature;
	}

	/**
	 * Sets the value of the requireSignature property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRequireSignature(String value) {
		this.requireSignature = value;
	}

	/**
	 * Gets the value of the useExpiryFromRequest property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isUseExpiryFromRequest() {
		// Returns a Boolean object, not a boolean primitive. Absent means null, so callers must
		// decide the default.
		return useExpiryFromRequest;
	}

	/**
	 * Sets the value of the useExpiryFromRequest property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setUseExpiryFromRequest(Boolean value) {
		this.useExpiryFromRequest = value;
	}

	/**
	 * Gets the value of the requestEncoding property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRequestEncoding() {
		return requestEncoding;
	}

	/**
	 * Sets the value of the requestEncoding property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRequestEncoding(String value) {
		this.requestEncoding = value;
	}

	/**
	 * Gets the value of the isolatedSessions property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getIsolatedSessions() {
		return isolatedSessions;
	}

	/**
	 * Sets the value of the isolatedSessions property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setIsolatedSessions(String value) {
		this.isolatedSessions = value;
	}

	/**
	 * Gets the value of the escapeXML property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getEscapeXML() {
		return escapeXML;
	}

	/**
	 * Sets the value of the escapeXML property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setEscapeXML(String value) {
		this.escapeXML = value;
	}

	/**
	 * Gets the value of the username property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the value of the username property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUsername(String value) {
		this.username = value;
	}

	/**
	 * Gets the value of the password property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the value of the password property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPassword(String value) {
		this.password = value;
	}

	/**
	 * Gets the value of the qmHost property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getQmHost() {
		return qmHost;
	}

	/**
	 * Sets the value of the qmHost property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setQmHost(String value) {
		this.qmHost = value;
	}

	/**
	 * Gets the value of the qmPort property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getQmPort() {
		// Null when the attribute was absent. Unboxing it directly throws a NullPointerException.
		return qmPort;
	}

	/**
	 * Sets the value of the qmPort property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setQmPort(Integer value) {
		this.qmPort = value;
	}

	/**
	 * Gets the value of the qmChannel property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getQmChannel() {
		return qmChannel;
	}

	/**
	 * Sets the value of the qmChannel property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setQmChannel(String value) {
		this.qmChannel = value;
	}

	/**
	 * Gets the value of the qmQueueManager property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getQmQueueManager() {
		return qmQueueManager;
	}

	/**
	 * Sets the value of the qmQueueManager property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setQmQueueManager(String value) {
		this.qmQueueManager = value;
	}

	/**
	 * Gets the value of the processorCount property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getProcessorCount() {
		return processorCount;
	}

	/**
	 * Sets the value of the processorCount property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setProcessorCount(BigInteger value) {
		this.processorCount = value;
	}

	/**
	 * Gets the value of the queueCapacity property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getQueueCapacity() {
		return queueCapacity;
	}

	/**
	 * Sets the value of the queueCapacity property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setQueueCapacity(BigInteger value) {
		this.queueCapacity = value;
	}

	/**
	 * Gets the value of the destinationExpiry property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getDestinationExpiry() {
		return destinationExpiry;
	}

	/**
	 * Sets the value of the destinationExpiry property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setDestinationExpiry(BigInteger value) {
		this.destinationExpiry = value;
	}

	/**
	 * Gets the value of the jmsTimeToLive property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getJmsTimeToLive() {
		return jmsTimeToLive;
	}

	/**
	 * Sets the value of the jmsTimeToLive property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setJmsTimeToLive(BigInteger value) {
		this.jmsTimeToLive = value;
	}

	/**
	 * Gets the value of the jmsTimeToLiveMin property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getJmsTimeToLiveMin() {
		return jmsTimeToLiveMin;
	}

	/**
	 * Sets the value of the jmsTimeToLiveMin property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setJmsTimeToLiveMin(BigInteger value) {
		this.jmsTimeToLiveMin = value;
	}

	/**
	 * Gets the value of the waitTimeout property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getWaitTimeout() {
		return waitTimeout;
	}

	/**
	 * Sets the value of the waitTimeout property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setWaitTimeout(BigInteger value) {
		this.waitTimeout = value;
	}

	/**
	 * Gets the value of the seperateSessionForResponses property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isSeperateSessionForResponses() {
		// Null when absent. The accessor spelling follows the field name and must stay matched to
		// the attribute.
		return seperateSessionForResponses;
	}

	/**
	 * Sets the value of the seperateSessionForResponses property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setSeperateSessionForResponses(Boolean value) {
		this.seperateSessionForResponses = value;
	}

	/**
	 * Gets the value of the messageProcessor property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMessageProcessor() {
		return messageProcessor;
	}

	/**
	 * Sets the value of the messageProcessor property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMessageProcessor(String value) {
		this.messageProcessor = value;
	}

	/**
	 * Gets the value of the useConnectionProperties property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isUseConnectionProperties() {
		return useConnectionProperties;
	}

	/**
	 * Sets the value of the useConnectionProperties property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setUseConnectionProperties(Boolean value) {
		this.useConnectionProperties = value;
	}

	/**
	 * Gets the value of the propertyFile property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPropertyFile() {
		return propertyFile;
	}

	/**
	 * Sets the value of the propertyFile property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPropertyFile(String value) {
		this.propertyFile = value;
	}

	/**
	 * Gets the value of the contentTypeExpert property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getContentTypeExpert() {
		return contentTypeExpert;
	}

	/**
	 * Sets the value of the contentTypeExpert property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setContentTypeExpert(String value) {
		this.contentTypeExpert = value;
	}

	/**
	 * Gets the value of the httpsKeystoreFile property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHttpsKeystoreFile() {
		return httpsKeystoreFile;
	}

	/**
	 * Sets the value of the httpsKeystoreFile property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHttpsKeystoreFile(String value) {
		this.httpsKeystoreFile = value;
	}

	/**
	 * Gets the value of the httpsKeystorePassword property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHttpsKeystorePassword() {
		return httpsKeystorePassword;
	}

	/**
	 * Sets the value of the httpsKeystorePassword property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHttpsKeystorePassword(String value) {
		this.httpsKeystorePassword = value;
	}

	/**
	 * Gets the value of the httpsCertPassword property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getHttpsCertPassword() {
		return httpsCertPassword;
	}

	/**
	 * Sets the value of the httpsCertPassword property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setHttpsCertPassword(String value) {
		this.httpsCertPassword = value;
	}

	/**
	 * Gets the value of the keyManagerFactoryAlgorithm property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getKeyManagerFactoryAlgorithm() {
		return keyManagerFactoryAlgorithm;
	}

	/**
	 * Sets the value of the keyManagerFactoryAlgorithm property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setKeyManagerFactoryAlgorithm(String value) {
		this.keyManagerFactoryAlgorithm = value;
	}

}
