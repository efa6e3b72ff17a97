/*
 * Declares what the copy-day view works against: target days addressed by dayIndex from 0 to
 * getDayCount() - 1, and source time entries by timeIndex from 0 to getTimeEntriesCount() - 1.
 * addDay, addSourceEntry and setSourceDay populate it. The view writes the user's choices through
 * the selection setters and then calls save().
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.cyteto.v20.util.DateTime;

public interface CopyDayModel {

    public int getDayCount();

    public boolean isSelected( int dayIndex );

    public void setSelected( int dayIndex, boolean isSelected );

    public DateTime getTargetDate( int dayIndex );

    public int getTimeEntriesCount();

    public boolean isWriteable( int dayIndex );

    public boolean hasTimeEntries( int dayIndex );

    public DateTime getSourceDate();

    public void setSourceDay( DateTime sourceDate );

    public String getSourceDayTimeEntries( int timeIndex );

    public void setSourceDayTimeEntrySelected( int timeIndex, boolean isSelected );

    public boolean isSourceDayTimeEntrySelected( int timeIndex );

    public String getSourceDayTimeEntriesPeriod( int timeIndex );

    public String getSourceDayTimeEntriesName( int timeIndex );

    public void addDay( DateTime date, boolean writeable, boolean selected, boolean hasEntries, String bankHolidayName );

    public void addSourceEntry( String period, String name, boolean selected );

    public String getBankHolidayName( int dayIndex );

    /**
     * CopyDayView closes itself when this returns true.
     */
    public boolean save();

}
