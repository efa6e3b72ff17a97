/*
 * Collects overwrite records in a sorted set and merges what they replace for reporting.
 * overwrite() stores a record only when it names at least one period. getOverwritten() unions
 * every record's periods into a new sorted set, and createLog() turns each merged period into one
 * warning entry. Because records are keyed by date and overwriter, adding a second record with an
 * existing key leaves the earlier one and its set in place.
 */
package de.norvovex.tracking_2.overwrite;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.log.base.SimpleMemoryLog;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.tracking_2.DependentTimePeriod;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Overwrites {

    private SortedSet<Overwrite> overwrites = new TreeSet<>();

    public void overwrite( DateTime date, DependentTimePeriod overwriter, Set<TimePeriod> overwritten ) {

        // Empty sets are dropped, so size() counts only records that actually replace something.
        if( overwritten.size() > 0 ) {
            overwrites.add( new Overwrite( date, overwriter, overwritten ) );
        }

    }

    public int size() {
        return overwrites.size();
    }

    public MemoryLog createLog( Application application ) {

        MemoryLog log = new SimpleMemoryLog( application );

        for( TimePeriod timePeriod : getOverwritten() ) {

            log.log( LogLevel.WARNING, new LocalizedString( "TimeTracker",
                                                            "Period $0 will be overwritten",
                                                            timePeriod.toString() ) );

        }

        return log;

    }

    public Set<TimePeriod> getOverwritten() {

        // The TreeSet drops periods that compare equal, so a period named by several records is
        // warned about once.
        SortedSet<TimePeriod> overwritten = new TreeSet<TimePeriod>();
        for( Overwrite overwrite : overwrites ) {
            overwritten.addAll( overwrite.getOverwritten() );
        }

        return overwritten;

    }

}
