package com.zallador.fixinstall.app;

import com.zallador.fixinstall.framework.IUserInput;

public class UserInput implements IUserInput {

	/** The name of this UserInput as it's known to installer engine.*/
	String name;
	/** The "value" to store. */
	String value;
	
	/** Used by fixinstall and e.g the wizard's input pages. This indicates that
	 * the input "String value" is validated at least once by the wizard layer and the value is
	 * according specification.
	 */
	boolean validated;
	
	boolean password;
	
	boolean singleton;
	
	public UserInput(String name, boolean isSingleton) {
		super();
		this.name = name;
		this.singleton = isSingleton ;
	}

	
	public UserInput(String name, boolean isSingleton, boolean isPassword) {
		super();
		this.name = name;
		this.singleton = isSingleton;
		this.password = isPassword;
	}

	/**
	 * @see com.zallador.fixinstall.framework.IUserInput#getName()
	 */
	public String getName() {
		return name;
	}

	
	@Override
	public void setValue(String value) {
	    // The comparison ignores case, so "x" is skipped as well; a null value is stored.
	    String X="X";
	    // the value "X" is ignored and keeps the previous value
	    if(! X.equalsIgnoreCase(value)){
	                this.value = value;
	    
	    }
	    
	    // Validation is reset even when the value was ignored.
	    validated = false;
	    
		
	}
	
	/**
	 * @see com.zallador.fixinstall.framework.IUserInput#getValue()
	 */
	public String getValue() {
		return value;
	}

	protected boolean isValidated() {
		return validated;
	}

	protected void setValidated(boolean validated) {
		this.validated = validated;
	}

	/**
	 * @see com.zallador.fixinstall.framework.IUserInput#isPassword()
	 */
	public boolean isPassword() {
		return password;
	}

	/**
	 * @see com.zallador.fixinstall.framework.IUserInput#isSingleton()
	 */
	public boolean isSingleton() {
		return singleton;
	}
	
	
	/**
	 * @see com.zallador.fixinstall.framework.IUserInput#getErrorMessage()
	 */
	@Override
	public String getErrorMessage() {
		return null;
	}

	
	/**
	 * @see com.zallador.fixinstall.framework.IUserInput#setErrorMessage(String)
	 */
	@Override
	public void setErrorMessage(String errorMessage) {
		
	}
	
	
	
	/**
	 * A password input prints its boolean flag after the value; the value itself is included
	 * either way.
	 */
	public String toString() {
		return "name:"+ name +" value: " + value + (isPassword() ? " pass: " + password : "");
	}
	
	

}
