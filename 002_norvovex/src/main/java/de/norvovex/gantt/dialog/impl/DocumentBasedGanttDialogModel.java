/*
 * Keeps the Gantt dialog settings as named fields of a Document, with getters falling back to
 * fixed defaults when a field is missing. The constructor copies a GanttConfiguration into the
 * document via setDefaults and then writes the interactive-handles default. Setters go through
 * setBoolean, setInteger or the date handling in setStart and setEnd, each updating an existing
 * field or adding it when absent. Changed rows live only in an in-memory set, not in the document.
 * Subclasses supply the remaining interface methods such as save, getEmployee, getMinStart and
 * getMaxEnd.
 */
package de.norvovex.gantt.dialog.impl;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import de.norvovex.gantt.GanttConfiguration;
import de.norvovex.gantt.GanttRow;
import de.norvovex.gantt.dialog.GanttDialogModel;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class DocumentBasedGanttDialogModel implements GanttDialogModel {
    
    /**
     * Backing store of every setting in this class except the changed rows and the enlarge factor.
     */
    private Document document;
    /**
     * HashSet, so marking the same row twice keeps one entry, decided by GanttRow's equals and
     * hashCode.
     */
    private Set<GanttRow> changedRows = new HashSet<GanttRow> ();
    
    
    public DocumentBasedGanttDialogModel (
        Document document,
        GanttConfiguration defaults
    ) {
        this.document = document;

        // setDefaults overwrites fields the document already holds, so saved values for these
        // settings are replaced by the defaults on construction.
        setDefaults (defaults);

        // Written after the defaults and always to DEFAULT_SHOW_INTERACTIVE_HANDLES (false),
        // whatever the document held before.
        setShowInteractiveHandles (
            DEFAULT_SHOW_INTERACTIVE_HANDLES
        );
    }


    @Override
    public boolean getShowInteractiveHandles () {
        // Checking hasValue first lets a missing field yield the default instead of reading an
        // absent value.
        if (document.hasValue ("ShowInteractiveHandles")) {
            return document.booleanValue ("ShowInteractiveHandles");
        }

        return DEFAULT_SHOW_INTERACTIVE_HANDLES;
    }


    @Override
    public void setShowInteractiveHandles (
    boolean showInteractiveHandles) {
        setBoolean ("ShowInteractiveHandles", showInteractiveHandles);
    }


    @Override
    public Date getStart () {
        DateTime dt = document.dateTimeValue ("Start");
        // Without a Start value the current time is returned, a new Date on each call, so two
        // calls can differ.
        return (dt != null ? dt.getTime () : new Date ());
    }


    @Override
    public Date getEnd () {
        DateTime dt = document.dateTimeValue ("End");
        // Same fallback as getStart: a missing End yields the current time.
        return (dt != null ? dt.getTime () : new Date ());
    }


    /**
     * Nothing to do because every setter writes straight into the document.
     */
    public void commitViewData () {
        // nothing to commit
    }


    @Override
    public void setStart (
        Date date
    ) {
        // A null date becomes an empty value of TYPE_DATE, so the field is cleared but stays a
        // date field.
        Value value = (date == null ? new Value (Value.TYPE_DATE) : new Value (new DateTime (date)));
        
        if (document.hasValue ("Start")) {
            document.setValue ("Start", value);
        }
        else {
            // The value is added with the explicit type TYPE_DATE so the new field is typed as date/time.
            document.addValue ("Start", new Value (value, Value.TYPE_DATE), false);
        }
    }


    @Override
    public void setEnd (
        Date date
    ) {
        // Same null handling as setStart: a null date stores an empty date value.
        Value value = (date == null ? new Value (Value.TYPE_DATE) : new Value (new DateTime (date)));
        
        if (document.hasValue ("End")) {
            document.setValue ("End", value);
        }
        else {
            document.addValue ("End", new Value (value, Value.TYPE_DATE), false);
        }
    }


    /**
     * Copies thirteen booleans plus Width and LineHeight from the given configuration;
     * ShowTopProjectsOnly and ShowInteractiveHandles are not part of this copy.
     */
    public void setDefaults (
        GanttConfiguration defaults
    ) {
        setBoolean ("ShowProjects", defaults.getShowProjects ());
        setBoolean ("ShowMilestones", defaults.getShowMilestones ());
        setBoolean ("ShowProcesses", defaults.getShowProcesses ());
        setBoolean ("ShowJobs", defaults.getShowJobs ());
        setBoolean ("ShowPlanned", defaults.getShowPlanned ());
        setBoolean ("ShowTracked", defaults.getShowTracked ());
        setBoolean ("ShowDates", defaults.getShowDates ());
        setBoolean ("ShowEmployees", defaults.getShowEmployees ());
        setBoolean ("ShowLinks", defaults.getShowLinks ());
        setBoolean ("ShowStates", defaults.getShowStates ());
        setBoolean ("SortDescriptive", defaults.getSortDescriptive ());
        setBoolean ("ShowAbsences", defaults.getShowAbsences ());
        setBoolean ("ShowCriticalPath", defaults.getShowCriticalPath ());
        setInteger ("Width", defaults.getWidth ());
        setInteger ("LineHeight", defaults.getLineHeight ());
    }


    @Override
    public int getWidth () {
        // E.g. a document without a Width field yields DEFAULT_WIDTH, 800.
        if (document.hasValue ("Width")) {
            return document.intValue ("Width");
        }

        return DEFAULT_WIDTH;
    }


    @Override
    public void setWidth (
        int width
    ) {
        setInteger ("Width", width);
    }


    @Override
    public int getLineHeight () {
        // A missing LineHeight field yields DEFAULT_LINE_HEIGHT, 12.
        if (document.hasValue ("LineHeight")) {
            return document.intValue ("LineHeight");
        }

        return DEFAULT_LINE_HEIGHT;
    }


    @Override
    public void setLineHeight (
        int lineHeight
    ) {
        setInteger ("LineHeight", lineHeight);
    }


    private void setBoolean(
        String field,
        boolean b
    ) {
        // Existing fields are updated in place; a missing field is added with a boolean Value, so
        // the first write also creates the field.
        if (document.hasValue (field)) {
            document.setValue (field, b);
        }
        else {
            document.addValue (field, new Value (b), false);
        }
    }


    private void setInteger (
        String field,
        int i
    ) {
        // Same update-or-add rule as setBoolean, for integer fields such as Width and LineHeight.
        if (document.hasValue (field)) {
            document.setValue (field, i);
        }
        else {
            document.addValue (field, new Value (i), false);
        }
    }


    @Override
    public double getEnlarge () {
        // Always the constant 1.2; the enlarge factor is not stored in the document and has no
        // setter here.
        return DEFAULT_ENLARGE;
    }


    @Override
    public boolean getShowProcesses () {
        // Processes are shown by default when the field is missing.
        if (document.hasValue ("ShowProcesses")) {
            return document.booleanValue ("ShowProcesses");
        }

        return true;
    }


    @Override
    public boolean getShowJobs () {
        if (document.hasValue ("ShowJobs")) {
            return document.booleanValue ("ShowJobs");
        }

        // default false
        return false;
    }


    @Override
    public boolean getShowProjects () {
        // Projects are shown by default when the field is missing.
        if (document.hasValue ("ShowProjects")) {
            return document.booleanValue ("ShowProjects");
        }

        return true;
    }


    @Override
    public boolean getShowMilestones () {
        if (document.hasValue ("ShowMilestones")) {
            return document.booleanValue ("ShowMilestones");
        }

        // default true
        return true;
    }


    @Override
    public boolean getShowPlanned () {
        if (document.hasValue ("ShowPlanned")) {
            return document.booleanValue ("ShowPlanned");
        }

        // Planned dates are shown by default when the field is missing.
        return true;
    }


    @Override
    public boolean getShowTracked () {
        if (document.hasValue ("ShowTracked")) {
            return document.booleanValue ("ShowTracked");
        }

        // default false
        return false;
    }


    @Override
    public boolean getShowDates () {
        if (document.hasValue ("ShowDates")) {
            return document.booleanValue ("ShowDates");
        }

        // default true
        return true;
    }


    @Override
    public boolean getShowEmployees () {
        if (document.hasValue ("ShowEmployees")) {
            return document.booleanValue ("ShowEmployees");
        }

        // default false
        return false;
    }


    @Override
    public boolean getShowLinks () {
        if (document.hasValue ("ShowLinks")) {
            return document.booleanValue ("ShowLinks");
        }

        // default true
        return true;
    }


    /**
     * Not copied by setDefaults, so it stays false until set explicitly or already present in the
     * document.
     */
    @Override
    public boolean getShowTopProjectsOnly () {
        if (document.hasValue ("ShowTopProjectsOnly")) {
            return document.booleanValue ("ShowTopProjectsOnly");
        }

        return false;
    }


    @Override
    public void setShowMilestones(boolean showMilestones) {
        setBoolean ("ShowMilestones", showMilestones);
    }


    @Override
    public void setShowProjects(boolean showProjects) {
        setBoolean ("ShowProjects", showProjects);
    }


    @Override
    public void setShowProcesses(boolean showProcesses) {
        setBoolean ("ShowProcesses", showProcesses);
    }


    @Override
    public void setShowJobs(boolean showJobs) {
        setBoolean ("ShowJobs", showJobs);
    }


    @Override
    public void setShowPlanned(boolean showPlanned) {
        setBoolean ("ShowPlanned", showPlanned);
    }


    @Override
    public void setShowTracked(boolean showTracked) {
        setBoolean ("ShowTracked", showTracked);
    }


    @Override
    public void setShowDates(boolean showDates) {
        setBoolean ("ShowDates", showDates);
    }


    @Override
    public void setShowEmployees(boolean showEmployees) {
        setBoolean ("ShowEmployees", showEmployees);
    }


    @Override
    public void setShowLinks(boolean showLinks) {
        setBoolean ("ShowLinks", showLinks);
    }


    @Override
    public void setShowTopProjectsOnly(boolean showTopProjectsOnly) {
        setBoolean ("ShowTopProjectsOnly", showTopProjectsOnly);
    }


    @Override
    public void markChanged (
        GanttRow ganttRow
    ) {
        // Rows are held only in memory and are not written to the document.
        changedRows.add (ganttRow);
    }


    @Override
    public Set<GanttRow> getChangedRows () {
        // A read-only view over the live set, so rows marked later appear in it while callers
        // cannot change it.
        return Collections.unmodifiableSet (changedRows);
    }


    @Override
    public boolean getShowStates() {
        if (document.hasValue ("ShowStates")) {
            return document.booleanValue ("ShowStates");
        }

        // default true
        return true;
    }


    @Override
    public void setShowStates(boolean showStates) {
        setBoolean ("ShowStates", showStates);
    }


    @Override
    public boolean getSortDescriptive() {
        if (document.hasValue ("SortDescriptive")) {
            return document.booleanValue ("SortDescriptive");
        }

        // default true
        return true;
    }


    /**
     * Writes the same field that getSortDescriptive reads, defaulting to true there when absent.
     */
    public void setSortDescriptive(boolean descriptive) {
        setBoolean ("SortDescriptive", descriptive);
    }


    @Override
    public boolean getShowAbsences() {
        if (document.hasValue ("ShowAbsences")) {
            return document.booleanValue ("ShowAbsences");
        }

        // default true
        return true;
    }


    @Override
    public void setShowAbsences(boolean showAbsences) {
        setBoolean ("ShowAbsences", showAbsences);
    }


    @Override
    public boolean getShowCriticalPath() {
        if (document.hasValue ("ShowCriticalPath")) {
            return document.booleanValue ("ShowCriticalPath");
        }

        // default false
        return false;
    }


    @Override
    public void setShowCriticalPath(boolean cp) {
        setBoolean ("ShowCriticalPath", cp);
    }

}
