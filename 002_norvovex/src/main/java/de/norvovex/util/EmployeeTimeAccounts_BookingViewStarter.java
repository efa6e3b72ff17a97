/*
 * Lets a user pick an end date, optional employees and an optional unit in a generated view, then
 * books time accounts for the resulting set of employees when Perform fires. perform adds the
 * view's document values and their properties, lays out labels and fields, and fills a named
 * collection with all Unit documents for the unit field. It then shows the view and attaches a
 * listener. The listener checks the input and the caller's rights, and gathers employees from the
 * selection, from the unit tree via addUnit, or from all active employees. It books each employee
 * who has a contract and lists the per-employee outcome in a separate message view.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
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
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;

import de.norvovex.project.Employee;
import de.norvovex.tracking.access.TrackingAcl;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class EmployeeTimeAccounts_BookingViewStarter extends GeneralAction implements TrackingAcl
{

    /**
     * Perform the action
     *
     * @param source
     *     source
     */
    @Override
    public void perform( Object source )
    {

        // The ref pairs the fixed name "BookTimeAccounts" with the entity of a newly created uid
        // ref.
        View view = application.getViewManager().createView();
        view.setCaption( application.getCaption("Application", "Book time accounts" ) );
        view.setRef( new Gui5Ref( "BookTimeAccounts", View.createUidRef().getEntity() ) );

        // last day of the previous month
        DateTime d = new DateTime();
        // Setting day 1 before subtracting one day makes the result the last day of the previous
        // month whatever the month's length; run on the 15th of a month, the date becomes the 1st,
        // then the final day (28 to 31) of the month before.
        d.set( Calendar.DAY_OF_MONTH, 1 );
        d.add( Calendar.DAY_OF_MONTH, -1 );

        //noinspection EmptyCatchBlock
        try
        {
            // Every addValue passes false, and a DuplicateValueException from any call ends the
            // block at that point, so the remaining values and properties are not set.
            Document data = view.getDocument( true );
            data.addValue( "End", new Value( d, Value.TYPE_DATE ), false );
            data.addValue( "Employees", new Value( new ValueListImpl() ), false );
            data.addValue( "Unit", new Value( Value.TYPE_DOCUMENT_LINK ), false );
            // These properties make Employees a select box of links to Employee documents drawn
            // from the "Employees" query, with no duplicates and no New entry.
            data.setProperty( "Employees", "Query", new Value( "Employees" ) );
            data.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
            data.setProperty( "Employees", "IsSelectBox", new Value( true ) );
            data.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
            data.setProperty( "Employees", "ShowNew", new Value( false ) );
            data.setProperty( "Employees", "AutoTranslate", new Value( false ) );
            data.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );
            data.setProperty( "Unit", "ShowNew", new Value( false ) );
            data.setProperty( "Unit", "ShowPaste", new Value( false ) );
        }
        catch ( DuplicateValueException ex )
        {
        }

        // Components created with kind 1 are cast to LabelComponent here and below, and kind 3
        // components carry the same names as the document values added above.
        ViewComponent c = view.createViewComponent( (byte) 1, "EndLabel", 0, 0, 1, 1 );

        ((LabelComponent)c).setCaption( application.getCaption("End") );

        c = view.createViewComponent( (byte) 3, "End", 2, 0, 1, 1 );

        c = view.createViewComponent( (byte) 1, "EmployeesLabel", 0, 1, 1, 1 );

        ((LabelComponent)c).setCaption( application.getCaption("Employees") );

        c = view.createViewComponent( (byte) 3, "Employees", 2, 1, 1, 1 );

        c = view.createViewComponent( (byte) 1, "UnitLabel", 0, 2, 2, 1 );

        ((LabelComponent)c).setCaption( application.getCaption("Unit") );

        // The Unit field takes its choices from the named collection that is filled just below.
        c = view.createViewComponent( (byte) 3, "Unit", 2, 2, 1, 1 );
        ((FieldComponent)c).setCollection( "EmployeeTimeAccounts_BookingViewStarter_Units" );

        Query q = new Query();
        q.setType( "Unit" );

        // The collection is looked up by a fixed name, so clearing it first keeps entries from an
        // earlier run from remaining alongside the fresh query result.
        ValueList collection = application.getCollectionManager().getCollection(
            "EmployeeTimeAccounts_BookingViewStarter_Units" );
        collection.clear();
        collection.add( application.performQuery( q ).getCollection(), false );

        // The kind 2 component is cast to both LabelComponent and ButtonComponent, to set its
        // caption and its action.
        c = view.createViewComponent( (byte) 2, "Perform", 4, 0, 1, 1 );
        ((LabelComponent)c).setCaption( application.getCaption("Perform") );
        ((ButtonComponent)c).setOnAction( "actionEvent:perform" );

        application.showView( view );
        view.setActionListener(new ExtendedActionListener () {

            @Override
            public void actionPerformed(ActionEvent e) throws Exception
            {
                // This view is the one the event came from and shadows the outer variable.
                View view = (View)e.getSource();

                Document document = view.getDocument();

                // An end date is required; the dialog returns early and leaves the view open so
                // the user can correct it.
                if ( document.dateTimeValue( "End" ) == null )
                {
                    view.showDialog( new ViewDialog( (byte) 2,
                        application.getCaption( "Error", "End date must be set" ), null ) );
                    return;
                }

                // With neither a unit nor employees chosen, the run falls through to all active
                // employees, so it needs the general booking right.
                if ( document.documentLinkValue( "Unit" ) == null
                    && ( document.collectionValue( "Employees" ).size() == 0 )
                    && !allowGeneralTimeAccountBooking() )
                {
                    view.showDialog( new ViewDialog( (byte) 2, application.getCaption( "Error", "Insufficient rights to perform booking on all Employees" ), null ) );
                    return;
                }

                // Without the general right, each chosen employee must load and have access level
                // 2 or more; the first failure aborts the whole run before anything is booked.
                if ( document.collectionValue( "Employees" ).size() > 0 && !allowGeneralTimeAccountBooking())
                {
                    ValueList employees = document.collectionValue( "Employees" );

                    for ( int i = 0; i < employees.size(); i++ )
                    {
                        DocumentLink link = employees.get( i ).documentLinkValue();
                        Document employee = application.getDocument( link );

                        if ( employee == null || employee.getAccess() < 2 )
                        {
                            view.showDialog( new ViewDialog( (byte) 2, application.getCaption(
                                "Error", "Insufficient rights to perform booking on all selected Employees" ), null ) );
                            return;
                        }
                    }
                }

                // Each of the three branches below assigns this, so it is never null by the time
                // the booking loop runs.
                CollectionDocument employees = null;

                // When employees and a unit are both chosen, the unit's members, managers and
                // sub-unit members are added to the chosen employees rather than replacing them.
                if ( document.collectionValue( "Employees" ).size() > 0 )
                {
                    employees = new CollectionDocumentImpl( application, "", false );
                    ValueList employeesCollection = document.collectionValue( "Employees" );

                    for ( int i = 0; i < employeesCollection.size(); i++ )
                    {
                        DocumentLink link = employeesCollection.get( i ).documentLinkValue();
                        Document employee = application.getDocument( link );
                        employees.addDocument( employee );
                    }

                    if ( document.documentLinkValue( "Unit" ) != null )
                    {
                        addUnit( employees, document.documentLinkValue( "Unit" ) );
                    }
                }
                else if ( document.documentLinkValue( "Unit" ) != null )
                {
                    employees = new CollectionDocumentImpl( application, "", false );
                    addUnit( employees, document.documentLinkValue( "Unit" ) );
                }
                else
                {
                    // no selection: all active employees
                    Query q = new Query();
                    // Access control is off here, but this branch is reached only when no unit and
                    // no employees were chosen, which the earlier check allows only with the
                    // general right.
                    q.setAccessControl( false );
                    q.setDocumentType( "Employee" );
                    q.add( Query.exp( "Active", "=", new Value( true ) ) );
                    q.setSpecialProperty( "SQL_LoadAll", new Value(true ) );
                    employees = application.performQuery( q );
                }

                // addUnit loads the unit tree with access control off, so without the general
                // right every collected employee, the explicitly chosen ones included, is checked
                // again for access level 2.
                if ( document.documentLinkValue( "Unit" ) != null && !allowGeneralTimeAccountBooking() )
                {
                    for ( int i = 0; i < employees.getDocumentCount(); i++ )
                    {
                        Document employee = employees.getDocument( i );

                        if ( employee == null || employee.getAccess() < 2 )
                        {
                            view.showDialog( new ViewDialog( (byte) 2, application.getCaption(
                                "Error", "Insufficient rights to perform booking on all selected Employees" ), null ) );
                            return;
                        }
                    }
                }

                // Collects one line per booked employee, joined with newlines when turned into the
                // message.
                StringList result = new StringList( "\n" );

                application.log( 1, "Start booking time accounts of " + employees.getDocumentCount() + " employees" );
                for ( int i = 0; i < employees.getDocumentCount(); i++ )
                {
                    Document employee = employees.getDocument( i );
                    Employee employeeUtil = new Employee( employee );

                    // The booking date is the day after the end date; an end date on a month's
                    // last day becomes the first day of the next month.
                    DateTime d = document.dateValue( "End" );
                    d.add( Calendar.DAY_OF_MONTH, 1 );

                    // Employees without a contract on that date are skipped silently and get no
                    // result line.
                    if ( employeeUtil.getContract( d ) != null )
                    {
                        application.log( 1, "Book time accounts of " + (i + 1) + ". employee of " + employees.getDocumentCount() );
                        // Each failure is recorded as a Failed line and the loop goes on with the
                        // next employee; datastore and application errors are also passed to
                        // handleException, date errors are not.
                        try
                        {
                            employeeUtil.calculateAndSetTimes( d );
                            result.add( application.getCaption("OK:") + " " + employee.getDisplayName() );
                        }
                        catch ( InvalidDateException ex )
                        {
                            result.add( application.getCaption("Failed") + " " + employee.getDisplayName() + ": " + ex.getMessage() );
                        }
                        catch ( DatastoreException ex )
                        {
                            application.handleException( ex );
                            result.add( application.getCaption("Failed") + " " + employee.getDisplayName() + ": " + ex.getMessage() );
                        }
                        catch ( ApplicationException ex )
                        {
                            application.handleException( ex );
                            result.add( application.getCaption("Failed") + " " + employee.getDisplayName() + ": " + ex.getMessage() );
                        }
                    }
                }
                application.log( 1, "Completed booking time accounts of " + employees.getDocumentCount() + " employees" );

                String message = result.toString();

                // No message view appears when no line was added, as when no collected employee
                // had a contract.
                if ( message.length() > 0 )
                {
                    View messageView = application.getViewManager().createView();
                    messageView.setRef( new Gui5Ref( "Message", View.createUidRef().getEntity() ) );
                    messageView.setCaption( Loc.name("Message") );
                    ViewComponent c = messageView.createViewComponent( (byte) 1, "Message", 0, 0, 1, 1 );
                    ((LabelComponent)c).setCaption( message );
                    application.showView( messageView );
                }

                // The input view is closed only after booking; every validation failure above
                // returns with it still open.
                application.close( view );
            }
        } );
    }

    /**
     * Every rights decision in the listener goes through this method, and being protected, a
     * subclass can override it to change that rule.
     */
    protected boolean allowGeneralTimeAccountBooking()
    {
        return application.getAcl().enabledOrNull( ALLOW_GENERAL_TIME_ACCOUNT_BOOKING, true );
    }

    /**
     * Add unit
     *
     * @param employees
     *     employees
     * @param unitLink
     *     unit link
     */
    private void addUnit( CollectionDocument employees, DocumentLink unitLink )
    {
        // Access control is switched off on the unit link and on each member, manager and sub-unit
        // link, so the whole tree loads whatever the caller's read rights; the listener's later
        // access check covers the result.
        unitLink.setAccessControl( false );

        try
        {
            Document unit = application.getDocument( unitLink );

            ValueList members = unit.collectionValue( "UnitMembers" );

            for ( int i = 0; i < members.size(); i++ )
            {
                DocumentLink employeeLink = members.get( i ).documentLinkValue();
                employeeLink.setAccessControl( false );

                try
                {
                    // A member that fails to load is passed to handleException and skipped, so the
                    // rest of the unit is still added.
                    Document employee = application.getDocument( employeeLink );
                    employees.addDocument( employee, (byte) 1 );
                }
                catch ( Exception ex )
                {
                    application.handleException( ex );
                }
            }

            // Managers are added in the same way as members, so a unit's collected employees
            // include both.
            ValueList managers = unit.collectionValue( "UnitManagers" );

            for ( int i = 0; i < managers.size(); i++ )
            {
                DocumentLink employeeLink = managers.get( i ).documentLinkValue();
                employeeLink.setAccessControl( false );

                try
                {
                    Document employee = application.getDocument( employeeLink );
                    employees.addDocument( employee, (byte) 1 );
                }
                catch ( Exception ex )
                {
                    application.handleException( ex );
                }
            }

            // Each sub-unit is handled by a recursive call, so the employees collected span the
            // whole nested unit tree.
            ValueList subUnits = unit.collectionValue( "Subunits" );

            for ( int i = 0; i < subUnits.size(); i++ )
            {
                DocumentLink subLink = subUnits.get( i ).documentLinkValue();
                addUnit( employees, subLink );
            }
        }
        catch ( Exception ex )
        {
            // A failure loading a unit or reading its lists stops that unit, its remaining entries
            // and its sub-units, without affecting sibling units already added.
            application.handleException( ex );
        }
    }
}
