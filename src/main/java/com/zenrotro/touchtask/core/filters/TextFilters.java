package com.zenrotro.touchtask.core.filters;

/**
 * Builds the text filters of the conditions and of the wait-for-text option of the actions.
 */
public class TextFilters {

    /** A plain text matches only an equal text; a regular expression matches where it is found. */
    public static TextFilter create(String text, boolean isRegex) {
        return new TextFilter(text, isRegex);
    }

    /** The filter of a text that the user typed in an edit screen. */
    public static TextFilter fromText(String text, boolean isRegex) {
        return create(text, isRegex);
    }
}
