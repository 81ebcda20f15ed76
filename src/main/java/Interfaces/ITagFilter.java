package Interfaces;

/**
 * Receives the tags chosen in the tag filter dialog, as ids joined by ", " ("" clears the filter).
 */
public interface ITagFilter {
    boolean filterTags(String tags);
}
