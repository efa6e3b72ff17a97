/*
 * A one-form action that sets a common tracking restriction date on a set of employees. perform
 * builds a view whose document holds the date and a multi-select list of employee links, lays out
 * the inputs and shows the view. It then attaches an anonymous listener that reads the document
 * back. The listener checks that a date and at least one employee are given, writes the date into
 * each chosen employee document and saves it. The view is closed only after all of them are done.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;
import java.util.Calendar;

/**
 * Locks the time tracking of the chosen employees: sets their TrackingRestriction, the date before
 * which they can no longer change their tracked times (the last day of the previous month unless
 * another date is chosen).
 */
public class TimeTrackerRestriction_ViewStarter extends GeneralAction
{

    @Override
    public void perform( Object source )
    {
        View view = application.getViewManager().createView();
        view.setCaption( application.getCaption( "Intro", "Lock time tracking" ) );
        view.setRef( new Gui5Ref( "TimeTrackerRestriction", View.createUidRef().getEntity() ) );

        // last day of the previous month
        DateTime d = new DateTime();
        // Example: from 15 March, setting day 1 gives 1 March, and subtracting one day gives the
        // last day of February, whether the 28th or the 29th.
        d.set( Calendar.DAY_OF_MONTH, 1 );
        d.add( Calendar.DAY_OF_MONTH, -1 );

        try
        {
            Document data = view.getDocument( true );
            data.addValue( "TrackingRestriction", new Value( d, Value.TYPE_DATE ), false );
            // The employees start as an empty list. The properties below make it a select box of
            // Employee document links, with its options taken from the query "Employees".
            data.addValue( "Employees", new Value( new ValueListImpl() ), false );
            data.setProperty( "Employees", "Query", new Value( "Employees" ) );
            data.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty( "Employees", "IsSelectBox", new Value( true ) );
            // With duplicates disallowed, each employee appears at most once, so each one is
            // updated and saved once.
            data.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
            data.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );
        }
        catch ( DuplicateValueException ex )
        {
        }

        // The layout has two rows: labels in column 0 and inputs in column 2, with the Perform
        // button in column 4 of row 0.
        ViewComponent c = view.createViewComponent( (byte) 1, "TrackingRestrictionLabel", 0, 0, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Document", "TrackingRestriction" ) );
        c = view.createViewComponent( (byte) 3, "TrackingRestriction", 2, 0, 1, 1 );
        c = view.createViewComponent( (byte) 1, "EmployeesLabel", 0, 1, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Employees" ) );
        c = view.createViewComponent( (byte) 3, "Employees", 2, 1, 1, 1 );
        c = view.createViewComponent( (byte) 2, "Perform", 4, 0, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption( "Perform" ) );
        ((ButtonComponent)c).setOnAction( "actionEvent:perform" );

        application.showView( view );
        // The listener is attached once the view is shown. The document it reads is the view's
        // document filled above.
        view.setActionListener( new ExtendedActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) throws Exception
            {
                View view = (View)e.getSource();
                Document document = view.getDocument();
                DateTime restriction = document.dateTimeValue( "TrackingRestriction" );
                ValueList employees = document.collectionValue( "Employees" );

                if ( restriction == null )
                {
                    view.showDialog( new ViewDialog( (byte) 2,
                        application.getCaption( "Error", "Date must be set" ), null ) );
                    return;
                }
                // An empty selection is rejected before any employee document is loaded.
                if ( employees.size() == 0 )
                {
                    view.showDialog( new ViewDialog( (byte) 2,
                        application.getCaption( "Error", "At least one employee must be selected" ), null ) );
                    return;
                }

                // Employees are loaded, changed and saved one after another. If a later one
                // throws, the exception leaves actionPerformed: the earlier employees are already
                // saved and the view stays open.
                for ( int i = 0; i < employees.size(); i++ )
                {
                    DocumentLink link = employees.get( i ).documentLinkValue();
                    Document employee = application.getDocument( link );
                    employee.setValue( "TrackingRestriction", restriction );
                    employee.save( true );
                }
                // The view closes only after every selected employee has been saved.
                application.close( view );
            }
        } );
    }
}
