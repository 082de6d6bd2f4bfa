/*
 * Static entry points that build BlockingEventHandlerImpl instances, each already registered with
 * the framework when returned. Both variants that take a property map use the OR strategy, where
 * one matching event ends the wait; the variant with topics only uses AND, where one event per
 * topic is needed, with no property filter. The private constructor keeps it purely static.
 */
package com.welvera.osgi.fw.utils.events;

import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Factory to create BlockingEventHandlers
 */
public class BlockingEventHandlerFactory {

	/** (private constructor) */
	private BlockingEventHandlerFactory() {}

	/**
	 * Gets an handler to wait for the given event topics
	 * 
	 * @param bc
	 *            bundle context to be used
	 * @param topicsToWaitFor
	 *            topic of the expected events
	 * 
	 *            The method will not return until one of the events has been
	 *            received
	 * 
	 * @return an event handler
	 */
	@SuppressWarnings("javadoc")
	public static BlockingEventHandler getBlockingEventHandler(final BundleContext bc,
			final Map<String, Object> propertyMap,
			final String... topicsToWaitFor) {
		// OR strategy with listening from construction, so matching events published before
		// waitForBarrier are still counted.
		return new BlockingEventHandlerImpl(bc, propertyMap, true, topicsToWaitFor);
	}

	/**
	 * Get an handler to wait for the given event topics
	 * 
	 * @param bc
	 *            bundle context to be used
	 * @param propertyMap
	 * 			  Filter properties.
	 * 			  Each entry of this map is compared to the event's property from its key.
	 * 			  An event is filtered if its property is not equals to the one in this map.
	 * 			  Empty map or null keys won't be taken into account.
	 * @param listenImmediately
	 *            set to true if immediately listening to events
	 * @param topicsToWaitFor
	 *            topic of the expected events
	 * 
	 *            The method will not return until one of the events has been
	 *            received
	 * 
	 * @return an event handler
	 */
	@SuppressWarnings("javadoc")
	public static BlockingEventHandler getBlockingEventHandler(final BundleContext bc,
			final Map<String, Object> propertyMap,
			final boolean listenImmediately,
			final String... topicsToWaitFor) {
		// With listenImmediately false, events are dropped until waitForBarrier is called; with
		// true, this behaves like the variant above.
		return new BlockingEventHandlerImpl(bc, propertyMap, true, listenImmediately, topicsToWaitFor);
	}

	/**
	 * Get an handler to wait for the given event topics
	 * 
	 * @param bc
	 *            bundle context to be used
	 * @param topicsToWaitFor
	 *            topic of the expected events
	 * 
	 *            The method will not return until all the events have been
	 *            received
	 * 
	 * @return an event handler
	 */
	public static BlockingEventHandler getBlockingEventHandler(final BundleContext bc,
			final String... topicsToWaitFor) {
		// AND strategy: for topics A and B, the wait ends only after one event on each.
		return new BlockingEventHandlerImpl(bc, topicsToWaitFor);
	}


}
