/*
 * A rule that replaces one literal string with another in event text and is stored in settings as
 * from and to separated by a newline. createReplaceTransformer reads a whole setting value back
 * into a list of rules.
 */
package de.welnenor.android.calendar.core.utility;

import android.content.Context;

import de.welnenor.android.calendar.core.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ReplaceTransformer implements EventTransformer {
    private String from;
    private String to;

    public String transform(String input) {
        if(input == null) {
            return null;
        }
        // String.replace is literal rather than a regular expression, and it replaces every
        // occurrence.
        return input.replace(from, to);
    }

    public ReplaceTransformer(String from, String to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString(Context context) {
        // from fills placeholder {0} and to fills placeholder {1} of the localized pattern.
        return MessageFormat.format(context.getString(R.string.transform_definition), from, to);
    }

    @Override
    public String toSettingValue() {
        return getFrom() + "\n" + getTo();
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ReplaceTransformer)) {
            return false;
        }

        ReplaceTransformer hashMap = (ReplaceTransformer) obj;
        // from must match exactly; to matches when both values are null or empty, or when both are
        // equal strings.
        return hashMap.getFrom().equals(getFrom()) &&
                ((getTo()==null || getTo().isEmpty()) && (hashMap.getTo() == null || hashMap.getTo().isEmpty()) ||
                        getTo() != null && getTo().equals(hashMap.getTo()));
    }

    public static List<EventTransformer> createReplaceTransformer(String value) {
        List<EventTransformer> result = new ArrayList<>();
        if(value != null) {
            // Pairs are separated by a blank line; for example, "a\nb\n\nc" gives the rules a to b
            // and c to "", since a missing second line means an empty replacement. Lines after the
            // second in a pair are ignored, and pairs with an empty from are skipped.
            String[] transformPairs = value.split("\n\n");
            for(String transformPair: transformPairs) {
                String[] fromTo = transformPair.split("\n");
                if(fromTo.length == 0) {
                    continue;
                }
                String from = fromTo[0];
                String to = fromTo.length > 1 ? fromTo[1] : "";
                if (!from.isEmpty()) {
                    result.add(new ReplaceTransformer(from, to));
                }
            }
        }
        return result;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
