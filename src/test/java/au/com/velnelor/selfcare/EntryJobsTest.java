/*
 * Drives the app's entry paths under Robolectric: licence acceptance, the hourly update notice,
 * login routing by account type, remembered logins, widget entry, logout, the terms screen and
 * swipe navigation. Each test builds activities with Robolectric.buildActivity, reads the next
 * started intent through the shared support helpers, and checks stored preferences in between.
 * Several tests depend on order within themselves: a preference is edited between two launches so
 * the second launch takes a different path. Login replies arrive later than the click, so tests
 * poll with waitFor before asserting on dialogs or started activities.
 */
package au.com.velnelor.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EntryJobsTest extends SelfCareTestSupport {

	/**
	 * Reads every notification posted so far from the shadowed manager, so counts keep growing
	 * until cancelAll is called.
	 */
	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	/**
	 * Clicks a button on the newest dialog, then idles the main looper so work posted by the click
	 * has run before the caller asserts.
	 */
	private static AlertDialog clickDialog(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void newInstallOpensLicence() {
		VelnelorSelfCare main = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		assertStarts(VelnelorLicense.class, nextStarted(main));
		// The sibling test noUpdateNoticeWhenInstalledVersionIsLatest raises the installed
		// versionCode to 11 to suppress the notice, so the 10 recorded here is the version code
		// the app finds installed at first launch.
		assertEquals(10, prefs().getInt("last_version_code", -1));
	}

	@Test
	public void acceptingLicenceGoesOnToLoginAndIsNotAskedAgain() {
		VelnelorSelfCare main = startAndAcceptLicence().get();
		assertTrue(prefs().getBoolean("has_accepted_license", false));
		assertStarts(VelnelorLogin.class, nextStarted(main));

		// A new launch with acceptance already stored goes straight to login, which shows the
		// licence is asked only once.
		VelnelorSelfCare again = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		assertStarts(VelnelorLogin.class, nextStarted(again));
	}

	@Test
	public void licenceShowsEulaAndDeclineOrGoBackEndsTheApp() {
		ActivityController<VelnelorSelfCare> main = Robolectric.buildActivity(VelnelorSelfCare.class).setup();
		Intent request = nextStarted(main.get());
		// The licence screen is built from the very intent the main screen started, so that its
		// result can be matched to that request.
		VelnelorLicense licence = Robolectric.buildActivity(VelnelorLicense.class, request).setup().get();
		assertTrue(((TextView) licence.findViewById(R.id.license_text)).getText().toString().contains("Licence Agreement"));
		press(licence.findViewById(R.id.license_button_decline));
		assertTrue(licence.isFinishing());
		// Robolectric does not return the result on its own, so the licence's result code is
		// handed to the main screen by hand; a decline leaves acceptance unset and finishes the
		// main screen too.
		shadowOf(main.get()).receiveResult(request, shadowOf(licence).getResultCode(), null);
		assertFalse(prefs().getBoolean("has_accepted_license", false));
		assertTrue(main.get().isFinishing());

		// Built without an intent, this licence screen checks that the go-back image closes it
		// just like decline.
		VelnelorLicense second = Robolectric.buildActivity(VelnelorLicense.class).setup().get();
		second.findViewById(R.id.license_go_back_image).performClick();
		assertTrue(second.isFinishing());
	}

	@Test
	public void newerVersionPostsOneUpdateNoticeAnHour() {
		// Accepting the licence leads to one launch, which posts exactly one notice whose content
		// intent views the newer package's download address.
		startAndAcceptLicence();
		List<Notification> posted = notifications();
		assertEquals(1, posted.size());
		Intent view = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://apps.selfcare.example/download/selfcare-11.apk", view.getDataString());

		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Robolectric.buildActivity(VelnelorSelfCare.class).setup();
		assertTrue(notifications().isEmpty());
		// 3601 * 1000 ms is one hour and one second in the past, so the next launch treats the
		// check as due again and posts a new notice.
		prefs().edit().putLong("last_update_time", System.currentTimeMillis() - 3601 * 1000L).commit();
		Robolectric.buildActivity(VelnelorSelfCare.class).setup();
		assertEquals(1, notifications().size());
	}

	@Test
	public void noUpdateNoticeWhenInstalledVersionIsLatest() {
		Context app = RuntimeEnvironment.getApplication();
		// Setting the installed version code to 11 makes the installed app count as the latest, so
		// the first launch posts no notice.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 11;
		Robolectric.buildActivity(VelnelorSelfCare.class).setup();
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void prepaidLoginOpensBalance() {
		assertStarts(VelnelorPrepaidBalance.class, logInPrepaid());
		// A successful login turns login_on_app_open off and stores the account type that picks
		// the next screen.
		assertFalse(prefs().getBoolean("login_on_app_open", true));
		assertEquals("prepaid", prefs().getString("account_type", null));
	}

	@Test
	public void postpaidLoginOpensUsage() {
		assertStarts(VelnelorPostpaidUsage.class, logInPostpaid());
	}

	@Test
	public void refusedLoginShowsServiceMessageClearsCacheAndAsksAgain() {
		logInPostpaid();
		assertTrue(prefs().contains("login_details"));

		// Turning login_on_app_open back on makes the next launch show the login form instead of
		// reusing the stored login.
		prefs().edit().putBoolean("login_on_app_open", true).commit();
		VelnelorSelfCare main = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		submitLogin(main, "postpaid", "wrong", "0412000002", true);
		// The refusal comes back asynchronously, so the test polls until the newest dialog carries
		// the failure title.
		waitFor(() -> "Login failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The username or password is not correct", shadowOf(failed).getMessage());
		// A refusal wipes the cached login_details and turns login_on_app_open on, so a later
		// launch cannot reuse the bad login.
		assertFalse(prefs().contains("login_details"));
		assertTrue(prefs().getBoolean("login_on_app_open", false));

		// The negative button on the failure dialog leads back to the login screen.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertStarts(VelnelorLogin.class, nextStarted(main));
	}

	@Test
	public void eachFailedLoginShowsItsOwnMessage() throws Exception {
		VelnelorSelfCare main = startAndAcceptLicence().get();
		// Stopping the server makes the login fail for lack of a connection; the finally block
		// restarts it on the same port so the second attempt and later tests can reach it.
		int port = server.getAddress().getPort();
		server.stop(0);
		try {
			submitLogin(main, "postpaid", "postpaid1", "0412000002", true);
			waitFor(() -> "Login failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		} finally {
			server = startStandIn(port);
		}
		// A connection failure gets a message that differs from a refused password.
		assertEquals("We are currently experiencing technical difficulties. Please try again later.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		// The second failure must replace the earlier message, which shows that each failure
		// builds its own dialog.
		submitLogin(main, "postpaid", "wrong", "0412000002", true);
		waitFor(() -> "The username or password is not correct".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void rememberedLoginSkipsTheLoginScreenOnlyWhenAsked() {
		assertStarts(VelnelorPostpaidUsage.class, logInPostpaid());
		VelnelorSelfCare again = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		// With the login remembered and login_on_app_open off, a fresh launch routes straight to
		// usage without showing a form.
		assertStarts(VelnelorPostpaidUsage.class, nextStarted(again));

		prefs().edit().putBoolean("login_on_app_open", true).commit();
		VelnelorSelfCare forget = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		// Logging in with the last argument false leaves no username stored, as the next assertion
		// checks, so the launch after it asks for a login again.
		routedAfterLogin(forget, "postpaid", "postpaid1", "0412000002", false);
		assertNull(prefs().getString("username", null));
		VelnelorSelfCare later = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		assertStarts(VelnelorLogin.class, nextStarted(later));

		// a remembered login stored without a mobile number still logs in
		prefs().edit().putBoolean("login_on_app_open", false).putBoolean("remember_me", true).putString("username", "postpaid")
				.putString("password", "postpaid1").remove("msisdn").remove("login_details").commit();
		VelnelorSelfCare noNumber = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		// The remembered login is sent in the background, so the test waits until some activity
		// has been started.
		waitFor(() -> shadowOf(noNumber).peekNextStartedActivity() != null);
		assertStarts(VelnelorPostpaidUsage.class, nextStarted(noNumber));
	}

	@Test
	public void widgetEntryDoesLicenceLoginAndRoute() {
		ActivityController<VelnelorAuthenticationActivity> entry = Robolectric.buildActivity(VelnelorAuthenticationActivity.class).setup();
		// After acceptance the widget entry screen stays open, because it goes on to the login
		// step itself.
		acceptLicence(entry.get());
		assertFalse(entry.get().isFinishing());

		assertStarts(VelnelorPrepaidBalance.class, routedAfterLogin(entry.get(), "prepaid", "prepaid1", "0412000001", true));
		// Routing stores the account in the widget provider's static myAccount, which the widget
		// reads.
		assertEquals("prepaid", ImagesWidgetProvider.myAccount.getAccountType());

		// Turning login_on_app_open on again forces the next widget entry through the login form,
		// this time for a postpaid account.
		prefs().edit().putBoolean("login_on_app_open", true).commit();
		VelnelorAuthenticationActivity postpaid = Robolectric.buildActivity(VelnelorAuthenticationActivity.class).setup().get();
		assertStarts(VelnelorPostpaidUsage.class, routedAfterLogin(postpaid, "postpaid", "postpaid1", "0412000002", true));
	}

	@Test
	public void widgetEntryAfterALoginNotRememberedAsksForLogin() {
		// A login without remember leaves nothing for the widget entry to reuse, so it sends the
		// user to the login screen.
		routedAfterLogin(startAndAcceptLicence().get(), "postpaid", "postpaid1", "0412000002", false);
		VelnelorAuthenticationActivity entry = Robolectric.buildActivity(VelnelorAuthenticationActivity.class).setup().get();
		assertStarts(VelnelorLogin.class, nextStarted(entry));
	}

	@Test
	public void logoutClearsTheAccountAndAsksForLoginAgain() {
		Intent usage = logInPostpaid();
		VelnelorPostpaidUsage screen = open(VelnelorPostpaidUsage.class, usage, R.id.postpaid_usage_loading_progress);
		screen.findViewById(R.id.postpaid_usage_logout_link).performClick();
		// Cancelling the logout dialog keeps the stored username and cached details.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("postpaid", prefs().getString("login_username", null));
		assertTrue(prefs().contains("login_details"));

		screen.findViewById(R.id.postpaid_usage_logout_link).performClick();
		// Confirming removes every login and cached-data key listed below, broadcasts
		// zeroWidgetAction last, and starts the main screen, which asks for a login.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		for (String key : new String[] { "login_username", "login_password", "login_msisdn", "login_details",
				"login_details_date", "bill_summary", "prepaid_usage" }) {
			assertFalse(key, prefs().contains(key));
		}
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(ImagesWidgetProvider.zeroWidgetAction, broadcasts.get(broadcasts.size() - 1).getAction());
		Intent home = nextStarted(screen);
		assertStarts(VelnelorSelfCare.class, home);
		VelnelorSelfCare main = Robolectric.buildActivity(VelnelorSelfCare.class, home).setup().get();
		assertStarts(VelnelorLogin.class, nextStarted(main));
	}

	@Test
	public void termsLinkShowsEulaAndOkCloses() {
		Intent balance = logInPrepaid();
		VelnelorPrepaidBalance screen = open(VelnelorPrepaidBalance.class, balance, R.id.prepaid_balance_loading_progress);
		screen.findViewById(R.id.prepaid_terms_conditions_link).performClick();
		Intent request = nextStarted(screen);
		assertStarts(VelnelorTerms.class, request);
		VelnelorTerms terms = Robolectric.buildActivity(VelnelorTerms.class, request).setup().get();
		assertTrue(((TextView) terms.findViewById(R.id.terms_conditions_text)).getText().toString().contains("Licence Agreement"));
		press(terms.findViewById(R.id.terms_conditions_ok));
		assertTrue(terms.isFinishing());
	}

	/** A finger's swipe through the activity's window, across the middle of a view on the laid-out screen. */
	private static void swipe(android.app.Activity activity, int overId, float fromX, float toX) {
		shadowOf(Looper.getMainLooper()).idle();
		View over = activity.findViewById(overId);
		assertTrue(over.getHeight() > 0);
		int[] at = new int[2];
		over.getLocationInWindow(at);
		float y = at[1] + over.getHeight() / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void menuSwipesExitAndBannerNavigate() {
		logInPostpaid();
		VelnelorPostpaidPlanDetails plan = open(VelnelorPostpaidPlanDetails.class, null, R.id.postpaid_plan_loading_progress);
		android.view.ViewGroup menu = plan.findViewById(R.id.postpaid_myplan_menu);
		// Pressing menu child 1 starts nothing, while children 2 and 3 open previous bills and pay
		// bill.
		press(menu.getChildAt(1));
		assertNull(nextStarted(plan));
		press(menu.getChildAt(2));
		assertStarts(VelnelorPostpaidPreviousBills.class, nextStarted(plan));
		press(menu.getChildAt(3));
		assertStarts(VelnelorPostpaidPayBill.class, nextStarted(plan));

		// A leftward swipe (280 to 60) goes on to previous bills; a rightward one goes back to
		// usage.
		swipe(plan, R.id.postpaid_plan_description, 280, 60);
		assertStarts(VelnelorPostpaidPreviousBills.class, nextStarted(plan));
		swipe(plan, R.id.postpaid_plan_description, 60, 280);
		assertStarts(VelnelorPostpaidUsage.class, nextStarted(plan));

		press(plan.findViewById(R.id.postpaid_plan_exit_image));
		Intent home = nextStarted(plan);
		// The exit image starts a home-category intent rather than finishing through the screens.
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

		VelnelorPostpaidUsage usage = open(VelnelorPostpaidUsage.class, null, R.id.postpaid_usage_loading_progress);
		// The banner opens a VIEW intent outside the app.
		usage.findViewById(R.id.postpaid_usage_ad).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted(usage).getAction());

		VelnelorTerms leaf = Robolectric.buildActivity(VelnelorTerms.class).setup().get();
		// On the terms screen a leftward swipe finishes the activity instead of starting another.
		swipe(leaf, R.id.terms_conditions_text, 280, 60);
		assertTrue(leaf.isFinishing());
	}

	@Test
	public void swipeNeedsDistanceSpeedAndLittleDrift() {
		VelnelorTerms leaf = Robolectric.buildActivity(VelnelorTerms.class).setup().get();
		// VelnelorTerms is a ServiceExpressActivity, so it can create the inner listener directly
		// for onFling calls without touch events.
		ServiceExpressActivity.MyGestureListener listener = leaf.new MyGestureListener();
		MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
		// From a start at (300, 100), the first three flings fail: 120 pixels is too short,
		// velocity 200 is too slow, and a vertical drift of 251 is too large. The fourth one
		// passes with 130 pixels, velocity 300 and a drift of 40, so together these bound each
		// threshold.
		listener.onFling(start, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 180, 100, 0), 300, 0);
		listener.onFling(start, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 170, 100, 0), 200, 0);
		listener.onFling(start, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 351, 0), 300, 0);
		assertFalse(leaf.isFinishing());
		listener.onFling(start, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 170, 140, 0), 300, 0);
		assertTrue(leaf.isFinishing());
	}
}
