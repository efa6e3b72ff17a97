/*
 * Opens a dialog for exporting employee times: a form with a time frame, start and end dates,
 * units, employees and an output format, plus an OK button and, when allowed, a report designer
 * button. perform builds the form document and its layout, shows the view, and then attaches an
 * action listener that checks the dates before acting on the action command. Confirming units
 * expands the chosen units, recursively through their subunits, into the Employees list via
 * addUnits and addUnit. The OK action hands the form document to exportTimes, which copies the
 * dates, employees and display format into an EmployeeChart document and runs the
 * ReportSAPExportTimes chart. Only the Employees list reaches the export, so selected units count
 * only once they have been confirmed.
 */
package de.norvovex.modules.export.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ReportBasedChart;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.document.CollectionDocument;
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
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.ReportManager;
import com.cyteto.v20.report.access.ReportAcl;
import com.cyteto.v20.report.selection.ReportSelection;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.employeeCharts.ReportSAPExportTimes;

import java.awt.event.ActionEvent;

public class TimesExportStarter extends GeneralAction {

	// ============ Methods

	public void perform( Object source ) {

		// The view is shown before its listener is attached, and the listener reads the view back
		// from the event source rather than from this local variable.
		final View view = application.getViewManager().createView();
		view.setCaption( application.getCaption( "Application", "SAP export times" ) );
		view.setRef( new Gui5Ref( "SAPExportTimes", View.createUidRef().getEntity() ) );

		// Start and End are seeded from this period, not from the ChartPeriod default that is set
		// below.
		TimePeriod period = DateUtils.createPeriod( ( byte ) 12 );
		Document data = view.getDocument( true );
		// If any addValue reports a duplicate, the exception is swallowed and every setup step
		// after it in this block is skipped.
		try {

			// Each OnConfirm value names an action, and the listener compares its command against
			// the part after 'actionEvent:', for example ConfirmChartPeriod.
			data.addValue( "ChartPeriod", new Value( NamedPeriod.LAST_CALENDAR_MONTH.toString() ), false );
			data.setProperty( "ChartPeriod", "Collection", new Value( "ChartPeriods" ) );
			data.setProperty( "ChartPeriod", "Caption", Loc.name( "Time frame" ).toString( application ) );
			data.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );
			data.addValue( "Start", new Value( period.getStart(), Value.TYPE_DATE ), false );
			data.setProperty( "Start", "OnConfirm", new Value( "actionEvent:ConfirmStart" ) );
			data.setProperty( "Start", "TextColumns", new Value( "30" ) );
			data.addValue( "End", new Value( period.getEnd(), Value.TYPE_DATE ), false );
			data.setProperty( "End", "OnConfirm", new Value( "actionEvent:ConfirmEnd" ) );
			data.setProperty( "End", "TextColumns", new Value( "30" ) );

			// Units starts as an empty list of links that the user fills from the Units query.
			// Confirming it raises ConfirmUnits, which copies unit members into Employees.
			data.addValue( "Units", new Value( new ValueListImpl() ), false );
			data.setProperty( "Units", "Query", new Value( "Units" ) );
			data.setProperty( "Units", "DefaultType", new Value( "DOCUMENT_LINK" ) );
			data.setProperty( "Units", "IsSelectBox", new Value( true ) );
			data.setProperty( "Units", "AllowDuplicates", new Value( false ) );
			data.setProperty( "Units", "ShowNew", new Value( false ) );
			data.setProperty( "Units", "AutoTranslate", new Value( false ) );
			data.setProperty( "Units", "AllowedDocumentType", new Value( "Unit" ) );
			data.setProperty( "Units", "OnConfirm", new Value( "actionEvent:ConfirmUnits" ) );

			// Employees is the only selection that exportTimes passes on. It is filled by hand
			// from its collection or by ConfirmUnits.
			data.addValue( "Employees", new Value( new ValueListImpl() ), false );
			data.setProperty( "Employees", "Collection", new Value( "bshclass:Collection_magna_SAPExportEmployees.java" ) );
			data.setProperty( "Employees", "DefaultType", new Value( "DOCUMENT_LINK" ) );
			data.setProperty( "Employees", "IsSelectBox", new Value( true ) );
			data.setProperty( "Employees", "AllowDuplicates", new Value( false ) );
			data.setProperty( "Employees", "ShowNew", new Value( false ) );
			data.setProperty( "Employees", "AutoTranslate", new Value( false ) );
			data.setProperty( "Employees", "AllowedDocumentType", new Value( "Employee" ) );

			// The output format defaults to XLS and is copied unchanged into the chart document's
			// Display value.
			data.addValue( "Display", new Value( OutputFormat.XLS.getName(), Value.TYPE_STRING ), false );
			data.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
		} catch( DuplicateValueException ex ) {
		}
		// Labels go in column 0 and inputs in column 2, and row advances only after each input, so
		// each label shares a row with its input: period 0, start 1, end 2, display 3, buttons 4.
		int row = 0;
		ViewComponent c = view.createViewComponent( ( byte ) 1, "PeriodLabel", 0, row, 1, 1 );
		( ( LabelComponent ) c ).setCaption( application.getCaption( Loc.name( "Time frame" ).toString( application ) ) );
		c = view.createViewComponent( ( byte ) 3, "ChartPeriod", 2, row++, 1, 1 );

