/*
 * Wraps each delivered event in debug logging: handleEvent logs the start, passes the event to the
 * subclass's doHandleEvent, then logs the elapsed milliseconds. Subclasses put their logic only in
 * doHandleEvent.
 */
package com.welvera.osgi.fw.utils.events;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy class use to maintain some log
 */
public abstract class AbstractEventHandlerProxy implements EventHandler
{

	private final Logger log = LoggerFactory.getLogger( AbstractEventHandlerProxy.class );

	/**
	 * Method to be implemented by child classes
	 *
	 * @param anEvent
	 *            the event to process
	 */
	protected abstract void doHandleEvent( Event anEvent );

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event
	 * .Event)
	 */
	@Override
	public void handleEvent( final Event anEvent )
	{

		log.debug("[AbstractEventHandlerProxy] Start of handling of event " + anEvent);
		// Wall-clock start time; the measured span covers only doHandleEvent, and no end line is
		// logged if it throws.
		final long time = System.currentTimeMillis();

		doHandleEvent( anEvent );

		log.debug("[AbstractEventHandlerProxy] End of handling of event " +  anEvent + " on " + (System.currentTimeMillis() - time) + " milliseconds.");
	}

}
