/*
 * Exercises the AppServices store, which keeps values typed per key. It works with the
 * PropertyBinder, which passes a key's notifications to a listener while attached, and with
 * LockedTask and ProgressTask, which run a worker in the background and publish its result under a
 * key. The store comes from getInstance, so each test uses keys starting with "test" and removes
 * them before it ends. Results from the background reach listeners later, so the tests wait with
 * LibraryFixture.await before checking them.
 */
package net.evvivo.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.LibraryFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's store (AppServices) with the binder and the locked task the app runs on it.
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
	private final AppServices store = AppServices.getInstance();

	@Test
	public void keepsTypedValuesAndRefusesAnotherType() {
		// A key keeps the type of its first value. Both a String put on this Integer key and a
		// read with longType are refused with IllegalArgumentException.
		store.putInteger("testCount", 3);
		assertEquals(Integer.valueOf(3), store.getInteger("testCount"));
		assertEquals("none", store.getString("testMissing", "none"));
		try {
			store.putString("testCount", "3");
			fail("a String put on an Integer key");
		} catch (IllegalArgumentException expected) {
		}
		try {
			store.get("testCount", store.longType);
			fail("an Integer key read as Long");
		} catch (IllegalArgumentException expected) {
		}
		// pop returns the value and removes the key, so no later test sees it.
		assertEquals(Integer.valueOf(3), store.pop("testCount", store.intType));
		assertFalse(store.hasKey("testCount"));
	}

	@Test
	public void boundListenerHearsNotificationsUntilDetached() {
		List<String> heard = new ArrayList<>();
		PropertyBinder binder = new PropertyBinder(store);
		binder.bind("testName", store.stringType, heard::add);
		binder.attach();
		store.putString("testName", "first");
		// notifyKeep delivers the value and leaves the key in place. After detach the second value
		// reaches nobody, yet notifyAndRemove still removes the key.
		store.notifyKeep("testName");
		binder.detach();
		store.putString("testName", "second");
		store.notifyAndRemove("testName");
		assertEquals(Arrays.asList("first"), heard);
		assertFalse(store.hasKey("testName"));
	}

	@Test
	public void lockedTaskRunsOncePerKeyAndPublishesItsResult() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		LockedTask<String, Void, String> first = new LockedTask<>(store, "testTask", store.stringType);
		first.worker = (publisher, names) -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "done " + names[0];
		};
		LockedTask<String, Void, String> second = new LockedTask<>(store, "testTask", store.stringType);
		second.worker = (publisher, names) -> "second run";

		List<String> results = new ArrayList<>();
		PropertyBinder binder = new PropertyBinder(store);
		binder.bind("testTask", store.stringType, results::add);
		binder.attach();
		try {
			assertNotNull(first.executeLocked("a"));
			// Both tasks use the key testTask. While the first worker waits on the latch, the
			// second finds the lock taken and returns null without running.
			assertNull(second.executeLocked("b"));
			release.countDown();
			LibraryFixture.await(() -> !results.isEmpty());
			assertEquals(Arrays.asList("done a"), results);
			assertEquals("done a", store.getString("testTask", null));
			// The lock sits under its own key, which must be gone once the result is published.
			assertFalse(store.hasValue(LockedTask.lockKey("testTask")));
		} finally {
			binder.detach();
			store.remove("testTask");
		}
	}

	@Test
	public void aCancelledTaskReleasesItsLockOnceAndPutsItsWheelDown() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		ProgressTask<String, Integer, String> task = new ProgressTask<>(store, "testCancel", store.stringType, null);
		task.worker = (publisher, names) -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "done";
		};
		List<String> completions = new ArrayList<>();
		task.completionListener = () -> completions.add("complete");
		String wheel = ProgressTask.progressWheelKey("testCancel");
		try {
			assertNotNull(task.executeWithProgress("a"));
			// The progress wheel flag goes up when the task starts and must be down again after
			// the cancel.
			assertTrue(store.getBoolean(wheel));
			task.cancel(true);
			LibraryFixture.await(() -> !completions.isEmpty());
			assertEquals(Arrays.asList("complete"), completions);
			assertFalse(store.hasValue(LockedTask.lockKey("testCancel")));
			assertFalse(store.getBoolean(wheel));
		} finally {
			// Counting down lets a worker still waiting on the latch finish at once rather than
			// after its ten-second timeout.
			release.countDown();
			store.remove(wheel);
		}
	}
}
