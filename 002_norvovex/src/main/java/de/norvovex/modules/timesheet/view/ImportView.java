/*
 * Builds a review table for an ImportSession, with one row per imported TimesheetEntry: four
 * choice cells (insert, update, add, delete), then date, duration, start, end, name, employee,
 * note, location and status. updateView rebuilds both the whole table and the view document from
 * the session. check and save first copy the user's choices back into the entries through
 * readFormData, then call the session, then rebuild. Choice fields live in the document under ids
 * such as "I_3" or "D_3", where the number is the entry's position in importSession.getItems(), so
 * that array's order must stay the same between a rebuild and the next readFormData.
 */
package de.norvovex.modules.timesheet.view;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.BasicView;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.RapidView;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.util.ActionListenerHelper;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.time.Time;

import de.norvovex.modules.timesheet.ImportSession;
import de.norvovex.modules.timesheet.TimesheetConstants;
import de.norvovex.modules.timesheet.TimesheetEntry;
import de.norvovex.tracking_2.TimeTrackerConstants;
import de.norvovex.tracking_2.TimeTrackerMessages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Displays imported timesheet data for review.
 */
public class ImportView
        extends BasicView
        implements ExtendedActionListener, TimeTrackerConstants, TimesheetConstants {
    
    private ActionListenerHelper actionListenerHelper;
    /**
     * Source of the rows; updateView reads its entries, and readFormData writes processing and
     * status back into them.
     */
    private ImportSession importSession;

    /**
     * Cell states, compared by value: addCheckBox creates an editable field only for states above
     * CANNOT (YES and ALTERNATIVELY), a red empty label for CANNOT, and a shaded empty label for
     * WANTNOT.
     */
    private static final byte WANTNOT      = 1;  // do not want this (don't display button)
    private static final byte CANNOT       = 2;  // not possible  (colorize cell red)
    private static final byte YES          = 3;  // display green button
    private static final byte ALTERNATIVELY= 4;  // display button but colorize orange

    /**
     * Zero-padded row number, e.g. the first row (i = 0) is shown as "0001".
     */
    private static final NumberFormat indexFormat    = new DecimalFormat( "0000"  );
    /**
     * Duration with digit grouping and two decimals, e.g. 1234.5 becomes "1,234.50" in an English
     * locale.
     */
    private static final NumberFormat durationFormat = new DecimalFormat( "#,##0.00"  );

    
    /**
     * Creates an import dialog.
     * @param application Passed to super.
     * @param importSession The data to be displayed
     */
    public ImportView( Application application, ImportSession importSession ) {
        super( application );

        // Must be set before updateView, which reads the session's items.
        this.importSession = importSession;
        this.actionListenerHelper = new ActionListenerHelper( this );
        setActionListener( this );
        // The document must be available before updateView clears it and adds the choice values.
        getDocument( true );
        updateView();
        redisplay();
    }

    /**
     * Installs the layout from "ImportView.rav". A read failure is only logged, and updateView
     * still goes on adding cells to the view.
     */
    private void loadRav() {
        try {
            RapidView rv = new RapidView( application, this, "ImportView.rav" );
            rv.install( this );
        } catch ( IOException x ) {
            application.log( x );
        }        
    }

    @Override
    public void actionPerformed( ActionEvent e ) throws Exception {
        // Every action of this view goes through the helper created in the constructor.
        actionListenerHelper.handle( e );
    }


    /**
     * Constructs the view.
     */
    private void updateView() {
        // Each rebuild discards all components and all document values, including the previous
        // choice fields. Any field shown afterwards therefore starts checked again, whatever the
        // user had set before.
        clear();
        document.clear();
        loadRav();

        VisualConfig vc = VisualConfig.getInstance( application );
        Color listHeader = vc.getListHeaderColor();
        Color shaded1    = vc.getShaded1Color();
        Color shaded2    = vc.getShaded2Color();

        // Cells are placed left to right by next(), and newLine moves to the start of the
        // following row.
        Geometry geometry = new Geometry( 1, 1, 0, 0 );
        
        // Background of choice buttons for insert (I), update (U) ...
        getTable( "List" ).setBackgroundColor( shaded2 );

        ViewComponent vc2;

        // headers
        vc2 = addLabel( geometry, "#", "List" );
        // Only the four choice columns get the fixed width 20; the text columns after them keep
        // their default width.
        vc2.setWidth( "20" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, "I", "List" );
        vc2.setWidth( "20" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, "U", "List" );
        vc2.setWidth( "20" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, "A", "List" );
        vc2.setWidth( "20" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, "D", "List" );
        vc2.setWidth( "20" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();

        vc2 = addLabel( geometry, application.getCaption( "Document", "Date" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, application.getCaption( "Document", "Time" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, application.getCaption( "Document", "Start" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();

        vc2 = addLabel( geometry, application.getCaption( "Document", "End" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, application.getCaption( "Document", "Name" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, application.getCaption( "Document", "Employee" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, application.getCaption( "Document", "Note" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, application.getCaption( "Document", "Location" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        vc2 = addLabel( geometry, application.getCaption( "Document", "Status" ), "List" );
        vc2.setBackgroundColor( listHeader );
        geometry = geometry.next();
        
        // loop through documents to create table rows
        geometry = geometry.newLine();

        
        // The loop index into this array is the number used in the choice ids, and readFormData
        // reads the same array with the same indices.
        TimesheetEntry [] entries = importSession.getItems();
        
        for ( int i = 0; i < entries.length; i++ ) {
            TimesheetEntry entry = entries[ i ];

            // button visibility: see constants
            byte i_Button = WANTNOT; // Insert
            // Every cell starts as WANTNOT; processing values outside 1 to 4 keep all four cells
            // that way, shaded and without a field.
            byte u_Button = WANTNOT; // Update
            byte a_Button = WANTNOT; // Add
            byte d_Button = WANTNOT; // Delete

            // processing 1..4: insert, update, add, delete
            if ( entry.getProcessing() == 1 ) {
                if ( entry.getStatus() == 32 ) {
                    i_Button = CANNOT;
                    u_Button = ALTERNATIVELY;
                } else if ( entry.getStatus() == 0 ) {
                    i_Button = YES;
                } else {
                    i_Button = CANNOT;
                }

            } else if ( entry.getProcessing() == 2 ) {
                if ( entry.getStatus() == 33 ) {
                    u_Button = CANNOT;
                    i_Button = ALTERNATIVELY;
                } else if ( entry.getStatus() == 0 ) {
                    u_Button = YES;
                } else {
                    i_Button = CANNOT;
                }

            } else if ( entry.getProcessing() == 3 ) {
                if ( entry.getStatus() == 33 ) {
                    a_Button = CANNOT;
                    i_Button = ALTERNATIVELY;
                } else if ( entry.getStatus() == 0 ) {
                    a_Button = YES;
                } else {
                    i_Button = CANNOT;
                }

            } else if ( entry.getProcessing() == 4 ) {
                if ( entry.getStatus() == 0 ) {
                    d_Button = YES;
                } else {
                    i_Button = CANNOT;
                }
            }

            // The shown number is one-based, while the id suffix below stays zero-based, e.g. row
            // "0001" uses "I_0" to "D_0".
            vc2 = addLabel( geometry, indexFormat.format( i + 1 ), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();

            // The ids are built from the zero-based index i so that readFormData can find them
            // again.
            addCheckBox( "I_" + i, i_Button, geometry, shaded1 );
            geometry = geometry.next();

            addCheckBox( "U_" + i, u_Button, geometry, shaded1 );
            geometry = geometry.next();

            addCheckBox( "A_" + i, a_Button, geometry, shaded1 );
            geometry = geometry.next();

            addCheckBox( "D_" + i, d_Button, geometry, shaded1 );
            geometry = geometry.next();

            DateTime date = entry.getDate();
            // An entry without a date shows an empty cell.
            vc2 = addLabel( geometry, date == null ? "" : date.getDateString(), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();
            
            vc2 = addLabel( geometry, durationFormat.format( entry.getDuration() ), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();
            
            Time start = entry.getStartTime();
            // Start and end times show their string form; a null time gives an empty cell.
            vc2 = addLabel( geometry, start == null ? "" : ( "" + start ), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();
            
            Time end = entry.getEndTime();
            vc2 = addLabel( geometry, end == null ? "" : ( "" + end ), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();
            
            String name = entry.getCaption();
            // Falls back to the job or presence name when the entry has no caption.
            if ( name == null ) name = entry.getJobOrPresence();
            vc2 = addLabel( geometry, name, "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();

            Document employee = entry.getEmployee();
            // An entry without an employee document shows an empty cell.
            vc2 = addLabel( geometry, employee == null ? "" : employee.getDisplayName( false ), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();

            vc2 = addLabel( geometry, entry.getNote(), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();

            vc2 = addLabel( geometry, entry.getLocation(), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();
            
            // The numeric status is turned into text through TimeTrackerMessages, so this column
            // shows the outcome of the last read or check.
            vc2 = addLabel( geometry, TimeTrackerMessages.get( entry.getStatus() ).toString( application ), "List" );
            vc2.setBackgroundColor( Color.WHITE );
            geometry = geometry.next();
            
            // Closes the row so the next entry starts at the first column.
            geometry = geometry.newLine();
        }

        // A single redisplay after all rows have been added.
        redisplay( false, true );
    }


    /**
     * Handler for the check action. It runs the session's check and shows any exception to the
     * user, then rebuilds even after a failure. The table then shows the processing and status
     * values the check left on each entry.
     */
    public void check( ActionEvent e, View v ) {
        // Must come before the session call, because the choices exist only in the document and
        // updateView discards them.
        readFormData();

        try {
            importSession.check();
        } catch ( Exception x ) {
            application.show( x );
        }

        updateView();
    }
    
    
    /**
     * Handler for the save action, like check but followed by save. An exception from check skips
     * save, and the view is rebuilt either way.
     */
    public void save( ActionEvent e, View v ) {
        readFormData();

        try {
            importSession.check();
            importSession.save();
        } catch ( Exception x ) {
            application.show( x );
        }

        updateView();
    }
    
    
    /**
     * Turns one cell state into one grid cell. Only YES and ALTERNATIVELY create a document value,
     * which is why readFormData tests hasValue before reading an id.
     */
    private void addCheckBox( String id, byte choice, Geometry geometry,
                              Color shaded1 ) {

        if ( choice == CANNOT ) {
            ViewComponent vc = addLabel( geometry, "", "List" );
            vc.setBackgroundColor( Color.red );

        } else if ( choice > CANNOT ) {
            // The field starts checked. If the id is already present, the duplicate exception is
            // ignored and the field is still added.
            try { document.addValue( id, new Value( true ), false ); } catch ( DuplicateValueException x ) {}
            ViewComponent vc = addField( geometry, id, "List" );
            // Orange marks the alternative offered in place of a blocked choice; green marks the
            // normal choice.
            vc.setBackgroundColor( choice == ALTERNATIVELY ? Color.orange : Color.green );

        } else {
            // WANTNOT, and any value below CANNOT, gives an empty cell in the shaded1 colour.
            ViewComponent vc = addLabel( geometry, "", "List" );
            vc.setBackgroundColor( shaded1 );
        }
    }
    
    
    /**
     * Copies the choices from the document back to the entries. Each entry is first reset to
     * processing 5, then each checked box sets status 0 and that box's processing code. Checks run
     * in the order I, U, A, D, so the last checked box wins: with U_2 and D_2 both checked, entry
     * 2 ends with processing 4.
     */
    private void readFormData() {
        TimesheetEntry [] entries = importSession.getItems();
        
        for ( int i = 0; i < entries.length; i++ ) {
            TimesheetEntry entry = entries[ i ];
            // reset, then apply the checked choice
            entry.setProcessing( (byte) 5 );

            // hasValue skips ids never created, for cells that were CANNOT or WANTNOT.
            if ( document.hasValue( "I_" + i ) && document.booleanValue( "I_" + i ) ) {
                entry.setStatus( (byte) 0 );
                entry.setProcessing( (byte) 1 );
            }

            if ( document.hasValue( "U_" + i ) && document.booleanValue( "U_" + i ) ) {
                entry.setStatus( (byte) 0 );
                entry.setProcessing( (byte) 2 );
            }

            if ( document.hasValue( "A_" + i ) && document.booleanValue( "A_" + i ) ) {
                entry.setStatus( (byte) 0 );
                entry.setProcessing( (byte) 3 );
            }

            if ( document.hasValue( "D_" + i ) && document.booleanValue( "D_" + i ) ) {
                entry.setStatus( (byte) 0 );
                entry.setProcessing( (byte) 4 );
            }
        }
    }
}
