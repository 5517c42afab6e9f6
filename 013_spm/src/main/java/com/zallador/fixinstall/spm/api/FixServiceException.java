/*
 * Checked exception for fix-service failures that can carry either a numeric code or an Eclipse
 * IStatus, plus an optional cause. No single constructor sets both a code and a status. getMessage
 * appends the status message, when there is one, after the base message so that callers reading
 * only the message still see the status detail.
 */
package com.zallador.fixinstall.spm.api;

import org.eclipse.core.runtime.IStatus;

public class FixServiceException extends Exception {

  private static final long serialVersionUID = -8461832278104415930L;

  /**
   * Marked transient, so the status is not serialized and is null after deserialization.
   */
  private transient IStatus status;

  public static final int ERR_REPOSITORY_CREATE = 1000;

  public static final int ERR_REPOSITORY_CREATE_NON_EMPTY = 1001;
  
  public static final int ERR_REPOSITORY_PUBLISH_NOT_DIR = 2001;
  
  public static final int ERR_REPOSITORY_PUBLISH_NOT_EXISTS = 2002;
  
  public static final int ERR_REPOSITORY_NOT_IMAGE = 2003;
  
  public static final int ERR_REPOSITORY_DEST_EXISTS = 2004;
  
  public static final int ERR_REPOSITORY_ERROR_IMPORT_IMAGE = 2005;
  
  public static final int ERR_REPOSITORY_CANNOT_REMOVE = 2006;
 
  public static final int ERR_REPOSITORY_LOGIN_STORE_CREDENTIALS = 3001;
  
    public static final int ERR_NO_INSTALLED_FIXES = 3001;
	public static final int ERR_CANNOT_INITIALIZE_BOOTSTRAPPER = 4001;
  public static final int ERR_CANNOT_INSTALL_UPDATEMANAGER = 4002;
	
  /**
   * Defaults to 0 for every constructor that takes no code argument.
   */
  private int code;

  public FixServiceException() {
    super();
  }

  public FixServiceException(String msg) {
    super(msg);
  }

  public FixServiceException(String msg, int code) {
    super(msg);
    this.code = code;
  }

  public FixServiceException(String msg, Throwable t) {
    super(msg, t);
  }

  public FixServiceException(String msg, int code, Throwable t) {
    // Delegates to the message-and-cause constructor so the cause is attached before the code is
    // set.
    this(msg,t);
    this.code = code;
  }

  public FixServiceException(String msg, IStatus status, Throwable t) {
    super(msg, t);
    this.status = status;
  }

  public FixServiceException(Throwable t) {
    super(t);
  }

  public IStatus getStatus() {
    return status;
  }

  public int getCode() {
    return code;
  }

  /**
   * This method override so that the exception message has all error information encapsulated in message
   */
  @Override
  public String getMessage() {
    StringBuilder sb = new StringBuilder();
    // If the base message is null, StringBuilder appends the text "null".
    sb.append(super.getMessage());
    if (status != null) {
      // For example, base message "Install failed" with status message "Disk full" yields the two
      // texts on separate lines, joined by the platform line separator.
      sb.append(System.lineSeparator()).append(status.getMessage());
    }
    return sb.toString();
  }

}
