/*
 * Runs the bundle's classes in a real embedded Felix framework with the real Felix EventAdmin
 * bundle: handlers register through the system bundle's context and events are sent with the
 * EventAdmin service, as they are in the host.
 */
package com.welvera.osgi.fw.utils.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

public class EventsTest {

	private static final String[] INSTALLATION_SUFFIXES = { "OPENED", "BEFORE_OPENING",
			"BEFORE_CLOSING", "AFTER_OPENING", "AFTER_CLOSING", "OPEN_FAILED", "CLOSE_FAILED" };

	/**
	 * The framework, its system bundle context and the EventAdmin service are shared by every
	 * test. They are set once before the first test and stopped after the last. Most tests use
	 * their own topic prefix, so handlers left from one test do not match another test's events.
	 */
	private static Framework framework;
	private static BundleContext bc;
	private static EventAdmin eventAdmin;

	@BeforeClass
	public static void startFramework() throws Exception {
		final Map<String, String> config = new HashMap<String, String>();
		// Storage is cleaned on the framework's first init, so bundles installed by an earlier run
		// are not reused from the cache.
		config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The system bundle exports these packages from the test classpath, so the EventAdmin
		// bundle wires to the same Event and EventAdmin classes the test code uses.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				"org.osgi.service.event;version=1.4.0,org.slf4j;version=1.7.36");
		// Takes the first FrameworkFactory that ServiceLoader finds on the classpath; next()
		// throws if there is none.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		bc = framework.getBundleContext();
		// The bundle path comes from the eventadmin.jar system property. The bundle is started
		// here so its EventAdmin service is registered before the next line looks it up.
		bc.installBundle(new File(System.getProperty("eventadmin.jar")).toURI().toString()).start();
		eventAdmin = bc.getService(bc.getServiceReference(EventAdmin.class));
	}

	@AfterClass
	public static void stopFramework() throws Exception {
		framework.stop();
		// stop() returns before shutdown ends; this blocks for up to ten seconds while it
		// completes.
		framework.waitForStop(10000);
	}

	/** Sends an event synchronously, with one property when key is not null. */
	private static void send(final String topic, final String key, final Object value) {
		final Map<String, Object> properties = new HashMap<String, Object>();
		if (key != null) {
			properties.put(key, value);
		}
		// sendEvent delivers synchronously, so every matching handler has run when send returns.
		// The tests rely on this to check counts right after sending.
		eventAdmin.sendEvent(new Event(topic, properties));
	}

	/** Sends the event from another thread after 300 ms, while the caller waits. */
	private static void sendLater(final String topic, final String key, final Object value) {
		new Thread(() -> {
			try {
				// If the thread is interrupted during the delay, the event is never sent.
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
			send(topic, key, value);
		}).start();
	}

	private static boolean registered(final String topic) throws Exception {
		// Matches handlers whose event.topics property equals the topic, or contains it when the
		// property has several values. getServiceReferences returns null when nothing matches.
		return bc.getServiceReferences(EventHandler.class.getName(), "(event.topics=" + topic + ")") != null;
	}

	private static void assertTimesOut(final BlockingEventHandler handler) {
		try {
			// A handler that already has all its events returns normally, and then fail is
			// reached.
			handler.waitForBarrier(1);
			fail("waitForBarrier should have timed out");
		} catch (EventNotReceivedException expected) {
			// the events did not all arrive
		}
	}

	@Test
	public void synchronizeReturnsOnEventAndAfterTimeLimit() {
		final SynchronizerServiceImpl service = new SynchronizerServiceImpl();
		service.activate(bc);

		long start = System.currentTimeMillis();
		sendLater("sync/b", null, null);
		// Only sync/b arrives, 300 ms later, yet the call returns well before its five-second
		// limit, so one listed topic is enough.
		service.synchronize(5, "sync/a", "sync/b");
		assertTrue(System.currentTimeMillis() - start < 3000);

		start = System.currentTimeMillis();
		// With no event, the call ends after the full second and does not throw.
		service.synchronize(1, "sync/none");
		assertTrue(System.currentTimeMillis() - start >= 1000);
	}

	@Test
	public void orWithPropertiesCountsEventSentBeforeWait() throws Exception {
		// The handler registers here, so the event sent before waitForBarrier is still counted;
		// its Id of 5L matches the filter.
		final BlockingEventHandler handler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,
				Collections.<String, Object>singletonMap("Id", 5L), "or/a", "or/b");
		send("or/b", "Id", 5L);
		handler.waitForBarrier(1);
		assertEquals(1, handler.getEvents().size());
		assertEquals("or/b", handler.getEvents().get(0).getTopic());
	}

