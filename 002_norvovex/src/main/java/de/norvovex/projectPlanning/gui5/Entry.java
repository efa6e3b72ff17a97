/*
 * Abstract row view for one entry of the project planning list, backed by its document plus an
 * in-memory document holding computed fields such as start, end, predecessors, gantt periods and
 * planned time. Reads of start, end, planned and gantt go to hooks that subclasses or the owning
 * Gui5ProjectPlanning supply. Each write goes through setFieldValue, which wraps the change in an
 * undo step, skips unchanged values, lets beforeSet veto it, stores it and then reports it to
 * projectPlanning.afterSet. Visible fields and field names are limited to the columns that
 * projectPlanning shows.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.protocol.DropDownOptions;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.Entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Anzeige eines Eintrags in der Liste.
 *
 * Eintrag kann fixiert sein: Dann wird der Start-Termin unandhängig von den Predecessors nie
 * geändert.
 */
public abstract class Entry extends Gui5StandardView {


    /**
     * Prefix for Reference Address in Gui5 Browser (identifying Entries).
     */
    private static final String refPrefix = "PPEntry/";

    /**
     * Owning planning view; it supplies the undo manager, the column set, the sums over child
     * entries and the colour used when planned and estimated time differ.
     */
    private Gui5ProjectPlanning projectPlanning;
    private Entity entity;

    protected List<String> disabledFields = new ArrayList<>();


    /**
     * Static, so one value is shared by all entries: setFieldValue stores the current entry here
     * only when it is empty, and clears it again after afterSet.
     */
    protected static Entry setRoot = null;

    public Entry( Document document, Gui5ProjectPlanning projectPlanning ) {
        super( document );

        // The reference is the prefix followed by the document's link, so each browser address
        // names one entry.
        setRef( new Gui5Ref( refPrefix + document.createDocumentLink() ) );
        this.projectPlanning = projectPlanning;

        // Must be created before addSpecialFields, which writes every special value into this
        // document.
        setNonPersistentDocument( new Document( application ) ); // damit kein speichern auf die Disk erfolgt

        addSpecialFields();

        // Resets change tracking after the defaults are added, so isDirty only reports values
        // changed later.
        getNonPersistentDocument().setUnchanged();

        // Number is only editable when the planning sorts by number; planned is never editable
        // because getPlanned and updatePlanned derive it by summing child entries.
        if ( !projectPlanning.getNumberSorting() ) {
            disabledFields.add( "Number" );
        }
        disabledFields.add( "planned" );
    }


    /**
     * Subclasses may override this to add more fields; planned gets the subtype DURATION, and
     * start and end get captions.
     */
    protected void addSpecialFields() {
        final Document document = getDocument();
        addSpecialField( "type", new Value( document.getType() ));
        addSpecialField( "link", new Value( document ));
        addSpecialField( "start", new Value( Value.TYPE_DATE ), null, "Start");
        addSpecialField( "end", new Value( Value.TYPE_DATE ), null, "End");
        addSpecialField( "pre", ( byte )0);
        addSpecialField( "preIdx", ( byte )1);
        addSpecialField( "gantt", ( byte )0 );
        addSpecialField( "planned", ( byte )2, "DURATION" );
        addSpecialField( "duration", ( byte )1);
    }


    protected void addSpecialField( final String name, final byte type ) {
        addSpecialField( name, new Value( type ), null, null );
    }


    protected void addSpecialField( final String name, final byte type, final String subType ) {
        addSpecialField( name, new Value( type ), subType, null );
    }


    protected void addSpecialField( final String name, final Value value ) {
        addSpecialField( name, value, null, null );
    }


    /**
     * An existing value is replaced rather than added twice; a null subType or caption leaves any
     * earlier property of that field unchanged.
     */
    protected void addSpecialField( final String name, final Value value, final String subType, final String caption ) {
        final Document extra = getNonPersistentDocument();
        if ( !extra.hasValue( name ) ) {
            extra.addValue( name, value, false, false );
        } else {
            extra.setValue( name, value );
        }
        if ( subType != null ) {
            extra.setProperty( name, "SubType", subType );
        }
        if ( caption != null ) {
            extra.setProperty( name, "Caption", caption );
        }
    }


    protected void initializeSpecialField( String field, byte type ) {
        // empty
    }


    protected final void setEntity( Entity entity ) {
        this.entity = entity;
    }

    protected final Entity getEntity() {
        return entity;
    }


    protected abstract Value getStart();

    protected abstract void setStart( Value value );

    protected abstract Value getEnd();

    protected abstract void setEnd( Value value );

    protected abstract String getStartField();

    protected abstract String getEndField();


    /**
     * Lazy cache: a null value is replaced by the sum of the children's planned values, stored in
     * the in-memory document and coloured with force set, so any old background colour is reset
     * even when the sum matches.
     */
    protected Value getPlanned() {
        final Document npDoc = getNonPersistentDocument();
        Value value = npDoc.getValue( "planned" );
        if ( J.isNull( value ) ) {
            value = getProjectPlanning().sumChildren( getRef(), "planned" );
            npDoc.setValue( "planned", value );
            updatePlannedColor( true );
        }
        return value;
    }


