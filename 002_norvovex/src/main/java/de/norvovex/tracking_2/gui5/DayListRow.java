/*
 * Wraps one row document of the time tracker's day list as a View, and asks the owning
 * Gui5TimeTrackerView for most lookups. The row's current What value narrows the option lists for
 * What, Occupation, Ticket and Customer, and also picks the caption shown for What. When a field
 * changes, the row refreshes the dropdowns that depend on it, recomputes SumGroup and asks the
 * tracker view to update the day caption. The row's background colour marks jobs whose project is
 * funded: the constructor only stores it as a property, while later What changes also send it in
 * the current reply.
 */
package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.HtmlUtils;

import de.norvovex.tracking_2.TTType;

import java.awt.Color;

public class DayListRow extends View {

    /**
     * Shared tracker view that supplies option lists, captions, column configuration and the
     * funded-job colour for this row.
     */
    private Gui5TimeTrackerView ttView;

    public DayListRow(Document row,
            Gui5TimeTrackerView ttView) {
        super(row);
        this.ttView = ttView;
        // False stores the colour properties without adding values to the current transaction's
        // reply.
        setRowColor(false);
    }

    @Override
    public ValueList getOptions(String fieldName) {
        // Branches are tested in order, so when project-only occupations are on and What is not a
        // job, the sub-occupation branch is skipped and the method falls through to super.
        if (fieldName.equals("What")) {
            return ttView.getSelectionValues();
        }
        else if (fieldName.equals("Occupation") && ttView.getOnlyOccupationsUsedInProject()) {
            String what = getDocument().stringValue("What");
            if(ttView.isJob(what)) {
                return ttView.getProjectOccupations(what);
            }
        }
        else if (fieldName.equals("Occupation") && ttView.getOnlySubOccupationsJob()) {
            String what = getDocument().stringValue("What");
            if(ttView.isJob(what)) {
                return ttView.getSubOccupations(what);
            }else {
                // In sub-occupation mode, a non-job What gets an empty list, so no occupation can
                // be picked.
                return new ValueList(application);
            }
        }
        else if(fieldName.equals("Ticket") && ttView.hasDayListColumn("Ticket")) {
            String what = getDocument().stringValue("What");
            // Tickets are also offered while What is still null, by passing null to getJobTickets.
            if(ttView.isJob(what) || what == null) {
                return ttView.getJobTickets(what);
            }
        }else if (fieldName.equals("Customer")) {
            DocumentTemplate projectTemplate = application.getTemplate("Project");
            // Service customers are used when the Project template defines ServiceCustomers, and
            // plain customers otherwise; non-job rows fall through to super in both cases.
            if(projectTemplate.hasValue("ServiceCustomers")) {
                String what = getDocument().stringValue("What");
                if(ttView.isJob(what)) {
                    return ttView.getServiceCustomers(what);
                }
            }else {
                String what = getDocument().stringValue("What");
                if(ttView.isJob(what)) {
                    return ttView.getCustomers(what);
                }
            }
                
        } 

        return super.getOptions(fieldName);
    }

    @Override
    public DropDownOptions getDropDownOptions(String name) {
        if (name.equals("What")) {
            return new WhatDropDownOptions(this, ttView);
        }
        else {
            return super.getDropDownOptions(name);
        }
    }

    @Override
    public LocalizeableObject getDisplayValue(String fieldName) {
        if (fieldName.equals("What")) {
            // A row without a What value has no display value.
            String what = getFieldValue(fieldName).stringValue();
            if (what == null) {
                return null;
            }

            TTType type = ttView.getType(what);

            if (type == TTType.CUSTOM) {
                // Custom entries whose key starts with Existence_ or Hidden_ show "Access denied"
                // instead of their caption.
                if (what.startsWith("Existence_") || what.startsWith("Hidden_")) {
                    return Loc.access("Access denied");
                }
            }

            if (type == TTType.PRESENCE) {
                // "Present" is looked up under the key ComeAndLeave.
                if (what.equals("Present")) {
                    what = "ComeAndLeave";
                }
                String caption = application.getCaption("TimeTracker", what);
                // If the TimeTracker lookup returns the key unchanged, the Value.Presence caption
                // is used instead.
                if (what.equals(caption)) {
                    caption = application.getCaption("Value.Presence", what);
                }
                return Loc.untranslated(caption);
            }
            else {
                return Loc.untranslated(ttView.getCaptions().get(what));
            }
        }
        else {
            return super.getDisplayValue(fieldName);
        }
    }

