/*
 * Pairs a display label with a separate sort key. Ordering looks only at the keys, compared by a
 * primary-strength Collator, so differences of case or accents give 0.
 */
package com.core.app.impl.apkinfo;

import java.text.Collator;

public class SortableLabel implements Comparable {
    private String label;
    private String sortKey;

    public SortableLabel(String label,
                         String sortKey) {
        this.label = label;
        this.sortKey = sortKey;
    }

    public SortableLabel() {
    }

    public int compareSortKeys(SortableLabel other) {
        Collator instance = Collator.getInstance();
        instance.setStrength(Collator.PRIMARY);
        return instance.compare(getSortKey(), other.getSortKey());
    }

    public String getLabel() {
        return label;
    }

    public String getSortKey() {
        return sortKey;
    }

    /**
     * Comparing with anything other than a SortableLabel throws on the cast.
     */
    @Override
    public int compareTo(Object another) {
        return compareSortKeys((SortableLabel) another);
    }
}
