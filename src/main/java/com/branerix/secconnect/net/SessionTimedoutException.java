/*
 * An unchecked exception for a timed-out session; it adds no fields.
 */
package com.branerix.secconnect.net;

public class SessionTimedoutException extends RuntimeException{

    private static final long serialVersionUID = -3644544573522515515L;

}
