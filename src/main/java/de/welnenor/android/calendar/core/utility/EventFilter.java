package de.welnenor.android.calendar.core.utility;

/**
 * One keyword of the event filter. Events whose title equals the keyword (ExactMatch) or contains
 * it (Contains) are left out of the widget; the comparison ignores case. The widget settings build
 * one filter per line of the EventFilterContains and EventFilterExactMatch settings and keep them
 * in a set, so two filters with the same keyword and type count as one.
 */
public class EventFilter {

    public enum FilterType {
        Contains, ExactMatch
    }

    private final String filter;
    private final FilterType filterType;

    public EventFilter(String filter, FilterType filterType) {
        this.filter = filter;
        this.filterType = filterType;
    }

    public String getFilter() {
        return filter;
    }

    public FilterType getFilterType() {
        return filterType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof EventFilter)) {
            return false;
        }
        EventFilter other = (EventFilter) obj;
        return filterType == other.filterType
                && (filter == null ? other.filter == null : filter.equals(other.filter));
    }

    @Override
    public int hashCode() {
        return 31 * (filter == null ? 0 : filter.hashCode()) + (filterType == null ? 0 : filterType.hashCode());
    }

    @Override
    public String toString() {
        return filterType + ": " + filter;
    }
}
