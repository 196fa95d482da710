/*
 * Android application object that keeps one Account and passes the account type, username,
 * password and MSISDN getters and setters through to it.
 */
package au.com.velnelor.selfcare;

import android.app.Application;

public class ServiceExpressApplication extends Application {
	public static final String PREFS_NAME = "VelnelorSelfCarePreferences";
	private Account account = null;
		
	void Application() {
		account = new Account(getApplicationContext());
		account.loadData();
	}
	
	/**
	 * Replaces the account with a fresh one built on this context, then loads its stored data.
	 */
	public void resetAccount() {
		account = new Account(this); 
		account.loadData();
	}
	
	public String getAccountType() {
		return account.getAccountType();
	}

	public void setAccountType(String accountType) {
		account.setAccountType(accountType);
	}
	public String getUsername() {
		return account.getUsername();
	}

	public void setUsername(String username) {
		account.setUsername(username);
	}
		
	public String getPassword() {
		return account.getPassword();
	}

	public void setPassword(String password) {
		account.setPassword(password);
	}
	
	public String getMsisdn() {
		return account.getMsisdn();
	}
	
	public void setMsisdn(String msisdn) {
		account.setMsisdn(msisdn);
	}

	// accessors for account
	public Account getAccount() { 
		// Only this accessor creates the account when none is set; the pass-through methods use
		// the field as it stands.
		if(account == null) resetAccount();
		return account; 
	}
	
	public void setAccount(Account account) { this.account = account;}
}
