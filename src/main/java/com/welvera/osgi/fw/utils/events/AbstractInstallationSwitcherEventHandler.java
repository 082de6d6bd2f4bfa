/*
 * Base for components that react to installation lifecycle events. activate stores the bundle
 * context and registers this object as an EventHandler for seven installation topics, and
 * deactivate removes that registration. Each delivered event has its "Id" property read as a Long,
 * or null, and is dispatched by exact topic match to one of the on* hooks. The default hooks only
 * write a debug line, so subclasses override the ones they need.
 */
package com.welvera.osgi.fw.utils.events;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInstallationSwitcherEventHandler 
extends AbstractEventHandlerProxy {
	/** Property key for getting installation id from event */
	private static final String INSTALLATION_ID = "Id";

	/** Logger from SLF4J library */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** Topics to be subscribed to */
	private final static String[] TOPICS_TO_SUBSCRIBE = {
		InstallationSwitcherEvents.TOPIC_BEFORE_OPENING,
		InstallationSwitcherEvents.TOPIC_BEFORE_CLOSING,
		InstallationSwitcherEvents.TOPIC_AFTER_OPENING,
		InstallationSwitcherEvents.TOPIC_AFTER_CLOSING,
		InstallationSwitcherEvents.TOPIC_OPEN_FAILED,
		InstallationSwitcherEvents.TOPIC_CLOSE_FAILED,
		InstallationSwitcherEvents.TOPIC_OPENED,
	};

	/**
	 * Set only by activate; while it is null, startListeningEvents registers nothing.
	 */
	protected BundleContext bundleContext;
	/** Service registration reference for the event handler */
	private ServiceRegistration eventHandlerSR;

	/**
	 * The context must be stored before registering, because startListeningEvents reads it.
	 */
	protected void activate(final BundleContext bc) {
		this.bundleContext = bc;
		startListeningEvents();
	}

	/**
	 * Component deactivating method, called when the component is
	 * deactivated.
	 */
	protected void deactivate() {
		stopListeningEvents();
	}

	/**
	 * Registers as event handler in OSGI framework
	 */
	private void startListeningEvents() {

		// Subscribing to events
		if (bundleContext != null) {
			// Only the seven topics above are subscribed; OPENING, CLOSING, CLOSED,
			// INITIALIZATION_DONE and the cleared topics never reach this handler.
			final Dictionary<Object, Object> dict = new Hashtable<Object, Object>();
			dict.put(EventConstants.EVENT_TOPIC, TOPICS_TO_SUBSCRIBE);
			eventHandlerSR = bundleContext.registerService(
					EventHandler.class.getName(), this, dict);
		}
	}

	/**
	 * Unregisters handler from OSGI event handler
	 */
	private void stopListeningEvents() {

		// The null check makes deactivate harmless when nothing was registered, and resetting the
		// field stops a second unregister.
		if (eventHandlerSR != null) {
			eventHandlerSR.unregister();
			eventHandlerSR = null;
		}
	}

	/**
	 * Switch method used to dispatch event handling.
	 * 
	 * @param event
	 *            event to be dispatched
	 */
	@Override
	public void doHandleEvent(final Event event) {

		// A null event is ignored.
		if (event != null) {
			// Retrieve the installation Id 
			final Object idProp = event.getProperty(INSTALLATION_ID);
			// Only a Long is accepted: an Id of 42L yields 42, while an Integer 42 or a missing Id
			// yields null, and the hook still runs.
			final Long installationId = idProp != null && idProp instanceof Long ? (Long)idProp : null;
			// Topics are compared with equals in turn, and a topic not in this chain is silently
			// ignored.
			if (event.getTopic().equals(
					InstallationSwitcherEvents.TOPIC_BEFORE_OPENING)) {
				onBeforeOpening(installationId);
			} else if (event.getTopic().equals(
					InstallationSwitcherEvents.TOPIC_BEFORE_CLOSING)) {
				onBeforeClosing(installationId);
			} else if (event.getTopic().equals(
					InstallationSwitcherEvents.TOPIC_AFTER_OPENING)) {
				onAfterOpening(installationId);
			} else if (event.getTopic().equals(
					InstallationSwitcherEvents.TOPIC_AFTER_CLOSING)) {
				onAfterClosing(installationId);
			} else if (event.getTopic().equals(
					InstallationSwitcherEvents.TOPIC_OPEN_FAILED)) {
				onOpenFailed(installationId);
			} else if (event.getTopic().equals(
					InstallationSwitcherEvents.TOPIC_CLOSE_FAILED)) {
				onCloseFailed(installationId);
			} else if (event.getTopic().equals(
					InstallationSwitcherEvents.TOPIC_OPENED)) {
				onTopicOpened(installationId);
			}
		}
	}

	/**
	 * @param installationId
	 */
	protected void onTopicOpened(Long installationId) {
		this.logger.debug("onTopicOpened method called for installationId:{}", installationId);
	}

	/**
	 * @param installationId
	 */
	public void onBeforeOpening(Long installationId) {
		// Default hooks only log; override them to act on the installation id, which may be null.
		this.logger.debug("onBeforeOpening method called for installationId:{}", installationId);
	}

	/**
	 * @param installationId
	 */
	public void onBeforeClosing(Long installationId) {
		this.logger.debug("onBeforeClosing method called for installationId:{}", installationId);
	}

	/**
	 * @param installationId
	 */
	public void onAfterOpening(Long installationId) {
		this.logger.debug("onAfterOpening method called for installationId:{}", installationId);
	}

	/**
	 * @param installationId
	 */
	public void onAfterClosing(Long installationId) {
		this.logger.debug("onAfterClosing method called for installationId:{}", installationId);
	}

	/**
	 * @param installationId
	 */
	public void onOpenFailed(Long installationId) {
		this.logger.debug("onOpenFailed method called for installationId:{}", installationId);

	}

	/**
	 * @param installationId
	 */
	public void onCloseFailed(Long installationId) {
		this.logger.debug("onCloseFailed method called for installationId:{}", installationId);

	}

}
