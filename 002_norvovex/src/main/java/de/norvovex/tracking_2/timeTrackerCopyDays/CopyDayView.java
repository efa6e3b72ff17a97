/*
 * Builds and handles a dialog for picking which time entries of a source day to copy and which
 * target days receive them. The constructor creates the document, runs the dummyData hook, then
 * install() lays out one row per source entry and one row per target day. Each checkbox is bound
 * to a document field named TimeEntrySelected_n or DaySelected_n. On Confirm, actionPerformed
 * reads those fields back into the model by the same indexes and calls save(). Cancel closes
 * without touching the model.
 */
package de.norvovex.tracking_2.timeTrackerCopyDays;

import com.cyteto.bsm.api.document.FieldProperty;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Calendar;

public class CopyDayView extends View implements ExtendedActionListener {

    private static final Gui5Ref REF = new Gui5Ref( CopyDayView.class );

    private CopyDayModel copyDayModel;

    public CopyDayView( Application application, CopyDayModel copyDayModel ) {

        super( application, REF.newInstance( copyDayModel.getSourceDate().toString() ) );

        this.copyDayModel = copyDayModel;

        // Runs before install(), which fills the view's document with one field per checkbox.
        getDocument( true );

        // Runs before install() so an overriding subclass can fill the model with days and entries
        // before the rows are built from it.
        dummyData();

        install();

        setActionListener( this );

    }

    private void install() {

        // Resets the view and its document so a repeated install starts empty. Fields left over
        // would make addValue raise DuplicateValueException, and those rows would be skipped
        // silently.
        clear();
        document.clear();

        removeLog();

        RapidView rapidView = null;
        try {
            // The layout file is required: an IOException is logged and rethrown as a
            // RuntimeException, which aborts construction.
            rapidView = new RapidView( application, this, "CopyDayView.rav" );
        } catch( IOException ex ) {
            application.log( ex );
            throw new RuntimeException( "Cannot load rav file: CopyDayView.rav. Reason: " + ex.getMessage() );
        }

        int dayEntriesNumber = copyDayModel.getDayCount();

        // Source section

        installSourceDay();

        // Target section

        for( int dayIndex = 0; dayIndex < dayEntriesNumber; dayIndex++ ) {

            installTargetDay( dayIndex );

        }

        // Applied after all rows exist, so the layout sees the DayListSource and DayListTarget
        // components.
        rapidView.install( this );

        redisplay();

    }

    public void actionPerformed( ActionEvent e ) throws Exception {

        // Cancel closes without copying any checkbox state into the model.
        if( e.getActionCommand().equals( "Cancel" ) ) {

            application.close( this );

        } else if( e.getActionCommand().equals( "Confirm" ) ) {

            boolean isSelected;

            // Source section

            int timeEntriesCount = copyDayModel.getTimeEntriesCount();          // Same as sourceNames/sourcePeriods list
            // Field names are rebuilt from the current counts, so these loops assume the model's
            // counts haven't changed since install().
            for( int timeIndex = 0; timeIndex < timeEntriesCount; timeIndex++ ) {

                isSelected = document.booleanValue( "TimeEntrySelected_" + timeIndex );
                copyDayModel.setSourceDayTimeEntrySelected( timeIndex, isSelected );

            }

            // Target section

            int dayCount = copyDayModel.getDayCount();
            for( int dayIndex = 0; dayIndex < dayCount; dayIndex++ ) {

                isSelected = document.booleanValue( "DaySelected_" + dayIndex );
                copyDayModel.setSelected( dayIndex, isSelected );

            }

            boolean ok = copyDayModel.save();

            // The dialog closes when save succeeds, or whatever the result when application.gui5()
            // is false. A failed save in gui5 mode leaves it open.
            if( ok || !application.gui5() ) {

                application.close( this );

            }

        }

    }

