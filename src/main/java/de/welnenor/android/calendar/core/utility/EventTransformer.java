/*
 * Rewrites event text, describes the rule for display, and serializes the rule to a setting
 * string.
 */
package de.welnenor.android.calendar.core.utility;

import android.content.Context;

public interface EventTransformer {
    public String transform(String input);
    public String toString(Context context);
    public String toSettingValue();
}
