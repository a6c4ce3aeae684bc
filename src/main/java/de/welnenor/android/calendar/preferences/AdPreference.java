/*
 * Preference row whose view comes from the standard Preference implementation; before creating it,
 * the code asks Utility.isProVersion whether the homescreen or the notification widget pro product
 * is owned.
 */
package de.welnenor.android.calendar.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.welnenor.android.calendar.core.purchase.InAppProduct;
import de.welnenor.android.calendar.core.utility.Utility;

public class AdPreference extends Preference {

    View view = null;

    public AdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public AdPreference(Context context) {
        super(context);
    }


    @Override
    protected View onCreateView(ViewGroup parent) {

        // The notification widget product is checked only when the homescreen one is not owned,
        // since || stops at the first true.
        boolean hasFullVersion = Utility.isProVersion(getContext(), InAppProduct.CalendarWidgetProForHomescreenWidget)
            || Utility.isProVersion(getContext(), InAppProduct.CalendarWidgetProForNotificationWidget);

        if (!hasFullVersion) {
            return super.onCreateView(parent);
        }
        return super.onCreateView(parent);
    }
}
