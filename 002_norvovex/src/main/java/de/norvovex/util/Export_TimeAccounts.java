/*
 * Builds a dialog for exporting employee time-account balances to a semicolon-separated file, then
 * writes one record per employee when its Export button fires. perform creates the dialog document
 * (date, employee selection, unit), lays out its labels and fields, and attaches a listener that
 * does the export. The listener picks employees from the explicit selection, a unit (expanded
 * recursively by addUnit), or all active employees. It then writes vacation, flexible-time and
 * overtime balances as of the end of the chosen day. The file name comes from the customization
 * value ExportEmployeeTimeAccounts, and the dialog's unit field reads a named collection that
 * perform refills on each call.
 */
package de.norvovex.util;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;

import de.norvovex.project.Employee;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Vector;

/**
 * Action that opens the export dialog; all export work happens later inside the view's action
 * listener.
 */
public class Export_TimeAccounts extends GeneralAction {
    
    
    /**
     * Fills the dialog document, builds its layout and shows it; the export itself runs only when
     * the user presses Export.
     */
    @Override
    public void perform(Object source) {
        
        View view = application.getViewManager().createView();
        view.setCaption(application.getCaption("Application", "Export time accounts"));
        
        try {
            
            Document document = view.getDocument(true);
            
            // The default date is yesterday: if the server clock says the 15th, the field starts
            // on the 14th.
            DateTime date = Server.getServer().now();
            date.add(Calendar.DAY_OF_MONTH, -1);
            document.addValue("Date", new Value(date, Value.TYPE_DATE), false);
        
            // Employees
            document.addValue("Employees", new Value(new ValueListImpl(application)), false);
            // The employee field is a select box of links limited to Employee documents, with no
            // duplicates and no "new" button.
            document.setProperty("Employees", "Query", new Value("Employees") );
            document.setProperty("Employees", "DefaultType", new Value("DOCUMENT_LINK"));
            document.setProperty("Employees", "IsSelectBox", new Value(true));
            document.setProperty("Employees", "AllowDuplicates", new Value(false));
            document.setProperty("Employees", "ShowNew", new Value(false));
            document.setProperty("Employees", "AutoTranslate", new Value(false));
            document.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
            
            // Unit
            document.addValue("Unit", new Value(Value.TYPE_DOCUMENT_LINK), false);
            document.setProperty("Unit", "ShowNew", new Value(false));
            document.setProperty("Unit", "ShowPaste", new Value(false));
            
            // The unit choices come from a shared named collection that is cleared and refilled
            // here on every call; the Unit field below points at the same collection name, so the
            // two strings must stay identical.
            Query unitQuery = new Query();
            unitQuery.setType("Unit");
            ValueList units = application.getCollectionManager().getCollection("EmployeeTimeAccounts_BookingViewStarter_Units");
            units.clear();
            units.add(application.performQuery(unitQuery).getCollection(), false);
            
        } catch (DuplicateValueException ex) {}
        
        // Components created with code 1 are cast to LabelComponent and those with code 3 to
        // FieldComponent, so the code decides which cast is valid.
        ViewComponent c = view.createViewComponent((byte) 1, "Date_Label", 0, 0, 1, 1);
        ((LabelComponent)c).setCaption(application.getCaption("Date"));
        c = view.createViewComponent((byte) 3, "Date", 2, 0, 1, 1);
        
        // Employees
        c = view.createViewComponent((byte) 1, "EmployeesLabel", 0, 1, 1, 1);
        ((LabelComponent)c).setCaption(application.getCaption("Employees"));
        view.addField(new Geometry(1, 1, 2, 0), "Date");
        c = view.createViewComponent((byte) 3, "Employees", 2, 1, 1, 1);
        
        // Unit
        c = view.createViewComponent((byte) 1, "UnitLabel", 0, 2, 2, 1);
        ((LabelComponent)c).setCaption(application.getCaption("Unit"));
        c = view.createViewComponent((byte) 3, "Unit", 2, 2, 1, 1);
        ((FieldComponent)c).setCollection("EmployeeTimeAccounts_BookingViewStarter_Units");
        
        // The button's command "Export" is the string the listener compares against.
        view.addButton(new Geometry(1, 1, 2, 4), "Export", null, null, "actionEvent:Export");
        view.setActionListener(new ExtendedActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) 
                    throws Exception 
                {
                    
                    // Any other command is ignored.
                    if ( e.getActionCommand().equals("Export") ) {
                        
                        // The target path comes from the customization document; when the value is
                        // absent or null, the user sees an error and no file is opened.
                        String filename = null;
                        Projectile projectile = application.getComponentOfType(Projectile.class);
                        Document config = projectile.getCustomization("Projectile");
                        if ( config.hasValue("ExportEmployeeTimeAccounts") && !config.getValue("ExportEmployeeTimeAccounts").isNull() ) {
                            filename = config.stringValue("ExportEmployeeTimeAccounts");
                        }
                        if ( filename == null ) {
                            ((View)e.getSource()).showMessage(application.getCaption("Error", "Export filename required"));
                            return;
                        }
                        // FileWriter without an append flag replaces any existing file with the
                        // same name.
                        PrintWriter out = new PrintWriter(new FileWriter(new File(filename)));
                        
                        // The finally block flushes and closes the writer on every exit, including
                        // the early return for a missing date.
                        try {

                            // Print headline
                            out.print("Personalnummer;Bew. Datum;Urlaubskonto;Gleitzeit;Mehrarbeitskonto;Satzabschluss");
                            // Each record ends with CR LF (chars 13 and 10), whatever the
                            // platform's line separator is.
                            out.print( (char)13 ); out.print( (char)10 );

                            Document document = ((View)e.getSource()).getDocument();
                            View dialogView = (View)e.getSource();

                            // The header is already written at this point, so when the date is
                            // missing the file keeps only the header line.
                            DateTime date = document.dateValue("Date");
                            if ( date == null ) {
                                dialogView.showMessage(application.getCaption("Error", "Date required"));
                                return;
                            }

                            // End of interval
                            DateTime tillExclusive = new DateTime(date);
                            tillExclusive.add(Calendar.DAY_OF_MONTH, 1);

                            // Records are written in PersonalNumber order, whichever way the
                            // employees were gathered.
                            Sorting sorting = new Sorting(application);
                            sorting.sort("PersonalNumber", true);

                            // Employees
                            CollectionDocument employees = null;
                            // There are three sources: the selected employees plus the unit's
                            // people if a unit is also set; only the unit's people; or, with
                            // neither chosen, every active employee.
                            if ( document.collectionValue("Employees").size() > 0) {
                                employees = new CollectionDocumentImpl(application, "");
                                ValueList employeesCollection = document.collectionValue("Employees");
                                for ( int i = 0; i < employeesCollection.size(); i++ ) {
                                    // Each selected link is resolved to its document before it is
                                    // added to the result collection.
                                    Document employee = employeesCollection.get(i).documentLinkValue().checkDocument();
                                    employees.addDocument(employee);
                                }
                                if ( document.documentLinkValue("Unit") != null ) {
                                    addUnit(employees, document.documentLinkValue("Unit"));
                                }
                            } else if ( document.documentLinkValue("Unit") != null ) {
                                employees = new CollectionDocumentImpl(application, "");
                                addUnit(employees, document.documentLinkValue("Unit"));
                            } else {
                                // The fallback query turns off access control, so every active
                                // employee is exported no matter who runs the action.
                                Query employeeQuery = new Query();
                                employeeQuery.setAccessControl(false);
                                employeeQuery.setDocumentType("Employee");
                                employeeQuery.add(Query.exp("Active", "=", new Value(true)));
                                employeeQuery.setSpecialProperty("SQL_LoadAll", new Value(true));
                                employees = application.performQuery(employeeQuery);
                            }
                            employees.sort(sorting.getComparator(application));

                            // Fill data
                            for ( int i = 0; i < employees.getDocumentCount(); i++ ) {
                                
                                Document employee = employees.getDocument(i);
                                // Employees without any contract get no record at all, not even a
                                // line of zeros.
                                if ( employee.collectionValue("Contracts").size() == 0 )
                                    continue; // Skip employees without contracts

                                // The helper that computes each account for this employee's
                                // document.
                                Employee empUtil = new Employee(employee);

                                // Personalnummer
                                out.print(employee.stringValue("PersonalNumber"));
                                out.print(";");

                                // Bew. Datum:
                                out.print(date.getDateString());
                                out.print(";");

                                // Vacation account
                                {

                                    // Vacation is the sum of the Amount field over the documents
                                    // returned for the period before tillExclusive; a calculation
                                    // failure is logged and whatever has been summed by then is
                                    // written.
                                    double vacation = 0d;
                                    try {
                                        Vector tacs = empUtil.calculateHoliday(tillExclusive, true);
                                        for ( int tacID = 0; tacID < tacs.size(); tacID++ ) {
                                            Document tac = (Document)tacs.elementAt(tacID);
                                            vacation += tac.doubleValue("Amount");
                                        }
                                    } catch ( InvalidDateException ex ) {
                                        application.log("Employee: " + employee.getDisplayName() + " : " + ex.toString());
                                    }
                                    String vacationStr = new Value(vacation).stringValue();
                                    // The number is written as its Value string with '.' changed
                                    // to empty text by StringUtils.change.
                                    out.print(StringUtils.change(".", "", vacationStr));
                                    out.print(";");

                                }

                                // Flexible time
                                {

                                    // Flexible time stays 0 unless the employee has a union
                                    // contract on the chosen date.
                                    double flexibleTime = 0d;

                                    if ( empUtil.isUnionContract(date) ) {

                                        try {

                                            // The stored balance is the starting point, but if its
                                            // last entry date is on or after tillExclusive the
                                            // stored figure is dropped, since it already covers
                                            // days after the chosen date.
                                            flexibleTime = employee.doubleValue("FlexibleTime");
                                            if ( employee.dateTimeValue("DateEntryFlexibleTime") != null ) {
                                                DateTime lastBooking = employee.dateTimeValue("DateEntryFlexibleTime");
                                                if ( lastBooking.compare(tillExclusive) >= 0 )
                                                    flexibleTime = 0d;
                                            }

                                            // Amounts of the returned account documents are then
                                            // added to that starting value.
                                            Vector tacs = empUtil.calculateFlexibleTime(tillExclusive, true);
                                            for ( int tacID = 0; tacID < tacs.size(); tacID++ ) {
                                                Document tac = (Document)tacs.elementAt(tacID);
                                                flexibleTime += tac.doubleValue("Amount");
                                            }

                                        } catch ( InvalidDateException ex ) {
                                            application.log("Employee: " + employee.getDisplayName() + " : " + ex.toString());
                                        }

                                    }

                                    String flexibleTimeStr = new Value(flexibleTime).stringValue();
                                    out.print(StringUtils.change(".", "", flexibleTimeStr));
                                    out.print(";");

                                }

                                // Overtime
                                {

                                    // Overtime follows the same rule as flexible time, using
                                    // OvertimeTopical and DateEntryOvertime: zero without a union
                                    // contract, and the stored value dropped when its entry date
                                    // is on or after tillExclusive.
                                    double overTime = 0d;

                                    if ( empUtil.isUnionContract(date) ) {

                                        try {

                                            overTime = employee.doubleValue("OvertimeTopical");
                                            if ( employee.dateTimeValue("DateEntryOvertime") != null ) {
                                                DateTime lastBooking = employee.dateTimeValue("DateEntryOvertime");
                                                if ( lastBooking.compare(tillExclusive) >= 0 )
                                                    overTime = 0d;
                                            }

                                            // Amounts from the returned documents are added to the
                                            // possibly reset stored value.
                                            Vector tacs = empUtil.calculateOvertime(tillExclusive, true);
                                            for ( int tacID = 0; tacID < tacs.size(); tacID++ ) {
                                                Document tac = (Document)tacs.elementAt(tacID);
                                                overTime += tac.doubleValue("Amount");
                                            }


                                        } catch ( InvalidDateException ex ) {
                                            application.log("Employee: " + employee.getDisplayName() + " : " + ex.toString());
                                        }

                                    }

                                    String overTimeStr = new Value(overTime).stringValue();
                                    out.print(StringUtils.change(".", "", overTimeStr));
                                    out.print(";");

                                }

                                // Record terminator
                                out.print("x");

                                out.print( (char)13 ); out.print( (char)10 );

                            }
                            
                        } finally {
                            
                            out.flush();
                            out.close();
                            
                        }
                        
                    }
                    
                }
            
        });
        
        try {
            
            // Failures while showing the dialog are only logged; perform returns normally.
            application.show(view);
            
        } catch ( Exception ex ) {
            application.log(ex);
        }
        
        
    }

    /**
     * Adds the unit's members and managers to the collection, then recurses into each subunit, so
     * the result covers the whole unit tree below the given link. Access control is switched off
     * on every link it resolves. A failure while loading one person is handed to handleException
     * and the loop goes on. A failure while loading a unit skips that unit and its subunits.
     */
    private void addUnit( CollectionDocument employees, DocumentLink unitLink ) {
        
        unitLink.setAccessControl(false);
        try {
            Document unit = application.getDocument(unitLink);
            ValueList members = unit.collectionValue("UnitMembers");
            for ( int i = 0; i < members.size(); i++ ) {
                DocumentLink employeeLink = members.get(i).documentLinkValue();
                employeeLink.setAccessControl(false);
                try {
                    Document employee = application.getDocument(employeeLink);
                    // The byte argument 1 is passed to addDocument for both members and managers.
                    employees.addDocument(employee, (byte) 1);
                } catch ( Exception ex ) {
                    application.handleException(ex);
                }
            }
            ValueList managers = unit.collectionValue("UnitManagers");
            for ( int i = 0; i < managers.size(); i++ ) {
                DocumentLink employeeLink = managers.get(i).documentLinkValue();
                employeeLink.setAccessControl(false);
                try {
                    Document employee = application.getDocument(employeeLink);
                    employees.addDocument(employee, (byte) 1);
                } catch ( Exception ex ) {
                    application.handleException(ex);
                }
            }
            ValueList subUnits = unit.collectionValue("Subunits");
            for ( int i = 0; i < subUnits.size(); i++ ) {
                DocumentLink subLink = subUnits.get(i).documentLinkValue();
                // Recursion ends only when a unit has no Subunits entries; a unit that refers back
                // to one of its ancestors would loop.
                addUnit(employees, subLink);
            }
        } catch ( Exception ex ) {
            application.handleException(ex);
        }
        
    }
    
}
