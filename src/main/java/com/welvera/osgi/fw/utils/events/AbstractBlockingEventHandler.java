/*
 * Blocks a caller until a chosen set of OSGi events has arrived or a time limit passes. The
 * constructor copies the topics, sets how many events are needed (one under the OR strategy, one
 * per listed topic under AND), drains a semaphore of that many permits, and then registers this
 * object as an EventHandler for those topics, with an optional LDAP filter. Each accepted event is
 * stored and gives back one permit. waitForBarrier turns listening on, tries to take back every
 * permit within the limit, and always unregisters afterwards, so one instance serves a single
 * wait.
 */
package com.welvera.osgi.fw.utils.events;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to wait for an event 
 */
public abstract class AbstractBlockingEventHandler extends AbstractEventHandlerProxy implements BlockingEventHandler {

	/**
	 * Ten minutes, used by the no-argument waitForBarrier().
	 */
	protected static final int DEFAULT_NB_SECONDS = 600;
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	// List of topic to subscribe
	private List<String> topicsToWaitFor = new ArrayList<String>();

	// Registered service for EventHandler
	protected ServiceRegistration serviceRegistration;

	/**
	 * Permits the waiter must take back; it stays 0 when no topic list is given, so the wait then
	 * succeeds at once.
	 */
	protected int nbExpectedEvents = 0;
	/**
	 * Topics still outstanding; each accepted event removes one occurrence, so a topic listed
	 * twice must arrive twice and an already satisfied topic is rejected afterwards.
	 */
	protected List<String> expectedEvents = new ArrayList<String>();
	/**
	 * Accepted events in arrival order, handed out by getEvents().
	 */
	private List<Event> events = new ArrayList<Event>();
	/**
	 * Property filter: every entry with a non-null key must equal the event's property of the same
	 * key.
	 */
	protected final Map<String, Object> properties = new HashMap<String, Object>();
	protected final Semaphore semaphore;
	/**
	 * While false, doHandleEvent drops every event, so events published before listening starts
	 * are never counted.
	 */
	private volatile boolean listen = false;

	/**
	 * Constructor
	 * 
	 * @param bc
	 *            the bundle context
	 * @param topicsToWaitFor
	 *            the list of topics on which this handler will listen
	 * @param orStrategy
	 *            true if using OR strategy
	 * @param listenImmediatelly
	 *            set to true if immediatelly listening to events
	 */
	@SuppressWarnings("javadoc")
	protected AbstractBlockingEventHandler(final BundleContext bc,
			final Map<String, Object> properties,
			final List<String> topicsToWaitFor, final boolean orStrategy,
			final boolean listenImmediatelly) {
		this(bc, properties, topicsToWaitFor, null, orStrategy, listenImmediatelly);
	}

	/**
	 * Constructor
	 * 
	 * @param bc
	 *            the bundle context
	 * @param topicsToWaitFor
	 *            the list of topics on which this handler will listen
	 * @param filter
	 *            wished LDAP filter
	 * @param orStrategy
	 *            true if using OR strategy
	 * @param listenImmediatelly
	 *            set to true if immediatelly listening to events
	 */
	@SuppressWarnings("javadoc")
	protected AbstractBlockingEventHandler(final BundleContext bc,
			final Map<String, Object> propertyMap,
			final List<String> topicsToWaitFor, final String filter,
			final boolean orStrategy, final boolean listenImmediatelly) {

		listen = listenImmediatelly;
		initProperties(propertyMap);

		// A null topic list leaves both lists empty and nbExpectedEvents at 0.
		if (topicsToWaitFor != null) {
			this.topicsToWaitFor = new ArrayList<String>(topicsToWaitFor);
			expectedEvents = new ArrayList<String>(topicsToWaitFor);
			// Must run after expectedEvents is filled, because the AND count is read from it; for
			// example, AND with topics A, B, C gives 3 and OR gives 1.
			nbExpectedEvents = getNbExpectedEvents(orStrategy);
		}

		// The permits are created and drained at once so the count starts at 0; with AND over A
		// and B, each accepted event raises it by one until tryAcquire(2) can succeed.
		semaphore = new Semaphore(nbExpectedEvents);
		try {
			semaphore.acquire(nbExpectedEvents);
		} catch (InterruptedException e) {
			logger.error("Error while initializing Semaphore", e);
		}

		// The copied topic list (empty when none is given) goes under EVENT_TOPIC, and the filter is
		// added only when it is non-empty.
		final Dictionary<String, Object> dict = new Hashtable<String, Object>();
		dict.put(EventConstants.EVENT_TOPIC, this.topicsToWaitFor);
		if ((filter != null) && (!filter.isEmpty()))
			dict.put(EventConstants.EVENT_FILTER, filter);
		// Registration is the last step because events can be delivered as soon as it returns, and
		// the counters and lists must already exist.
		serviceRegistration = bc.registerService(EventHandler.class.getName(), this, dict);
	}

