package au.com.velnelor.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import selfcare.stub.SelfCareServer;

/** Starts the service stand-in once per test JVM and drives the app as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class SelfCareTestSupport {

	/** The stand-in started in-process for this run. */
	static HttpServer server;

	static HttpServer startStandIn(int port) throws java.io.IOException {
		return SelfCareServer.start(port, Paths.get("stubs/selfcare.properties"));
	}

	static {
		if (System.getProperty("selfcare.server") == null) {
			try {
				server = startStandIn(0);
				System.setProperty("selfcare.server", "http://127.0.0.1:" + server.getAddress().getPort());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Account.PREFS_NAME, 0);
	}

	/** Runs the main looper until the condition holds, giving background threads time to post. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("timed out waiting");
	}

	/** A touch down then up on the view, as a finger releasing a button. */
	static void press(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static void assertStarts(Class<?> expected, Intent intent) {
		assertTrue("nothing started", intent != null);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	/** Accepts the licence that the activity opened on a new install and hands the result back. */
	static void acceptLicence(Activity opener) {
		Intent licence = nextStarted(opener);
		assertStarts(VelnelorLicense.class, licence);
		VelnelorLicense screen = Robolectric.buildActivity(VelnelorLicense.class, licence).setup().get();
		press(screen.findViewById(R.id.license_button_accept));
		shadowOf(opener).receiveResult(licence, shadowOf(screen).getResultCode(), null);
	}

	static ActivityController<VelnelorSelfCare> startAndAcceptLicence() {
		ActivityController<VelnelorSelfCare> main = Robolectric.buildActivity(VelnelorSelfCare.class).setup();
		acceptLicence(main.get());
		return main;
	}

	/** Fills in and releases the login screen that the activity opened, and hands its result back. */
	static void submitLogin(Activity opener, String username, String password, String msisdn, boolean remember) {
		Intent request = nextStarted(opener);
		assertStarts(VelnelorLogin.class, request);
		VelnelorLogin login = Robolectric.buildActivity(VelnelorLogin.class, request).setup().get();
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		type(login, R.id.msisdn, msisdn);
		((android.widget.CheckBox) login.findViewById(R.id.remember_me)).setChecked(remember);
		press(login.findViewById(R.id.button_login));
		shadowOf(opener).receiveResult(request, shadowOf(login).getResultCode(), null);
	}

	/** Logs in through the login screen the activity opened and returns the screen it routed to. */
	static Intent routedAfterLogin(Activity opener, String username, String password, String msisdn, boolean remember) {
		submitLogin(opener, username, password, msisdn, remember);
		waitFor(() -> shadowOf(opener).peekNextStartedActivity() != null);
		return nextStarted(opener);
	}

	/** Logs in from the launcher as a user does and returns the screen the app routed to. */
	static Intent logIn(String username, String password, String msisdn) {
		return routedAfterLogin(startAndAcceptLicence().get(), username, password, msisdn, true);
	}

	static Intent logInPostpaid() {
		return logIn("postpaid", "postpaid1", "0412000002");
	}

	static Intent logInPrepaid() {
		return logIn("prepaid", "prepaid1", "0412000001");
	}

	/** Starts a screen and waits for its background refresh to be drawn. */
	static <T extends Activity> T open(Class<T> screen, Intent intent, int progressId) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor(() -> activity.findViewById(progressId).getVisibility() != View.VISIBLE);
		return activity;
	}
}
