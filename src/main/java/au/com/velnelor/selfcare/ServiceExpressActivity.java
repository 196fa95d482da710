/*
 * Base activity for the self-care screens: it provides the shared popup menu bar, swipe navigation
 * between screens, the logout and exit confirmation dialogs, and helpers that build table and text
 * rows. A subclass chooses its screen by the value of currentMenuItem, which must already be set
 * when onCreate here runs. onCreate maps that value to the names of the previous and next screens
 * in the postpaid or prepaid chain, finds that screen's menu layout, highlights the current item
 * and attaches touch listeners to the other items. Touches reach MyGestureListener through
 * onTouchEvent or gestureListener, and it either starts a neighbouring screen by class name or
 * finishes this one. Confirming logout clears stored login and cached data, resets the
 * application's account, tells the widget to show zero and returns to VelnelorSelfCare.
 */
package au.com.velnelor.selfcare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shared state lives in instance fields set during onCreate, so the touch listeners and the fling
 * handler read whatever onCreate chose for this screen.
 */
public class ServiceExpressActivity extends Activity {

    /**
     * Used both as the package and as the prefix of the class names that swipe navigation builds
     * from previousActivity and nextActivity.
     */
    public static final String PACKAGE_NAME = "au.com.velnelor.selfcare";

    static final int CACHE_CHECK_TIME = 300;

	/**
	 * The three swipe limits are compared in onFling against MotionEvent coordinates in pixels and
	 * GestureDetector velocities in pixels per second.
	 */
	public static final int SWIPE_MIN_DISTANCE = 120;

	public static final int SWIPE_MAX_OFF_PATH = 250;

	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Menu item ids are all nonzero, because 0 in currentMenuItem means a screen outside both menu
	 * chains and 0 in lastMenuAction means no menu item is being pressed.
	 */
	protected static final int POSTPAID_USAGE_MENU_ITEM = 1;

	protected static final int POSTPAID_MYPLAN_MENU_ITEM = 2;

	protected static final int POSTPAID_MYBILLS_MENU_ITEM = 3;

	protected static final int POSTPAID_PAYBILL_MENU_ITEM = 4;

	protected static final int POSTPAID_BILLDETAILS_ITEM = 5;

	protected static final int PREPAID_USAGE_MENU_ITEM = 6;

	protected static final int PREPAID_HISTORY_MENU_ITEM = 7;

	protected static final int PREPAID_RECHARGE_MENU_ITEM = 8;

	protected static final int PREPAID_VOUCHER_ITEM = 9;

	protected static final int PREPAID_CREDIT_ITEM = 10;

	protected static final int LOGIN_ITEM = 11;

	protected static final int TERMS_ITEM = 12;

	/**
	 * Leaf screens have no chain neighbours: any horizontal or vertical swipe on them finishes the
	 * activity instead of moving along the chain.
	 */
	protected static final int[] LEAF_ACTIVITIES = { POSTPAID_BILLDETAILS_ITEM,
			PREPAID_VOUCHER_ITEM, PREPAID_CREDIT_ITEM, TERMS_ITEM };

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	protected static final int LOGOUT_REQUEST_ID = 42;

	protected static final int EXIT_REQUEST_ID = 43;

    /**
     * Name of the private SharedPreferences file whose login and cache entries are removed on
     * logout.
     */
    public static final String PREFS_NAME = "VelnelorSelfCarePreferences";

	/**
	 * Built in onCreate, so onTouchEvent and gestureListener must not run before onCreate.
	 */
	protected GestureDetector gestureDetector;

	public static Account accountInfo;

	/**
	 * Forwards a view's touch events to the same gesture detector, so a subclass can attach it to
	 * child views that would otherwise consume the touches before the activity sees them.
	 */
	View.OnTouchListener gestureListener;

	/**
	 * Set from the "fade_in" extra in onCreate and cleared after the first fade in onStart.
	 */
	protected boolean fadeInOnStart = false;

	/**
	 * Simple class names, without the package, of the chain neighbours; null means there is no
	 * screen in that direction and the swipe does nothing.
	 */
	private String previousActivity;

	private String nextActivity;

	/**
	 * At most one of these is true; they decide which menu layout's children are read and which
	 * listeners are attached in onCreate.
	 */
	private boolean isPostpaid;

	private boolean isPrepaid;

	/**
	 * Children of the menu layout found in onCreate, in layout order; only the set for the active
	 * chain is ever assigned.
	 */
	private ImageView menuItemPostpaidUsage;

