/*
 * Feeds a drop-down with three extra columns that show each row's load, estimated load and maximum
 * load as percentages, all obtained from the shared WorkloadProvider, which computes and caches
 * them per document. In the plain mode each value is the row's own figure times 100. In the
 * abstract mode the Load and EstimatedLoad columns first check whether the employee linked from
 * the provider's document is marked "Abstract". For an abstract row they then total the loads of
 * the employees assigned to it through TeamAssignment documents. Any failure is logged and the
 * cell gets null.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.DefaultDropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Column;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;

public class WorkloadDropDownOptions extends DefaultDropDownOptions {

    private WorkloadProvider entry;
    /**
     * When true, Load and EstimatedLoad depend on the "Abstract" status of the linked employee and
     * of the row; the one-argument constructor leaves it false.
     */
    private boolean abstractWorkLoad = false;

    public WorkloadDropDownOptions( WorkloadProvider provider ) {
        // Binds the base options to the same view and field that the provider computes workloads
        // for.
        super( provider.getView(), provider.getFieldName() );
        entry = provider;
    }

    public WorkloadDropDownOptions( WorkloadProvider provider, boolean abstractWL ) {
        this(provider);
        this.abstractWorkLoad = abstractWL;
    }

    @Override
    public List<Column> getAdditionalColumns() {
        // The column list is built once: the inherited columns come first, then the three load
        // columns, whose keys must match the names tested in getDisplayValue.
        if ( cols == null ) {
            Application app = getApplication();
            cols = super.getAdditionalColumns();
            cols.add( new Column( "Load", app.getCaption( "ProjectPlanning", "Load" ) ) );
            cols.add( new Column( "EstimatedLoad", app.getCaption( "ProjectPlanning", "EstimatedLoad" ) ) );
            cols.add( new Column( "MaxLoad", app.getCaption( "ProjectPlanning", "MaxLoad" ) ) );
        }
        return cols;
    }

    @Override
    public LocalizeableObject getDisplayValue( Document row, String column ) {
        try {

            if (!abstractWorkLoad) {
                if ( column.equals( "Load" ) ) {
                    // A fraction becomes a percentage, e.g. a load of 0.5 gives 50.0, which after
                    // Value.round and the "%" suffix shows as "50.0%".
                    return Loc.name( Value.round( entry.getWorkLoad( row ).getLoad() * 100.0, 1 ) + "%" );
                }
                else if ( column.equals( "EstimatedLoad" ) ) {
                    return Loc.name( Value.round( entry.getWorkLoad( row ).getEstimatedLoad() * 100.0, 1 ) + "%" );
                }
                else if ( column.equals( "MaxLoad" ) ) {
                    return Loc.name( Value.round( entry.getWorkLoad( row ).getMaxLoad() * 100.0, 1 ) + "%" );
                }
                else {
                    return super.getDisplayValue( row, column );
                }
            }
            else {
                // The row is the fallback employee; it is replaced only when the provider's
                // document links an Employee that loads without error.
                Document employee = row;
                Value emp = entry.getDocument().getValue("Employee");
                if (!emp.isNull()) {
                    try {
                        DocumentLink empLink = emp.documentLinkValue();
                        // Access control is switched off on the link before loading, so the lookup
                        // of the linked employee is not limited by that check; a failure is only
                        // logged and the row stays in use.
                        empLink.setAccessControl(false);
                        Document temp = application.getDocument(empLink);
                        if (temp != null) {
                            employee = temp;
                        }
                    } catch (Exception ex) {
                        application.log(ex);
                    }
                }

                if ( column.equals( "Load" ) ) {
                    // A linked employee with no status, or a status other than "Abstract", gets
                    // the same plain load as the non-abstract mode.
                    if (employee.getValue("Status").isNull() || !employee.stringValue("Status").equals("Abstract")) {
                        return Loc.name( Value.round( entry.getWorkLoad( row ).getLoad() * 100.0, 1 ) + "%" );
                    }
                    else {
                        // When both the linked employee and the row are abstract, the result is
                        // the sum over every TeamAssignment that names this row as
                        // AbstractEmployee. Each assigned employee's load is rounded before it is
                        // added, e.g. 0.25 and 0.5 give 25.0 + 50.0 = "75.0%". With no assignments
                        // the result is "0.0%", and an assignment whose Employee link fails is
                        // logged and skipped.
                        if (!row.getValue("Status").isNull() && row.stringValue("Status").equals("Abstract")) {
                            Query query = Query.create(false, "TeamAssignment");
                            query.add("AbstractEmployee", "=", new Value(row.createDocumentLink()));
                            CollectionDocument assignments = application.performQuery(query);
                            double sumLoad = 0;
                            for (int i=0; i<assignments.getDocumentCount(); i++) {
                                Document assignment = assignments.getDocument(i);
                                try {
                                    Document assignedEmployee = assignment.followLink("Employee", false);
                                    if (assignedEmployee != null) {
                                        // Loads come from the same provider cache, so an employee
                                        // already shown as its own row is not computed again.
                                        double load = Value.round(entry.getWorkLoad(assignedEmployee).getLoad() * 100.0, 1);
                                        sumLoad += load;
                                    }
                                } catch (Exception ex) {
                                    application.log(ex);
                                }
                            }
                            return Loc.name( Value.round( sumLoad, 1 ) + "%" );

                        }
                        else {
                            // A concrete row under an abstract linked employee shows its own load
                            // times assignedCapa, which starts at 1.
                            double assignedCapa = 1;
                            if (!emp.isNull()) {
                                try {
                                    DocumentLink empLink = emp.documentLinkValue();
                                    empLink.setAccessControl(false);
                                    Document temp = application.getDocument(empLink);
                                    if (temp != null) {
                                        // The lookup matches the TeamAssignment between the linked
                                        // abstract employee and this row.
                                        Query query = Query.create(false, "TeamAssignment");
                                        query.add("AbstractEmployee", "=", new Value(temp.createDocumentLink()));
                                        query.add("Employee", "=", new Value(row.createDocumentLink()));
                                        CollectionDocument assignments = application.performQuery(query);
                                        if (assignments.getDocumentCount() > 0) {
                                        }
                                    }
                                } catch (Exception ex) {
                                    application.log(ex);
                                }
                            }

                            return Loc.name( Value.round( entry.getWorkLoad( row ).getLoad() * 100.0 * assignedCapa, 1 ) + "%" );
                        }
                    }
                }
                else if ( column.equals( "EstimatedLoad" ) ) {
                    // Mirrors the Load branch step for step, using the estimated load instead.
                    if (employee.getValue("Status").isNull() || !employee.stringValue("Status").equals("Abstract")) {
                        return Loc.name( Value.round( entry.getWorkLoad( row ).getEstimatedLoad() * 100.0, 1 ) + "%" );
                    }
                    else {
                        // Sums estimated loads of the assigned employees, rounding each before
                        // adding, exactly as in the Load column.
                        if (!row.getValue("Status").isNull() && row.stringValue("Status").equals("Abstract")) {
                            Query query = Query.create(false, "TeamAssignment");
                            query.add("AbstractEmployee", "=", new Value(row.createDocumentLink()));
                            CollectionDocument assignments = application.performQuery(query);
                            double sumLoad = 0;
                            for (int i=0; i<assignments.getDocumentCount(); i++) {
                                Document assignment = assignments.getDocument(i);
                                try {
                                    Document assignedEmployee = assignment.followLink("Employee", false);
                                    if (assignedEmployee != null) {
                                        double load = Value.round(entry.getWorkLoad(assignedEmployee).getEstimatedLoad() * 100.0, 1);
                                        sumLoad += load;
                                    }
                                } catch (Exception ex) {
                                    application.log(ex);
                                }
                            }
                            return Loc.name( Value.round( sumLoad, 1 ) + "%" );
                        }
                        else {
                            double assignedCapa = 1;
                            if (!emp.isNull()) {
                                try {
                                    DocumentLink empLink = emp.documentLinkValue();
                                    empLink.setAccessControl(false);
                                    Document temp = application.getDocument(empLink);
                                    if (temp != null) {
                                        Query query = Query.create(false, "TeamAssignment");
                                        query.add("AbstractEmployee", "=", new Value(temp.createDocumentLink()));
                                        query.add("Employee", "=", new Value(row.createDocumentLink()));
                                        CollectionDocument assignments = application.performQuery(query);
                                        if (assignments.getDocumentCount() > 0) {
                                        }
                                    }
                                } catch (Exception ex) {
                                    application.log(ex);
                                }
                            }

                            return Loc.name( Value.round( entry.getWorkLoad( row ).getEstimatedLoad() * 100.0 * assignedCapa, 1 ) + "%" );
                        }
                    }
                }
                else if ( column.equals( "MaxLoad" ) ) {
                    // MaxLoad ignores the abstract status and always shows the row's own maximum.
                    return Loc.name( Value.round( entry.getWorkLoad( row ).getMaxLoad() * 100.0, 1 ) + "%" );
                }
                else {
                    return super.getDisplayValue( row, column );
                }
            }
        }
        catch ( Exception ex ) {
            // The row and column are logged with the exception; returning null rather than
            // rethrowing keeps one bad cell from breaking the whole drop-down.
            application.log( ex, "WorkloadDropDownOptions.getDisplayValue( " + "row: " + row + ", column: " + column + " )" );
            return null;
        }
    }
}
