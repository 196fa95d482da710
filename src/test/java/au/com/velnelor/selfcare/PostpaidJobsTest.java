/*
 * Exercises the postpaid screens against the local test server: usage with its data bar and cost
 * table, plan details, the invoice list and one bill, the pay-bill form, the Tools card checks and
 * the two reply parsers. Screens load asynchronously, so tests either open them through open with
 * their loading view or poll with waitFor before reading table rows. The static helpers text, row
 * and dialogMessage are shared with the prepaid tests.
 */
package au.com.velnelor.selfcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PostpaidJobsTest extends SelfCareTestSupport {

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The texts of a table row added by the app: a TableRow holding a LinearLayout of TextViews. */
	static String row(TableLayout table, int index) {
		// Rows hold a LinearLayout of cells at child 0; a child that is not such a TableRow, like
		// a header, throws ClassCastException.
		ViewGroup cells = (ViewGroup) ((TableRow) table.getChildAt(index)).getChildAt(0);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < cells.getChildCount(); i++) {
			// Cells are joined with " | " and nothing leads the first, e.g. three cells give
			// "Voice calls | 42 | $12.60".
			out.append(i == 0 ? "" : " | ").append(((TextView) cells.getChildAt(i)).getText());
		}
		return out.toString();
	}

	static String dialogMessage() {
		// Throws if no dialog has been shown, so callers must have triggered one.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void usageShowsDataBarUsageRowsAndTotal() {
		VelnelorPostpaidUsage usage = open(VelnelorPostpaidUsage.class, logInPostpaid(), R.id.postpaid_usage_loading_progress);
		// 512 of 2048 MB is 25 percent, which selects the 025 bar image.
		assertEquals("512MB", text(usage, R.id.postpaid_usage_current));
		assertEquals("2048MB", text(usage, R.id.postpaid_usage_total));
		assertEquals("(25%)", text(usage, R.id.postpaid_usage_percent));
		ImageView bar = usage.findViewById(R.id.postpaid_usage_progress_image);
		assertEquals(R.drawable.img_data_usage_025, shadowOf(bar.getDrawable()).getCreatedFromResId());
		TableLayout table = usage.findViewById(R.id.postpaid_usage_summary_table);
		// Three leading rows, four usage entries of two rows each and one total row; the entries
		// sit at rows 3, 5, 7 and 9.
		assertEquals(3 + 4 * 2 + 1, table.getChildCount());
		assertEquals("Voice calls | 42 | $12.60", row(table, 3));
		assertEquals("Other | 3 | $1.50", row(table, 9));
		assertEquals("$20.10", text(usage, R.id.postpaid_usage_cost_total));
	}

	@Test
	public void usageOverTheAllowanceShowsTheFullBar() {
		Intent intent = logIn("heavy", "heavy1", "0412000005");
		VelnelorPostpaidUsage usage = open(VelnelorPostpaidUsage.class, intent, R.id.postpaid_usage_loading_progress);
		// At 150 percent the label shows the true figure, while the bar image stays at its 100
		// image.
		assertEquals("(150%)", text(usage, R.id.postpaid_usage_percent));
		ImageView bar = usage.findViewById(R.id.postpaid_usage_progress_image);
		assertEquals(R.drawable.img_data_usage_100, shadowOf(bar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void staleUsageRefreshesAndShowsServiceErrorOnce() {
		Intent intent = logInPostpaid();
		// Backdating the details by an hour and a second makes them stale, so the screen
		// refreshes; the changed password makes that refresh fail with one toast while the cached
		// 25 percent stays on screen.
		prefs().edit().putLong("login_details_date", System.currentTimeMillis() - 3601 * 1000L)
				.putString("login_password", "changed").commit();
		VelnelorPostpaidUsage usage = open(VelnelorPostpaidUsage.class, intent, R.id.postpaid_usage_loading_progress);
		assertEquals("The username or password is not correct", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("(25%)", text(usage, R.id.postpaid_usage_percent));
	}

	@Test
	public void planWithoutAllowanceHidesDataBarAndBoltOns() {
		Intent intent = logIn("nodata", "nodata1", "0412000003");
		VelnelorPostpaidUsage usage = open(VelnelorPostpaidUsage.class, intent, R.id.postpaid_usage_loading_progress);
		// A plan with no data allowance hides the whole data table on usage.
		assertEquals(View.GONE, usage.findViewById(R.id.postpaid_datausage_table).getVisibility());
		VelnelorPostpaidPlanDetails plan = open(VelnelorPostpaidPlanDetails.class, null, R.id.postpaid_plan_loading_progress);
		assertEquals(View.GONE, plan.findViewById(R.id.postpaid_plan_detail_bolton_table).getVisibility());
		// Two leading rows plus two plan items of two rows each.
		assertEquals(2 + 2 * 2, ((TableLayout) plan.findViewById(R.id.postpaid_plan_detail_item_table)).getChildCount());
	}

	@Test
	public void planDetailsShowPlanItemsAndBoltOns() {
		logInPostpaid();
		VelnelorPostpaidPlanDetails plan = open(VelnelorPostpaidPlanDetails.class, null, R.id.postpaid_plan_loading_progress);
		assertEquals("Velnelor $49 Plan", text(plan, R.id.postpaid_plan_description));
		TableLayout items = plan.findViewById(R.id.postpaid_plan_detail_item_table);
		// Two leading rows plus three items of two rows each, at rows 2, 4 and 6.
		assertEquals(2 + 3 * 2, items.getChildCount());
		assertEquals("Monthly Access Fee | $49.00", row(items, 2));
		assertEquals("Included Calls and Text | $500.00", row(items, 4));
		assertEquals("Mobile Internet Data | 2048MB", row(items, 6));
		TableLayout boltOns = plan.findViewById(R.id.postpaid_plan_detail_bolton_table);
		assertEquals(View.VISIBLE, boltOns.getVisibility());
		assertEquals("Talk more $10", row(boltOns, 2));
		assertEquals("Data pack 1GB", row(boltOns, 4));
	}

	@Test
	public void previousBillsListFourInvoicesAndOpenDetails() {
		logInPostpaid();
		VelnelorPostpaidPreviousBills bills = Robolectric.buildActivity(VelnelorPostpaidPreviousBills.class).setup().get();
		TableLayout table = bills.findViewById(R.id.postpaid_invoice_table);
		// The invoice list fills in after loading, so the test waits until rows beyond the headers
		// appear.
		waitFor(() -> table.getChildCount() > 3);
		// Two leading rows, four invoices of two rows each and one closing row; row 2 holds the
		// newest invoice and row 8 the oldest.
		assertEquals(2 + 4 * 2 + 1, table.getChildCount());
		assertEquals("INV-3004 | 1 Dec 2026 | $61.20", row(table, 2));
		assertEquals("INV-3001 | 1 Sep 2026 | $52.10", row(table, 8));

		// Row 4 is the second invoice, and clicking it opens its details with the number in the
		// invoice_number extra.
		table.getChildAt(4).performClick();
		Intent details = nextStarted(bills);
		assertStarts(VelnelorPostpaidBillDetails.class, details);
		assertEquals("INV-3003", details.getStringExtra("invoice_number"));
	}

	@Test
	public void nextUserSeesOnlyTheirOwnBills() {
		routedAfterLogin(startAndAcceptLicence().get(), "postpaid", "postpaid1", "0412000002", false);
		TableLayout first = Robolectric.buildActivity(VelnelorPostpaidPreviousBills.class).setup().get()
				.findViewById(R.id.postpaid_invoice_table);
		waitFor(() -> first.getChildCount() > 3);

		// A second login as another user must replace the first user's cached bills.
		routedAfterLogin(Robolectric.buildActivity(VelnelorSelfCare.class).setup().get(), "heavy", "heavy1", "0412000005", true);
		TableLayout table = Robolectric.buildActivity(VelnelorPostpaidPreviousBills.class).setup().get()
				.findViewById(R.id.postpaid_invoice_table);
		waitFor(() -> table.getChildCount() > 3);
		// Two leading rows, one invoice in two rows, and a closing row.
		assertEquals(2 + 2 + 1, table.getChildCount());
		assertEquals("INV-5001 | 1 Dec 2026 | $54.00", row(table, 2));
	}

	@Test
	public void billDetailsFillTheInvoiceFields() {
		logInPostpaid();
		Intent intent = new Intent().putExtra("invoice_number", "INV-3003");
		VelnelorPostpaidBillDetails bill = Robolectric.buildActivity(VelnelorPostpaidBillDetails.class, intent).setup().get();
		// Details load from the invoice_number extra and arrive later, so the test waits until the
		// amount is filled.
		waitFor(() -> text(bill, R.id.postpaid_bill_details_amount).length() > 0);
		assertEquals("INV-3003", text(bill, R.id.postpaid_bill_details_number));
		assertEquals("1 Oct 2026 - 31 Oct 2026", text(bill, R.id.postpaid_bill_details_period));
		assertEquals("$49.00", text(bill, R.id.postpaid_bill_details_previous));
		assertEquals("$5.04", text(bill, R.id.postpaid_bill_details_gst));
		assertEquals("$0.00", text(bill, R.id.postpaid_bill_details_balance));
		assertEquals("-$49.00", text(bill, R.id.postpaid_bill_details_payments));
		assertEquals("$55.40", text(bill, R.id.postpaid_bill_details_charges));
		assertEquals("$55.40", text(bill, R.id.postpaid_bill_details_amount));
		assertEquals("15 Nov 2026", text(bill, R.id.postpaid_bill_details_date));
	}

	/**
	 * Overwrites all five inputs on the same screen, so one form can be reused case after case.
	 */
	private static void fillCard(android.app.Activity screen, String amount, String name, String number, String code) {
		type(screen, R.id.postpaid_paybill_amount, amount);
		type(screen, R.id.postpaid_paybill_name, name);
		type(screen, R.id.postpaid_paybill_number, number);
		type(screen, R.id.postpaid_paybill_code, code);
		((android.widget.Spinner) screen.findViewById(R.id.postpaid_paybill_expiry_year)).setSelection(1);
	}

	@Test
	public void payBillConfirmsAndShowsReceipt() {
		logInPostpaid();
		// a 16-digit Visa, a 13-digit Visa and a 14-digit Diners card
		for (String card : new String[] { "4111111111111111", "4222222222222", "30569309025904" }) {
			VelnelorPostpaidPayBill pay = Robolectric.buildActivity(VelnelorPostpaidPayBill.class).setup().get();
			assertEquals("Amount owing - $49.00", ((EditText) pay.findViewById(R.id.postpaid_paybill_amount)).getHint().toString());
			fillCard(pay, "49.00", "Jo Citizen", card, "123");
			press(pay.findViewById(R.id.postpaid_credit_button));
			// The mask keeps only the last four digits of the card, e.g. 1111 for the first one.
			assertEquals("You are paying 49.00 using Credit Card Number XXXX XXXX XXXX " + card.substring(card.length() - 4), dialogMessage());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Confirming sends the payment, and the receipt dialog appears once the reply returns.
			waitFor(() -> dialogMessage().startsWith("Your receipt number is R"));
		}
	}

	@Test
	public void payBillFormShowsItsFirstFailure() {
		logInPostpaid();
		VelnelorPostpaidPayBill pay = Robolectric.buildActivity(VelnelorPostpaidPayBill.class).setup().get();
		// The cases run on one form in order, and each shows only the first check that fails: an
		// empty amount, a zero amount, a one-letter name, a bad check digit, a 15-digit Visa, an
		// unknown leading 9, and a four-digit code on a Visa card.
		String[][] cases = {
				{ "", "", "", "", "That is not a valid amount. Please try again." },
				{ "0", "", "", "", "You must specify an amount greater than zero" },
				{ "10", "J", "4111111111111111", "123", "You must enter a name" },
				{ "10", "Jo", "4111111111111112", "123", "Your credit card number is not valid. Please check and try again." },
				{ "10", "Jo", "411111111111111", "123", "Visa Credit Card number is not the right length" },
				{ "10", "Jo", "9111111111111111", "123", "Error in entered data. Please try again" },
				{ "10", "Jo", "4111111111111111", "1234", "You must enter a valid security code" } };
		for (String[] c : cases) {
			fillCard(pay, c[0], c[1], c[2], c[3]);
			press(pay.findViewById(R.id.postpaid_credit_button));
			assertEquals(c[4], dialogMessage());
		}
		// the confirmation shows the amount and card as changed after a first confirmation
		String[][] confirmations = { { "10", "4111111111111111", "You are paying 10 using Credit Card Number XXXX XXXX XXXX 1111" },
				{ "20", "4222222222222", "You are paying 20 using Credit Card Number XXXX XXXX XXXX 2222" } };
		for (String[] c : confirmations) {
			fillCard(pay, c[0], "Jo", c[1], "123");
			press(pay.findViewById(R.id.postpaid_credit_button));
			assertEquals(c[2], dialogMessage());
			// Cancelling leaves the form open, so the next press builds a new confirmation from
			// the changed fields.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		}
	}

	@Test
	public void toolsCheckCardsByLuhnTypeLengthCodeAndExpiry() {
		assertTrue(Tools.isCreditCardNumberValid("4111111111111111"));
		assertTrue(Tools.isCreditCardNumberValid("4222222222222"));
		assertTrue(Tools.isCreditCardNumberValid("5555555555554444"));
		assertTrue(Tools.isCreditCardNumberValid("378282246310005"));
		assertTrue(Tools.isCreditCardNumberValid("30569309025904"));
		assertFalse(Tools.isCreditCardNumberValid("4111111111111121"));
		// Tools keeps the message of its last failed check in getError; a 13-digit Mastercard
		// fails on length, while a number of a type it does not know fails with no message.
		assertFalse(Tools.isCreditCardNumberValid("5555555555444"));
		assertEquals("Mastercard Credit Card number is not the right length", Tools.getError());
		assertFalse(Tools.isCreditCardNumberValid("6011111111111117"));
		assertNull(Tools.getError());

		// Types come from the leading digits: 4 gives visa, 37 amex, 51 mastercard, 305 diners,
		// and 35 gives no type.
		assertEquals("visa", Tools.getCardType("4000"));
		assertEquals("amex", Tools.getCardType("3700"));
		assertEquals("mastercard", Tools.getCardType("5100"));
		assertEquals("diners", Tools.getCardType("3050"));
		assertNull(Tools.getCardType("3500"));
		assertEquals("m", Tools.getCardTypeCode("mastercard"));

		// Amex needs four digits and Visa three; the type name is matched after trimming and
		// without regard to case, and an empty code fails.
		assertTrue(Tools.isCreditCardSecurityCodeValid("1234", "amex"));
		assertFalse(Tools.isCreditCardSecurityCodeValid("123", "amex"));
		assertTrue(Tools.isCreditCardSecurityCodeValid("123", " Visa "));
		assertFalse(Tools.isCreditCardSecurityCodeValid("", "visa"));

		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// Months are zero-based as in Calendar.MONTH; the current month counts as valid, and
		// December of last year does not.
		assertTrue(Tools.isExpiryDateValid(year, now.get(Calendar.MONTH)));
		assertTrue(Tools.isExpiryDateValid(year + 1, 0));
		assertFalse(Tools.isExpiryDateValid(year - 1, 11));
	}

	@Test
	public void postpaidRepliesParseErrorsAndCapBills() {
		// A blank reply parses to null, an error field is kept, and text that is not JSON gets a
		// fixed error message.
		assertNull(PostpaidData.parse(" "));
		assertEquals("No such account", PostpaidData.parse("{\"error\":\"No such account\"}").getError());
		assertEquals("Could not get login details", PostpaidData.parse("not json").getError());
		PostpaidData plan = PostpaidData.parse("{\"planName\":\"P\",\"usage_summary\":[[\"SMS\",\"2\",\"$1\"]],\"bolt_on\":[]}");
		assertNull(plan.getError());
		assertFalse(plan.hasBoltons());
		// A usage row gives its second value as quantity, and the single row is used up after one
		// read.
		assertEquals("2", plan.getNextUsage().get("quantity"));
		assertFalse(plan.hasMoreElements());

		// The invoice parser returns null for both empty and non-JSON input instead of an error
		// object.
		assertNull(PostpaidInvoiceData.parse(""));
		assertNull(PostpaidInvoiceData.parse("not json"));
		StringBuilder bills = new StringBuilder("{\"invoice_array\":[");
		for (int i = 1; i <= 6; i++) {
			bills.append(i > 1 ? "," : "").append("[\"N").append(i).append("\",\"d\",\"c\",\"a\"]");
		}
		PostpaidInvoiceData invoices = PostpaidInvoiceData.parse(bills.append("]}").toString());
		// Six invoices are sent but only four are kept, in order, so index 3 is the fourth one.
		assertEquals(4, invoices.getNumInvoices());
		assertEquals("N4", invoices.getInvoice(3).get("number"));
	}
}
