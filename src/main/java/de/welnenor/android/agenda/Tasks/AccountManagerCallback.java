/*
 * Receives the finished result of an account manager request and reads the auth token string from
 * the returned bundle; the context and account name given to the constructor are only stored.
 */
package de.welnenor.android.agenda.Tasks;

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
    public void run(AccountManagerFuture<Bundle> future) {
        try {
            // getResult blocks until the request completes; its authenticator, IO and cancellation
            // failures are caught here and end the call.
            Bundle bundle = future.getResult();
            String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (AuthenticatorException e) {

        } catch (IOException e) {

        } catch (OperationCanceledException e) {

        }
    }
}
