/*
 * Adapts varargs topic arrays to the list-based base constructor and adds no behaviour of its own;
 * none of its constructors passes an LDAP filter, so registration uses the topics alone.
 */
package com.welvera.osgi.fw.utils.events;

import java.util.Arrays;
import java.util.Map;

import org.osgi.framework.BundleContext;

/**
 * Blocking event handler waiting for a list of topics.
 */
public class BlockingEventHandlerImpl extends AbstractBlockingEventHandler {

	/**
	 * Constructor
	 * 
	 * @param bc
	 *            the registering bundle context
	 * @param topicsToWaitFor
	 *            the topics to wait for (using AND strategy)
	 */
	protected BlockingEventHandlerImpl(final BundleContext bc,
			final String... topicsToWaitFor) {
		// AND strategy, no property filter, listening from the start; three topics mean the waiter
		// needs three accepted events.
		super(bc, null, Arrays.asList(topicsToWaitFor), false, true);
	}

	/**
	 * Constructor
	 * 
	 * @param bc
	 *            the registering bundle context
	 * @param propertyMap
	 * @param orStrategy
	 *            true if OR strategy is used (false if AND strategy is used)
	 * @param topicsToWaitFor
	 *            the topics to wait for
	 */
	protected BlockingEventHandlerImpl(final BundleContext bc, 
			final Map<String, Object> propertyMap,
			final boolean orStrategy,
			final String... topicsToWaitFor) {
		// Listening always starts at construction here; the strategy and filter come from the
		// caller.
		super(bc, propertyMap, Arrays.asList(topicsToWaitFor), orStrategy, true);
	}

	/**
	 * Constructor
	 * 
	 * @param bc
	 *            the registering bundle context
	 * @param propertyMap
	 * @param orStrategy
	 *            true if OR strategy is used (false if AND strategy is used)
	 * @param newListenImmediately
	 *            true if the listening should begin immediately
	 * @param topicsToWaitFor
	 *            the topics to wait for
	 */
	protected BlockingEventHandlerImpl(final BundleContext bc, 
			final Map<String, Object> propertyMap,
			final boolean orStrategy,
			final boolean newListenImmediately,
			final String... topicsToWaitFor) {
		// Every option is passed through, including whether events before waitForBarrier are
		// counted.
		super(bc, propertyMap, Arrays.asList(topicsToWaitFor), orStrategy, newListenImmediately);
	}
}