		c = view.createViewComponent( ( byte ) 1, "StartLabel", 0, row, 1, 1 );
		( ( LabelComponent ) c ).setCaption( application.getCaption( "Start" ) );
		c = view.createViewComponent( ( byte ) 3, "Start", 2, row++, 1, 1 );

		c = view.createViewComponent( ( byte ) 1, "EndLabel", 0, row, 1, 1 );
		( ( LabelComponent ) c ).setCaption( application.getCaption( "End" ) );
		c = view.createViewComponent( ( byte ) 3, "End", 2, row++, 1, 1 );

		c = view.createViewComponent( ( byte ) 1, "DisplayLabel", 0, row, 2, 1 );
		( ( LabelComponent ) c ).setCaption( application.getCaption( "Display" ) );
		c = view.createViewComponent( ( byte ) 3, "Display", 2, row++, 1, 1 );

		// The designer button is added only when the ACL enables the report designer right. It
		// sits at column 4 on the same row as OK.
		boolean showDesigner = application.getAcl().enabledOrNull( ReportAcl.DESIGNER, true );
		if( showDesigner ) {

			c = view.createViewComponent( ( byte ) 2, "ReportDesigner", 4, row, 1, 1 );
			( ( LabelComponent ) c ).setImage( "reportdesigner_i1_16.gif" );
			( ( LabelComponent ) c ).setToolTip( "ReportDesigner" );
			( ( ButtonComponent ) c ).setOnAction( "actionEvent:reportDesigner" );
		}
		// The OK command 'perform' matches no named branch in the listener, so it falls through to
		// the final else and runs exportTimes.
		c = view.createViewComponent( ( byte ) 2, "Perform", 2, row, 1, 1 );
		( ( LabelComponent ) c ).setCaption( application.getCaption( "Application", "OK" ) );
		( ( ButtonComponent ) c ).setOnAction( "actionEvent:perform" );

		view.setIcon( "importing" );

		application.showView( view );

		view.setActionListener( new ExtendedActionListener() {

			public void actionPerformed( ActionEvent e ) throws Exception {
				View view = ( View ) e.getSource();
				Document data = view.getDocument();
				// Every command except Cancel checks the dates first, and a date error blocks
				// every branch, including choosing a new time frame.
				if( e.getActionCommand().equals( "Cancel" ) ) {

					application.close( view );
				} else {
					DateTime start = data.dateValue( "Start" );
					DateTime end = data.dateValue( "End" );
					LocalizeableObject error = null;
					if( end == null ) {

						error = Phrase.mustNotBeEmpty( Loc.name( "End" ) );
					}
					// Start is checked after End, so when both are empty the Start message
					// replaces the End one. The order check needs both dates: start 10 May with
					// end 1 May gives compare below 0 and the span-order error.
					if( start == null ) {

						error = Phrase.mustNotBeEmpty( Loc.name( "Start" ) );
					} else if( start != null && end != null && end.compare( start ) < 0 ) {

						error = Phrase.wrongDateSpanOrder( Loc.name( "Date" ) );
					}
					if( error != null ) {

						view.showDialog( new ViewDialog( ( byte ) 2, error.toString( application ), null ) );
					} else if( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {

						// Recomputes Start and End from the chosen named period. With no period
						// name the dates stay as they are, and the view is redisplayed in either
						// case.
						String periodName = data.stringValue( "ChartPeriod" );
						if( periodName != null ) {

							TimePeriod period = DateUtils.createPeriod( periodName );
							data.setValue( "Start", period.getStart() );
							data.setValue( "End", period.getEnd() );
						}
						view.redisplay();
					} else if( e.getActionCommand().equals( "reportDesigner" ) ) {

						// Loads the chart's sample report templates into a temporary collection,
						// then opens the report selection view over them with a chart document
						// that carries the current dates and format but no employees.
						ReportSAPExportTimes chart = new ReportSAPExportTimes( application );
						DocumentTemplate[] reportSamples = ( ( ReportBasedChart ) chart ).createReportSamples();
						CollectionDocument temp = new CollectionDocument( application );
						for( int i = 0; i < reportSamples.length; i++ ) {

							temp.addDocument( reportSamples[i].createQuietly( application, null ) );
						}

						Document chartDocument = application.createDocument( "EmployeeChart" );
						chartDocument.setValue( "Start", data.getValue( "Start" ) );
						chartDocument.setValue( "End", data.getValue( "End" ) );
						chartDocument.setValue( "Display", data.getValue( "Display" ) );
						chartDocument.setValue( "ChartAction", "dummy" );
						String action = chartDocument.stringValue( "ChartAction" );
						if( action != null ) {

							// Failures while building the selection view are logged and shown to
							// the user instead of being thrown out of the listener.
							try {
								if( chart instanceof ReportBasedChart ) {

									ReportBasedChart reportBasedChart = chart;
									ReportSelection selection = reportBasedChart.getReportSelection( chartDocument );

									ReportManager reportManager = application.getComponentOfType( ReportManager.class );
									application.show( reportManager.createReportSelectionView( selection, temp ) );
								}
							} catch( Exception ex ) {

								application.log( ex );
								application.show( ex );
							}
						}
					} else if( e.getActionCommand().equals( "ConfirmUnits" ) ) {

						// Expands every selected unit into Employees again, then redisplays the
						// view so the added links appear.
						addUnits( data );
						view.redisplay();
					} else if( e.getActionCommand().equals( "ConfirmStart" ) || e.getActionCommand().equals( "ConfirmEnd" ) ) {} else {

						// Confirming Start or End does nothing beyond the date check above. Any
						// other command, including OK's 'perform', exports.
						exportTimes( data, application, view );
					}
				}
			}
		} );
	}