	private ImageView menuItemPostpaidMyPlan;

	private ImageView menuItemPostpaidMyBills;

	private ImageView menuItemPostpaidPayBill;

	private ImageView menuItemPrepaidUsage;

	private ImageView menuItemPrepaidHistory;

	private ImageView menuItemPrepaidRecharge;

	protected ImageView exitButton;

	/**
	 * Must be assigned before logoutButtonListener receives a touch, since that listener swaps its
	 * image.
	 */
	protected ImageView logoutButton;

	/**
	 * Shared by all seven menu listeners: ACTION_DOWN records which item was pressed, and only the
	 * listener whose id matches reacts to the later CANCEL, OUTSIDE or UP events.
	 */
	private int lastMenuAction = 0;

	/**
	 * Identifies this screen; read by onCreate, isLeafActivity and every menu listener.
	 */
	protected int currentMenuItem = 0;

	/**
	 * Optional root view to animate; every use checks for null except logoutListener and the
	 * delayed run in showNetworkError.
	 */
	protected LinearLayout mainView = null;

	/**
	 * Linear search of LEAF_ACTIVITIES; for example currentMenuItem 9 (PREPAID_VOUCHER_ITEM)
	 * matches the second entry and returns true, while 0 matches nothing and returns false.
	 */
	protected boolean isLeafActivity() {
		boolean isLeaf = false;
		for (int i = 0; i < ServiceExpressActivity.LEAF_ACTIVITIES.length; i++) {
			if ((ServiceExpressActivity.LEAF_ACTIVITIES[i] == this.currentMenuItem)) {
				isLeaf = true;
				break;
			}
		}
		return isLeaf;
	}

	/**
	 * Starts the chosen screen with an explicit intent without finishing this one, so menu
	 * navigation adds to the back stack.
	 */
	protected void executeMenuItem(Class activityClass) {
		Intent intent = new Intent();
		intent.setClass(this, activityClass);
		this.startActivity(intent);
	}

