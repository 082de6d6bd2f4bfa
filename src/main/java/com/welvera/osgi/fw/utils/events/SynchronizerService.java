/*
 * Contract for blocking the calling thread until events on the given topics arrive, bounded by a
 * number of seconds; a timeout is logged rather than thrown to the caller.
 */
package com.welvera.osgi.fw.utils.events;

public interface SynchronizerService {
	
	/**
	 * Block the current thread until any event or all events are received
	 * 
	 * @param nbSeconds
	 *            maximum number of seconds to wait for the event(s). After
	 *            this period, method will log an error and return.
	 * @param topics
	 *            array of topics to get received to stop waiting
	 */
	public void synchronize(final int nbSeconds,
			final String... topics);

}
