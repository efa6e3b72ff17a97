/*
 * A mutable holder for one target day of the copy-day model: its date, whether it is selected for
 * copying, whether it may be written, whether it already has time entries, and a holiday name
 * shown beside it. CopyDayAbstractModel creates one per addDay call, keyed by the date, and reads
 * or changes its fields through the getters and setters.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.cyteto.v20.util.DateTime;

public class DayEntry {

    private DateTime dayDate;
    private boolean isSelected;
    private boolean isWriteable;
    private boolean hasTimeEntries;
    private String bankHolidayName;

    /**
     * Leaves the date and holiday name null and all three flags false.
     */
    public DayEntry() {
    }

    /**
     * Assigns every field through its setter, so a subclass overriding a setter also affects
     * construction.
     */
    public DayEntry( DateTime day, boolean isSelected, boolean isWriteable, boolean hasTimeEntries, String bankHolidayName ) {

        setDayDate( day );
        setIsSelected( isSelected );
        setIsWriteable( isWriteable );
        setHasTimeEntries( hasTimeEntries );
        setBankHolidayName( bankHolidayName );

    }

    public DateTime getDayDate() {
        return dayDate;
    }

    public void setDayDate( DateTime dayDate ) {
        this.dayDate = dayDate;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected( boolean isSelected ) {
        this.isSelected = isSelected;
    }

    public boolean getIsWriteable() {
        return isWriteable;
    }

    public void setIsWriteable( boolean isWriteable ) {
        this.isWriteable = isWriteable;
    }

    public boolean getHasTimeEntries() {
        return hasTimeEntries;
    }

    public void setHasTimeEntries( boolean hasTimeEntries ) {
        this.hasTimeEntries = hasTimeEntries;
    }

    public String getBankHolidayName() {
        return bankHolidayName;
    }

    public void setBankHolidayName( String bankHolidayName ) {
        this.bankHolidayName = bankHolidayName;
    }

}
