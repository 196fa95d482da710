/*
 * Exercises the prepaid screens against the local test server: the balance summary and item table,
 * a failed refresh, usage history, the recharge menu, voucher and credit card recharges, and the
 * prepaid reply parsers. The recharge tests read the balance before recharging, then open fresh
 * balance screens and poll until the drawn balance shows the added amount. Table and dialog
 * helpers come from PostpaidJobsTest.
 */
package au.com.velnelor.selfcare;

import static au.com.velnelor.selfcare.PostpaidJobsTest.dialogMessage;
import static au.com.velnelor.selfcare.PostpaidJobsTest.row;
import static au.com.velnelor.selfcare.PostpaidJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PrepaidJobsTest extends SelfCareTestSupport {

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static VelnelorPrepaidBalance openBalance() {
		return Robolectric.buildActivity(VelnelorPrepaidBalance.class).setup().get();
	}

	/**
	 * Strips the "Balance | $" prefix from summary row 1 and parses the rest, e.g. "Balance |
	 * $12.50" gives 12.50; BigDecimal.equals compares scale too, so 12.50 differs from 12.5.
	 */
	private static BigDecimal shownBalance(VelnelorPrepaidBalance balance) {
		return new BigDecimal(row(balance.findViewById(R.id.prepaid_summary_table), 1).replace("Balance | $", ""));
	}

	/** Opens the balance screen and waits for its refresh to draw the expected balance. */
	private static void waitForShownBalance(BigDecimal expected) {
		// Each call builds a new screen, which loads the balance again instead of reading an old
		// one.
		VelnelorPrepaidBalance balance = openBalance();
		waitFor(() -> shownBalance(balance).equals(expected));
	}

	@Test
	public void balanceShowsSummaryExpiryDayEarlierAndItems() {
		VelnelorPrepaidBalance balance = open(VelnelorPrepaidBalance.class, logInPrepaid(), R.id.prepaid_balance_loading_progress);
		TableLayout summary = balance.findViewById(R.id.prepaid_summary_table);
		assertEquals("Balance | $12.50", row(summary, 1));
		// The summary expiry is one day before the main balance item's date.
		assertEquals("Expiry | 19 Jan 2027", row(summary, 3));
		assertEquals("My Account", text(balance, R.id.prepaid_balance_summary_name));
		TableLayout items = balance.findViewById(R.id.prepaid_balance_table);
		// Three leading rows, three items of two rows each and one closing row; items sit at rows
		// 3, 5 and 7.
		assertEquals(3 + 3 * 2 + 1, items.getChildCount());
		assertEquals("Main balance | 20 Jan 2027 | $12.50", row(items, 3));
		assertEquals("Bonus calls | 15 Jan 2027 | $20.00", row(items, 7));
	}

	@Test
	public void balanceRefreshErrorShowsOnceAndKeepsStoredDetails() {
		Intent intent = logInPrepaid();
		// The changed password makes the refresh fail, which shows one toast and leaves the stored
		// balance on screen.
		prefs().edit().putString("login_password", "changed").commit();
		VelnelorPrepaidBalance balance = Robolectric.buildActivity(VelnelorPrepaidBalance.class, intent).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("The username or password is not correct", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Balance | $12.50", row(balance.findViewById(R.id.prepaid_summary_table), 1));
	}

	@Test
	public void usageHistoryListsEventsWithCount() {
		logInPrepaid();
		VelnelorPrepaidUsageHistory history = Robolectric.buildActivity(VelnelorPrepaidUsageHistory.class).setup().get();
		waitFor(() -> text(history, R.id.prepaid_usage_title_items).equals("(3 items)"));
		ListView list = history.findViewById(R.id.prepaid_usage_event_list);
		// Adapter items are maps keyed by description, date and amount.
		Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("Call to 0298765432", first.get("description"));
		assertEquals("14 Dec 2026", first.get("date"));
		assertEquals("$1.20", first.get("amount"));
		assertEquals("Mobile data 25MB", ((Map<?, ?>) list.getAdapter().getItem(2)).get("description"));
	}

	@Test
	public void rechargeListOpensVoucherOrCredit() {
		logInPrepaid();
		VelnelorPrepaidRecharge recharge = Robolectric.buildActivity(VelnelorPrepaidRecharge.class).setup().get();
		ListView list = recharge.findViewById(R.id.prepaid_recharge_list);
		assertEquals("Voucher", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		assertEquals("Credit", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
		shadowOf(list).performItemClick(0);
		assertStarts(VelnelorPrepaidRechargeVoucher.class, nextStarted(recharge));
		shadowOf(list).performItemClick(1);
		assertStarts(VelnelorPrepaidRechargeCredit.class, nextStarted(recharge));
	}

	@Test
	public void voucherRedeemsOnceAndBalanceGrows() {
		logIn("topup", "topup1", "0412000004");
		// Read before any recharge, from the details the login stored.
		BigDecimal before = shownBalance(openBalance()); // as the login stored it
		VelnelorPrepaidRechargeVoucher voucher = Robolectric.buildActivity(VelnelorPrepaidRechargeVoucher.class).setup().get();
		// An empty number, a 21-digit number and a 20-digit number run in turn; only the last one
		// reaches a confirmation, which the server then rejects.
		String[][] cases = { { "", "You must enter a number" },
				{ "123456789012345678901", "Voucher number is too long" },
				{ "12345678901234567890", "You are using voucher# 12345678901234567890" } };
		for (String[] c : cases) {
			type(voucher, R.id.recharge_voucher_number, c[0]);
			press(voucher.findViewById(R.id.recharge_voucher_button_ok));
			assertEquals(c[1], dialogMessage());
		}
		confirm();
		waitFor(() -> dialogMessage().equals("Voucher 12345678901234567890 is not valid"));

		type(voucher, R.id.recharge_voucher_number, "1234567890123");
		press(voucher.findViewById(R.id.recharge_voucher_button_ok));
		confirm();
		// A successful voucher removes login_details_date, which makes the next balance screen
		// fetch again and show 20.00 more.
		waitFor(() -> dialogMessage().equals("Your recharge of $20.00 with voucher number 1234567890123 was successful."));
		assertFalse(prefs().contains("login_details_date"));
		waitForShownBalance(before.add(new BigDecimal("20.00")));

		// Sending the same 13-digit voucher again is refused as already used.
		press(voucher.findViewById(R.id.recharge_voucher_button_ok));
		confirm();
		waitFor(() -> dialogMessage().equals("Voucher 1234567890123 has already been used"));
		press(voucher.findViewById(R.id.recharge_voucher_button_cancel));
		assertTrue(voucher.isFinishing());
	}

	@Test
	public void creditCardRechargeAddsTheChosenAmount() {
		logIn("topup", "topup1", "0412000004");
		BigDecimal before = shownBalance(openBalance()); // as the login stored it
		ActivityController<VelnelorPrepaidRechargeCredit> screen = Robolectric.buildActivity(VelnelorPrepaidRechargeCredit.class).setup();
		VelnelorPrepaidRechargeCredit credit = screen.get();
		Spinner amounts = credit.findViewById(R.id.spinner);
		// Four amounts are offered, and index 1 is the $20 one named in the confirmation below.
		assertEquals(4, amounts.getAdapter().getCount());
		amounts.setSelection(1);
		type(credit, R.id.recharge_cc_name, "Jo Citizen");
		type(credit, R.id.recharge_cc_number, "5555555555554444");
		type(credit, R.id.recharge_cc_code, "12");
		((Spinner) credit.findViewById(R.id.recharge_cc_expiry_year)).setSelection(1);
		press(credit.findViewById(R.id.prepaid_recharge_credit_button));
		// Mastercard needs a three-digit code, so "12" is refused before any confirmation.
		assertEquals("You must enter a valid security code", dialogMessage());

		type(credit, R.id.recharge_cc_code, "123");
		press(credit.findViewById(R.id.prepaid_recharge_credit_button));
		assertEquals("You are paying $20 using Credit Card Number XXXX XXXX XXXX 4444", dialogMessage());
		confirm();
		// the device turns while the payment is sent
		RuntimeEnvironment.setQualifiers("+land");
		screen.configurationChange();
		waitFor(() -> dialogMessage().startsWith("Your recharge of $20.00 was successful. Your receipt number is T"));
		assertSame(screen.get(), ShadowAlertDialog.getLatestAlertDialog().getOwnerActivity());
		// BigDecimal.add keeps the larger scale, so adding 20 to a two-place balance still matches
		// the drawn figure.
		waitForShownBalance(before.add(new BigDecimal("20")));
	}

	@Test
	public void prepaidRepliesParseErrorsExpiryAndEventCap() {
		// A trailing period is dropped from the expiry.
		PrepaidData data = PrepaidData.parse("{\"balance\":\"$1\",\"expiry\":\"2 Jan 2027.\",\"summary\":[[\"a\",\"b\",\"c\"]]}");
		assertNull(data.error);
		assertEquals("2 Jan 2027", data.getExpiry());
		assertEquals(1, data.summaryCount());
		assertEquals("Failed", PrepaidData.parse("{\"error\":\"Failed\",\"summary\":[[\"a\"]]}").error);
		// An error reply reports no summary rows even when the reply contains them.
		assertEquals(0, PrepaidData.parse("{\"error\":\"Failed\",\"summary\":[[\"a\"]]}").summaryCount());
		assertEquals("Could not get login details", PrepaidData.parse("[").error);
		// Broken JSON and a null reply get different error messages.
		assertEquals("No valid JSON string passed in constructor", PrepaidData.parse(null).error);

		StringBuilder events = new StringBuilder("{\"totalAmount\":\"$9\",\"prepaid_usage_summary\":[");
		// 120 events are sent, but reading stops after PrepaidUsageData.MAX_EVENTS.
		for (int i = 0; i < 120; i++) {
			events.append(i > 0 ? "," : "").append("[\"d\",\"e").append(i).append("\",\"a\"]");
		}
		PrepaidUsageData usage = PrepaidUsageData.parse(events.append("]}").toString());
		assertNull(usage.getError());
		int count = 0;
		while (usage.hasMoreElements()) {
			usage.getNextEvent();
			count++;
		}
		assertEquals(PrepaidUsageData.MAX_EVENTS, count);
		// Broken JSON and an empty string also give different messages here.
		assertEquals("Could not get Prepaid Usage date", PrepaidUsageData.parse("{").getError());
		assertEquals("No valid JSON string passed in constructor", PrepaidUsageData.parse("").getError());
	}
}