	/**
	 * Handles flings only; onFling returns false in every path, and any exception thrown inside it
	 * is swallowed.
	 */
	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A fling that drifts more than 250 pixels vertically is ignored, so a steep
				// diagonal is neither a horizontal nor a vertical swipe here.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// If in menu, goto next activity, otherwise go back
					if ((currentMenuItem == 0) || (isLeafActivity())) {
						// Slide out left to go back
						if (mainView != null) {
							// Reached when the finger moves left by more than 120 pixels faster
							// than 200 pixels per second, for example from x=400 to x=250 (150
							// pixels); on the top-level screen or a leaf the view slides out left
							// and the activity closes.
							Animation animation = Animations
									.outToLeftAnimation();
							mainView.startAnimation(animation);
						}
						// The animation is started just before finish, so it plays only as long as
						// the view is still shown during the closing transition.
						finish();
					} else {
						// At the end of a chain, such as the postpaid pay-bill screen,
						// nextActivity is null and a leftward swipe does nothing.
						if (nextActivity != null) {
							if (mainView != null) {
								Animation animation = Animations
										.outToLeftAnimation();
								mainView.startAnimation(animation);
							}
							// A new instance of the neighbour is started and this one stays, so
							// swiping forward and back builds up the back stack.
							Intent intent = new Intent();
							// The class name is the package plus the simple name, e.g.
							// "au.com.velnelor.selfcare.VelnelorPostpaidPlanDetails". Renaming a screen
							// class therefore means updating the strings set in onCreate.
							intent.setClassName(PACKAGE_NAME, PACKAGE_NAME
									+ "." + nextActivity);
							// The package string is used for both the package and the class
							// prefix, so this works only for screens inside this package.
							startActivity(intent);
						}
					}
				}
				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// If in menu, goto previous activity, otherwise go back
					if ((currentMenuItem == 0) || (isLeafActivity())) {
						// Slide out right to go back
						if (mainView != null) {
							// Mirror of the leftward case: a rightward swipe closes top-level and
							// leaf screens with a slide to the right.
							Animation animation = Animations
									.outToRightAnimation();
							mainView.startAnimation(animation);
						}
						finish();
					} else {
						// At the start of a chain (the postpaid usage and prepaid usage screens)
						// previousActivity is null and a rightward swipe does nothing.
						if (previousActivity != null) {
							if (mainView != null) {
								Animation animation = Animations
										.outToRightAnimation();
								mainView.startAnimation(animation);
							}
							Intent intent = new Intent();
							intent.setClassName(PACKAGE_NAME, PACKAGE_NAME
									+ "." + previousActivity);
							startActivity(intent);
						}
					}
				}
				// bottom to top swipe
				else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					// Only go back when not in a menu
					if ((currentMenuItem == 0) || (isLeafActivity())) {
						// Slide out bottom to top
						if (mainView != null) {
							// Vertical swipes close only top-level and leaf screens; on a chain
							// screen they are checked but have no effect.
							Animation animation = Animations
									.bottomUpAnimation();
							mainView.startAnimation(animation);
						}
						finish();
					}
				}
				// top to bottom swipe
				else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
					// Only go back when not in a menu
					if ((currentMenuItem == 0) || (isLeafActivity())) {
						// Slide out top to bottom
						if (mainView != null) {
							// The downward swipe is tested only after the other three directions
							// fail, so the if-else order decides a fling that qualifies both ways.
							Animation animation = Animations.topDownAnimation();
							mainView.startAnimation(animation);
						}
						finish();
					}
				}
			} catch (Exception e) {
			}
			// Returning false leaves the event unconsumed for the detector, even when a navigation
			// was started.
			return false;
		}
	}

	/**
	 * The menu layout named by currentMenuItem must already be in the content view when this runs,
	 * because findViewById below reads it; if it is missing for a chain screen, getChildAt on the
	 * null result throws.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getBoolean returns false when the extra is absent, so screens fade in only when the
		// caller asks for it.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			fadeInOnStart = extras.getBoolean("fade_in");
		}

		// Popup menu items
		int menuId = 0;
		// Sets the chain neighbours and which menu family applies; for example
		// POSTPAID_MYPLAN_MENU_ITEM (2) gives previous "VelnelorPostpaidUsage" and next
		// "VelnelorPostpaidPreviousBills".
		switch (this.currentMenuItem) {
		// Postpaid menu
		case POSTPAID_USAGE_MENU_ITEM:
			// Postpaid chain order is usage, plan details, previous bills, pay bill; each case
			// names its two neighbours in that order.
			menuId = R.id.postpaid_usage_menu;
			previousActivity = null;
			nextActivity = "VelnelorPostpaidPlanDetails";
			isPostpaid = true;
			isPrepaid = false;
			break;

		case POSTPAID_MYPLAN_MENU_ITEM:
			menuId = R.id.postpaid_myplan_menu;
			previousActivity = "VelnelorPostpaidUsage";
			nextActivity = "VelnelorPostpaidPreviousBills";
			isPostpaid = true;
			isPrepaid = false;
			break;

		case POSTPAID_MYBILLS_MENU_ITEM:
			menuId = R.id.postpaid_mybills_menu;
			previousActivity = "VelnelorPostpaidPlanDetails";
			nextActivity = "VelnelorPostpaidPayBill";
			isPostpaid = true;
			isPrepaid = false;
			break;

		case POSTPAID_PAYBILL_MENU_ITEM:
			previousActivity = "VelnelorPostpaidPreviousBills";
			nextActivity = null;
			menuId = R.id.postpaid_paybill_menu;
			isPostpaid = true;
			isPrepaid = false;
			break;

		// The bill details leaf still sets isPostpaid, so it gets the postpaid menu with no item
		// highlighted and all four items clickable.
		case POSTPAID_BILLDETAILS_ITEM:
			previousActivity = "VelnelorPostpaidPreviousBills";
			nextActivity = null;
			menuId = R.id.postpaid_billdetails_menu;
			isPostpaid = true;
			isPrepaid = false;
			break;

		// Prepaid menu
		case PREPAID_USAGE_MENU_ITEM:
			// In the prepaid chain this item's screen is VelnelorPrepaidBalance, which is why the
			// history item names it as previous.
			menuId = R.id.prepaid_usage_menu;
			// Prepaid chain order is balance, usage history, recharge.
			previousActivity = null;
			nextActivity = "VelnelorPrepaidUsageHistory";
			isPostpaid = false;
			isPrepaid = true;
			break;

		case PREPAID_HISTORY_MENU_ITEM:
			menuId = R.id.prepaid_history_menu;
			previousActivity = "VelnelorPrepaidBalance";
			nextActivity = "VelnelorPrepaidRecharge";
			isPostpaid = false;
			isPrepaid = true;
			break;

		case PREPAID_RECHARGE_MENU_ITEM:
			previousActivity = "VelnelorPrepaidUsageHistory";
			nextActivity = null;
			menuId = R.id.prepaid_recharge_menu;
			isPostpaid = false;
			isPrepaid = true;
			break;

		// Voucher and credit are prepaid leaves: they show the prepaid menu with all three items
		// clickable, and their previousActivity is not used by swipes because leaves finish
		// instead.
		case PREPAID_VOUCHER_ITEM:
			menuId = R.id.prepaid_voucher_menu;
			previousActivity = "VelnelorPrepaidRecharge";
			nextActivity = null;
			isPostpaid = false;
			isPrepaid = true;
			break;

		case PREPAID_CREDIT_ITEM:
			menuId = R.id.prepaid_credit_menu;
			previousActivity = "VelnelorPrepaidRecharge";
			nextActivity = null;
			isPostpaid = false;
			isPrepaid = true;
			break;
			
			// The login screen has no menu family, so no menu layout is read and only gesture
			// handling and the window settings below apply.
			case LOGIN_ITEM:
				previousActivity = null;
				nextActivity = null;
				isPostpaid = false;
				isPrepaid = false;
				break;

		// Unlisted values, including 0 and TERMS_ITEM, leave menuId 0 and both family flags false,
		// so the menu block below is skipped.
		default:
			break;
		}

		// Popup menu item listeners
		LinearLayout menuLayout = ((LinearLayout) findViewById(menuId));
		// Postpaid
		if (this.isPostpaid) {
			// The layout's children are taken by position, so the image views must stay in this
			// order: usage, my plan, my bills, pay bill.
			this.menuItemPostpaidUsage = (ImageView) menuLayout.getChildAt(0);
			this.menuItemPostpaidMyPlan = (ImageView) menuLayout.getChildAt(1);
			this.menuItemPostpaidMyBills = (ImageView) menuLayout.getChildAt(2);
			this.menuItemPostpaidPayBill = (ImageView) menuLayout.getChildAt(3);
			// Only the four chain screens get an "on" image; leaf screens match no case and keep
			// every item in its normal state.
			switch (this.currentMenuItem) {
			case POSTPAID_USAGE_MENU_ITEM:
				menuItemPostpaidUsage.setImageResource(R.drawable.menu_post_usage_on);
				break;
			case POSTPAID_MYPLAN_MENU_ITEM:
				menuItemPostpaidMyPlan.setImageResource(R.drawable.menu_post_myplan_on);
				break;
			case POSTPAID_MYBILLS_MENU_ITEM:
				menuItemPostpaidMyBills.setImageResource(R.drawable.menu_post_mybills_on);
				break;
			case POSTPAID_PAYBILL_MENU_ITEM:
				menuItemPostpaidPayBill.setImageResource(R.drawable.menu_post_paybill_on);
				break;
				
			}
			// The current item gets no listener, so tapping it neither animates nor relaunches the
			// screen already shown.
			if (this.currentMenuItem != POSTPAID_USAGE_MENU_ITEM) {
				menuItemPostpaidUsage.setOnTouchListener(menuPostpaidUsageListener);
			}
			if (this.currentMenuItem != POSTPAID_MYPLAN_MENU_ITEM) {
				menuItemPostpaidMyPlan.setOnTouchListener(menuMyPlanListener);
			}
			if (this.currentMenuItem != POSTPAID_MYBILLS_MENU_ITEM) {
				menuItemPostpaidMyBills.setOnTouchListener(menuMyBillsListener);
			}
			if (this.currentMenuItem != POSTPAID_PAYBILL_MENU_ITEM) {
				menuItemPostpaidPayBill.setOnTouchListener(menuPayBillListener);
			}
		// Prepaid
		} else if (this.isPrepaid) {
			// Prepaid children are taken by position in the order usage, history, recharge.
			this.menuItemPrepaidUsage = (ImageView) menuLayout.getChildAt(0);
			this.menuItemPrepaidHistory = (ImageView) menuLayout.getChildAt(1);
			this.menuItemPrepaidRecharge = (ImageView) menuLayout.getChildAt(2);
			switch (this.currentMenuItem) {
			case PREPAID_USAGE_MENU_ITEM:
				menuItemPrepaidUsage.setImageResource(R.drawable.menu_pre_usage_on);
				break;
			case PREPAID_HISTORY_MENU_ITEM:
				menuItemPrepaidHistory.setImageResource(R.drawable.menu_pre_history_on);
				break;
			case PREPAID_RECHARGE_MENU_ITEM:
				menuItemPrepaidRecharge.setImageResource(R.drawable.menu_pre_recharge_on);
				break;
			}
			
			if (this.currentMenuItem != PREPAID_USAGE_MENU_ITEM) {
				menuItemPrepaidUsage.setOnTouchListener(menuPrepaidUsageListener);
			}
			if (this.currentMenuItem != PREPAID_HISTORY_MENU_ITEM) {
				menuItemPrepaidHistory.setOnTouchListener(menuPrepaidHistoryListener);
			}
			if (this.currentMenuItem != PREPAID_RECHARGE_MENU_ITEM) {
				menuItemPrepaidRecharge.setOnTouchListener(menuPrepaidRechargeListener);
			}
			
		}

		// Gesture detection for swipe left/right - Used for all activities
		gestureDetector = new GestureDetector(new MyGestureListener());
		// Any view using this listener feeds the same detector as onTouchEvent, so swipes behave
		// the same over that view.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// Adjust the opacity of the background behind the menu
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		// Dims whatever is behind this window to 75 percent and uses the platform's standard
		// activity animation.
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.75f;
		lpWindow.windowAnimations = android.R.style.Animation_Activity;
		getWindow().setAttributes(lpWindow);
	}

	/** Starts the fade-in animation */
	public void onStart() {
		// Runs on every start, but the fade is shown once because the flag is cleared after it.
		super.onStart();

		// Perform fade-in on main view if applicable
		if ((mainView != null) && fadeInOnStart) {
			Animation animation = Animations.fadeInAnimation();
			mainView.startAnimation(animation);
			mainView.setVisibility(View.VISIBLE);
			// Cleared so returning to this screen from another one does not fade it in again.
			fadeInOnStart = false;
		}
	}

	/**
	 * Returning true on ACTION_DOWN is what lets the same gesture deliver the ACTION_UP that acts;
	 * other actions such as moves are also consumed.
	 */
	protected View.OnTouchListener exitButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_CANCEL:
				return false;
			case MotionEvent.ACTION_OUTSIDE:
				return false;
			case MotionEvent.ACTION_UP:

						// Go to the home screen
						Intent intent = new Intent(Intent.ACTION_MAIN);
						// Brings up the launcher as a new task; this activity is not finished and
						// stays in its task.
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

				return true;
			}
			return true;
		}
	};

	/**
	 * The button shows its pressed image between down and up; cancel or a touch outside restores
	 * it and returns false.
	 */
	protected View.OnTouchListener logoutButtonListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
				logoutButton.setImageResource(R.drawable.img_logout_on);
			} else if (action == MotionEvent.ACTION_CANCEL) {
				logoutButton.setImageResource(R.drawable.img_logout);
				return false;
			} else if (action == MotionEvent.ACTION_OUTSIDE) {
				// Do the same as ACTION_CANCEL
				logoutButton.setImageResource(R.drawable.img_logout);
				return false;
			} else if (action == MotionEvent.ACTION_UP) {
				try {
					// Pauses the UI thread briefly after release before restoring the normal
					// image.
					Thread.sleep(100);
				} catch (Exception e) {
				}
				logoutButton.setImageResource(R.drawable.img_logout);
				// Shows the managed dialog; onCreateDialog builds it the first time this id is
				// shown.
				showDialog(LOGOUT_REQUEST_ID);
			}
			return true;
		}
	};

	/**
	 * Starts the fade-out before asking, so the fade plays whether or not the user then confirms.
	 */
	protected View.OnClickListener logoutListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Fade out
			Animation animation = Animations.fadeOutAnimation();
			mainView.startAnimation(animation);

			// Logout
			showDialog(LOGOUT_REQUEST_ID);
		}
	};

	/**
	 * Slides the view out left and closes this screen, returning to whatever is below it in the
	 * back stack.
	 */
	protected View.OnClickListener goBackListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Slide out to left
			if (mainView != null) {
				Animation animation = Animations.outToLeftAnimation();
				mainView.startAnimation(animation);
			}
			finish();
		}
	};

	/**
	 * Each of the seven menu listeners follows this pattern: down highlights and claims
	 * lastMenuAction, cancel or outside restores and releases it, and up restores, releases and
	 * opens the item's screen.
	 */
	protected View.OnTouchListener menuPostpaidUsageListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
                // Recording the id here lets a later event reach the inner branch only if this
                // item received the down.
                lastMenuAction = POSTPAID_USAGE_MENU_ITEM;
				menuItemPostpaidUsage.setImageResource(R.drawable.menu_post_usage_on);
			}
            else if ( lastMenuAction == POSTPAID_USAGE_MENU_ITEM) {
                // Events that arrive while another item holds lastMenuAction skip this block and
                // are still consumed by the final return.
                if (action == MotionEvent.ACTION_CANCEL) {
                    menuItemPostpaidUsage.setImageResource(R.drawable.menu_post_usage);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_OUTSIDE) {
                    // Do the same as ACTION_CANCEL
                    menuItemPostpaidUsage.setImageResource(R.drawable.menu_post_usage);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_UP) {
                    try {
                        // Pauses the UI thread briefly after release before restoring the normal
                        // image.
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    menuItemPostpaidUsage.setImageResource(R.drawable.menu_post_usage);
                    lastMenuAction = 0;
                    // Start the activity
                    if (currentMenuItem != POSTPAID_USAGE_MENU_ITEM) {
                        // Postpaid usage opens VelnelorPostpaidUsage, the first screen of the
                        // postpaid chain.
                        executeMenuItem(VelnelorPostpaidUsage.class);
                    }
                }
            }
			return true;
		}
	};

	/**
	 * My plan opens VelnelorPostpaidPlanDetails.
	 */
	protected View.OnTouchListener menuMyPlanListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
                lastMenuAction = POSTPAID_MYPLAN_MENU_ITEM;
				menuItemPostpaidMyPlan.setImageResource(R.drawable.menu_post_myplan_on);
			}
            else if ( lastMenuAction == POSTPAID_MYPLAN_MENU_ITEM) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    menuItemPostpaidMyPlan.setImageResource(R.drawable.menu_post_myplan);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_OUTSIDE) {
                    // Do the same as ACTION_CANCEL
                    menuItemPostpaidMyPlan.setImageResource(R.drawable.menu_post_myplan);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_UP) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    menuItemPostpaidMyPlan.setImageResource(R.drawable.menu_post_myplan);
                    lastMenuAction = 0;
                    // Start the activity
                    if (currentMenuItem != POSTPAID_MYPLAN_MENU_ITEM) {
                        executeMenuItem(VelnelorPostpaidPlanDetails.class);
                    }
                }
            }
			return true;
		}
	};

	/**
	 * My bills opens VelnelorPostpaidPreviousBills.
	 */
	protected View.OnTouchListener menuMyBillsListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
                lastMenuAction = POSTPAID_MYBILLS_MENU_ITEM;
				menuItemPostpaidMyBills.setImageResource(R.drawable.menu_post_mybills_on);
			}
            else if ( lastMenuAction == POSTPAID_MYBILLS_MENU_ITEM) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    menuItemPostpaidMyBills.setImageResource(R.drawable.menu_post_mybills);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_OUTSIDE) {
                    // Do the same as ACTION_CANCEL
                    menuItemPostpaidMyBills.setImageResource(R.drawable.menu_post_mybills);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_UP) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    menuItemPostpaidMyBills.setImageResource(R.drawable.menu_post_mybills);
                    lastMenuAction = 0;
                    // Start the activity
                    if (currentMenuItem != POSTPAID_MYBILLS_MENU_ITEM) {
                        executeMenuItem(VelnelorPostpaidPreviousBills.class);
                    }
                }
            }
			return true;
		}
	};

	/**
	 * Pay bill opens VelnelorPostpaidPayBill, the end of the postpaid chain.
	 */
	protected View.OnTouchListener menuPayBillListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
                lastMenuAction = POSTPAID_PAYBILL_MENU_ITEM;
				menuItemPostpaidPayBill.setImageResource(R.drawable.menu_post_paybill_on);
			}
            else if ( lastMenuAction == POSTPAID_PAYBILL_MENU_ITEM) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    menuItemPostpaidPayBill.setImageResource(R.drawable.menu_post_paybill);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_OUTSIDE) {
                    // Do the same as ACTION_CANCEL
                    menuItemPostpaidPayBill.setImageResource(R.drawable.menu_post_paybill);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_UP) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    menuItemPostpaidPayBill.setImageResource(R.drawable.menu_post_paybill);
                    lastMenuAction = 0;
                    // Start the activity
                    if (currentMenuItem != POSTPAID_PAYBILL_MENU_ITEM) {
                        executeMenuItem(VelnelorPostpaidPayBill.class);
                    }
                }
            }
			return true;
		}
	};

	/**
	 * Prepaid usage opens VelnelorPrepaidBalance, the first screen of the prepaid chain.
	 */
	protected View.OnTouchListener menuPrepaidUsageListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
                lastMenuAction = PREPAID_USAGE_MENU_ITEM;
				menuItemPrepaidUsage.setImageResource(R.drawable.menu_pre_usage_on);
			}
            else if ( lastMenuAction == PREPAID_USAGE_MENU_ITEM) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    menuItemPrepaidUsage.setImageResource(R.drawable.menu_pre_usage);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_OUTSIDE) {
                    // Do the same as ACTION_CANCEL
                    menuItemPrepaidUsage.setImageResource(R.drawable.menu_pre_usage);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_UP) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    menuItemPrepaidUsage.setImageResource(R.drawable.menu_pre_usage);
                    lastMenuAction = 0;
                    // Start the activity
                    if (currentMenuItem != PREPAID_USAGE_MENU_ITEM) {
                        executeMenuItem(VelnelorPrepaidBalance.class);
                    }
                }
            }
			return true;
		}
	};

	/**
	 * History opens VelnelorPrepaidUsageHistory.
	 */
	protected View.OnTouchListener menuPrepaidHistoryListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
                lastMenuAction = PREPAID_HISTORY_MENU_ITEM;
				menuItemPrepaidHistory.setImageResource(R.drawable.menu_pre_history_on);
			}
            else if ( lastMenuAction == PREPAID_HISTORY_MENU_ITEM) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    menuItemPrepaidHistory.setImageResource(R.drawable.menu_pre_history);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_OUTSIDE) {
                    // Do the same as ACTION_CANCEL
                    menuItemPrepaidHistory.setImageResource(R.drawable.menu_pre_history);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_UP) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    menuItemPrepaidHistory.setImageResource(R.drawable.menu_pre_history);
                    lastMenuAction = 0;
                    // Start the activity
                    if (currentMenuItem != PREPAID_HISTORY_MENU_ITEM) {
                        executeMenuItem(VelnelorPrepaidUsageHistory.class);
                    }
                }
            }
			return true;
		}
	};

	/**
	 * Recharge opens VelnelorPrepaidRecharge, the end of the prepaid chain.
	 */
	protected View.OnTouchListener menuPrepaidRechargeListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction();
			// deal with the MotionEvent
			if (action == MotionEvent.ACTION_DOWN) {
                lastMenuAction = PREPAID_RECHARGE_MENU_ITEM;
				menuItemPrepaidRecharge.setImageResource(R.drawable.menu_pre_recharge_on);
			}
            else if ( lastMenuAction == PREPAID_RECHARGE_MENU_ITEM) {
                if (action == MotionEvent.ACTION_CANCEL) {
                    menuItemPrepaidRecharge.setImageResource(R.drawable.menu_pre_recharge);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_OUTSIDE) {
                    // Do the same as ACTION_CANCEL
                    menuItemPrepaidRecharge.setImageResource(R.drawable.menu_pre_recharge);
                    lastMenuAction = 0;
                    return false;
                } else if (action == MotionEvent.ACTION_UP) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                    }
                    menuItemPrepaidRecharge.setImageResource(R.drawable.menu_pre_recharge);
                    lastMenuAction = 0;
                    // Start the activity
                    if (currentMenuItem != PREPAID_RECHARGE_MENU_ITEM) {
                        executeMenuItem(VelnelorPrepaidRecharge.class);
                    }
                }
            }
			return true;
		}
	};

	/**
	 * Receives touches that no child view consumed and passes them to the gesture detector built
	 * in onCreate.
	 */
	public boolean onTouchEvent(MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}

	/**
	 * Dims the view to half, restores it one animation length later, and shows the message as a
	 * short toast whether or not there is a view to animate.
	 */
	protected void showNetworkError(String errorMessage) {
		if (mainView != null) {
			mainView.startAnimation(Animations.fadeHalfOutAnimation());
			// The fade in starts once the fade out has played
			mainView.postDelayed(new Runnable() {
				public void run() {
					// Scheduled ANIMATION_DURATION after the half fade-out starts, so the two
					// animations play back to back.
					mainView.startAnimation(Animations.fadeHalfInAnimation());
				}
			}, Animations.ANIMATION_DURATION);
		}
		// The toast is shown even when mainView is null.
		Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Called by the managed-dialog mechanism for each id passed to showDialog; unknown ids return
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// Logout confirmation; it can be dismissed with Back because it is cancelable.
		case LOGOUT_REQUEST_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = "Are you sure you wish to logout?";
			builder.setMessage(msg).setCancelable(true).setPositiveButton(
					"Logout", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User has logged out
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            // Every change below is staged in one editor and written together by
                            // the single commit at the end.
                            SharedPreferences.Editor editor = settings.edit();
                            // Makes the app ask for login again the next time it opens.
                            editor.putBoolean("login_on_app_open", true);
                            // Removes the stored credentials and subscriber number.
                            editor.remove("login_username");
                            editor.remove("login_password");
                            editor.remove("login_msisdn");

                            // Each cached response is removed together with its "_date" entry, so
                            // no timestamp remains without its data.
                            editor.remove("login_details");
                            editor.remove("login_details_date");

                            editor.remove("bill_summary");
                            editor.remove("bill_summary_date");

                            editor.remove("prepaid_usage");
                            editor.remove("prepaid_usage_date");

                            // commit writes synchronously, so the stored login is gone before the
                            // account reset and navigation that follow.
                            editor.commit();
                            
                	        // The cast requires the application class to be
                	        // ServiceExpressApplication; the in-memory account is reset as well as
                	        // the stored one.
                	        ServiceExpressApplication mainApp = (ServiceExpressApplication) getApplicationContext();
                	        mainApp.getAccount().reset();
                	        
                	        /* Update the widget so that it shows zero */
                	        Intent intent = new Intent();
                	        intent.setAction("au.com.velnelor.selfcare.ImagesWidgetProvider.ACTION_ZERO_WIDGET");
                	        intent.putExtra("msg", "Logout Action");
                	        // Sent as an implicit broadcast, so it reaches the widget provider
                	        // only if that receiver handles this action.
                	        getApplicationContext().sendBroadcast(intent);
                			
							// Show fade out if applicable
							if (mainView != null) {
								Animation animation = Animations
										.fadeOutAnimation();
								mainView.startAnimation(animation);
								// Hidden as well as faded, so the logged-in content stays hidden
								// during the move to the home screen.
								mainView.setVisibility(LinearLayout.INVISIBLE);
							}

							// Go to the home screen
							Intent intent2 = new Intent();
							intent2.setClass(ServiceExpressActivity.this,
									VelnelorSelfCare.class);
							// CLEAR_TOP finishes every activity above an existing VelnelorSelfCare in
							// the task, so Back cannot return to logged-in screens.
							intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Starts VelnelorSelfCare; this activity is not finished directly
							// here.
							startActivity(intent2);

						}
					}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// We do not logout, just go back to the GUI
							return;
						}
					});
			// The builder is used once per id, and the managed-dialog mechanism keeps the dialog
			// it returns.
			dialog = builder.create();
		}
			break;

		// Exit confirmation; confirming finishes only this activity, not the whole task.
		case EXIT_REQUEST_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg = "Are you sure you wish to exit?";
			builder.setMessage(msg).setCancelable(true).setPositiveButton(
					"Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// finish() activity
							finish();

						}
					}).setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// We do not exit, just go back to the GUI
							return;
						}
					});
			dialog = builder.create();
		}
			break;

		default:
			// Null tells the framework that this activity has no dialog for the id.
			dialog = null;
		}
		return dialog;
	}

	/* Returns a table row holding a separator */
	protected TableRow getRowSeparator() {
		// The separator layout is inflated with no parent and wrapped in a row that fills the
		// table width, so the caller adds the row to its TableLayout.
		TableRow row = new TableRow(this);
		row.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout rowSeparator = (LinearLayout) View.inflate(this,
				R.layout.row_separator, null);
		row.addView(rowSeparator);
		return row;
	}

	/* Returns a row with one text column per value */
	protected LinearLayout createTextRow(int layoutId, String[] columnText) {
		// Child i of the inflated layout gets columnText[i]; the layout must have at least that
		// many TextView children in order, extra children keep their text, and an empty array
		// returns the row unchanged.
		LinearLayout row = (LinearLayout) View.inflate(this, layoutId, null);

		// A layout with fewer children than values makes getChildAt return null and setText throw.
		for (int i = 0; i < columnText.length; i++) {
			TextView textView = (TextView) row.getChildAt(i); 
			textView.setText(columnText[i]);
		}
		return row;
	}
}
