/*
 * Checked exception that carries another exception as its cause.
 */
package com.branerix.secconnect;

public class LsconnectException extends Exception {
	
	private static final long serialVersionUID = 1311131651681381080L;

	public LsconnectException(Exception e){
		super(e);
	}
}
