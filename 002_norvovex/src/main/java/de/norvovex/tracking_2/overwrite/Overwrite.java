/*
 * Records one overwrite: a date and an overwriting period form a compound key that drives
 * ordering, equality and hashing, and the set of periods being replaced is carried alongside. Two
 * records with the same date and overwriter are therefore equal even when their overwritten sets
 * differ.
 */
package de.norvovex.tracking_2.overwrite;

import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.tracking_2.DependentTimePeriod;

import java.util.Set;

public class Overwrite implements Comparable<Overwrite> {

    private Set<TimePeriod> overwritten;

    /**
     * Built once in the constructor from date then overwriter, so comparison looks at the date
     * first.
     */
    private SimpleCompoundComparable key;

    public Overwrite( DateTime date, DependentTimePeriod overwriter, Set<TimePeriod> overwritten ) {

        this.overwritten = overwritten;

        key = new SimpleCompoundComparable( date, overwriter );

    }

    @Override
    public int compareTo( Overwrite arg0 ) {
        return key.compareTo( arg0.key );
    }

    @Override
    public boolean equals( Object o ) {
        return compareTo( ( Overwrite ) o ) == 0;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public Set<TimePeriod> getOverwritten() {
        return overwritten;
    }

}
