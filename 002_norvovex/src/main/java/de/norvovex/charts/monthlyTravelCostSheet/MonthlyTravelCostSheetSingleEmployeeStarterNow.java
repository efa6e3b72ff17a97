/*
 * Opens a single-employee travel and accommodation cost form like
 * MonthlyTravelCostSheetSingleEmployeeStarter, but prefilled with the current calendar month. In
 * this class the report selection field and its confirm button are always shown. perform fills the
 * view's document with defaults and field properties, lays out labels, fields and buttons in a
 * grid, loads the report choices, shows the view and then attaches a listener. On each event the
 * listener builds a fresh AssessmentChart parameter document from the shared view document. By
 * command, it recomputes Start and End from the named period, validates and runs
 * MonthlyTravelCostSheetChart, reloads the report choices, or opens a report selection view over
 * sample data.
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

public class MonthlyTravelCostSheetSingleEmployeeStarterNow
      extends GeneralAction
   {
      public void perform( Object source )
      {
         // Show parameter view
         View view = application.getViewManager().createView();
         view.setCaption( application.getCaption( "Application", "Travel and Accommodation Expenses") );
         Projectile projectile = application.getComponentOfType( Projectile.class );
         // settings is used here only for the display default; its preset report selection is not
         // consulted in this class, so the report field stays visible and empty at start.
         MonthlyTravelCostSettings settings = application.getComponentOfType( MonthlyTravelCostSettings.class );

         // One try block covers all field setup: a DuplicateValueException from any addValue
         // silently skips every step after it.
         try {
            Document d = view.getDocument(true);
            d.setType( "AssessmentChart");
            d.addValue( "ChartPeriod", new Value( NamedPeriod.THIS_MONTH.toString() ), false );
            // Period choices come from the ChartPeriods collection, and confirming one fires
            // ConfirmChartPeriod, which the listener turns into Start and End dates.
            d.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
            d.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );
            DateTime date = new DateTime();
            // Start is the first day of the current month: on 15 March, setting day 1 gives 1
            // March.
            date.set( Calendar.DATE, 1 );
            d.addValue( "Start", new Value( date, Value.TYPE_DATE ), false );
            DateTime date2 = new DateTime();
            // End is the last day of the current month: on 15 March, day 1 gives 1 March, adding a
            // month gives 1 April, and stepping back a day gives 31 March. Going through day 1
            // first matters because adding a month to 31 January yields 28 February, which would
            // end one day too early.
            date2.set( Calendar.DATE, 1 );
            date2.add( Calendar.MONTH, 1 );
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

            d.addValue( "ChartAction", new Value("TravelCosts", Value.TYPE_STRING), false );

            String display = settings.getDisplay();
            d.addValue( "Display", new Value( display, Value.TYPE_STRING ), false );
            d.setProperty("Display", "Collection", new Value("Chart_DisplayMode"));

            // The report field starts as an empty string value and takes its choices from the
            // report selection loaded before the view is shown.
            d.addValue( "ReportSelection", new Value( Value.TYPE_STRING ), false );
         }
         catch ( DuplicateValueException ex ) {}

         // Grid layout puts labels in column 0, input fields in column 2 and buttons in column 4,
         // advancing row after each label and field pair.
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

         // The designer button appears only when the ACL grants the report designer right; when
         // shown, it takes its own row above the report field.
         boolean showDesigner = application.getAcl().enabledOrNull( ReportAcl.DESIGNER, true );
         if ( showDesigner ) {
            c = view.createViewComponent( (byte) 2, "ReportDesigner", 4, row, 1, 1 );
            ((LabelComponent) c).setImage( "reportdesigner_b1_lightgray_22.gif" );
            ((LabelComponent) c).setToolTip( "ReportDesigner" );
            ((ButtonComponent) c).setOnAction( "actionEvent:reportDesigner" );
            row++;
         }

         c = view.createViewComponent((byte) 1, "ReportLabel", 0, row, 1, 1);
         ((LabelComponent) c).setCaption(application.getCaption("Document", "ReportSelection"));
         c = view.createViewComponent((byte) 3, "ReportSelection", 2, row, 1, 1);
         // The confirm button beside the report field sends confirmChart, which reloads the report
         // choices.
         c = view.createViewComponent( (byte) 2, "Confirm chart", 4, row, 1, 1 );
         ((LabelComponent) c).setImage( "ok_b1_green_22.gif" );
         ((LabelComponent) c).setToolTip( "Confirm value in this field" );
         ((ButtonComponent) c).setOnAction( "actionEvent:confirmChart" );

         // Adds two rows, leaving one empty row between the report row and the Perform button.
         row += 2;

         c = view.createViewComponent( (byte) 2, "Perform", 0, row, 1, 1 );
         ((LabelComponent) c).setCaption( application.getCaption( "Perform" ) );
         ((ButtonComponent) c).setOnAction( "actionEvent:performTravelCosts" );

         // Report choices are loaded before showView, so the field is filled on first display.
         ChartUtils.loadReportSelection(view);

         application.showView(view);
         // The listener is attached after the view is shown and handles each actionEvent command
         // set on the buttons and on the period field's OnConfirm.
         view.setActionListener(
            new ExtendedActionListener()
               {
                  @Override
                  public void actionPerformed( ActionEvent e ) throws Exception
                  {
                     View view = (View) e.getSource();
                     Document document = view.getDocument();

                     // A new parameter document is built for every event, so no earlier run leaves
                     // values behind; ReportSelection is copied from the form each time.
                     Document parameters = application.createDocument( "AssessmentChart" );
                     parameters.setValue( "ChartAction", "TravelCosts" );
                     parameters.setValue( "ReportSelection", document.getValue( "ReportSelection" ) );

                     // Replaces Start and End with the bounds of the chosen named period; with no
                     // period chosen the dates are kept, and the view is redisplayed either way.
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
                        // shows an error dialog and returns before any chart is built.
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
                        // The selected employee becomes the only entry in the Inputdata collection
                        // passed to the chart.
                        parameters.collectionValue( "Inputdata" ).add( employeeValue );
                        parameters.setValue( "Display", document.getValue( "Display" ) );

                        // A new chart instance is created per run and draws into the same view as
                        // the form.
                        MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );
                        chart.doChart( new DocumentBasedChartParameters( parameters ), view );
                     }
                     else if ( e.getActionCommand().equals( "confirmChart" ) ) {
                        // Reloads the report choices after the user confirms the report field,
                        // then redisplays the view so they appear.
                        ChartUtils.loadReportSelection(view);
                        view.redisplay();
                     }
                     else if ( e.getActionCommand().equals( "reportDesigner" ) ) {
                        // For the designer, one sample document is created from each of the
                        // chart's report templates and collected for the report view.
                        MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );
                        DocumentTemplate sample[] = ((ReportBasedChart) chart).createReportSamples();
                        CollectionDocument data = new CollectionDocumentImpl(application);
                        for (int i=0; i<sample.length; i++) {
                           data.addDocument( sample[i].createQuietly(application, null ) );
                        }

                        parameters.getType();
                        // Opens the report selection for the TravelCosts parameters over the
                        // sample data; any exception is logged and shown to the user rather than
                        // thrown.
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
