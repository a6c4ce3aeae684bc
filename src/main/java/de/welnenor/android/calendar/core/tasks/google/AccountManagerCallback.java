/*
 * Handles the result of an AccountManager auth token request: run reads the token string from the
 * result bundle under KEY_AUTHTOKEN into a local variable.
 */
package de.welnenor.android.calendar.core.tasks.google;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class AccountManagerCallback implements android.accounts.AccountManagerCallback<Bundle>
{

    final Context context;
    final String accountname;

    public AccountManagerCallback(Context context, String accountname)
    {
        this.context = context;
        this.accountname = accountname;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> accountManagerFuture)
    {
        try
        {
            // getResult throws when the authenticator fails, I/O fails or the request is
            // cancelled; all three are caught and run returns with no effect.
            String authToken = accountManagerFuture.getResult().getString(AccountManager.KEY_AUTHTOKEN);

        } catch (AuthenticatorException | IOException | OperationCanceledException e1)
        {

        }

    }
}
