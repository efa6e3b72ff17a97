/*
 * Builds and shows a parameter form for the external monthly travel-cost chart, then runs the
 * chart or report tools from the buttons on that form. perform fills the view's document with
 * field values and properties, lays out caption, field and button rows, shows the view and only
 * then attaches a listener. The listener dispatches on four action commands: recomputing Start and
 * End from a named period, validating input and assembling an AssessmentChart parameter document
 * for the chart, reloading the report selection, and opening the report designer on sample
 * documents. The invoiceHeaderBased flag, set only by the one-argument constructor, decides both
 * which fields the form has and where the perform command takes its employee, dates and input data
 * from.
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
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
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
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class MonthlyTravelCostSheetProjectStarter extends GeneralAction {

	/**
	 * Source of the input link, employee and date range when the action is invoice-header based;
	 * stays null with the no-argument constructor.
	 */
	private Document invoiceHeader = null;

	/**
	 * When true, the period, employee and project fields are left out of the form and the header
	 * document supplies those values instead.
	 */
	private boolean invoiceHeaderBased = false;

	/**
	 * Leaves the header null and the flag false, so perform builds the full form with period,
	 * employee and project fields.
	 */
	public MonthlyTravelCostSheetProjectStarter() {
	}

	/**
	 * The application is taken from the header, so a null header throws a NullPointerException
	 * here.
	 */
	public MonthlyTravelCostSheetProjectStarter( Document invoiceHeader ) {
		this.invoiceHeader = invoiceHeader;
		application = invoiceHeader.getApplication();
		invoiceHeaderBased = true;
	}

	public void perform( Object source ) {
		View view = application.getViewManager().createView();
		view.setCaption( application.getCaption( "Application", "Travel and Accommodation Expenses external" ) );

		Projectile projectile = application.getComponentOfType( Projectile.class );
		MonthlyTravelCostSettings settings =
			application.getComponentOfType( MonthlyTravelCostSettings.class );

		/* Parameter Dokument füllen */
		try {
			// If any addValue below throws DuplicateValueException, filling stops and the empty
			// catch swallows it, leaving the later fields unset.
			Document document = view.getDocument( true );
			document.setType( "AssessmentChart" );

			// Only the standalone form gets a period chooser, explicit dates, an employee and a
			// project list.
			if( !invoiceHeaderBased ) {
				document.addValue( "ChartPeriod", new Value( NamedPeriod.LAST_CALENDAR_MONTH.toString() ), false );
				document.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
				document.setProperty( "ChartPeriod", "OnConfirm", new Value(
					"actionEvent:ConfirmChartPeriod" ) );

				// Setting the day to 1 before subtracting a month avoids clamping, e.g. on 15
				// March Start becomes 1 February and End becomes 1 March minus one day, i.e. the
				// last day of February, matching the preselected last calendar month.
				DateTime date = new DateTime();
				date.set( Calendar.DAY_OF_MONTH, 1 );
				date.add( Calendar.MONTH, -1 );
				document.addValue( "Start", new Value( date, Value.TYPE_DATE ), false );
				DateTime date2 = new DateTime();
				date2.set( Calendar.DAY_OF_MONTH, 1 );
				date2.add( Calendar.DAY_OF_MONTH, -1 );
				document.addValue( "End", new Value( date2, Value.TYPE_DATE ), false );
				// Preselects the current user; otherwise an empty link-typed value is stored,
				// which the employee check in performTravelCosts rejects until one is chosen.
				Document user = projectile.getUser();
				if( user != null ) {
					document.addValue( "Employee", new Value( new DocumentLink( user ) ), false );
				}
				else {
					document.addValue( "Employee", new Value( Value.TYPE_DOCUMENT_LINK ), false );
				}

				document.setProperty( "Employee", "Query", new Value( "Employees" ) );
				document.setProperty( "Employee", "Enabled", new Value( "1" ) );

				// Multi-select list restricted to Project documents, without duplicates and
				// without a New entry.
				document.addValue( "Projects", new Value( new ValueListImpl( application ) ), false );
				document.setProperty( "Projects", "Query", new Value( "Projects" ) );
				document.setProperty( "Projects", "DefaultType", new Value( "DOCUMENT_LINK" ) );
				document.setProperty( "Projects", "IsSelectBox", new Value( "1" ) );
				document.setProperty( "Projects", "AllowDuplicates", new Value( false ) );
				document.setProperty( "Projects", "ShowNew", new Value( false ) );
				document.setProperty( "Projects", "AutoTranslate", new Value( false ) );
				document.setProperty( "Projects", "AllowedDocumentType", new Value( "Project" ) );
			}

			document.addValue( "ChartAction", new Value( "TravelCosts", Value.TYPE_STRING ), false );

			String display = settings.getDisplay();
			document.addValue( "Display", new Value( display, Value.TYPE_STRING ), false );
			document.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );

			document.addValue( "ReportSelection", new Value( Value.TYPE_STRING ), false );
			// A report selection fixed in the settings is preset and hidden; the same null test
			// later skips the chooser row, the designer button and loadReportSelection.
			if( settings.getReportSelectionTravelExpensesProject() != null ) {
				document.setProperty( "ReportSelection", "Visible", new Value( "0" ) );
				document.setValue( "ReportSelection", new Value( settings.getReportSelectionTravelExpensesProject() ) );
			}
		}
		catch( DuplicateValueException ex ) {
		}

		// Captions go in column 0, fields in column 2 and buttons in column 4; row advances after
		// each filled row.
		int row = 0;
		ViewComponent c;
		if( !invoiceHeaderBased ) {
			c = view.createViewComponent( (byte)1, "PeriodLabel", 0, row, 1, 1 );
			( (LabelComponent)c ).setCaption( application.getCaption( "Document", "ChartPeriod" ) );
			c = view.createViewComponent( (byte)3, "ChartPeriod", 2, row, 1, 1 );
			row++;

			c = view.createViewComponent( (byte)1, "StartLabel", 0, row, 1, 1 );
			( (LabelComponent)c ).setCaption( application.getCaption( "Start" ) );
			c = view.createViewComponent( (byte)3, "Start", 2, row, 1, 1 );
			row++;

			c = view.createViewComponent( (byte)1, "EndLabel", 0, row, 1, 1 );
			( (LabelComponent)c ).setCaption( application.getCaption( "End" ) );
			c = view.createViewComponent( (byte)3, "End", 2, row, 1, 1 );
			row++;

			c = view.createViewComponent( (byte)1, "EmployeesLabel", 0, row, 1, 1 );
			( (LabelComponent)c ).setCaption( application.getCaption( "Employee" ) );
			c = view.createViewComponent( (byte)3, "Employee", 2, row, 1, 1 );
			row++;

			c = view.createViewComponent( (byte)1, "ProjectsLabel", 0, row, 1, 1 );
			( (LabelComponent)c ).setCaption( application.getCaption( "Project" ) );
			c = view.createViewComponent( (byte)3, "Projects", 2, row, 1, 1 );
			row++;
		}

		c = view.createViewComponent( (byte)1, "DisplayLabel", 0, row, 1, 1 );
		( (LabelComponent)c ).setCaption( application.getCaption( "Display" ) );
		c = view.createViewComponent( (byte)3, "Display", 2, row, 1, 1 );
		row++;

		// The designer button appears only without a fixed report selection and when the DESIGNER
		// ACL entry is enabled, or has no entry, since true is passed as the default.
		if( settings.getReportSelectionTravelExpensesProject() == null ) {
			boolean showDesigner =
				application.getAcl().enabledOrNull( ReportAcl.DESIGNER, true );
			if( showDesigner ) {
				// Report Designer Icon
				c = view.createViewComponent( (byte)2, "ReportDesigner", 4, row, 1, 1 );
				( (LabelComponent)c ).setImage( "reportdesigner_b1_lightgray_22.gif" );
				( (LabelComponent)c ).setToolTip( "ReportDesigner" );
				( (ButtonComponent)c ).setOnAction( "actionEvent:reportDesigner" );
				// The designer button takes its own row, pushing the report selection row down by
				// one.
				row++;
			}

			c = view.createViewComponent( (byte)1, "ReportLabel", 0, row, 1, 1 );
			( (LabelComponent)c ).setCaption( application.getCaption( "Document", "ReportSelection" ) );
			c = view.createViewComponent( (byte)3, "ReportSelection", 2, row, 1, 1 );

			// Confirm button for the report selection
			c = view.createViewComponent( (byte)2, "Confirm chart", 4, row, 1, 1 );
			( (LabelComponent)c ).setImage( "ok_b1_green_22.gif" );
			( (LabelComponent)c ).setToolTip( "Confirm value in this field" );
			( (ButtonComponent)c ).setOnAction( "actionEvent:confirmChart" );
		}
		// Skips two rows before Perform whether or not the report row was added, leaving a gap
		// row.
		row += 2;

		c = view.createViewComponent( (byte)2, "Perform", 0, row, 1, 1 );
		( (LabelComponent)c ).setCaption( application.getCaption( "Perform" ) );
		( (ButtonComponent)c ).setOnAction( "actionEvent:performTravelCosts" );

		// The report choices are loaded before the view is shown so the selection field is filled
		// on first display.
		if( settings.getReportSelectionTravelExpensesProject() == null ) {
			ChartUtils.loadReportSelection( view );
		}
		application.showView( view );

		// The listener captures invoiceHeaderBased and invoiceHeader, so every command sees the
		// mode chosen at construction.
		view.setActionListener( new ExtendedActionListener() {

			@Override
			public void actionPerformed( ActionEvent e ) throws Exception {
				View view = ( (View)e.getSource() );
				Document document = view.getDocument();
				// A fresh parameter document is built for each event, prefilled with the fixed
				// chart action and the currently chosen report selection.
				Document parameters = application.createDocument( "AssessmentChart" );
				parameters.setValue( "ChartAction", "TravelCosts" );
				parameters.setValue( "ReportSelection", document.getValue( "ReportSelection" ) );

				// Overwrites Start and End from the chosen period name; with no name the dates are
				// left untouched, and the view is redisplayed either way.
				if( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {
					View parameterView = ( (View)e.getSource() );
					Document parameterData = parameterView.getDocument();

					String periodName = parameterData.stringValue( "ChartPeriod" );
					if( periodName != null ) {
						TimePeriod period = DateUtils.createPeriod( periodName );
						parameterData.setValue( "Start", period.getStart() );
						parameterData.setValue( "End", period.getEnd() );
					}
					parameterView.redisplay();
				}
				else if( e.getActionCommand().equals( "performTravelCosts" ) ) {
					Value employeeValue = null;
					Value startValue = null;
					Value endValue = null;

					// Checks run in the order Start, End, Employee; the first missing value shows
					// an error dialog and returns without running the chart.
					if( !invoiceHeaderBased ) {
						if( document.dateTimeValue( "Start" ) == null ) {
							view.showDialog( new ViewDialog( (byte)2,
								application.getCaption( "Error",
									"Start date must be set" ),
								null ) );
							return;
						}

						if( document.dateTimeValue( "End" ) == null ) {
							view.showDialog( new ViewDialog( (byte)2,
								application.getCaption( "Error", "End date must be set" ),
								null ) );
							return;
						}

						if( document.getValue( "Employee" ).isNull() ) {
							view.showDialog( new ViewDialog( (byte)2,
								application.getCaption( "Error",
									"At least one employee must be selected" ),
								null ) );
							return;
						}

						employeeValue = document.getValue( "Employee" );
						ValueList projects = document.collectionValue( "Projects" );

						// allProjects starts with the selected projects and gains each one's
						// subprojects; the loop walks only the original selection, and access
						// control is switched off on each link before the project is loaded.
						ValueList allProjects = new ValueList();
						allProjects.addAll( projects );

						for( int i = 0; i < projects.size(); ++i ) {
							DocumentLink projectDocLink = projects.get( i ).documentLinkValue();
							projectDocLink.setAccessControl( false );
							Project projectUtils = new Project( application.load( projectDocLink ) );
							allProjects.add( projectUtils.getSubprojects( true, false ).getCollection(), false, (byte)1 );
						}

						parameters.collectionValue( "Inputdata" ).add( allProjects, false );

						startValue = document.getValue( "Start" );
						endValue = document.getValue( "End" );
					}
					else {
						parameters.collectionValue( "Inputdata" ).add(
							new Value( invoiceHeader.createDocumentLink() ) );
						employeeValue = invoiceHeader.getValue( "Employee" );
						startValue = invoiceHeader.getValue( "DateBegin" ).isNull() ? new Value(
							application.now() ) : invoiceHeader.getValue( "DateBegin" );
						endValue = invoiceHeader.getValue( "DateEnd" ).isNull() ? new Value(
							application.now() ) : invoiceHeader.getValue( "DateEnd" );
					}

					parameters.setValue( "Start", startValue );
					parameters.setValue( "End", endValue );
					// The employee is appended after the projects or header link, so it is always
					// the last Inputdata entry.
					parameters.collectionValue( "Inputdata" ).add( employeeValue );
					parameters.setValue( "Display", document.getValue( "Display" ) );
					// The chart runs on the collected parameters and draws into the same view.
					MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChartExternal( application );
					chart.doChart(
						new DocumentBasedChartParameters( parameters ), view );
				}
				else if( e.getActionCommand().equals( "confirmChart" ) ) {
					// Reloads the report choices, e.g. after the designer changed them, and
					// redisplays the form.
					ChartUtils.loadReportSelection( view );
					view.redisplay();
				}
				else if( e.getActionCommand().equals( "reportDesigner" ) ) {
					// Report samples come from the base chart, each template instantiated quietly
					// into one collection document that feeds the report selection view.
					MonthlyTravelCostSheetChart chart = new MonthlyTravelCostSheetChart( application );
					// create Report samples
					DocumentTemplate[] reportSamples =
						( (ReportBasedChart)chart ).createReportSamples();
					CollectionDocument data = new CollectionDocumentImpl( application );
					for( int i = 0; i < reportSamples.length; i++ ) {
						data.addDocument( reportSamples[i].createQuietly( application, null ) );
					}

					parameters.getType();
					String action = parameters.stringValue( "ChartAction" );
					if( action != null ) {
						// Performing action
						try {
							// Any failure while building or showing the report selection view is
							// logged and also shown to the user.
							if( chart instanceof ReportBasedChart ) {
								ReportBasedChart reportBasedChart = (ReportBasedChart)chart;
								ReportSelection selection =
									reportBasedChart.getReportSelection( parameters );
								ReportManager reportManager =
									application.getComponentOfType( ReportManager.class );
								application.show( reportManager.createReportSelectionView( selection,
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
