package au.com.velnelor.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Config(shadows = ProviderUpdatingWidgetManager.class)
public class WidgetJobTest extends SelfCareTestSupport {

	private static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
	}

	private static int addWidget() {
		return widgets().createWidgets(ImagesWidgetProvider.class, R.layout.widget, 1)[0];
	}

	private static void assertShows(int widget, int panel) {
		View view = widgets().getViewFor(widget);
		for (int id : new int[] { R.id.default_widget_login, R.id.default_widget_usage, R.id.default_widget_error_view }) {
			assertEquals(id == panel ? View.VISIBLE : View.GONE, view.findViewById(id).getVisibility());
		}
	}

	private static String text(int widget, int id) {
		return ((TextView) widgets().getViewFor(widget).findViewById(id)).getText().toString();
	}

	private static int bar(int widget) {
		ImageView image = widgets().getViewFor(widget).findViewById(R.id.widget_amount_used_image);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void widgetShowsLoginThenUsageThenLoginAfterLogout() {
		Application app = RuntimeEnvironment.getApplication();
		int widget = addWidget();
		assertShows(widget, R.id.default_widget_login);
		widgets().getViewFor(widget).findViewById(R.id.widget_button_login).performClick();
		assertStarts(VelnelorAuthenticationActivity.class, shadowOf(app).getNextStartedActivity());

		Intent usage = logInPostpaid();
		assertShows(widget, R.id.default_widget_usage);
		assertEquals("512MB", text(widget, R.id.widget_amount_used));
		assertEquals("(25%)", text(widget, R.id.widget_amount_used_percent));
		assertEquals(R.drawable.widget_data_usage_025, bar(widget));

		VelnelorPostpaidUsage screen = Robolectric.buildActivity(VelnelorPostpaidUsage.class, usage).setup().get();
		screen.findViewById(R.id.postpaid_usage_logout_link).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertShows(widget, R.id.default_widget_login);
	}

	@Test
	public void widgetShowsUsageAfterALoginThroughTheWidgetEntry() {
		int widget = addWidget();
		VelnelorAuthenticationActivity entry = Robolectric.buildActivity(VelnelorAuthenticationActivity.class).setup().get();
		acceptLicence(entry);
		routedAfterLogin(entry, "postpaid", "postpaid1", "0412000002", true);
		assertShows(widget, R.id.default_widget_usage);
	}

	@Test
	public void usageOverTheAllowanceShowsTheFullBar() {
		int widget = addWidget();
		logIn("heavy", "heavy1", "0412000005");
		assertEquals("(150%)", text(widget, R.id.widget_amount_used_percent));
		assertEquals(R.drawable.widget_data_usage_100, bar(widget));
	}

	@Test
	public void planWithoutAllowanceOrPrepaidShowsErrorText() {
		int widget = addWidget();
		logIn("nodata", "nodata1", "0412000003");
		assertShows(widget, R.id.default_widget_error_view);
		assertEquals("There is a problem showing your usage.", text(widget, R.id.widget_textview_error));

		prefs().edit().putBoolean("login_on_app_open", true).commit();
		VelnelorSelfCare main = Robolectric.buildActivity(VelnelorSelfCare.class).setup().get();
		routedAfterLogin(main, "prepaid", "prepaid1", "0412000001", true);
		assertShows(widget, R.id.default_widget_error_view);
		assertEquals("Prepaid Velnelor data plans not supported by this widget!.", text(widget, R.id.widget_textview_error));
	}

	/** Hands a broadcast to the provider as the home screen and the alarm service do. */
	private static void deliver(Intent intent) {
		new ImagesWidgetProvider().onReceive(RuntimeEnvironment.getApplication(), intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void updateSchedulesOneDailyAlarmPerWidgetAndDeleteCancelsIt() {
		int widget = addWidget();
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widget });
		deliver(update);
		deliver(update);
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(24 * 3600 * 1000L, alarm.interval);

		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ImagesWidgetProvider.URI_SCHEME, fired.getScheme());
		deliver(fired);
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertShows(widget, R.id.default_widget_login);

		String rate = String.format(ImagesWidgetProvider.PREFS_UPDATE_RATE_FIELD_PATTERN, widget);
		prefs().edit().putInt(rate, 86400).commit();
		deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		assertEquals(0, alarms().getScheduledAlarms().size());
		assertFalse(prefs().contains(rate));
	}
}