    /**
     * Always recomputes the sum and ignores both flags; writing through setFieldValue means the
     * change gets an undo step and reaches afterSet.
     */
    protected void updatePlanned( boolean clearViewCache, boolean clearCache ) {
        final Value planned = getProjectPlanning().sumChildren( getRef(), "planned" );
        setFieldValue( "planned", planned );
        updatePlannedColor( false );
    }


    /**
     * Set planned color. If the sum is not equal to estimated time the background is colored. Otherwise, if color is reset
     * irregardless of planning the background is reset.
     * @param force true to reset color forcefully
     */
    protected void updatePlannedColor( boolean force ) {
        // A null colour turns the check off and nothing is sent. Example: planned 8 and estimated
        // 6 colour the field; planned 8 and estimated 8 with a colour still set send "" to clear
        // it; equal values with no colour and no force leave bgColor null, so nothing is sent.
        final Value color = getProjectPlanning().getPlanDiffColor();
        if ( !color.isNull() ) {
            final Value planned = getFieldValue( "planned" );
            final Value estimated = getFieldValue( "EstimatedTime" );
            DocumentField field = getDocumentField( "planned" );
            String bgColor = null;
            if ( ! J.equal( planned, estimated ) ) {
                // different
                bgColor = color.stringValue();
            } else {
                // equal OR reset. If no ProjectPlanning/diffTag is set the standard case is needed (different coloring turned off):
                if ( force || field.getProperty( "BackgroundColor" ) != null ) {
                    // forced or needs to be reset
                    bgColor = "";
                }
            }
            if ( bgColor != null ) {
                field.setProperty( "BackgroundColor", bgColor );
                // The new colour is added to the reply of the current transaction, so the client
                // repaints the planned cell for this ref.
                final Reply reply = ( (Gui5Application)application ).getCurrentTransaction();
                final com.cyteto.v20.gui.gui5.protocol.Value value = new com.cyteto.v20.gui.gui5.protocol.Value();
                value.name = "planned";
                value.editable = false;
                value.backgroundColor = bgColor;
                reply.getValues().addValue( getRef(), value );
            }
        }
    }


    protected Value getPlannings() {
        return new Value( Value.TYPE_STRING );
    }


    /**
     * Setzt den Start- und Endtermin, ohne dass dadurch Nachfolger auch verschoben werden.
     *
     * Zu verwenden, wenn denn Gantt Chart auf geplante Bänder geklickt wird.
     */
    public void setPlannedTime( DateTime start, DateTime end, double time ) {
        // empty
    }


    protected Value moveWithPlannings( String field, Value oldDate, Value newDate ) {
        return null;
    }

    protected void setAutoMove( boolean autoMove ) {
        // empty
    }


    /**
     * Computed fields are answered by their getters, not by the stored value; every other name
     * goes to the base view.
     */
    @Override
    public Value getFieldValue( String name ) {
        if ( name.equals( "start" ) ) {
            return getStart();
        }
        if ( name.equals( "end" ) ) {
            return getEnd();
        }
        if ( name.equals( "planned" ) ) {
            return getPlanned();
        }
        if ( name.equals( "gantt" ) ) {
            return getPlannings();
        }
        return super.getFieldValue( name );
    }


    @Override
    public void setFieldValue( String name, Value value ) {
        Value old;

        // Dropdowns are reloaded before the null check, so even a null value triggers the reload.
        reloadDropDowns( name );
        if ( value == null ) {
            return;
        }

        // The old value is copied before the write and later passed to afterSet; undo start and
        // end enclose every non-null call, even one that changes nothing.
        old = new Value( getFieldValue( name ) );
        projectPlanning.getUndo().start();

        // Values of type 3 skip the equality check and are always written.
        if ( ignoreEqualCheck( name, value ) || !old.equals( value ) ) {

            if ( beforeSet( name, value ) ) {

                if ( setRoot == null ) {
                    setRoot = this;
                }

                // The value is stored first; start and end are then also passed to the subclass
                // setters and the gantt periods are resent, while pre is handed to
                // projectPlanning.setPredecessor.
                super.setFieldValue( name, value );
                if ( name.equals( "start" ) ) {
                    setStart( value );
                    sendPeriods();

                } else if ( name.equals( "end" ) ) {
                    setEnd( value );
                    sendPeriods();

                } else if ( name.equals( "pre" ) ) {
                    projectPlanning.setPredecessor( this, value );

                }

                projectPlanning.afterSet( this, name, value, old );

                if ( setRoot != null ) {
                    setRoot = null;
                }
            }

        }

        projectPlanning.getUndo().end();
    }