	@Test
	public void propertyFilterRefusesMissingOrOtherTypedValue() {
		final BlockingEventHandler handler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,
				Collections.<String, Object>singletonMap("Id", 5L), "filter/a");
		send("filter/a", null, null);
		// Sends Integer 5 rather than Long 5: the property filter refuses it, as it refuses the
		// earlier event that has no Id.
		send("filter/a", "Id", 5);
		assertTimesOut(handler);
		assertTrue(handler.getEvents().isEmpty());
	}

	@Test
	public void listenLaterIgnoresEventsBeforeWait() throws Exception {
		// With false passed, the handler ignores events until the wait begins. So n=1 is dropped
		// and n=2, sent 300 ms into the wait, is the first event kept.
		final BlockingEventHandler handler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,
				null, false, "late/a");
		send("late/a", "n", 1);
		sendLater("late/a", "n", 2);
		handler.waitForBarrier(2);
		assertEquals(2, handler.getEvents().get(0).getProperty("n"));
	}

	@Test
	public void andNeedsOneEventPerTopicAndUnregistersAfterWait() throws Exception {
		BlockingEventHandler handler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, "and/a", "and/b");
		assertTrue(registered("and/a"));
		send("and/a", null, null);
		// Half of an AND set times out, and the handler is unregistered even on that failure.
		assertTimesOut(handler);
		assertFalse(registered("and/a"));

		handler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, "and/a", "and/b");
		send("and/a", null, null);
		send("and/b", null, null);
		handler.waitForBarrier(1);
		assertEquals(2, handler.getEvents().size());
		assertFalse(registered("and/a"));
	}

	@Test
	public void andCountsATopicListedTwiceTwiceAndASatisfiedTopicOnce() throws Exception {
		final BlockingEventHandler handler = BlockingEventHandlerFactory.getBlockingEventHandler(bc,
				"twice/a", "twice/a", "twice/b");
		send("twice/a", null, null);
		send("twice/b", null, null);
		send("twice/b", null, null);
		assertEquals(2, handler.getEvents().size());
		send("twice/a", null, null);
		handler.waitForBarrier(1);
		assertEquals(3, handler.getEvents().size());
	}

	/**
	 * The wait without a limit returns once the event is in; the JUnit timeout ends the test if it
	 * hangs instead.
	 */
	@Test(timeout = 5000)
	public void waitWithoutLimitReturnsWhenEventsAreIn() throws Exception {
		final BlockingEventHandler handler = BlockingEventHandlerFactory.getBlockingEventHandler(bc, "nolimit/a");
		send("nolimit/a", null, null);
		handler.waitForBarrier();
		assertFalse(registered("nolimit/a"));
	}

	@Test
	public void ldapFilterOfSubclassRefusesEvents() throws Exception {
		final BlockingEventHandler handler = new AbstractBlockingEventHandler(bc, null,
				Arrays.asList("ldap/a"), "(kind=good)", true, true) {
		};
		// The LDAP filter refuses kind=bad, so the first kept event is kind=good.
		send("ldap/a", "kind", "bad");
		send("ldap/a", "kind", "good");
		handler.waitForBarrier(1);
		assertEquals("good", handler.getEvents().get(0).getProperty("kind"));

		final BlockingEventHandler noTopics = new AbstractBlockingEventHandler(bc, null, null, false, true) {
		};
		// With no topics, the wait returns without throwing and nothing is collected.
		noTopics.waitForBarrier(1);
		assertTrue(noTopics.getEvents().isEmpty());
	}

	@Test
	public void installationEventsReachTheirHooksUntilDeactivated() {
		final Switcher switcher = new Switcher();
		switcher.activate(bc);
		final List<String> expected = new ArrayList<String>();
		// Each suffix is appended to the shared prefix to make a topic, sent with a Long id, and
		// expected as one hook call in the same order.
		for (String suffix : INSTALLATION_SUFFIXES) {
			send(InstallationSwitcherEvents.EVENT_TOPIC_PREFIX + suffix, "Id", 42L);
			expected.add(suffix + " 42");
		}
		assertEquals(expected, switcher.calls);
		switcher.deactivate();
		// Once the switcher is deactivated, no hook runs and the list stays as it was.
		send(InstallationSwitcherEvents.TOPIC_OPENED, "Id", 42L);
		assertEquals(expected, switcher.calls);
	}

	@Test
	public void installationDispatchRules() {
		final Switcher switcher = new Switcher();
		switcher.activate(bc);
		// An Integer id and a missing id both reach the hook as null. TOPIC_CLOSED calls no hook,
		// and a second deactivate does not throw.
		send(InstallationSwitcherEvents.TOPIC_AFTER_CLOSING, "Id", 42);
		send(InstallationSwitcherEvents.TOPIC_AFTER_CLOSING, null, null);
		send(InstallationSwitcherEvents.TOPIC_CLOSED, "Id", 42L);
		switcher.deactivate();
		switcher.deactivate();
		assertEquals(Arrays.asList("AFTER_CLOSING null", "AFTER_CLOSING null"), switcher.calls);
	}

	/** A component as a caller writes one: each hook records its topic's suffix and the id. */
	private static class Switcher extends AbstractInstallationSwitcherEventHandler {
		/**
		 * Filled in the order the hooks run. The test reads it right after each synchronous send.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		protected void onTopicOpened(Long installationId) {
			calls.add("OPENED " + installationId);
		}

		@Override
		public void onBeforeOpening(Long installationId) {
			calls.add("BEFORE_OPENING " + installationId);
		}

		@Override
		public void onBeforeClosing(Long installationId) {
			calls.add("BEFORE_CLOSING " + installationId);
		}

		@Override
		public void onAfterOpening(Long installationId) {
			calls.add("AFTER_OPENING " + installationId);
		}

		@Override
		public void onAfterClosing(Long installationId) {
			calls.add("AFTER_CLOSING " + installationId);
		}

		@Override
		public void onOpenFailed(Long installationId) {
			calls.add("OPEN_FAILED " + installationId);
		}

		@Override
		public void onCloseFailed(Long installationId) {
			calls.add("CLOSE_FAILED " + installationId);
		}
	}
}
