/*
 * Declarative Services component exposing SynchronizerService. activate stores the bundle context,
 * and each synchronize call creates a fresh blocking handler registered for the given topics,
 * waits on it, and returns whether or not the events came.
 */
package com.welvera.osgi.fw.utils.events;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(SynchronizerService.class)
public class SynchronizerServiceImpl 
implements SynchronizerService {

	/** Logger from SLF4J */
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/** Bundle context for the service */
	private BundleContext bc;

	/**
	 * Felix activation method.
	 * 
	 * @param bc
	 */
	@Activate
	protected void activate(BundleContext bc) {
		// The context must be set before synchronize runs, since every handler registers through
		// it.
		this.bc = bc;
	}

	/* (non-Javadoc)
	 * @see com.welvera.osgi.fw.utils.events.SynchronizerService#synchronize(int, java.lang.String[])
	 */
	@Override
	public void synchronize(final int nbSeconds, final String... topics) {

		// This factory variant uses the OR strategy, so the first event on any of the topics ends
		// the wait; the null map means no property filter.
		final BlockingEventHandler blockingEventHandler = BlockingEventHandlerFactory
				.getBlockingEventHandler(bc, null, topics);

		try {
			blockingEventHandler.waitForBarrier(nbSeconds);
		} catch (EventNotReceivedException e) {
			// Timeout and interrupt are only logged, so the caller carries on normally either way.
			logger.error("The event of end of add of channels was not received after {} seconds, continuing with what was received.", nbSeconds, e);
		}
	}
}
