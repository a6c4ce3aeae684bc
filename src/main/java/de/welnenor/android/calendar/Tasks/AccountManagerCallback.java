/*
 * Receives the outcome of an asynchronous account manager request as a Bundle and reads its auth
 * token entry, keeping the context and account name it was built with.
 */
package de.welnenor.android.calendar.Tasks;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class AccountManagerCallback implements android.accounts.AccountManagerCallback<Bundle> {

	final Context context;
	final String accountname;
	
	public AccountManagerCallback(Context context, String accountname) {
		this.context = context;
		this.accountname = accountname;
	}
	
	@Override
	public void run(AccountManagerFuture<Bundle> result) {
		try {
			// getResult throws if the request was canceled, the authenticator failed or I/O
			// failed; each of those three is caught below and leads to no further action.
			Bundle bundle = result.getResult();
		    String auth_token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		} catch (OperationCanceledException | AuthenticatorException | IOException e) {
			
		}
	}
}
