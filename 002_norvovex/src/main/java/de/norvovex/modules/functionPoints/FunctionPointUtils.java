/*
 * Offers two project tools: a dialog that searches a project's jobs by status and function-point
 * criteria, and a chart of summed function points per project and subproject. findJobs fills a
 * scratch dialog document with default criteria, lays out one label and one input per criterion,
 * and on Start filters the project's jobs and shows the matches as a collection.
 * showFunctionPointsChart must register the result template (createTemplate) before
 * calculateFunctionPoints creates documents of that type. calculateFunctionPoints then walks the
 * project tree and adds one result document per project, and these results are rendered through a
 * report definition. The chartDocumentType constant ties the template, the result documents and
 * the report definition lookup together.
 */
package de.norvovex.modules.functionPoints;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.definition.BasicReportDefinition;
import com.cyteto.v20.report.selection.ReportResult;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Vector;

/**
 * This class contains methods for searching function point jobs and rendering the function points chart.
 *
 */

public class FunctionPointUtils {


    /**
     * One name used as the result document type, the session template type, the key of the stored
     * report definition and the name of the fallback report definition, so all four stay in step.
     */
    private final static String chartDocumentType = "FunctionPointSum";



    /**
     * Builds and shows the job-search dialog for the given project; the search itself runs later,
     * in the action listener, when the user presses Start.
     */
    public static void findJobs( final Document projectDoc ) {

        // Without a project there is no application to build the dialog with, so nothing is shown.
        if ( projectDoc == null ) {
            return;
        }

        final Application application = projectDoc.getApplication();

        // A scratch document that is never stored; it only holds the criteria the dialog edits,
        // and the Start handler reads them back through view.getDocument().
        final Document dialogDoc = new DocumentImpl( application );

        // Prefills the project field with the given project; the Query property names the query
        // ("Projects") attached to this link field.
        dialogDoc.addValue( "Project", new Value( new DocumentLink( projectDoc ), Value.TYPE_DOCUMENT_LINK ), false );
        dialogDoc.setProperty( "Project", "Query", new Value( "Projects" ) );

        dialogDoc.addValue( "Employee", new Value( "", Value.TYPE_DOCUMENT_LINK ), false );
        dialogDoc.setProperty( "Employee", "Query", new Value( "AllEmployees" ) );

        // Criteria come in paired flags (Visible/Invisible, Started/NotStarted and so on); with
        // both flags of a pair set, that pair lets every job through.
        dialogDoc.addValue( "Visible", new Value( true, (byte) 3 ), false );
        dialogDoc.addValue( "Invisible", new Value( true, (byte) 3 ), false );

        dialogDoc.addValue( "Started", new Value( true, (byte) 3 ), false );
        dialogDoc.addValue( "NotStarted", new Value( true, (byte) 3 ), false );

        // Closed jobs are off by default and open jobs on, and likewise obsolete function points
        // are off and non-obsolete ones on.
        dialogDoc.addValue( "Closed", new Value( false, (byte) 3 ), false );
        dialogDoc.addValue( "NotClosed", new Value( true, (byte) 3 ), false );

        dialogDoc.addValue( "Obsolete", new Value( false, (byte) 3 ), false );
        dialogDoc.addValue( "NotObsolete", new Value( true, (byte) 3 ), false );

        dialogDoc.addValue( "Completion Min", new Value( 0.0, Value.TYPE_DOUBLE ), false );
        dialogDoc.addValue( "Completion Max", new Value( 100.0, Value.TYPE_DOUBLE ), false );

        dialogDoc.addValue( "WithFP", new Value( true, (byte) 3 ), false );
        dialogDoc.addValue( "WithoutFP", new Value( true, (byte) 3 ), false );

        dialogDoc.addValue( "WithSupportFP", new Value( true, (byte) 3 ), false );

        dialogDoc.addValue( "Description", new Value( "", Value.TYPE_STRING ), false );

        // The date starts empty, so the time-bit check in the Start handler is skipped unless the
        // user enters a date.
        dialogDoc.addValue( "InProgressSince", new Value( Value.TYPE_DATE ), false );

        dialogDoc.addValue( "Prerequisite", new Value( Value.TYPE_DOCUMENT_LINK ), false );
        dialogDoc.setProperty( "Prerequisite", "Query", new Value( "Projects" ) );


        // The view is bound to dialogDoc, and each input component below carries the name of a
        // dialog field.
        final View view = application.getViewManager().createView();

        view.setDocument( dialogDoc );
        view.setName( application.getCaption( "FunctionPoints", "Search for jobs within project" ) );
        view.setCaption( application.getCaption( "FunctionPoints", "Search for jobs within project" ) );

        final Color shaded2 = application.getSystemProperty( "Shaded2" ).colorValue();

        // Layout: the title spans three columns on row 0, and each criterion then takes one row
        // with its label in column 0 and its input in column 2; the double row++ leaves an empty
        // row as spacing.
        int row = 0;
        ViewComponent c = view.createViewComponent( (byte) 1, "Title", 0, row, 3, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "Please enter project name" ) );
        c.setBackgroundColor( shaded2 );


