package com.google.license;

/**
 * An exception that indicates that something went wrong while validating a
 * response.
 */
public class ValidationException extends Exception {
	/**
	 * Declared explicitly so the serialized class version stays fixed.
	 */
	private static final long serialVersionUID = 1L;

	public ValidationException() {
		super();
	}

	public ValidationException(String s) {
		super(s);
	}
}
