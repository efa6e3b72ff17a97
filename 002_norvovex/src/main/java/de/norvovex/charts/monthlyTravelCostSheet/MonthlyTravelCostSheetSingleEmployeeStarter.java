/*
 * Opens a parameter form for a travel and accommodation cost chart covering one employee. The form
 * starts with the previous calendar month and the current user, and the code then reacts to the
 * form's field and button events. perform fills the view's document with values and field
 * properties, lays out labels, fields and buttons in a grid, shows the view, and only then
 * attaches a listener. On each event the listener reads the shared view document and builds a
 * fresh AssessmentChart parameter document. Depending on the command, it recomputes Start and End
 * from the chosen period, validates the form and runs MonthlyTravelCostSheetChart, reloads the
 * report choices, or opens a report selection view over sample data. When the settings supply a
 * preset report selection, the report field is hidden and prefilled, and its designer and confirm
 * buttons are never created.
 */
package de.norvovex.charts.monthlyTravelCostSheet;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.employeeCharts.MonthlyTravelCostSettings;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class MonthlyTravelCostSheetSingleEmployeeStarter
      extends GeneralAction
   {
      /**
       * The source argument is not read; every input comes from application components, the
       * settings and the current user.
       */
      public void perform( Object source )
      {
         // Show parameter view
         View view = application.getViewManager().createView();
         view.setCaption( application.getCaption( "Application", "Travel and Accommodation Expenses") );
         Projectile projectile = application.getComponentOfType( Projectile.class );
         // settings is dereferenced below without a null check, so a MonthlyTravelCostSettings
         // component must be registered before this action runs.
         MonthlyTravelCostSettings settings = application.getComponentOfType( MonthlyTravelCostSettings.class );

         // All field setup sits in one try block, so if any addValue throws
         // DuplicateValueException, every step after it is skipped silently and the view is built
         // with only the values added so far.
         try {
            Document d = view.getDocument(true);
            d.setType( "AssessmentChart");
            d.addValue( "ChartPeriod", new Value( NamedPeriod.LAST_CALENDAR_MONTH.toString() ), false );
            // The period field takes its choices from the ChartPeriods collection, and confirming
            // a choice fires the ConfirmChartPeriod command handled by the listener below.
            d.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
            d.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );
            DateTime date = new DateTime();
            // Start is the first day of the previous month: on 15 March, setting day 1 gives 1
            // March and subtracting a month gives 1 February.
            date.set( Calendar.DATE, 1 );
            date.add( Calendar.MONTH, -1 );
            d.addValue( "Start", new Value( date, Value.TYPE_DATE ), false );
            DateTime date2 = new DateTime();
            // End is the last day of the previous month: on 15 March, day 1 gives 1 March and
            // stepping back one day gives 28 or 29 February, which matches the LAST_CALENDAR_MONTH
            // default above.
            date2.set( Calendar.DATE, 1 );
            date2.add(Calendar.DATE,-1);
            d.addValue( "End", new Value( date2, Value.TYPE_DATE ), false );
            // Defaults the employee to the current user's document; with no user, the field starts
            // as a document-link value created without a document.
            Document user = projectile.getUser();
            if ( user != null ) {
               d.addValue( "Employee", new Value( new DocumentLink( user ) ), false );
            }
            else {
               d.addValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ), false );
            }
            // Employee choices come from the Employees query, and the field's Enabled property is
            // set to "0".
            d.setProperty( "Employee", "Query", new Value( "Employees" ) );
            d.setProperty( "Employee", "Enabled", new Value("0") );

            // ChartAction is stored on the form as well, although the listener sets its own
            // TravelCosts value on each parameter document it builds.
            d.addValue( "ChartAction", new Value("TravelCosts", Value.TYPE_STRING), false );

            String display = settings.getDisplay();
            d.addValue( "Display", new Value( display, Value.TYPE_STRING ), false );
            d.setProperty("Display", "Collection", new Value("Chart_DisplayMode"));

            // ReportSelection is always added as a string field, and a preset from the settings
            // hides and fills it; the layout below uses the same test to skip the report rows.
            d.addValue( "ReportSelection", new Value( Value.TYPE_STRING ), false );
            if ( settings.getReportSelectionTravelExpensesEmployee() != null ) {
               d.setProperty( "ReportSelection", "Visible", new Value("0") );
               d.setValue( "ReportSelection", new Value( settings.getReportSelectionTravelExpensesEmployee() ) );
            }
         }
         catch ( DuplicateValueException ex ) {}

         // Grid layout puts labels in column 0, input fields in column 2 and buttons in column 4,
         // with row advanced after each label and field pair.
         int row = 0;
         ViewComponent c;
         c = view.createViewComponent( (byte) 1, "PeriodLabel", 0, row, 1, 1 );
         ((LabelComponent) c).setCaption(application.getCaption( "Document", "ChartPeriod" ) );
         c = view.createViewComponent( (byte) 3, "ChartPeriod", 2, row, 1, 1 );
         row++;
         c = view.createViewComponent( (byte) 1, "StartLabel", 0, row, 1, 1 );
         ((LabelComponent) c).setCaption(application.getCaption( "Start" ) );
         c = view.createViewComponent( (byte) 3, "Start", 2, row, 1, 1 );
         row++;
         c = view.createViewComponent( (byte) 1, "EndLabel", 0, row, 1, 1 );
         ((LabelComponent) c).setCaption(application.getCaption( "End" ) );
         c = view.createViewComponent( (byte) 3, "End", 2, row, 1, 1 );
         row++;
         c = view.createViewComponent( (byte) 1, "EmployeesLabel", 0, row, 1, 1 );
         ((LabelComponent) c).setCaption(application.getCaption( "Employee" ) );
         c = view.createViewComponent( (byte) 3, "Employee", 2, row, 1, 1 );
         row++;
         c = view.createViewComponent( (byte) 1, "DisplayLabel", 0, row, 1, 1 );
         ((LabelComponent) c).setCaption(application.getCaption( "Display" ) );
         c = view.createViewComponent( (byte) 3, "Display", 2, row, 1, 1 );
         row++;
         // Report rows are built only without a preset: first an optional designer button when the
         // ACL allows the report designer, then the report field with a confirm button beside it.
         if ( settings.getReportSelectionTravelExpensesEmployee() == null ) {
            boolean showDesigner = application.getAcl().enabledOrNull( ReportAcl.DESIGNER, true );
            if ( showDesigner ) {
               c = view.createViewComponent( (byte) 2, "ReportDesigner", 4, row, 1, 1 );
               ((LabelComponent) c).setImage( "reportdesigner_b1_lightgray_22.gif" );
               ((LabelComponent) c).setToolTip( "ReportDesigner" );
               ((ButtonComponent) c).setOnAction( "actionEvent:reportDesigner" );
               // The designer button takes a full row, which pushes the report field and its
               // confirm button one row down.
               row++;
            }
            c = view.createViewComponent((byte) 1, "ReportLabel", 0, row, 1, 1);
            ((LabelComponent) c).setCaption(application.getCaption("Document", "ReportSelection"));
            c = view.createViewComponent((byte) 3, "ReportSelection", 2, row, 1, 1);
            c = view.createViewComponent( (byte) 2, "Confirm chart", 4, row, 1, 1 );
            ((LabelComponent) c).setImage( "ok_b1_green_22.gif" );
            ((LabelComponent) c).setToolTip( "Confirm value in this field" );
            ((ButtonComponent) c).setOnAction( "actionEvent:confirmChart" );
         }
         // Adds two rows rather than one, leaving one empty row so the Perform button sits apart
         // from the fields above it.
         row += 2;

         c = view.createViewComponent( (byte) 2, "Perform", 0, row, 1, 1 );
         ((LabelComponent) c).setCaption( application.getCaption( "Perform" ) );
         ((ButtonComponent) c).setOnAction( "actionEvent:performTravelCosts" );

         // Loads the report selection choices into the view only when the user is given a field to
         // pick from.
         if ( settings.getReportSelectionTravelExpensesEmployee() == null ) {
            ChartUtils.loadReportSelection(view);
         }

         application.showView(view);
         // The listener is attached after showView and receives each actionEvent command named in
         // the setOnAction and OnConfirm properties above; confirmChart and reportDesigner can
         // only arrive when their buttons were created.
         view.setActionListener(
            new ExtendedActionListener()
               {
                  @Override
                  public void actionPerformed( ActionEvent e ) throws Exception
                  {
                     View view = (View) e.getSource();
                     Document document = view.getDocument();

                     // Each event builds a new parameter document, so nothing from an earlier run
                     // carries over; ReportSelection is copied from the form, whether it was
                     // preset or chosen.
                     Document parameters = application.createDocument( "AssessmentChart" );
                     parameters.setValue( "ChartAction", "TravelCosts" );
                     parameters.setValue( "ReportSelection", document.getValue( "ReportSelection" ) );

                     // Turns the chosen named period into concrete Start and End dates; with no
                     // period chosen the dates stay as they are, and the view is redisplayed
                     // either way.
                     if ( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {
                        View parameterView = (View) e.getSource();
                        Document parameterData = parameterView.getDocument();
                        String periodName = parameterData.stringValue( "ChartPeriod" );
                        if ( periodName != null ) {
                           TimePeriod period = DateUtils.createPeriod( periodName );
                           parameterData.setValue( "Start", period.getStart() );
                           parameterData.setValue( "End",  period.getEnd() );
                        }
                        parameterView.redisplay();
                     }
                     else if ( e.getActionCommand().equals( "performTravelCosts" ) ) {
                        // Checks run in the order Start, End, Employee; the first missing value
                        // shows an error dialog and returns without building a chart.
                        if ( document.dateTimeValue( "Start" ) == null ) {
                           view.showDialog( new ViewDialog( (byte) 2,
                                                            application.getCaption( "Error", "Start date must be set" ), null ) );
                           return;
                        }
                        if ( document.dateTimeValue( "End" ) == null ) {
                           view.showDialog( new ViewDialog( (byte) 2,
                                                            application.getCaption( "Error", "End date must be set" ), null ) );
                           return;
                        }
                        Value employeeValue = null;
                        if ( document.getValue( "Employee" ).isNull() ) {
                           view.showDialog( new ViewDialog( (byte) 2,
                                                            application.getCaption( "Error", "At least one employee must be selected" ), null ) );
                           return;
                        }
                        else {
                           employeeValue = document.getValue( "Employee" );
                        }

                        parameters.setValue( "Start", document.getValue( "Start" ) );
                        parameters.setValue( "End", document.getValue( "End" ) );
                        // The one selected employee becomes the only entry in the Inputdata
                        // collection handed to the chart.
                        parameters.collectionValue( "Inputdata" ).add( employeeValue );
                        parameters.setValue( "Display", document.getValue( "Display" ) );

                        // A new chart instance is created per run and renders into the same view
                        // that holds the form.
                        MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );
                        chart.doChart( new DocumentBasedChartParameters( parameters ), view );
                     }
                     else if ( e.getActionCommand().equals( "confirmChart" ) ) {
                        // Reloads the report selection choices after the user confirms the report
                        // field, then redisplays the view so they appear.
                        ChartUtils.loadReportSelection(view);
                        view.redisplay();
                     }
                     else if ( e.getActionCommand().equals( "reportDesigner" ) ) {
                        // For the designer, one sample document is created from each of the
                        // chart's report templates and gathered into a single collection.
                        MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );
                        DocumentTemplate sample[] = ((ReportBasedChart) chart).createReportSamples();
                        CollectionDocument data = new CollectionDocumentImpl(application);
                        for (int i=0; i<sample.length; i++) {
                           data.addDocument( sample[i].createQuietly(application, null ) );
                        }

                        parameters.getType();
                        // The report selection for the TravelCosts parameters is opened together
                        // with the sample data; any exception is logged and shown to the user
                        // instead of being thrown.
                        String chartAction = parameters.stringValue("ChartAction");
                        if (chartAction != null) {
                           try {
                              if ( chart instanceof ReportBasedChart) {
                                 ReportBasedChart reportBasedChart = (ReportBasedChart)chart;
                                 ReportSelection reportSelection = reportBasedChart.getReportSelection(  parameters  );
                                 ReportManager reportManager =
                                    application.getComponentOfType( ReportManager.class );
                                    application.show( reportManager.createReportSelectionView( reportSelection,
                                                                                                data ) );
                              }
                           }
                           catch( Exception ex ) {
                              application.log( ex );
                              application.show( ex );
                           }
                        }
                     }
                  }
               } );
      }
   }
