/*
 * Holds installation event topic strings, each built from one common prefix and a suffix, with a
 * private constructor so it is never instantiated. Publishers and subscribers must use these exact
 * strings, because registration and dispatch compare topics literally.
 */
package com.welvera.osgi.fw.utils.events;

/**
 * Class containing InstallationSwitcher-related event topics
 */
public class InstallationSwitcherEvents {

	// Common event prefix
	public static final String EVENT_TOPIC_PREFIX = "com/welvera/knxng/services/installation/InstallationEvent/";

	// OSGI bus events
	public static final String TOPIC_OPENED = EVENT_TOPIC_PREFIX + "OPENED";
	/**
	 * This topic and the next two, like INITIALIZATION_DONE and the cleared topics, are not among
	 * those AbstractInstallationSwitcherEventHandler subscribes to.
	 */
	public static final String TOPIC_CLOSED = EVENT_TOPIC_PREFIX + "CLOSED";
	public static final String TOPIC_OPENING = EVENT_TOPIC_PREFIX + "OPENING";
	public static final String TOPIC_CLOSING = EVENT_TOPIC_PREFIX + "CLOSING";
	public static final String TOPIC_BEFORE_OPENING = EVENT_TOPIC_PREFIX
			+ "BEFORE_OPENING";
	public static final String TOPIC_BEFORE_CLOSING = EVENT_TOPIC_PREFIX
			+ "BEFORE_CLOSING";
	public static final String TOPIC_AFTER_OPENING = EVENT_TOPIC_PREFIX
			+ "AFTER_OPENING";
	public static final String TOPIC_AFTER_CLOSING = EVENT_TOPIC_PREFIX
			+ "AFTER_CLOSING";
	public static final String TOPIC_INITIALIZATION_DONE = EVENT_TOPIC_PREFIX
			+ "INITIALIZATION_DONE";
	public static final String TOPIC_CLOSE_FAILED = EVENT_TOPIC_PREFIX
			+ "CLOSE_FAILED";
	public static final String TOPIC_OPEN_FAILED = EVENT_TOPIC_PREFIX
			+ "OPEN_FAILED";
	public static final String TOPIC_EVENT_CLEARED = EVENT_TOPIC_PREFIX
			+ "CLEARED";
	public static final String TOPIC_EVENT_ALL_CLEARED = EVENT_TOPIC_PREFIX
			+ "ALL_CLEARED";


	/**
	 * Private Constructor
	 */
	private InstallationSwitcherEvents() {
	}
}