        row++;
        row++;
        c = view.createViewComponent( (byte) 1, "Project_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Document", "Project" ) );
        c = view.createViewComponent( (byte) 3, "Project", 2, row, 1, 1 );


        row++;
        c = view.createViewComponent( (byte) 1, "Employee_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Document", "Employee" ) );
        c = view.createViewComponent( (byte) 3, "Employee", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "Visible_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "Visible" ) );
        c = view.createViewComponent( (byte) 3, "Visible", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "Invisible_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "Invisible" ) );
        c = view.createViewComponent( (byte) 3, "Invisible", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "Started_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "Started" ) );
        c = view.createViewComponent( (byte) 3, "Started", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "NotStarted_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "NotStarted" ) );
        c = view.createViewComponent( (byte) 3, "NotStarted", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "Closed_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "Closed" ) );
        c = view.createViewComponent( (byte) 3, "Closed", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "NotClosed_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "NotClosed" ) );
        c = view.createViewComponent( (byte) 3, "NotClosed", 2, row, 1, 1 );


        row++;
        c = view.createViewComponent( (byte) 1, "Obsolete_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "Obsolete" ) );
        c = view.createViewComponent( (byte) 3, "Obsolete", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "NotObsolete_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "NotObsolete" ) );
        c = view.createViewComponent( (byte) 3, "NotObsolete", 2, row, 1, 1 );


        row++;
        c = view.createViewComponent( (byte) 1, "CompletionMin_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "CompletionMin" ) );
        c = view.createViewComponent( (byte) 3, "CompletionMin", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "Completion Max_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "CompletionMax" ) );
        c = view.createViewComponent( (byte) 3, "CompletionMax", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "WithFP_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "WithFP" ) );
        c = view.createViewComponent( (byte) 3, "WithFP", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "WithoutFP_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "WithoutFP" ) );
        c = view.createViewComponent( (byte) 3, "WithoutFP", 2, row, 1, 1 );


        row++;
        c = view.createViewComponent( (byte) 1, "WithSupportFP_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "WithSupportFP" ) );
        c = view.createViewComponent( (byte) 3, "WithSupportFP", 2, row, 1, 1 );


        row++;
        c = view.createViewComponent( (byte) 1, "Description_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Document", "Description" ) );
        c = view.createViewComponent( (byte) 3, "Description", 2, row, 1, 1 );


        row++;
        c = view.createViewComponent( (byte) 1, "InProgressSince_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "InProgressSince" ) );
        c = view.createViewComponent( (byte) 3, "InProgressSince", 2, row, 1, 1 );

        row++;
        c = view.createViewComponent( (byte) 1, "Prerequisite_Label", 0, row, 1, 1 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "FunctionPoints", "Prerequisite" ) );
        c = view.createViewComponent( (byte) 3, "Prerequisite", 2, row, 1, 1 );


        row++;
        row++;

        // The listener below compares the action command with "Start" and "Cancel", matching these
        // two button actions; renaming one side means renaming the other.
        c = view.createViewComponent( (byte) 2, "Button_Start", 0, row, 1, 3 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Application", "Start" ) );
        ( (ButtonComponent) c ).setOnAction( "actionEvent:Start" );
        ( (LabelComponent) c ).setImage( "ok_b1_green_22.gif" );

        c = view.createViewComponent( (byte) 2, "Button_Cancel", 2, row, 1, 3 );
        ( (LabelComponent) c ).setCaption( application.getCaption( "Application", "Cancel" ) );
        ( (ButtonComponent) c ).setOnAction( "actionEvent:Cancel" );
        ( (LabelComponent) c ).setImage( "cancel_b1_red_22.gif" );


        // The view is shown first and the listener is attached afterwards, so button events are
        // handled only once setActionListener has run.
        application.show( view );

        view.setActionListener( new ExtendedActionListener() {

            // Handles the two dialog buttons: Cancel closes the view, and Start runs the search
            // and opens the matching jobs in a new collection view; any other command is ignored.
            public void actionPerformed( final ActionEvent e ) throws Exception {

                // Takes the view and the application from the event source, not from the enclosing
                // method, and reads the criteria from the view's current document.
                final View view = (View) e.getSource();
                final Application application = view.getApplication();

                if ( e.getActionCommand().equals( "Cancel" ) ) {
                    application.close( view );
                } else if ( e.getActionCommand().equals( "Start" ) ) {

                    final Document dialogDoc = view.getDocument();
                    Document projectDoc = null;

                    // The user may have cleared the project field; a warning dialog is shown and
                    // the dialog stays open so the choice can be fixed.
                    if ( dialogDoc.getValue( "Project" ).isNull() ) {

                        final LocalizedString message = new LocalizedString( "Warning", "Please select a project" );
                        view.showDialog( new ViewDialog( (byte) 1, message.toString( application ), null ) );

                        return;
                    }

                    final DocumentLink projectLink = dialogDoc.documentLinkValue( "Project" );

                    // Access control is switched off on the link before the fetch, and the empty
                    // AccessException handler relies on this.
                    projectLink.setAccessControl( false );

                    // If the fetch throws a DatastoreException, the error is logged and projectDoc
                    // stays null as it is handed to Project.
                    try {
                        projectDoc = application.getDocument( projectLink );
                    } catch ( AccessException ex ) {
                        // Cannot happen
                    } catch ( DatastoreException ex ) {
                        application.log( ex );
                    }


                    final Project projectUtil = new Project( projectDoc );
                    // Only criteria the user actually filled in are added here, so an empty
                    // Employee or Description field does not narrow the job list.
                    final Vector queryExpressions = new Vector();




                    final Query query = new Query();
                    query.setDocumentType( "Job" );


                    if ( !dialogDoc.getValue( "Employee" ).isNull() ) {
                        // The Employee and Description expressions use different comparison codes
                        // (0 and 8) and are passed down to getActualOfType as extra filters.
                        final QueryExpression qe = new QueryExpression( "Employee", (byte) 0, dialogDoc.getValue( "Employee" ) );
                        queryExpressions.addElement( qe );
                    }

                    if ( !dialogDoc.getValue( "Description" ).isNull() ) {
                        final QueryExpression qe = new QueryExpression( "Description", (byte) 8, dialogDoc.getValue( "Description" ) );
                        queryExpressions.addElement( qe );
                    }


                    // The datastore-side selection: jobs of the chosen project, narrowed by the
                    // Employee and Description expressions; every other criterion is checked in
                    // memory below.
                    final CollectionDocument jobsFound = projectUtil.getActualOfType( true, true, "Job", new Vector(), queryExpressions );


                    final CollectionDocument relevantJobs = new CollectionDocumentImpl( application );

                    // Each check below adds the job on its own, so the result is the union of all
                    // matching criteria, not their intersection. With the defaults both Visible
                    // and Invisible are set, and every job either has
                    // AutomatedReleaseForTimeTracker or does not, so every found job is added by
                    // the first two checks alone.
                    for ( int jobIndex = 0; jobIndex < jobsFound.getDocumentCount(); jobIndex++ ) {
                        final Document jobDoc = jobsFound.getDocument( jobIndex );

                        if ( dialogDoc.booleanValue( "Visible" ) && jobDoc.booleanValue( "AutomatedReleaseForTimeTracker" ) ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        if ( dialogDoc.booleanValue( "Invisible" ) && !jobDoc.booleanValue( "AutomatedReleaseForTimeTracker" ) ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        // Started means ActualTime above 0 and NotStarted means exactly 0; a job
                        // with a negative ActualTime matches neither flag.
                        if ( dialogDoc.booleanValue( "Started" ) && jobDoc.doubleValue( "ActualTime" ) > 0 ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        if ( dialogDoc.booleanValue( "NotStarted" ) && jobDoc.doubleValue( "ActualTime" ) == 0 ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }


                        // A job counts as closed when its Closed value is non-null, whatever that
                        // value holds.
                        if ( dialogDoc.booleanValue( "Closed" ) && !jobDoc.getValue( "Closed" ).isNull() ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        if ( dialogDoc.booleanValue( "NotClosed" ) && jobDoc.getValue( "Closed" ).isNull() ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        DocumentLink functionPointLink = null;
                        Document functionPointDoc = null;

                        // The FP link is followed only when the field exists and is non-null; a
                        // failed fetch is logged and leaves functionPointDoc null, so that job is
                        // then treated as having no function points.
                        if ( jobDoc.hasValue( "FP" ) && !jobDoc.getValue( "FP" ).isNull() ) {

                            functionPointLink = jobDoc.documentLinkValue( "FP" );

                            functionPointLink.setAccessControl( false );

                            try {
                                functionPointDoc = application.getDocument( functionPointLink );
                            } catch ( AccessException ex ) {
                                // Cannot happen
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                        }


                        // WithFP and WithoutFP look at whether the linked document could be
                        // loaded, not just whether the link field is set.
                        if ( dialogDoc.booleanValue( "WithFP" ) && functionPointDoc != null ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        if ( dialogDoc.booleanValue( "WithoutFP" ) && functionPointDoc == null ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }





                        // The obsolete flags are read from the loaded function-point document, so
                        // jobs without one never match Obsolete or NotObsolete through this pair
                        // of checks.
                        if ( dialogDoc.booleanValue( "Obsolete" ) && functionPointDoc != null && functionPointDoc.booleanValue( "IsObsolete" ) ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        if ( dialogDoc.booleanValue( "NotObsolete" ) && functionPointDoc != null && !functionPointDoc.booleanValue( "IsObsolete" ) ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }


                        // The support function-point link is handled like FP: fetched without
                        // access control, and left null when it is missing or fails to load.
                        DocumentLink supportFunctionPointLink = null;
                        Document supportFunctionPointDoc = null;



                        if ( jobDoc.hasValue( "SupportFunctionPoints" ) && !jobDoc.getValue( "SupportFunctionPoints" ).isNull() ) {

                            supportFunctionPointLink = jobDoc.documentLinkValue( "SupportFunctionPoints" );

                            supportFunctionPointLink.setAccessControl( false );

                            try {
                                supportFunctionPointDoc = application.getDocument( supportFunctionPointLink );
                            } catch ( AccessException ex ) {
                                // Cannot happen
                            } catch ( DatastoreException ex ) {
                                application.log( ex );
                            }
                        }


                        if ( dialogDoc.booleanValue( "WithSupportFP" ) && supportFunctionPointDoc != null ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        // The same Obsolete and NotObsolete flags are applied a second time, here
                        // to the support document, so a job can be added through either of its
                        // function-point documents.
                        if ( dialogDoc.booleanValue( "Obsolete" ) && supportFunctionPointDoc != null && supportFunctionPointDoc.booleanValue( "IsObsolete" ) ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }

                        if ( dialogDoc.booleanValue( "NotObsolete" ) && supportFunctionPointDoc != null && !supportFunctionPointDoc.booleanValue( "IsObsolete" ) ) {
                            relevantJobs.addDocument( jobDoc, (byte) 1 );
                        }




                        // Runs only when a date is entered, and then issues one extra query per
                        // found job, so with many jobs this step makes many datastore round trips.
                        if ( !dialogDoc.getValue( "InProgressSince" ).isNull() ) {
                            final Query ttQuery = new Query();
                            ttQuery.setAccessControl( false );

                            ttQuery.setDocumentType( DocumentType.TIME_BIT );

                            // Selects the time bits whose Job link points at the current job, with
                            // access control disabled on the query.
                            ttQuery.add( Query.exp( "Job", "=", new Value( jobDoc.createDocumentLink() ) ) );

                            // Names Date as a required field of the query, which is the only field
                            // the loop below reads from each time bit.
                            ttQuery.setSpecialProperty( "SQL_FieldRequired_1", new Value( "Date" ) );

                            final CollectionDocument tts = application.performQuery( ttQuery );

                            // A job with no time bits at all is never added by this criterion.
                            if ( tts.getDocumentCount() == 0 ) {

                                // Without time bits the job has not been in progress since the date.

                            } else {

                                final DateTime sinceDate = dialogDoc.dateValue( "InProgressSince" );

                                boolean isRelevant = false;

                                for ( int ttIndex = 0; ttIndex < tts.getDocumentCount(); ttIndex++ ) {
                                    final Document ttDoc = tts.getDocument( ttIndex );

                                    // A compare result of 0 or more means the time bit's date is
                                    // on or after the entered date; a single such bit is enough,
                                    // e.g. with a since-date in March, bits in January and April
                                    // make the job relevant.
                                    if ( ttDoc.getValue( "Date" ).dateValue().compare( sinceDate ) >= 0 ) {
                                        isRelevant = true;
                                    }
                                }

                                if ( isRelevant ) {
                                    relevantJobs.addDocument( jobDoc, (byte) 1 );
                                }
                            }

                        }


                    }

                    // Shows the union built above; an empty collection is still shown when no job
                    // matched.
                    application.show( relevantJobs );
                }
            }
        } );
    }


    /**
     * Shows the function points chart for the project.
     *
     * @param projectDoc the project whose function points are shown
     */

    public static void showFunctionPointsChart( final Document projectDoc ) {

        // Returns quietly when there is no project, the same as findJobs.
        if ( projectDoc == null ) {
            return;
        }

        final Application application = projectDoc.getApplication();

        // Do the calculation

        final CollectionDocument results = new CollectionDocumentImpl( application );

        // Must run before calculateFunctionPoints, which creates documents of type
        // chartDocumentType and expects a template for that type to be registered.
        createTemplate( application, chartDocumentType );

        // Fills results with one summary document for this project, followed by the summaries of
        // its subprojects.
        calculateFunctionPoints( projectDoc, results );

        // Find the report definition

        Document reportDefinitionDocument = null;

        try {
            // Looks up a stored report definition in Reports whose Report key equals
            // chartDocumentType; if none is found, the DataNotFoundException is logged and the
            // default below is kept.
            final DocumentLink defiLink = new DocumentLink( "Reports", "Report", new Value( chartDocumentType ) );
            defiLink.setAccessControl( false );
            reportDefinitionDocument = application.getDocument( defiLink );
        } catch ( DataNotFoundException ex ) {
            application.log( ex.toString() );
        } catch ( AccessException ex ) {
            // Can not happen
        }

        // Default definition, built from the name alone; it is replaced only when a stored
        // definition document was found.
        BasicReportDefinition reportDefinition = new BasicReportDefinition( chartDocumentType, application );

        if ( reportDefinitionDocument != null ) {

            reportDefinition = new BasicReportDefinition( reportDefinitionDocument );

        }


        // Copy the template

        if ( results.getDocumentCount() > 0 ) {
            // All result documents share one type, so the template of the first one serves for the
            // whole report; with no results the definition keeps its own template.
            final Document example = results.getDocument( 0 );

            DocumentTemplate template = example.getTemplate();

            // When the result document carries no template, a chart template is derived from the
            // document itself.
            if ( template == null ) {
                template = AbstractReportBasedChart.createChartTemplate( example );
            }

            reportDefinition.setTemplate( template );

        }


        // Do the rendering

        final String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );


        // getDownloadableDirectories returns a pair: index 0 is the directory the report is
        // written to, and index 1 is the matching download location handed on to Report.perform.
        final String outputDirectory = fileNames[ 0 ];
        final String downloadDirectory = fileNames[ 1 ];


        try {


            // Renders the collection with OutputFormat.VIEW and shows the resulting view; parse,
            // application and IO failures all go to application.handleException in the same way.
            final ReportResult result = Report.perform( reportDefinition, results, OutputFormat.VIEW, outputDirectory, downloadDirectory, null );

            application.showView( result.getView() );


        } catch ( ParseException ex ) {
            application.handleException( ex );
        } catch ( ApplicationException ex ) {
            application.handleException( ex );
        } catch ( IOException ex ) {
            application.handleException( ex );
        }

    }


    /**
     * Adds one chartDocumentType document for projectDoc to results, summing the MKII values of
     * the function-point documents of its direct jobs, then recurses into each subproject, so
     * results end up in parent-before-children order.
     */
    private static void calculateFunctionPoints( final Document projectDoc, final CollectionDocument results )
    {

        // The recursion also passes through here, so a null subproject is skipped without adding
        // anything.
        if ( projectDoc == null ) {
            return;
        }

        final Application application = projectDoc.getApplication();

        final Project projectUtil = new Project( projectDoc );

        final CollectionDocument directJobs = projectUtil.getJobs( false, false );


        // Created as a fresh document that is only added to the in-memory results. The sums below
        // add to each field's current value, so they start from the 0.0 defaults that
        // createTemplate declares.
        final Document resultDoc = application.createDocument( chartDocumentType );


        // Project is the key field of the result template and identifies which project each chart
        // entry belongs to.
        resultDoc.setValue( "Project", new DocumentLink( projectDoc ) );

        for ( int jobIndex = 0; jobIndex < directJobs.getDocumentCount(); jobIndex++ ) {

            final Document jobDoc = directJobs.getDocument( jobIndex );

            // Jobs without a usable FP link add nothing, not even to MKII.
            if ( !jobDoc.hasValue( "FP" ) || jobDoc.getValue( "FP" ).isNull() ) {
                continue;
            }


            final DocumentLink fpLink = jobDoc.documentLinkValue( "FP" );

            Document fpDoc = null;

            // As in findJobs, access control is disabled, and a DatastoreException is only logged,
            // which leaves fpDoc null and skips the job.
            fpLink.setAccessControl( false );

            try {
                fpDoc = application.getDocument( fpLink );
            } catch ( AccessException ex ) {
                // Cannot happen
            } catch ( DatastoreException ex ) {
                application.log( ex );
            }

            if ( fpDoc != null ) {

                double mkii = fpDoc.doubleValue( "MKII" );

                // MKII collects the function points of every job with a loaded FP document, closed
                // or not.
                resultDoc.setValue( "MKII", resultDoc.doubleValue( "MKII" ) + mkii );

                // Closed jobs count in full as completed. Open jobs with a State count in
                // proportion to it, and open jobs without a State add only to MKII.
                if ( !jobDoc.getValue( "Closed" ).isNull() ) {

                    resultDoc.setValue( "MKIICompleted", resultDoc.doubleValue( "MKIICompleted" ) + mkii );

                } else if ( !jobDoc.getValue( "State" ).isNull() ) {

                    double state = jobDoc.doubleValue( "State" );

                    // State is read as a percentage: MKII 40 at State 25 adds 40 * 25 / 100 = 10
                    // to MKIIEstimated.
                    resultDoc.setValue( "MKIIEstimated", resultDoc.doubleValue( "MKIIEstimated" ) + ( ( mkii * state ) / 100 ) );

                }

                // Recomputed after each job, so the final value is completed plus estimated; e.g.
                // a closed job with 30 and an open one with 20 at State 50 give MKII 50, completed
                // 30, estimated 10 and total 40.
                resultDoc.setValue( "MKIITotal", resultDoc.doubleValue( "MKIICompleted" ) + resultDoc.doubleValue( "MKIIEstimated" ) );
            }
        }


        // Added before the subprojects are visited, so each project's entry precedes those of its
        // subprojects.
        results.addDocument( resultDoc );


        // Run through all sub projects

        final CollectionDocument subprojects = projectUtil.getSubprojects( false, false );

        // Each subproject gets its own document summed from its own direct jobs; subproject values
        // are not rolled up into the parent's document.
        for ( int subprojectIndex = 0; subprojectIndex < subprojects.getDocumentCount(); subprojectIndex++ ) {

            final Document subprojectDoc = subprojects.getDocument( subprojectIndex );

            calculateFunctionPoints( subprojectDoc, results );
        }

    }


    /**
     * Registers, for this session, a chart template describing the result documents of the given
     * type, but only when the application does not already know a template of that type.
     */
    private static void createTemplate( final Application application, final String outputType ) {

        // The check makes repeated chart calls cheap: the template is built once and later calls
        // find it.
        if ( application.getTemplate( outputType ) == null ) {

            try {

                final DocumentHelper dh = new DocumentHelper();

                dh.put( "DocumentType=" + outputType );

                // Project is the only key field; the four MKII fields are floats with two
                // decimals, unit % and a starting value of 0.0, which the summing in
                // calculateFunctionPoints depends on.
                dh.put( "FieldName=Project IsKey=1 Type=DOCUMENT_LINK" );
                dh.put( "FieldName=MKII IsKey=0 Type=FLOAT Precision=2 Unit=% FieldValue=0.0" );
                dh.put( "FieldName=MKIICompleted IsKey=0 Type=FLOAT Precision=2 Unit=% FieldValue=0.0" );
                dh.put( "FieldName=MKIIEstimated IsKey=0 Type=FLOAT Precision=2 Unit=% FieldValue=0.0" );
                dh.put( "FieldName=MKIITotal IsKey=0 Type=FLOAT Precision=2 Unit=% FieldValue=0.0" );


                final Document template = dh.getDocument( application );


                // The helper document is wrapped through createChartTemplate and added as a
                // session template under the name "Default".
                Templates.addSessionTemplate( application, "Default", AbstractReportBasedChart.createChartTemplate( template ) );

            } catch ( DuplicateValueException ex ) {
                // A duplicate-value failure while building the template is only logged, so the
                // chart code then carries on without the registered template.
                application.log( ex );
            }
        }

    }

}
