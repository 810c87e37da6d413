/*
 * Robolectric tests for CameraAuthentication, which shares one camera among named apps through the
 * system property TYPE and through ACTION broadcasts that carry "appname" and "state" extras.
 * Before each test the static singleton is cleared by reflection and the property is emptied, so
 * each getInstance call builds a fresh instance and registers a new receiver. Blocking requests
 * run on a pool thread while the test thread pumps the main looper, so broadcasts and delayed
 * main-looper work can proceed.
 */
package com.vallanix.camera_proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraAuthenticationTest {
	private static final String ACTION = "android.vallanix.camera.broadcast";
	private static final String TYPE = "vallanix.camera.type";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Records listener callbacks in order, so tests can assert which callbacks fired and in what
	 * sequence.
	 */
	private final List<String> heard = new ArrayList<>();
	private final CameraAuthentication.ICameraAuthenticationListener listener =
			new CameraAuthentication.ICameraAuthenticationListener() {
				public void closeCameraCallback() { heard.add("close"); }
				public void otherReleaseCamera() { heard.add("released"); }
			};

	@Before
	public void reset() throws Exception {
		// Without clearing this static field, the instance from an earlier test, with its old app
		// name and receiver, would be returned again and its state would leak between tests.
		Field f = CameraAuthentication.class.getDeclaredField("cameraAuthentication");
		f.setAccessible(true);
		f.set(null, null);
		SystemProperties.set(TYPE, "");
	}

	private void broadcast(String appname, String state) {
		app.sendBroadcast(new Intent(ACTION).putExtra("appname", appname).putExtra("state", state));
		// Receivers run on the main looper, and idling it delivers the broadcast before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** reqCameraAuthentication on another thread, while the main looper runs, advancing its clock by tick each round. */
	private boolean request(CameraAuthentication ca, Duration tick) throws Exception {
		// Runs off the main thread because the request may block on broadcasts that are only
		// delivered when this thread idles the main looper.
		CompletableFuture<Boolean> got = CompletableFuture.supplyAsync(ca::reqCameraAuthentication);
		// Ten-second wall-clock cap. If the future is still pending, got.get below throws
		// TimeoutException after one more second, so the test fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!got.isDone() && System.currentTimeMillis() < end) {
			// With a zero tick only tasks already due run. A one-second tick advances the looper
			// clock by a second each round, so delays posted to the main looper elapse in
			// simulated time.
			shadowOf(Looper.getMainLooper()).idleFor(tick);
			Thread.sleep(5);
		}
		return got.get(1, TimeUnit.SECONDS);
	}

	@Test
	public void getInstanceIsOneListeningInstance() {
		CameraAuthentication ca = CameraAuthentication.getInstance(app, "dvr");
		// The second name only shows that the existing instance is returned, not a new one for
		// "rvc".
		assertSame(ca, CameraAuthentication.getInstance(app, "rvc"));
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ACTION)));
	}

	@Test
	public void freeCameraIsTaken() {
		assertTrue(CameraAuthentication.getInstance(app, "dvr").reqCameraAuthentication());
		assertEquals("dvr", SystemProperties.get(TYPE));
	}

	@Test
	public void heldCameraIsTakenOnceTheHolderReleasesIt() throws Exception {
		List<String> asked = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Acts as the current holder: on an openCamera request from any app other than
				// rvc, it logs the requester and empties the property, which frees the camera.
				if ("openCamera".equals(i.getStringExtra("state")) && !"rvc".equals(i.getStringExtra("appname"))) {
					asked.add(i.getStringExtra("appname"));
					SystemProperties.set(TYPE, "");
				}
			}
		}, new IntentFilter(ACTION));
		SystemProperties.set(TYPE, "rvc");
		CameraAuthentication ca = CameraAuthentication.getInstance(app, "dvr");
		// The release happens inside the receiver, so a zero tick is enough.
		assertTrue(request(ca, Duration.ZERO));
		assertEquals(List.of("dvr"), asked);
		assertEquals("dvr", SystemProperties.get(TYPE));
	}

	@Test
	public void heldCameraNeverReleasedIsRefusedInTime() throws Exception {
		SystemProperties.set(TYPE, "rvc");
		CameraAuthentication ca = CameraAuthentication.getInstance(app, "dvr");
		// Nobody releases the camera, so the request must give up, and the property still names
		// rvc.
		assertFalse(request(ca, Duration.ofSeconds(1)));
		assertEquals("rvc", SystemProperties.get(TYPE));
	}

	@Test
	public void unknownNameIsRefused() {
		assertFalse(CameraAuthentication.getInstance(app, "camera").reqCameraAuthentication());
		assertEquals("", SystemProperties.get(TYPE));
	}

	@Test
	public void closeCameraOverClearsAndTells() {
		CameraAuthentication ca = CameraAuthentication.getInstance(app, "dvr");
		ca.reqCameraAuthentication();
		ca.setCloseCameraOver();
		assertEquals("", SystemProperties.get(TYPE));
		// The last broadcast sent is the closeCamera notice that setCloseCameraOver emitted under
		// this instance's name.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("closeCamera", last.getStringExtra("state"));
		assertEquals("dvr", last.getStringExtra("appname"));
	}

	@Test
	public void listenerHearsOtherApps() {
		CameraAuthentication.getInstance(app, "dvr").registerCameraListener(listener);
		broadcast("rvc", "openCamera");
		broadcast("rvc", "closeCamera");
		// Another app's openCamera maps to closeCameraCallback, and its closeCamera maps to
		// otherReleaseCamera.
		assertEquals(List.of("close", "released"), heard);
	}

	@Test
	public void listenerHearsNothingOfItselfOrOnceUnregistered() {
		CameraAuthentication ca = CameraAuthentication.getInstance(app, "dvr");
		ca.registerCameraListener(listener);
		broadcast("dvr", "openCamera");
		// With the property naming dvr, the rvc closeCamera that follows is expected to produce no
		// callback either.
		SystemProperties.set(TYPE, "dvr");
		broadcast("rvc", "closeCamera");
		ca.unregisterCameraListener();
		// After unregistering, even another app's openCamera must not reach the listener.
		broadcast("rvc", "openCamera");
		assertEquals(List.of(), heard);
	}
}
