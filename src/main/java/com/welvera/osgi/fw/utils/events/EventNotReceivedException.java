/*
 * Checked exception thrown by waitForBarrier when the needed events do not arrive in time, or when
 * the wait is interrupted; in the interrupted case, the InterruptedException is kept as the cause.
 */
package com.welvera.osgi.fw.utils.events;

/**
 * Thrown when the event (or all the events) have not been received after the defined timeout
 */
public class EventNotReceivedException extends Exception {

	private static final long serialVersionUID = 5729955605264663803L;

	/**
	 * Constructor
	 * 
	 * @param message
	 *            message from the exception
	 * @param cause
	 *            original Throwable
	 */
	public EventNotReceivedException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            message from the exception
	 */
	public EventNotReceivedException(final String message) {
		super(message);
	}

}