    /**
     * Reloading/using drop down options for occupations depending on costCenter, employee depending on occupation
     * this happens when costCenter / occupation is changed.
     *
     * ignored for other entries than process/job entries
     * @param name name of field that is changed
     */
    private void reloadDropDowns( final String name ) {
        // Only process and job entries have dependent dropdowns; Employee reloads only when
        // suitable employees or the load abstract is in use.
        if ( this instanceof ProcessEntry || this instanceof JobEntry) {
            if ( name.equals( "CostCenter" ) ) {
                ( ( Gui5Application )application ).reloadDropdowns( this, "Occupation" );
            } else if ( name.equals( "Occupation" ) ) {
                if (getProjectPlanning().useSuitableEmployees() || getProjectPlanning().useLoadAbstract()) {
                    ( ( Gui5Application )application ).reloadDropdowns( this, "Employee" );
                }
            } else if ( name.equals( "Unit" ) ) {
                //restore occupation and employee
                ( ( Gui5Application )application ).reloadDropdowns( this, "Occupation" );
                ( ( Gui5Application )application ).reloadDropdowns( this, "Employee" );
            } else if ( name.equals( "Employee" ) ) {
                if (getProjectPlanning().useLoadAbstract()) {
                    ( ( Gui5Application )application ).reloadDropdowns( this, "Employee" );
                }
            }
        }
    }


    @Override
    public void performAction( Gui5Application application, String action, Gui5Ref ref, String fieldName, Map<String, Value> params, Reply reply ) {

        // Undo is suspended while the planned band is moved, so that move is not recorded; periods
        // are then resent and planned is recomputed.
        if ( "plannedTime".equals( action ) ) {
            projectPlanning.getUndo().suspend();
            setPlannedTime( GUI5.dateValue( params.get( "start" ) ), GUI5.dateValue( params.get( "end" ) ), params.get( "value" ).doubleValue() );
            projectPlanning.getUndo().resume();
            sendPeriods();
            updatePlanned( false, false );
        } else {
            super.performAction( application, action, ref, fieldName, params, reply );
        }

    }


    /**
     * Notifies entry that entry is reloaded in GUI and thus will lose all drop down option holder.
     *
     * Required here to update the list of visible resources
     */
    public void reloadEntry() {
        // Reloads dropdown options of every visible field, then resends the gantt periods;
        // redisplayEntry does exactly the same.
        Gui5Application gui5App =  (Gui5Application)application;
        for (String name:getFieldNames()){
            if (isFieldVisible( name)){
                gui5App.reloadDropdowns( this, name );
            }
        }
        sendPeriods();
    }

    /**
     * Notifies entry that entry is re-displayed in GUI and thus will lose all drop down option holder.
     *
     * Required here to update the list of visible dropdowns.
     */
    public void redisplayEntry() {
        Gui5Application gui5App =  (Gui5Application)application;
        for (String name:getFieldNames()){
            if (isFieldVisible( name)){
                gui5App.reloadDropdowns( this, name );
            }
        }
        sendPeriods();
    }



    protected void sendPeriods() {
        // A fresh timestamp string makes the gantt value differ from the last one, so the client
        // sees it as changed; the base setter is used so no undo step or afterSet runs. Two calls
        // within the same millisecond produce the same string.
        final String changed = "-" + System.currentTimeMillis();
        super.setFieldValue( "gantt", new Value( changed ) );
    }


    protected boolean beforeSet( String name, Value value ) {
        return true;
    }


    /**
     * Only the value's type decides; the field name is not used.
     */
    private boolean ignoreEqualCheck( String name, Value value ) {
        return value.getType() == 3;
    }


    public Gui5ProjectPlanning getProjectPlanning() {
        return projectPlanning;
    }


    @Override
    public DropDownOptions getDropDownOptions( final String name ) {
        return super.getDropDownOptions( name );
    }


    @Override
    public boolean isFieldEnabled( String name ) {
        // Checked in order: listed disabled fields, then start and end locked when Fixed is true,
        // then duration locked while planned is above zero (planned 4.0 locks it, 0 does not), and
        // last the base view's rule.
        if ( disabledFields.contains( name ) ) {
            return false;
        }

        if ( name.equals( "start" ) || name.equals( "end" ) ) {
            if (getFieldValue( "Fixed" ).booleanValue()) {
                return false;
            }
        }

        if ( name.equals( "duration" ) ) {
            // Reading planned here may trigger the lazy sum in getPlanned.
            if ( getFieldValue( "planned" ).doubleValue() > 0 ) {
                return false;
            }
        }

        return super.isFieldEnabled( name );
    }


    @Override
    public boolean isFieldVisible( String fieldName ) {
        return projectPlanning.hasColumn( fieldName );
    }


    public boolean showInTimeline() {
        return false;
    }


    public boolean isDirty( String name ) {
        return getFieldValue( name ).hasChanged();
    }

    @Override
    public Iterable<String> getFieldNames() {

        // link and type always come first, even without a column; the LinkedHashSet keeps this
        // order and drops duplicates from the base names.
        Iterable<String> all = super.getFieldNames();

        Set<String> names = new LinkedHashSet<>();
        names.add( "link" );
        names.add( "type" );

        for ( String name : all ) {
            if ( projectPlanning.hasColumn( name ) ) {
                names.add( name );
            }
        }

        return names;
    }


    /**
     * Always false, whatever was edited.
     */
    public boolean hasChanged() {
        return false;
    }
}