	/**
	 * OR needs a single event, and AND needs one per entry still in expectedEvents.
	 */
	protected int getNbExpectedEvents(boolean orStrategy) {
		if (orStrategy) {
			return 1;
		}
		return expectedEvents.size();
	}

	/**
	 * Clearing first means a null map leaves no filter at all.
	 */
	protected void initProperties(Map<String, Object> properties) {
		this.properties.clear();
		if (properties != null) {
			this.properties.putAll(properties);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.osgi.fw.utils.events.AbstractEventHandlerProxy#doHandleEvent
	 * (org.osgi.service.event.Event)
	 */
	@Override
	public synchronized void doHandleEvent(final Event event) {

		// topicsToWaitFor never shrinks, so this checks only subscription; whether the topic is
		// still needed is decided in isEventWaited.
		if (listen && topicsToWaitFor.contains(event.getTopic())) {
			if (isEventWaited(event)) {
				events.add(event);
				// Each release counts one accepted event towards the barrier.
				semaphore.release();
			}
		}
	}

	/**
	 * Tests if the event fully matches the filter properties
	 * @param event
	 * @return true if event matches all filter properties
	 */
	protected boolean isEventWaited(Event event) {
		if (expectedEvents.contains(event.getTopic())) {

			// Checking properties
			for (Map.Entry<String, Object> property : properties.entrySet()) {
				// Null keys are skipped, and an event lacking the property fails because the
				// stored value is compared against null; with a filter of {Id=5L}, an event with
				// Id 5L passes but one with Integer 5 fails, since Long.equals(Integer) is false.
				if (property.getKey() != null && !property.getValue().equals(event.getProperty(property.getKey()))) {
					return false;
				}
			}

			// Removing by index drops only the first occurrence, so a duplicate topic stays
			// expected.
			expectedEvents.remove(expectedEvents
					.indexOf(event.getTopic()));
			return true;
		} else
			return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.osgi.fw.utils.events.BlockingEventHandler#waitForBarrier()
	 */
	@Override
	public void waitForBarrier() throws EventNotReceivedException {
		waitForBarrier(DEFAULT_NB_SECONDS);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.welvera.osgi.fw.utils.events.BlockingEventHandler#waitForBarrier
	 * (int)
	 */
	@Override
	public void waitForBarrier(int nbSeconds)
			throws EventNotReceivedException {

		// Turning listening on here lets a handler built with listenImmediately false count only
		// events that arrive from now on.
		listen = true;

		try {
			// Under OR only one permit is needed, but several distinct topics may still have been
			// accepted, so getEvents() can hold more than one event.
			if (!semaphore.tryAcquire(nbExpectedEvents, nbSeconds,
					TimeUnit.SECONDS)) {
				logger.error("Event has not been received before reaching the timeout");
				throw new EventNotReceivedException(
						"The event was not received during the allowed time span of "
								+ nbSeconds + " seconds");
			}

		} catch (InterruptedException e) {
			logger.error("Exception when waiting for barrier " + e.getMessage());
			throw new EventNotReceivedException(
					"The event was not received during the allowed time span of "
							+ nbSeconds + " seconds", e);
		} finally {
			// Runs on success, on timeout and on interrupt, so the handler stops receiving events
			// once the wait ends.
			serviceRegistration.unregister();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.welvera.osgi.fw.utils.events.BlockingEventHandler#getEvents()
	 */
	@Override
	public List<Event> getEvents() {
		// The internal list itself is returned, not a copy.
		return events;
	}
}
