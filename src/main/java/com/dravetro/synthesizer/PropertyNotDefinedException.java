/*
 * A checked exception whose four constructors each pass their arguments straight to Exception.
 */
package com.dravetro.synthesizer;

public class PropertyNotDefinedException extends Exception {

	/**
	 * Fixed for Java serialization of this exception.
	 */
	private static final long serialVersionUID = -7912261797768146920L;

	public PropertyNotDefinedException() {
		super();
	}

	public PropertyNotDefinedException(String message, Throwable cause) {
		super(message, cause);
	}

	public PropertyNotDefinedException(String message) {
		super(message);
	}

	public PropertyNotDefinedException(Throwable cause) {
		super(cause);
	}

}
