/*
 * A settings-screen preference that, while building its view, checks whether either pro in-app
 * product is owned: the one for the home-screen widget or the one for the notification widget. It
 * then returns the standard Preference view, and its three constructors pass straight to the
 * matching platform forms.
 */
package de.welnenor.android.agenda;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.welnenor.android.agenda.Purchase.InAppProduct;

public class AdPreference extends Preference {
    View view = null;

    public AdPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        boolean showAd = !(Utility.isProVersion(getContext(), InAppProduct.CalendarWidgetProForHomescreenWidget) ||
                Utility.isProVersion(getContext(), InAppProduct.CalendarWidgetProForNotificationWidget));

        return super.onCreateView(parent);
    }
}
