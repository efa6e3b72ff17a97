/*
 * Holds the state behind a copy-day dialog: target days kept in a map sorted by date, and three
 * parallel lists describing the source day's time entries (period text, selection flag, name).
 * Callers fill it with setSourceDay, addDay and addSourceEntry, then read and update it by
 * position. A day index is the rank of the day in date order, not its insertion order. Subclasses
 * supply save().
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.cyteto.v20.util.DateTime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class CopyDayAbstractModel implements CopyDayModel {

    /**
     * Keyed by the day's DateTime; adding a date already present replaces its entry, so
     * getDayCount counts distinct dates.
     */
    private SortedMap dayEntries = new TreeMap();
    private DateTime sourceDay;
    /**
     * The three lists grow together only in addSourceEntry, so one timeIndex addresses the same
     * entry in each.
     */
    private List sourcePeriods = new ArrayList();
    private List sourceSelected = new ArrayList();
    private List sourceNames = new ArrayList();

    /**
     * Walks the entries in ascending date order up to the requested position, so each lookup costs
     * time linear in the index. For example, days added for the 3rd, 1st and 2nd give index 0 =
     * the 1st. A negative or too-large index falls through the loop and throws
     * ArrayIndexOutOfBoundsException.
     */
    private DayEntry getDayEntry( int dayIndex ) {

        int index = 0;
        DayEntry entry;
        Iterator i = dayEntries.values().iterator();
        while( i.hasNext() ) {

            entry = (DayEntry) i.next();
            if( index == dayIndex ) return entry;
            index++;

        }

        throw new ArrayIndexOutOfBoundsException( dayIndex );

    }

    public int getDayCount() {

        return dayEntries.size();

    }

    public boolean isSelected( int dayIndex ) {

        DayEntry entry = getDayEntry( dayIndex );
        return entry.getIsSelected();

    }

    public void setSelected( int dayIndex, boolean isSelected ) {

        DayEntry entry = getDayEntry( dayIndex );
        entry.setIsSelected( isSelected );

    }

    public DateTime getTargetDate( int dayIndex ) {

        DayEntry entry = getDayEntry( dayIndex );
        return entry.getDayDate();

    }

    public int getTimeEntriesCount() {

        return sourcePeriods.size();        // Same as sourceNames and sourceSelected

    }

    public abstract boolean save();

    public boolean isWriteable( int dayIndex ) {

        DayEntry entry = getDayEntry( dayIndex );
        return entry.getIsWriteable();

    }

    public boolean hasTimeEntries( int dayIndex ) {

        DayEntry entry = getDayEntry( dayIndex );
        return entry.getHasTimeEntries();

    }

    public DateTime getSourceDate() {

        return new DateTime( sourceDay );

    }

    /**
     * Reads the same period list as getSourceDayTimeEntriesPeriod, so both return the period text.
     */
    public String getSourceDayTimeEntries( int timeIndex ) {

        return (String)sourcePeriods.get( timeIndex );

    }

    public void setSourceDayTimeEntrySelected( int timeIndex, boolean isSelected ) {

        // List.set only replaces, so just entries already added through addSourceEntry can be
        // changed; other indexes throw.
        sourceSelected.set( timeIndex, new Boolean( isSelected ) );

    }

    public boolean isSourceDayTimeEntrySelected( int timeIndex ) {

        return ( (Boolean)sourceSelected.get( timeIndex ) ).booleanValue();

    }

    public String getSourceDayTimeEntriesPeriod( int timeIndex ) {

        return (String)sourcePeriods.get( timeIndex );

    }

    public String getSourceDayTimeEntriesName( int timeIndex ) {

        return (String)sourceNames.get( timeIndex );

    }

    /**
     * DayEntry's constructor takes selected before writeable, so the flags are passed in a
     * different order here.
     */
    public void addDay( DateTime date, boolean writeable, boolean selected, boolean hasEntries, String bankHolidayName ) {

        DayEntry entry = new DayEntry( date, selected, writeable, hasEntries, bankHolidayName );
        dayEntries.put( date, entry );

    }

    public void setSourceDay( DateTime sourceDate ) {

        sourceDay = new DateTime( sourceDate );

    }

    public void addSourceEntry( String period, String name, boolean selected ) {

        sourcePeriods.add( period );
        sourceSelected.add( new Boolean( selected ) );
        sourceNames.add( name );

    }

    public String getBankHolidayName( int dayIndex ) {

        DayEntry entry = getDayEntry( dayIndex );
        return entry.getBankHolidayName();

    }

    /**
     * Not declared in CopyDayModel, so callers holding only the interface can't reach it.
     */
    public void setBankHolidayName( int dayIndex, String bankHolidayName ) {

        DayEntry entry = getDayEntry( dayIndex );
        entry.setBankHolidayName( bankHolidayName );

    }

}