    public void installSourceDay() {

        DateTime sourceDate = copyDayModel.getSourceDate();

        int column = 0;
        int line = 0;

        int listHeaderColor = application.getSystemProperty( "ListHeader" ).intValue();

        addLabel( new Geometry( 1, 1, column++, line ), "  ", "DayListSource" ).setBackgroundColor( listHeaderColor );
        addSpace( new Geometry( 1, 1, column++, line ), "DayListSource" ).setBackgroundColor( listHeaderColor );

        String dayCaption = sourceDate.getDateString() + ", " + getWeekDayName( sourceDate );
        addLabel( new Geometry( 1, 1, column++, line ), dayCaption, "DayListSource" ).setBackgroundColor( listHeaderColor );
        addSpace( new Geometry( 1, 1, column++, line ), "DayListSource" ).setBackgroundColor( listHeaderColor );

        addLabel( new Geometry( 1, 1, column++, line ), "  ", "DayListSource" ).setBackgroundColor( listHeaderColor );
        addLabel( new Geometry( 1, 1, column++, line ), "  ", "DayListSource" ).setBackgroundColor(  listHeaderColor );

        column = 0;
        line++;
        int bgColor;

        // Time entries of source date

        int timeEntriesCount = copyDayModel.getTimeEntriesCount();          // Same as sourceSelected/sourceNames/sourcePeriods list
        for( int timeIndex = 0; timeIndex < timeEntriesCount; timeIndex++ ) {

            // Get source entry specs

            boolean colored = true;
            // Rows alternate shading: even indexes get Shaded2 and odd ones Shaded1. For example,
            // timeIndex 3 gives 3 % 2 = 1, so Shaded1.
            if( timeIndex % 2 > 0 ) {
                colored = false;
            }
            bgColor = application.getSystemProperty( "Shaded1" ).intValue();
            if( colored ) {
                bgColor = application.getSystemProperty( "Shaded2" ).intValue();
            }

            String timeCaption = copyDayModel.getSourceDayTimeEntriesPeriod( timeIndex );
            String timeEntryName = copyDayModel.getSourceDayTimeEntriesName( timeIndex );

            // Show source time entry

            try {

                boolean selected = copyDayModel.isSourceDayTimeEntrySelected( timeIndex );
                // The field's value and its Enabled property both come from the model's flag. An
                // entry that starts unselected is shown unchecked and disabled, so the user can't
                // select it here.
                document.addValue( "TimeEntrySelected_" + timeIndex, new Value( selected ), false );
                document.setProperty( "TimeEntrySelected_" + timeIndex, "Enabled", new Value( selected ) );
                addField( new Geometry( 1, 1, column++, line ), "TimeEntrySelected_" + timeIndex, "DayListSource" ).setBackgroundColor( bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DayListSource" ).setBackgroundColor( bgColor );

                addLabel( new Geometry( 1, 1, column++, line ), timeCaption, "DayListSource" ).setBackgroundColor( bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DayListSource" ).setBackgroundColor( bgColor );

                addLabel( new Geometry( 1, 1, column++, line ), timeEntryName, "DayListSource" ).setBackgroundColor( bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DayListSource" ).setBackgroundColor( bgColor );

                // Line and column advance only after a successful add; on DuplicateValueException
                // the entry is skipped and the next one reuses its line.
                line++;
                column = 0;

            } catch( DuplicateValueException ex ) {}

        }

    }

    public void installTargetDay( int dayIndex ) {

        boolean isSelected = copyDayModel.isSelected( dayIndex );
        boolean isWriteable = copyDayModel.isWriteable( dayIndex );
        boolean hasTimeEntries = copyDayModel.hasTimeEntries( dayIndex );

        DateTime targetDate = copyDayModel.getTargetDate( dayIndex );

        // Build GUI

        int column = 0;
        boolean colored = true;
        if( dayIndex % 2 > 0 ) {
            colored = false;
        }

        // Same alternation as the source rows: dayIndex 0 gets Shaded2 and dayIndex 1 gets
        // Shaded1.
        int bgColor = application.getSystemProperty( "Shaded1" ).intValue();
        if( colored )
            bgColor = application.getSystemProperty( "Shaded2" ).intValue();

        // A read-only day is forced unselected and its checkbox is hidden and disabled below, so
        // Confirm reads false for it.
        if( !isWriteable ) {
            isSelected = false;
        }

        int line = dayIndex;                        // Event/Day index
        Document document = getDocument();
        String field = "DaySelected_" + dayIndex;

        try {

            document.addValue( field, new Value( isSelected ), false );
            document.setProperty( field, FieldProperty.Visible, isWriteable );
            document.setProperty( field, FieldProperty.Enabled, isWriteable );
            addField( new Geometry( 1, 1, column++, line ), field, "DayListTarget" ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, column++, line ), "DayListTarget" ).setBackgroundColor( bgColor );

            addSpace( new Geometry( 1, 1, column++, line ), "DayListTarget" ).setBackgroundColor( bgColor );

            String dayCaption = targetDate.getDateString() + ", " + getWeekDayName( targetDate );
            addLabel( new Geometry( 1, 1, column++, line ), dayCaption, "DayListTarget" ).setBackgroundColor( bgColor );
            addSpace( new Geometry( 1, 1, column++, line ), "DayListTarget" ).setBackgroundColor( bgColor );

            String holidayName = copyDayModel.getBankHolidayName( dayIndex );
            addLabel( new Geometry( 1, 1, column++, line ), holidayName, "DayListTarget" ).setBackgroundColor( bgColor );

            // A writeable day that already has entries starts unchecked whatever the model says,
            // with a prompt beside it, so the user must tick it to overwrite. Both branches add
            // three components, keeping every row the same width.
            if( isWriteable && hasTimeEntries ) {

                document.setValue( field, new Value( false ) );                     // Use a default unselection, must be overwritten

                addSpace( new Geometry( 1, 1, column++, line ), "DayListTarget" ).setBackgroundColor( bgColor );

                String overwriteCaption = application.getCaption( "TimeTracker", "There are already time entries on that day, overwrite them?" );
                addLabel( new Geometry( 1, 1, column++, line ), overwriteCaption, "DayListTarget" ).setBackgroundColor( bgColor );
                addSpace( new Geometry( 1, 1, column++, line ), "DayListTarget" ).setBackgroundColor( bgColor );

            } else {

                addSpace( new Geometry( 1, 1, column++, line ), "DayListTarget" ).setBackgroundColor( bgColor );
                addLabel( new Geometry( 1, 1, column++, line ), "  ", "DayListTarget" ).setBackgroundColor( bgColor );
                addLabel( new Geometry( 1, 1, column++, line ), "  ", "DayListTarget" ).setBackgroundColor( bgColor );

            }

        } catch( DuplicateValueException ex ) {}

    }

    protected String getWeekDayName( DateTime date ) {

        // A day of week outside 1 to 7 yields an empty
        // key for the caption lookup.
        int day = date.get( Calendar.DAY_OF_WEEK );                    // Day of week, 1 = Sunday
        String dayString = "";
        // Maps the Calendar value to an English weekday name, which serves as the caption key. For
        // example, 4 gives "Wednesday".
        switch( day ) {
            case 1:
                dayString = "Sunday";
                break;
            case 2:
                dayString = "Monday";
                break;
            case 3:
                dayString = "Tuesday";
                break;
            case 4:
                dayString = "Wednesday";
                break;
            case 5:
                dayString = "Thursday";
                break;
            case 6:
                dayString = "Friday";
                break;
            case 7:
                dayString = "Saturday";
                break;
            default:
                break;
        }

        // The caption comes from the "Document" group, so the shown text depends on the
        // application's captions, not on this string.
        return application.getCaption( "Document", dayString );

    }

    /**
     * An empty hook called before install(); a subclass can override it to load sample data into
     * the model.
     */
    protected void dummyData() {
    }

}
