/*
 * Renders the home screen data usage widget from the saved account and schedules a daily refresh
 * for each placed widget. onUpdate and the custom update broadcasts load a fresh Account into the
 * static myAccount field and pick one of four panels: login, error, usage or unlimited. The panel
 * depends on the login_on_app_open and has_accepted_license preferences and on the postpaid
 * figures. System update broadcasts also set a repeating alarm per widget id at about 02:10 the
 * next day. The alarm's data URI lets onDeleted rebuild and cancel it. The authentication activity
 * writes the preferences read here and sends updateWidgetAction after a successful login.
 */
package au.com.velnelor.selfcare;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Home screen widget showing the data usage of the account.
 *
 */
public class ImagesWidgetProvider extends AppWidgetProvider {
    public static String ACTION_WIDGET_CONFIGURE = "ConfigureWidget";
    public static String ACTION_WIDGET_RECEIVER = "ActionReceiverWidget";
    public static String ACTION_UPDATE_WIDGET = "ActionUpdateWidget";
    public static String ACTION_ZERO_WIDGET = "ActionZeroWidget";    
    /**
     * One day in seconds; onReceive multiplies it by 1000 to get the alarm repeat interval.
     */
    private final int updateRateSeconds = 86400;	
	ArrayList<HashMap<String, String>> usageList;
	private static final int WidgetRunAtHour = 2;  // 2 am
	private static final int WidgetRunAtMinute = 10;  //  2 am + 10 minutes
	private static final String prepaidErrorText = "Prepaid Velnelor data plans not supported by this widget!.";
	private static final String postPaidErrorText = "There is a problem showing your usage.";
	
	
    /**
     * Same file name as VelnelorAuthenticationActivity.PREFS_NAME, so the per-widget update-rate
     * keys sit beside the login settings.
     */
    public static final String PREFS_NAME = "VelnelorSelfCarePreferences";
    public static final String PREFS_UPDATE_RATE_FIELD_PATTERN = "UpdateRate-%d";
    public static final String URI_SCHEME = "images_widget";
    /**
     * Sent by the activity after a successful login; onReceive treats it and zeroWidgetAction the
     * same, by redrawing every instance.
     */
    public static final String updateWidgetAction = "au.com.velnelor.selfcare.ImagesWidgetProvider.ACTION_UPDATE_WIDGET";
    public static final String zeroWidgetAction = "au.com.velnelor.selfcare.ImagesWidgetProvider.ACTION_ZERO_WIDGET";
	/**
	 * Shared with VelnelorAuthenticationActivity, which replaces it on create and at login; every
	 * widget refresh here also replaces it with a freshly loaded Account.
	 */
	public static Account myAccount = null;
	/**
	 * Index n holds the image for n*5 percent, so 21 entries cover 0 to 100 percent.
	 */
	public static final int[] progressDrawables = new int[] { R.drawable.widget_data_usage_000,
		R.drawable.widget_data_usage_005, R.drawable.widget_data_usage_010, R.drawable.widget_data_usage_015,
		R.drawable.widget_data_usage_020, R.drawable.widget_data_usage_025, R.drawable.widget_data_usage_030,
		R.drawable.widget_data_usage_035, R.drawable.widget_data_usage_040, R.drawable.widget_data_usage_045,
		R.drawable.widget_data_usage_050, R.drawable.widget_data_usage_055, R.drawable.widget_data_usage_060,
		R.drawable.widget_data_usage_065, R.drawable.widget_data_usage_070, R.drawable.widget_data_usage_075,
		R.drawable.widget_data_usage_080, R.drawable.widget_data_usage_085, R.drawable.widget_data_usage_090,
		R.drawable.widget_data_usage_095, R.drawable.widget_data_usage_100
		
	};
	
	
	final Handler handler = new Handler();
	
    public ImagesWidgetProvider() {
        super();
    }

