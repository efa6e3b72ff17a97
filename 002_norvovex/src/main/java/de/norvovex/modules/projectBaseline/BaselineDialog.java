/*
 * Shows an input form for a manual project baseline and, once the input passes its checks, hands
 * it to the Baseline constructor. The constructor fills a form Document with state, version,
 * description and valid-from fields. It also proposes the next version number from the project's
 * existing Baseline. The PlanProjects list read at that point is kept in a field, so that the OK
 * handler can reject a version already in use and test the required fields in order. On success
 * the handler builds the baseline and shows the project's Baseline document.
 */
package de.norvovex.modules.projectBaseline;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

public class BaselineDialog {

    /**
     * Source project, kept for the OK handler, which passes it to Baseline and reloads it
     * afterwards.
     */
    private Document project = null;
    /**
     * PlanProjects of the project's Baseline, as read when the dialog opened; it stays null when
     * the project has no Baseline or loading failed, and then no version can clash.
     */
    private ValueList planProjects = null;


    public BaselineDialog( Application application, Document sourceDocument ) {
        // Only projects get a dialog; for null or any other type nothing is shown.
        if ( ( sourceDocument != null ) && ( sourceDocument.getType( ).equals( "Project" ) ) ) {
            project = sourceDocument;
            Document dialogDocument = new Document( application );
            try {
                dialogDocument.addValue( "BaselineState", new Value( Value.TYPE_STRING ), false );
                dialogDocument.setProperty( "BaselineState", "Type", "STRING" );
                // BaselineState offers its values from the BaselineState collection, and Version
                // and BaselineDescription are limited by their Size properties.
                dialogDocument.setProperty( "BaselineState", "Collection", "BaselineState" );
                dialogDocument.addValue( "Version", new Value( Value.TYPE_STRING ), false );
                dialogDocument.setProperty( "Version", "Type", "STRING" );
                dialogDocument.setProperty( "Version", "Size", "50" );
                dialogDocument.addValue( "BaselineDescription", new Value( Value.TYPE_STRING ), false );
                dialogDocument.setProperty( "BaselineDescription", "Type", "STRING" );
                dialogDocument.setProperty( "BaselineDescription", "Size", "100" );
                dialogDocument.setProperty( "BaselineDescription", "Caption", "Description" );
                dialogDocument.addValue( "ValidFrom", new Value( Value.TYPE_DATE ), false );
                dialogDocument.setProperty( "ValidFrom", "Type", "DATE" );
                DateTime today = application.getLocalTime( ).today( );
                // ValidFrom defaults to today.
                dialogDocument.setValue( "ValidFrom", today );

                Document baseline = null;
                // The proposed version follows the same rule as storeBaseline, existing snapshots
                // plus one, so a Baseline listing three PlanProjects proposes 4.
                if ( ( project != null ) && ( !project.getValue( "CreatedBaseline" ).isNull( ) ) ) {
                    try {
                        baseline = application.load( project.documentLinkValue( "CreatedBaseline" ) );
                    } catch ( DataNotFoundException e ) {
                        application.log( e );
                    }
                    // If loading fails, baseline stays null and version 1 is proposed.
                    if ( baseline != null ) {
                        planProjects = baseline.collectionValue( "PlanProjects" );
                        dialogDocument.setValue( "Version", planProjects.size( ) + 1 );
                    } else {
                        dialogDocument.setValue( "Version", "1" );
                    }
                } else {
                    dialogDocument.setValue( "Version", "1" );
                }

            } catch ( DuplicateValueException ex ) {
            }
            String dialogName = application.getCaption( "Document", "Baseline Dialog" );
            // The listener runs for each dialog action; only OK is handled, and any other command
            // closes the view without a baseline.
            application.show( new SimpleInputDialog( dialogName, dialogDocument, new ExtendedActionListener( ) {
                @Override
                public void actionPerformed( ActionEvent actionEvent ) throws Exception {
                    View view = (View) actionEvent.getSource( );
                    Document dialogData = view.getDocument( );
                    Application application = dialogData.getApplication( );
                    if ( actionEvent.getActionCommand( ).equals( "OK" ) ) {
                        ValueList versionNumberList = new ValueList( );
                        if ( planProjects != null ) {
                            // Collects the BaselineVersion of every existing PlanProject by
                            // loading each one; a failed load throws out of the handler.
                            for ( int i = 0; i < planProjects.size( ); i++ ) {
                                DocumentLink planProjectLink = planProjects.get( i ).documentLinkValue( );
                                Document planProject = application.load( planProjectLink );
                                versionNumberList.add( planProject.getValue( "BaselineVersion" ) );
                            }
                        }
                        // The duplicate test runs before the empty-field tests, and only the first
                        // failing check is shown; the view stays open so the input can be
                        // corrected.
                        if ( versionNumberList.contains( dialogData.getValue( "Version" ) ) ) {
                            String message = application.getCaption( "Baseline", "This version is already exists" );
                            view.showDialog( new ViewDialog( (byte) 2, message, null ) );
                        } else if ( dialogData.getValue( "BaselineState" ).isNull( ) ) {
                            String message = application.getCaption( "Condition", "Field must not be empty" );
                            String messageField = application.getCaption( "Document", "BaselineState" );
                            view.showDialog( new ViewDialog( (byte) 2, message + ": " + messageField, null ) );
                        } else if ( dialogData.getValue( "BaselineDescription" ).isNull( ) ) {
                            String message = application.getCaption( "Condition", "Field must not be empty" );
                            String messageField = application.getCaption( "Document", "Description" );
                            view.showDialog( new ViewDialog( (byte) 2, message + ": " + messageField, null ) );
                        } else if ( dialogData.getValue( "Version" ).isNull( ) ) {
                            String message = application.getCaption( "Condition", "Field must not be empty" );
                            String messageField = application.getCaption( "Document", "Version" );
                            view.showDialog( new ViewDialog( (byte) 2, message + ": " + messageField, null ) );
                        } else if ( dialogData.getValue( "ValidFrom" ).isNull( ) ) {
                            String message = application.getCaption( "Condition", "Field must not be empty" );
                            String messageField = application.getCaption( "Document", "ValidFrom" );
                            view.showDialog( new ViewDialog( (byte) 2, message + ": " + messageField, null ) );
                        } else {
                            // dialogData holds Version rather than BaselineVersion and has no
                            // BaselineOffer; createSnapshot falls back to Version for it.
                            new Baseline( application, project, dialogData );
                            application.close( view );
                            // The reload picks up the CreatedBaseline link that
                            // addDocumentBaseline may have just stored, so a first baseline can be
                            // shown as well.
                            project.reload( );

                            // The Baseline is shown only when the project now links one.
                            if ( project.hasValue( "CreatedBaseline" ) && !project.getValue( "CreatedBaseline" ).isNull( ) ) {
                                application.show( project.followLink( "CreatedBaseline" ) );
                            }
                        }
                    } else {
                        application.close( view );
                    }
                }
            } ) );
        }
    }
}
