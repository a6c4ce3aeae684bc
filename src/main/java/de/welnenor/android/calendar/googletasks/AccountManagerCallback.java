/*
 * Receives the result of an asynchronous AccountManager request and reads the "authtoken" entry
 * from the returned Bundle into a local variable. Authenticator, I/O and cancellation exceptions
 * from the request are caught here.
 */
package de.welnenor.android.calendar.googletasks;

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
    public void run(AccountManagerFuture<Bundle> future) {
        String token;
        try {
            // getResult blocks until the account request finishes, and throws if it failed or was
            // cancelled.
            Bundle bundle = future.getResult();
            token = bundle.getString("authtoken");
        } catch (AuthenticatorException e) {
        } catch (IOException e) {
        } catch (OperationCanceledException e) {
        }
    }
}