    @Override
    public boolean isFieldEnabled(String name) {
        // An Enabled property set to false disables every field of the row, whatever its name;
        // without the property, super decides.
        Value enabled = getDocument().getProperty ("Enabled");
        if (enabled != null && !enabled.booleanValue ()) {
            return false;
        }

        return super.isFieldEnabled(name);
    }

    public boolean showInTimeline() {
        return false;
    }

    @Override
    public Value getFieldValue(String name) {
        return super.getFieldValue(name);
    }

    @Override
    public void setFieldValue(String name,
            Value value) {
        // Copies are taken before super.setFieldValue so that the previous value and the previous
        // SumGroup can be compared after the change.
        Value old = new Value(getFieldValue(name));

        Value oldGroup = new Value (getFieldValue ("SumGroup"));

        super.setFieldValue(name, value);

        if (ttView.hasDayListColumn("Ticket")) {

            // Only a real change of Ticket or What refreshes the other of the two dropdowns.
            if ((name.equals("Ticket") || name.equals("What")) && old.equals(value) == false) {

                ((Gui5Application) application).updateDropdown (this, name.equals ("What") ? "Ticket" : "What");

                // Choosing a ticket on a row with no What fills What from the ticket's job; this
                // nested call runs the What branch below (recolour, SumGroup, dropdowns).
                if (name.equals("Ticket") && (value.isNull () == false) && getDocument().getValue("What")
                        .isNull()) {
                    setFieldValue("What", ttView.getJobForTicket(value));
                }
            }
        }

        if (name.equals("What")) {

            // True also pushes the new colours into the current reply.
            setRowColor(true);

            String what = value.stringValue ();

            Value group = ttView.getSumGroup(ttView.getType(what), what);

            // This nested call takes the else branch, and the day caption is updated only when the
            // group really differs.
            setFieldValue ("SumGroup", group);
            if (oldGroup.equals (group) == false) {
                ttView.updateDayCaption (this);
            }

            if (ttView.hasDayListColumn("Customer")) {
                ((Gui5Application) application).updateDropdown (this, "Customer");
            }

            if (ttView.hasDayListColumn("Occupation")) {
                ((Gui5Application) application).updateDropdown (this, "Occupation");
            }

        }
        else {
            // Edits to Time always trigger a day caption update.
            if (name.equals("Time")) {
                ttView.updateDayCaption (this);
            }
        }

    }

    /**
     * Does nothing while getMarkFundedJobs returns null; otherwise bgColor stays empty unless the
     * job's linked Project.Funded is true.
     */
    private void setRowColor(boolean updateRow) {
        Color color = ttView.getMarkFundedJobs();
        if(color != null) {
            String bgColor = "";

            String what = getFieldValue("What").stringValue();
            if (ttView.isJob (what)) {
                try {
                    // The job is loaded by the What key; a job that is not found leaves the colour
                    // empty.
                    Document job = application.load(new DocumentLink("Default", "Job", new Value(what)));
                    Value funded = job.getLinked ("Project.Funded");
                    if (funded != null && funded.booleanValue()) {
                        bgColor = HtmlUtils.format(color);
                    }
                }
                catch (DataNotFoundException ex) {
                    // ignore
                }
            }

            Reply reply = ((Gui5Application) application).getCurrentTransaction();
            for(ListColumn column : ttView.getDayListColumnConfig().getColumns()) {
                String field = column.getField();
                // The Date column never gets a background colour.
                if(field.equals("Date")) {
                    continue;
                }

                // The empty string is written as well, which replaces a colour set earlier for a
                // job that is no longer funded.
                getDocument().setProperty(field, "BackgroundColor", bgColor);

                if(updateRow) {
                    // The protocol Value is fully qualified because document Value is imported
                    // under the same simple name.
                    com.cyteto.v20.gui.gui5.protocol.Value value = new com.cyteto.v20.gui.gui5.protocol.Value();
                    value.name = field;
                    value.backgroundColor = bgColor;
                    reply.getValues().addValue(getRef(),
                            value);
                }
            }
        }
    }

}
