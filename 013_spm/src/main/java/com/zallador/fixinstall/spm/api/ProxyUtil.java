/*
 * Translates a FixProxyData into maps keyed by the standard Java networking proxy property names,
 * one map for HTTP/HTTPS and one for SOCKS. An instance wraps a single proxy data object, and each
 * getter returns an empty map unless that data is initialized and its protocol matches the getter.
 * Entries are produced only when both host and port are non-empty.
 */
package com.zallador.fixinstall.spm.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ProxyUtil {

  // Http Properties
  public static final String HTTP_PROXY_HOST = "http.proxyHost";
  public static final String HTTP_PROXY_PORT = "http.proxyPort";
  public static final String HTTP_PROXY_USER = "http.proxyUser";
  public static final String HTTP_PROXY_PASSWORD = "http.proxyPassword";
  public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";

  // Https Properties

  public static final String HTTPS_PROXY_HOST = "https.proxyHost";
  public static final String HTTPS_PROXY_PORT = "https.proxyPort";
  public static final String HTTPS_PROXY_USER = "https.proxyUser";
  public static final String HTTPS_PROXY_PASSWORD = "https.proxyPassword";
  public static final String HTTPS_NON_PROXY_HOSTS = "https.nonProxyHosts";

  // SOCKS Properties
  public static final String SOCKS_PROXY_HOST = "socksProxyHost";
  public static final String SOCKS_PROXY_PORT = "socksProxyPort";
  public static final String SOCKS_PROXY_USER = "java.net.socks.username";
  public static final String SOCKS_PROXY_PASSWORD = "java.net.socks.password";

  /**
   * The initializer runs before the constructor body, which lets the constructor fall back on this
   * empty object when given null.
   */
  private FixProxyData proxyData = new FixProxyData();

  private ProxyUtil(FixProxyData fixProxyData) {
    this.proxyData =
        fixProxyData != null ? fixProxyData : this.proxyData;
  }

  public static ProxyUtil getInstance(FixProxyData fixProxyData) {
    return new ProxyUtil(fixProxyData);
  }

  /**
   * The early exits return an immutable empty map, while the normal path returns a mutable HashMap
   * that may still be empty. For example, protocol "https", host "p", port "8080", and null user,
   * password and non-proxy hosts give {https.proxyHost=p, https.proxyPort=8080}.
   */
  public Map<String, String> getHTTPProxyData() {

    if (!this.proxyData.isInitialized())
      return Collections.emptyMap();

    // Return an empty map if the proxy protocol is neither HTTP nor HTTPS
    if (!"HTTP".equalsIgnoreCase(this.proxyData
        .getProtocol())
        && !"HTTPS".equalsIgnoreCase(this.proxyData
            .getProtocol()))
      return Collections.emptyMap();

    boolean isHttps = "HTTPS".equalsIgnoreCase(this.proxyData
        .getProtocol());
    String proxyHost = this.proxyData.getHost();
    String proxyPort = this.proxyData.getPort();
    String proxyUser = this.proxyData.getUserId();
    String proxyPassword = this.proxyData.getPassword();
    String nonProxyHosts = this.proxyData.getNonProxyHosts();

    // proxy properties are only filled in when both host and port are set
    Map<String, String> pbEnv = new HashMap<String, String>();
    if(proxyHost!=null && !proxyHost.isEmpty() && proxyPort!=null && !proxyPort.isEmpty()){
      pbEnv.put(isHttps ? HTTPS_PROXY_HOST : HTTP_PROXY_HOST, proxyHost);
      pbEnv.put(isHttps ? HTTPS_PROXY_PORT : HTTP_PROXY_PORT, proxyPort);
      if(proxyUser!=null)  pbEnv.put(isHttps ? HTTPS_PROXY_USER : HTTP_PROXY_USER, proxyUser);
      if(proxyPassword!=null)   pbEnv.put(isHttps ? HTTPS_PROXY_PASSWORD : HTTP_PROXY_PASSWORD, proxyPassword);
      // The non-proxy host list is wrapped in double quotes, so a|b is stored as "a|b".
      if(nonProxyHosts!=null)   pbEnv.put(isHttps ? HTTPS_NON_PROXY_HOSTS : HTTP_NON_PROXY_HOSTS, "\"" + nonProxyHosts + "\"");
    }
    return pbEnv;
  }

  public Map<String, String> getSOCKSProxyData() {

    if (!this.proxyData.isInitialized())
      return Collections.emptyMap();
    
    // Unlike the HTTP check, this comparison is case-sensitive, so "socks" yields an empty map;
    // non-proxy hosts are never included for SOCKS.
    if (!"SOCKS".equals(this.proxyData
        .getProtocol()))
      return Collections.emptyMap();
    
    String proxyHost = this.proxyData.getHost();
    String proxyPort = this.proxyData.getPort();
    String proxyUser = this.proxyData.getUserId();
    String proxyPassword = this.proxyData.getPassword();

    Map<String, String> pbEnv = new HashMap<String, String>();
    if(proxyHost!=null && !proxyHost.isEmpty() && proxyPort!=null && !proxyPort.isEmpty()){
      pbEnv.put(SOCKS_PROXY_HOST, proxyHost);
      pbEnv.put(SOCKS_PROXY_PORT, proxyPort);
      if(proxyUser!=null)  pbEnv.put(SOCKS_PROXY_USER, proxyUser);
      if(proxyPassword!=null)   pbEnv.put(SOCKS_PROXY_PASSWORD, proxyPassword);
    }
    return pbEnv;
  }


  /**
   * Only null or "" count as absent; a value of spaces counts as present.
   */
  public static boolean checkIfSystemPropExists(String prop) {
    String value = System.getProperty(prop);
    return value != null && !value.isEmpty();
  }

  public static void setProxyAuthenticator() {
  }

}