	/**
	 * Add all members of units selected for export
	 * @param data the document
	 */
	private void addUnits( Document data ) {
		// Unit links are loaded with access control switched off. A unit that fails to load goes
		// to handleException, and the loop moves on to the next unit.
		ValueList units = data.collectionValue( "Units" );
		for( int u = 0; u < units.size(); u++ ) {

			DocumentLink unitLink = units.get( u ).documentLinkValue();
			unitLink.setAccessControl( false );
			try {

				Document unit = application.getDocument( unitLink );
				addUnit( unit, data );
			} catch( Exception ex ) {

				application.handleException( ex );
			}
		}
	}

	/**
	 * Add a unit to the export list
	 * @param unit the unit
	 * @param data the document
	 */
	private void addUnit( Document unit, Document data ) {

		// ..add members to "Employees"..
		DateTime end = data.dateValue( "End" );

		// A member is added only if it has a TrackingRestriction date on or after End. With End 31
		// Mar, a restriction of 30 Apr adds the member, 15 Mar skips it, and no restriction at all
		// skips it.
		ValueList members = unit.collectionValue( "UnitMembers" );
		for( int i = 0; i < members.size(); i++ ) {

			DocumentLink employeeLink = members.get( i ).documentLinkValue();
			employeeLink.setAccessControl( false );
			// Any failure for one member, including an empty End, goes to handleException, and the
			// loop continues with the next member.
			try {

				Document employee = application.getDocument( employeeLink );

				if( !employee.getValue( "TrackingRestriction" ).isNull() ) {

					DateTime restrictDate = employee.dateTimeValue( "TrackingRestriction" );
					if( end.compareTo( restrictDate ) <= 0 ) {

						Value ev = new Value( employee.createDocumentLink() );
						data.collectionValue( "Employees" ).add( ev, ( byte ) 1 );
					}
				}
			} catch( Exception ex ) {

				application.handleException( ex );
			}
		}

		// ..add members of subunits to "Employees"..
		ValueList subUnits = unit.collectionValue( "Subunits" );
		// Subunits are expanded recursively under the same rules, so members of nested units at
		// any depth are collected. A subunit that fails is reported and skipped.
		for( int i = 0; i < subUnits.size(); i++ ) {

			DocumentLink subLink = subUnits.get( i ).documentLinkValue();
			try {

				Document subUnit = application.getDocument( subLink );
				addUnit( subUnit, data );
			} catch( Exception ex ) {

				application.handleException( ex );
			}
		}
	}

	/**
	 * Export the times. Employees are collected from the given document.
	 * @param data The document with the employees for the export.
	 * @param application the application
	 * @param view the parent view for the result
	 */
	public static void exportTimes( Document data, Application application, View view ) {
		// This method is static, so it can run with any application and view. It reads only Start,
		// End, Employees and Display from data.
		ValueList employees = data.collectionValue( "Employees" );

		Document chartDocument = application.createDocument( "EmployeeChart" );
		chartDocument.setValue( "Start", data.getValue( "Start" ) );
		chartDocument.setValue( "End", data.getValue( "End" ) );
		// The whole Employees list goes into the chart document's Inputdata as a single add.
		chartDocument.collectionValue( "Inputdata" ).add( employees, false );
		chartDocument.setValue( "Display", data.getValue( "Display" ) );
		chartDocument.setValue( "ChartAction", "dummy" );

		ReportSAPExportTimes chart = new ReportSAPExportTimes( application );
		ChartResult result = chart.execute( new DocumentBasedChartParameters( chartDocument ), true );

		// There are three outcomes: a valid result opens its view, an invalid one shows its error
		// in the parent view, and a null result shows the chart document's validity log instead.
		if( result != null ) {

			if( result.getValid() ) {

				application.show( result.getView() );
			} else {

				view.showError( result.getErrorMessage() );
			}
		} else {

			try {

				// If building or showing the log fails, the exception is only logged.
				view.showLog( ( MemoryLog ) chartDocument.getValidity().createLog( chartDocument ) );
			} catch( Exception ex ) {

				application.log( ex );
			}
		}
	}

}