	/** Called when an instance the App Widget is created for the first time.  */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}    
    
    /**
     * {@inheritDoc}
     */
   
 public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	
		// Each update rebuilds the account from stored data, so the views reflect whatever the
		// activity last saved.
		myAccount = new Account(context);
		myAccount.loadData();
	
		RemoteViews remoteViews;
	
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);

		Intent i = new Intent(context, VelnelorAuthenticationActivity.class);
		i.setAction(ACTION_WIDGET_CONFIGURE);
		// Tapping the widget body or the login button opens the authentication activity with the
		// configure action.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, i, 0);
		remoteViews.setOnClickPendingIntent(R.id.default_widget,
				configPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.widget_button_login,
				configPendingIntent);

		SharedPreferences settings = context.getSharedPreferences(VelnelorAuthenticationActivity.PREFS_NAME, Context.MODE_PRIVATE);
		// Both flags default to true here, so a missing license key counts as accepted while a
		// missing login flag still forces the login panel.
		boolean has_accepted_license = settings.getBoolean("has_accepted_license",true);
		boolean loginOnAppOpen = settings.getBoolean("login_on_app_open",true);
		PostpaidData postpaidData = myAccount.getPostpaidData();	

		// uninitialised, so popup login button
		if (loginOnAppOpen || postpaidData == null || !has_accepted_license) {
			// Exactly one of the four panels is made visible in each branch; the unlimited panel
			// is always hidden. login_on_app_open only becomes false after a successful do_login
			// in the activity.
			remoteViews.setViewVisibility(R.id.default_widget_login,View.VISIBLE);
			remoteViews.setViewVisibility(R.id.default_widget_usage,View.GONE);
			remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
			remoteViews.setViewVisibility(R.id.default_widget_error_view,View.GONE);	
		}
		else {
			// initialised, so make errorView visible
			if ((postpaidData.getError() != null) && !postpaidData.getError().equals("")) {
				remoteViews.setViewVisibility(R.id.default_widget_login,View.GONE);
				remoteViews.setViewVisibility(R.id.default_widget_usage,View.GONE);
				remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
				remoteViews.setViewVisibility(R.id.default_widget_error_view,View.VISIBLE);	
			}
			else {
				String currentUsageAmount = postpaidData.getMobileInternetQuantity();
				String totalUsageAmount = postpaidData.getPlanDataAmount();
				// if totalUsage non-zero and usageLimit is null
				//         set currentUsageAmount to "0mb" for display purposes only
				if ((totalUsageAmount != null && !totalUsageAmount.equals("")) && (currentUsageAmount == null || currentUsageAmount.equals(""))) {
					// With this substitution, a plan amount with no usage figure passes the next
					// check and draws as 0 percent instead of falling to the error panel.
					currentUsageAmount = "0 MB";
				}
				if ((currentUsageAmount != null && !currentUsageAmount.equals("")) && (totalUsageAmount != null && !totalUsageAmount.equals(""))) {
					remoteViews.setViewVisibility(R.id.default_widget_login,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_error_view,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_usage,View.VISIBLE);
					
					// get expected strings for currentUsage and totalUsage in format 'xxxxxMB' and 'xxxx.xxMB'
					remoteViews.setTextViewText(R.id.widget_amount_used, currentUsageAmount);
					Float fCurrentUsage;
					Float fTotalUsage;
					// The last two characters are dropped as the unit, so "1536.50MB" parses as
					// 1536.50. If the remainder is not a number, new Float throws
					// NumberFormatException.
					fCurrentUsage = new Float(currentUsageAmount.substring(0,currentUsageAmount.length()-2));
					fTotalUsage = new Float(totalUsageAmount.substring(0,totalUsageAmount.length()-2));
					// Example: 750 used of 2048 gives 36.62, which rounds to 37, shown as "(37%)".
					int percent = Math.round((fCurrentUsage.floatValue()/fTotalUsage.floatValue()) * 100);
					String percentView = "(" + percent + "%)"; 
					remoteViews.setTextViewText(R.id.widget_amount_used_percent, percentView);
					// percent/5 is integer division before the round, so 37 gives 7 and picks the
					// 035 image. 130 percent gives 26 and is clamped to index 20.
					int incrementOfFive = Math.round(percent/5);
					if (incrementOfFive >= 0 && incrementOfFive <= 20) {
						remoteViews.setImageViewResource(R.id.widget_amount_used_image, progressDrawables[incrementOfFive]);
					} else if (incrementOfFive > 20) {
						remoteViews.setImageViewResource(R.id.widget_amount_used_image, progressDrawables[20]);
					}
				}
				else {
					
					
					remoteViews.setViewVisibility(R.id.default_widget_login,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_usage,View.GONE);
					// An account type other than prepaid or postpaid leaves the error text the
					// layout already holds.
					if(myAccount.getAccountType().equals("prepaid"))
					{
						remoteViews.setTextViewText(R.id.widget_textview_error, prepaidErrorText);
					}
					else if(myAccount.getAccountType().equals("postpaid"))
					{
						remoteViews.setTextViewText(R.id.widget_textview_error, postPaidErrorText);
					}					
					remoteViews.setViewVisibility(R.id.default_widget_error_view,View.VISIBLE);	
				}
			}
		} 
		
		// The same RemoteViews is applied to every id in this update.
		appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
    
	/** Called when an instance of the App Widget is deleted from the home screen. */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Cancel the update alarm and drop the stored update rate of each deleted widget
		for (int appWidgetId : appWidgetIds) {
			// Rebuilds the intent used when the alarm was scheduled so that cancel matches the
			// same PendingIntent.
			Intent widgetUpdate = new Intent();
			widgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			widgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The data URI is what tells widgets apart, because PendingIntent matching compares
			// action and data but ignores extras. Without it, every widget would share one alarm.
			widgetUpdate.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent newPending = PendingIntent.getBroadcast(context, 0, widgetUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(newPending);
			SharedPreferences config = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor configEditor = config.edit();
			// For widget id 42 this removes "UpdateRate-42".
			configEditor.remove(String.format(PREFS_UPDATE_RATE_FIELD_PATTERN, appWidgetId));
			configEditor.commit();
		}
		super.onDeleted(context, appWidgetIds);
	}

	/** Handles the widget broadcasts: deletion, update scheduling and refresh of the displayed usage. */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final Bundle extras = intent.getExtras();
			// Id 0 is the fallback for a missing extra, so it is treated as no widget and nothing
			// is deleted.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (appWidgetId != 0) {
				onDeleted(context, new int[] { appWidgetId });
			}
		} else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {

			String scheme = intent.getScheme();
			// Only update broadcasts without the images_widget scheme schedule alarms; broadcasts
			// fired by those alarms skip straight to super.onReceive, which passes the ids on to
			// onUpdate.
			if (!URI_SCHEME.equals(scheme)) {

				final Bundle extras = intent.getExtras();

				for (int appWidgetId : extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {

					Intent updateIntent = new Intent();
					updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
					updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
					
					// Start the alarm - every day at 2:10 am.
					Calendar calendar = new GregorianCalendar();
					// Tomorrow at 02:10 with the current seconds kept. Called at 15:30:42, the
					// first alarm fires next day at 02:10:42.
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.HOUR_OF_DAY, WidgetRunAtHour);
					calendar.set(Calendar.MINUTE, WidgetRunAtMinute);
					
					
					updateIntent.setData(Uri.withAppendedPath(Uri.parse(URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
					
					// Request code 0 plus this widget's data URI with FLAG_UPDATE_CURRENT reuses
					// one PendingIntent per widget. setRepeating then replaces that widget's
					// earlier alarm instead of adding another.
					PendingIntent newPending = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					// 86400 * 1000 = 86,400,000 ms fits in an int.
					alarms.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), updateRateSeconds * 1000, newPending);
				}
			}
			super.onReceive(context, intent);
		} else if (updateWidgetAction.equals(action) || zeroWidgetAction.equals(action)) {
			
			// Repeats onUpdate's panel selection, but the result goes to every instance at once
			// instead of to a list of ids.
			myAccount = new Account(context);
			myAccount.loadData();
			RemoteViews remoteViews;
			
			remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget);
			
			Intent i = new Intent(context, VelnelorAuthenticationActivity.class);
			i.setAction(ACTION_WIDGET_CONFIGURE);
			PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, i, 0);
			remoteViews.setOnClickPendingIntent(R.id.default_widget,configPendingIntent);
			remoteViews.setOnClickPendingIntent(R.id.widget_button_login,configPendingIntent);

			
			SharedPreferences settings = context.getSharedPreferences(VelnelorAuthenticationActivity.PREFS_NAME, Context.MODE_PRIVATE);
			boolean has_accepted_license = settings.getBoolean("has_accepted_license",true);
			boolean loginOnAppOpen = settings.getBoolean("login_on_app_open",true);
			PostpaidData postpaidData = myAccount.getPostpaidData();	

			// uninitialised, so popup login button
			if (loginOnAppOpen || postpaidData == null || !has_accepted_license) {
				remoteViews.setViewVisibility(R.id.default_widget_login,View.VISIBLE);
				remoteViews.setViewVisibility(R.id.default_widget_usage,View.GONE);
				remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
				remoteViews.setViewVisibility(R.id.default_widget_error_view,View.GONE);	
			}
			else {
				// initialised, so make errorView visible
				if ((postpaidData.getError() != null) && !postpaidData.getError().equals("")) {
					remoteViews.setViewVisibility(R.id.default_widget_login,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_usage,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
					remoteViews.setViewVisibility(R.id.default_widget_error_view,View.VISIBLE);	
				}
				else {
					String currentUsageAmount = postpaidData.getMobileInternetQuantity();
					String totalUsageAmount = postpaidData.getPlanDataAmount();
					// if totalUsage non-zero and usageLimit is null
					//         set currentUsageAmount to "0mb" for display purposes only
					if ((totalUsageAmount != null && !totalUsageAmount.equals("")) && (currentUsageAmount == null || currentUsageAmount.equals(""))) {
						currentUsageAmount = "0 MB";
					}
					if ((currentUsageAmount != null && !currentUsageAmount.equals("")) && (totalUsageAmount != null && !totalUsageAmount.equals(""))) {
						remoteViews.setViewVisibility(R.id.default_widget_login,View.GONE);
						remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
						remoteViews.setViewVisibility(R.id.default_widget_error_view,View.GONE);
						remoteViews.setViewVisibility(R.id.default_widget_usage,View.VISIBLE);
						
						// get expected strings for currentUsage and totalUsage in format 'xxxxxMB' and 'xxxx.xxMB'
						remoteViews.setTextViewText(R.id.widget_amount_used, currentUsageAmount);
						Float fCurrentUsage;
						Float fTotalUsage;
						fCurrentUsage = new Float(currentUsageAmount.substring(0,currentUsageAmount.length()-2));
						fTotalUsage = new Float(totalUsageAmount.substring(0,totalUsageAmount.length()-2));
						// Same percent and image mapping as in onUpdate: 512 of 1024 gives 50,
						// then index 10.
						int percent = Math.round((fCurrentUsage.floatValue()/fTotalUsage.floatValue()) * 100);
						String percentView = "(" + percent + "%)"; 
						remoteViews.setTextViewText(R.id.widget_amount_used_percent, percentView);
						int incrementOfFive = Math.round(percent/5);
						if (incrementOfFive >= 0 && incrementOfFive <= 20) {
							remoteViews.setImageViewResource(R.id.widget_amount_used_image, progressDrawables[incrementOfFive]);
						} else if (incrementOfFive > 20) {
							remoteViews.setImageViewResource(R.id.widget_amount_used_image, progressDrawables[20]);
						}
					}
					else {
						
						
						remoteViews.setViewVisibility(R.id.default_widget_login,View.GONE);
						remoteViews.setViewVisibility(R.id.default_widget_text_usage_unlimited,View.GONE);
						remoteViews.setViewVisibility(R.id.default_widget_usage,View.GONE);
						if(myAccount.getAccountType().equals("prepaid"))
						{
							remoteViews.setTextViewText(R.id.widget_textview_error, prepaidErrorText);
						}
						else if(myAccount.getAccountType().equals("postpaid"))
						{
							remoteViews.setTextViewText(R.id.widget_textview_error, postPaidErrorText);
						}					
						remoteViews.setViewVisibility(R.id.default_widget_error_view,View.VISIBLE);	
					}
				}
			} 		
			
			// Addressing the provider component updates every placed instance, because these
			// broadcasts carry no widget ids.
			ComponentName thisWidget = new ComponentName(context, ImagesWidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager
					.getInstance(context);
			manager.updateAppWidget(thisWidget, remoteViews);

			super.onReceive(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}


}
