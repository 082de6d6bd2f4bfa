/*
 * Contract for waiting on events: call one waitForBarrier variant, which returns once enough
 * events have been accepted or throws EventNotReceivedException when time runs out, then read the
 * accepted events with getEvents.
 */
package com.welvera.osgi.fw.utils.events;

import java.util.List;

import org.osgi.service.event.Event;

public interface BlockingEventHandler {

	/**
	 * Blocking method
	 * Wait for the events to occur before going further (OR strategy: waits for any one of the events)
	 * 
	 * @throws EventNotReceivedException
	 * 	when not all evets are received after DEFAULT_NB_SECONDS (10min at the moment)
	 */
	public void waitForBarrier() throws EventNotReceivedException;

	/**
	 * Blocking method
	 * Wait for the events to occur before going further (OR strategy: waits for any one of the events)
	 * 
	 * @param nbSeconds
	 * 		number of seconds to wait for the event
	 * @throws EventNotReceivedException
	 * 		when not all events are received after nbSeconds
	 */
	public void waitForBarrier(int nbSeconds) throws EventNotReceivedException;

	/**
	 * @return List of Events received
	 */
	public List<Event> getEvents();
}
