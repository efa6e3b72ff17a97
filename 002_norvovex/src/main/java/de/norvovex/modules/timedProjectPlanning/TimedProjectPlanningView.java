/*
 * Builds a view that lists timed project planning documents in two grids, split by whether their
 * Calculated flag is false or true, with Reload, Save and Delete buttons above them. The
 * constructor first defines the view's fields and layout, then fills both lists by query, and only
 * then registers the view as its own action listener, so button clicks reach actionPerformed. Save
 * writes each planned row's document, Delete removes the selected rows of both grids, and Reload
 * refreshes every listed document. Delete and Reload both end by querying again through load,
 * which replaces both lists. Failures on single rows are gathered into a log that is shown once at
 * the end.
 */
package de.norvovex.modules.timedProjectPlanning;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UnknownRefException;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;

import java.awt.event.ActionEvent;

public class TimedProjectPlanningView extends View implements ExtendedActionListener {

    /**
     * Order matters here: install must create the PlannedCalculations and FinishedCalculations
     * values before load sets them, and the listener is attached last.
     */
    public TimedProjectPlanningView( Application application ) {
        super( application );

        install();
        load();

        setActionListener( this );
    }

    /**
     * Both list fields get identical settings: a full-width editor grid that accepts only
     * TimedProjectPlanning documents, takes its columns from the template, and hides the new,
     * remove, find, clipboard, report and invert tools, so the grid offers none of those list
     * actions.
     */
    private void install() {
        setCaption( Loc.name( "TimedProjectPlanning" ).toString( application ) );
        setIcon( "calendar_today" );
        setComponentSpacing( 10 );

        Document document = getDocument();
        document.addValue( "PlannedCalculations", new Value( ( byte ) 7 ), false );
        document.setProperty( "PlannedCalculations", "FullWidth", new Value( true ) );
        document.setProperty( "PlannedCalculations", "AllowedDocumentType", new Value( "TimedProjectPlanning" ) );
        document.setProperty( "PlannedCalculations", "ListStyle", new Value( "EditorGrid" ) );
        document.setProperty( "PlannedCalculations", "ColumnConfig", new Value( getColumnConfig( "PlannedCalculations" ) ) );
        document.setProperty( "PlannedCalculations", "ShowPaste", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowFind", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowNew", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowRemove", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowCut", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowCopy", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowClipboard", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowReport", new Value( false ) );
        document.setProperty( "PlannedCalculations", "ShowInvert", new Value( false ) );

        document.addValue( "FinishedCalculations", new Value( ( byte ) 7 ), false );
        document.setProperty( "FinishedCalculations", "FullWidth", new Value( true ) );
        document.setProperty( "FinishedCalculations", "AllowedDocumentType", new Value( "TimedProjectPlanning" ) );
        document.setProperty( "FinishedCalculations", "ListStyle", new Value( "EditorGrid" ) );
        document.setProperty( "FinishedCalculations", "ColumnConfig", new Value( getColumnConfig( "FinishedCalculations" ) ) );
        document.setProperty( "FinishedCalculations", "ShowPaste", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowFind", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowNew", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowRemove", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowCut", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowCopy", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowClipboard", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowReport", new Value( false ) );
        document.setProperty( "FinishedCalculations", "ShowInvert", new Value( false ) );


        addTable( "Buttons", new Geometry( 1, 1, 0, 0 ) );
        getTable( "Buttons" ).setComponentSpacing( 10 );
        addTable( "Fields", new Geometry( 1, 1, 0, 1 ) );
        getTable( "Fields" ).setComponentSpacing( 10 );

        // The text after actionEvent: in each button matches a command string tested in
        // actionPerformed: Reload, Save or Delete.
        addButton( new Geometry( 1, 1, 0, 0 ), null, "reload_i1_16.gif", "Reload",
                "actionEvent:Reload", "Buttons" );
        addButton( new Geometry( 1, 1, 1, 0 ), null, "save_i1_16.gif", "Save",
                "actionEvent:Save", "Buttons" );
        addButton( new Geometry( 1, 1, 2, 0 ), null, "delete_document_i1_16.gif", "Delete",
                "actionEvent:Delete", "Buttons" );

        addLabel( new Geometry( 1, 1, 0, 0 ), Loc.name( "PlannedCalculations" ), "Fields" );
        addField( new Geometry( 3, 1, 0, 1 ), "PlannedCalculations", "Fields" );

        addLabel( new Geometry( 1, 1, 0, 2 ), Loc.name( "FinishedCalculations" ), "Fields" );
        addField( new Geometry( 3, 1, 0, 3 ), "FinishedCalculations", "Fields" );

    }

    /**
     * The view, application and document are taken from the event source rather than from this
     * object's fields. A command other than the three known ones falls straight through to the
     * final redisplay.
     */
    public void actionPerformed( ActionEvent e ) throws Exception {
        View view = (View) e.getSource();
        Application application = view.getApplication();
        Document document = view.getDocument();

        String command = e.getActionCommand();
        if ( command.equals( "Reload" ) ) {
            reloadData();
        } else if ( command.equals( "Save" ) ) {
            // Save covers only the rows of the PlannedCalculations grid; a failure on one row is
            // logged and the loop goes on with the next row.
            MemoryLog log = new MemoryLog();
            ValueList values = document.collectionValue( "PlannedCalculations" );

            for ( Value link : values ) {
                Document doc = link.documentLinkValue().checkDocument();
                // When the application runs a gui5 interface and a view for this link is already
                // open, that view's document replaces the one from checkDocument, so the instance
                // being edited there is the one that gets saved.
                Gui5EnabledView rowView = application.gui5()
                        ? ( (Gui5Application) application ).getView( new Gui5Ref( link.documentLinkValue() ), false ) : null;
                if ( rowView != null ) {
                    // use the document instance held by the gui5 view
                    doc = rowView.getDocument();
                }
                // Rows for which no document instance is available are skipped.
                if ( doc != null ) {
                    try {
                        doc.save( false );
                    } catch ( DataNotFoundException ex ) {
                        log.log( LogLevel.ERROR, Phrase.notFound( doc ) );
                    } catch ( Exception ex ) {
                        log.log( ex );
                    }
                }
            }
            if ( !log.isEmpty() ) {
                showLog( log );
            }
        } else if ( command.equals( "Delete" ) ) {
            // The selections of both grids are merged into one list so that a single loop deletes
            // them all.
            ValueList values = document.collectionValue( "PlannedCalculations" ).getSelected( true );
            values.addAll( document.collectionValue( "FinishedCalculations" ).getSelected( true ) );
            MemoryLog log = new MemoryLog();
            for ( Value link : values ) {
                Document doc = null;
                try {
                    doc = application.load( link.documentLinkValue() );
                    doc.delete( "Shredder" );

                } catch ( AccessException ex ) {
                    // If load itself failed, doc is still null, so the message names the link
                    // instead of the document.
                    log.log( LogLevel.ERROR, Phrase.noAccessTo( doc == null ? link : doc ) );
                } catch ( DataNotFoundException ex ) {
                    log.log( LogLevel.ERROR, Phrase.notFound( doc == null ? link : doc ) );
                } catch ( Exception ex ) {
                    log.log( ex );
                }
            }
            if ( !log.isEmpty() ) {
                showLog( log );
            }
            // Reloading after the loop drops deleted rows from both grids, and it runs even when
            // some deletions failed.
            reloadData();
        }
        // Every command, including Save, ends with a full redisplay of the view.
        redisplay( true );

    }



    /**
     * Reloads each linked document from both grids, preferring the instance held by an open gui5
     * view so that the editor shows the fresh state, then reruns the queries through load.
     */
    private void reloadData() throws MalformedDocumentLinkException, ApplicationException, AccessException, UnknownRefException, DatastoreException {
        Document document = getDocument();
        ValueList values = document.collectionValue( "PlannedCalculations" );
        values.addAll( document.collectionValue( "FinishedCalculations" ) );

        for ( Value link : values ) {
            Document doc = link.documentLinkValue().checkDocument();
            Gui5EnabledView rowView = application.gui5()
                    ? ( (Gui5Application) application ).getView( new Gui5Ref( link.documentLinkValue() ), false ) : null;
            if ( rowView != null ) {
                // use the document instance held by the gui5 view
                doc = rowView.getDocument();
            }
            if ( doc != null ) {
                doc.reload();
            }
        }

        load();

    }

    /**
     * Two queries on TimedProjectPlanning split the documents by the Calculated flag: false goes
     * to PlannedCalculations and true goes to FinishedCalculations. Each setValue replaces the
     * field's previous list.
     */
    private void load() {
        Document document = getDocument();

        Query query = Query.create( false, "TimedProjectPlanning" );
        query.add( Query.exp( "Calculated", "=", new Value( false ) ) );
        ValueList planned = application.perform( query ).getCollection();

        document.setValue( "PlannedCalculations", planned );

        query = Query.create( false, "TimedProjectPlanning" );
        query.add( Query.exp( "Calculated", "=", new Value( true ) ) );
        ValueList finished = application.perform( query ).getCollection();

        document.setValue( "FinishedCalculations", finished );

    }

    /**
     * Reads the template property named ColumnConfig_ plus the field name, for example
     * ColumnConfig_PlannedCalculations for the planned grid.
     */
    private String getColumnConfig( String field ) {
        DocumentTemplate template = application.getTemplate( "TimedProjectPlanning" );
        return template.getProperty( "ColumnConfig_" + field ).stringValue();
    }



}
