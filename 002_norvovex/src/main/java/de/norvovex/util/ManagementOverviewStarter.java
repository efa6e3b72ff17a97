/*
 * Collects parameters for the management overview chart in a dialog and runs that chart. perform
 * builds a parameter document with a chart period choice, Start and End dates, a link to projects
 * and a display mode, then shows it in a SimpleInputDialog. The listener handles two kinds of
 * command: "ConfirmChartPeriod" recomputes Start and End from the chosen period name and
 * redisplays the dialog, and any other command validates the dates, builds a "ProjectChart"
 * parameter document and executes ManagementOverview. The useSpecialPeriod flag switches between a
 * quarter-only period list with End derived from Start and the full list with End entered by hand.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.chart.ChartParameters;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.projectCharts.ManagementOverview;

import java.awt.event.ActionEvent;
import java.util.Calendar;

public class ManagementOverviewStarter extends GeneralAction {

	/**
	 * It is set only here, so the quarter-only path with a hidden End is the one taken.
	 */
	private boolean useSpecialPeriod = true;


	public ManagementOverviewStarter() {
	}


	public void perform( Object event ) {
		Document parameterData = new Document( application );
		DateTime end = null;
		DateTime start = null;
		String defaultPeriod = "ActualQuartal";

		try {
			// The preselected name is the same one passed to createPeriod below, so the initial
			// Start and End match the period shown in the chooser.
			parameterData.addValue( "ChartPeriod", new Value( defaultPeriod ) );

			String collectionName;
			if ( useSpecialPeriod ) {
				collectionName = "ChartPeriodsReduced";
				CollectionManager collectionManager = application.getCollectionManager();
				ValueList chartPeriodsReduced = new ValueList();

				// Only entries whose text contains "Quartal" are kept, and the reduced list is
				// registered under its own collection name each time the dialog is opened.
				for ( Value value : collectionManager.get( "ChartPeriods" ) ) {
					if ( value.stringValue().indexOf( "Quartal" ) > -1 ) {
						chartPeriodsReduced.add( value );
					}
				}
				application.getCollectionManager().setCollection( collectionName, chartPeriodsReduced );
			} else {
				collectionName = "ChartPeriods";
			}
			parameterData.setProperty( "ChartPeriod", "Collection", new Value( collectionName ) );
			// Confirming a period fires the "ConfirmChartPeriod" action command that the listener
			// below recognizes.
			parameterData.setProperty( "ChartPeriod", "OnConfirm", new Value( "actionEvent:ConfirmChartPeriod" ) );

			TimePeriod period = DateUtils.createPeriod( defaultPeriod );
			start = period.getStart();
			end = period.getEnd();

			parameterData.addValue( "Start", new Value( start, Value.TYPE_DATE ) );
			parameterData.addValue( "End", new Value( end, Value.TYPE_DATE ) );
			// End is hidden in quarter mode because the listener derives it from Start.
			parameterData.setProperty( "End", "Visible", !useSpecialPeriod );

			parameterData.addValue( "Projects", (byte) 7 );
			parameterData.setProperty( "Projects", "DefaultType", "DOCUMENT_LINK" );
			parameterData.setProperty( "Projects", "Collection", "bshclass:Collection_MetaStateProjects.java?Active=1&TopProject=1" );

			parameterData.addValue( "Display", new Value( Value.TYPE_STRING ) );
			parameterData.setProperty( "Display", "Collection", new Value( "Chart_DisplayMode" ) );
		} catch ( DuplicateValueException ex ) {
		}

		String message = Phrase.pleaseEnter( Loc.name( "Parameters" ) ).toString( application );
		SimpleInputDialog dialog = new SimpleInputDialog( message, parameterData, new ExtendedActionListener() {

			public void actionPerformed( ActionEvent e ) throws Exception {
				if ( e.getActionCommand().equals( "ConfirmChartPeriod" ) ) {
					View parameterView = (View) e.getSource();
					Document parameterData = parameterView.getDocument();
					String periodName = parameterData.stringValue( "ChartPeriod" );

					// A missing period name leaves Start and End as they are, but the dialog is
					// still redisplayed.
					if ( periodName != null ) {
						TimePeriod period = DateUtils.createPeriod( periodName );
						parameterData.setValue( "Start", period.getStart() );
						parameterData.setValue( "End", period.getEnd() );
					}
					parameterView.redisplay();
				} else {
					View view = (View) e.getSource();
					Document document = view.getDocument();
					DateTime start = document.dateValue( "Start" );
					DateTime end = null;
					String errorMessage = "";

					// Error texts are accumulated in one string, so a missing Start and a missing
					// End are reported together, joined by a line break.
					if ( J.isNull( start ) ) {
						errorMessage = errorMessage + Phrase.mustNotBeEmpty( document.getCaption( "Start" ) ).toString( ManagementOverviewStarter.this.application );
					}

					if ( useSpecialPeriod ) {
						// Start is moved to the first day of its quarter, and End becomes that day
						// plus one year minus one day, e.g. 1 Apr gives 31 Mar of the next year,
						// the twelve months that the overview shows.
						TimePeriod quarter = DateUtils.createPeriod( NamedPeriod.THIS_QUARTER, start );
						start = quarter.getStart();
						end = new DateTime( start );
						end.add( Calendar.YEAR, 1 );
						end.add( Calendar.DATE, -1 );
					} else {
						end = document.dateValue( "End" );

						if ( J.isNull( end ) ) {
							if ( !errorMessage.isEmpty() ) {
								errorMessage = errorMessage + "\n";
							}

							errorMessage = errorMessage + Phrase.mustNotBeEmpty( document.getCaption( "End" ) ).toString( ManagementOverviewStarter.this.application );
						}
					}

					// The order check applies only when both dates are present, and it replaces
					// any earlier message. In quarter mode End always lies after Start, so it can
					// only trigger with a hand-entered End, for example Start 1 May and End 1 Apr.
					if ( J.notNull( end ) && J.notNull( start ) && end.compare( start ) < 0 ) {
						errorMessage = Phrase.wrongDateSpanOrder( Loc.name( "Parameters" ) ).toString( ManagementOverviewStarter.this.application );
					}


					if ( !errorMessage.isEmpty() ) {
						view.showError( errorMessage );
					} else {
						Document parameters = ManagementOverviewStarter.this.application.createDocument( "ProjectChart" );
						// An empty display choice falls back to the name of OutputFormat.CHART.
						String display = document.getValue( "Display" ).isNull() ? OutputFormat.CHART.getName() : document.stringValue( "Display" );
						parameters.setValue( "ChartAction", "PerformManagementOverview" );
						parameters.setValue( "Display", display );
						parameters.setValue( "Start", start );
						parameters.setValue( "End", end );
						// The project selection from the dialog is handed to the chart under the
						// name "Inputdata".
						parameters.setValue( "Inputdata", document.getValue( "Projects" ) );
						ManagementOverview chart = new ManagementOverview( ManagementOverviewStarter.this.application );
						ChartParameters chartParameters = new DocumentBasedChartParameters( parameters );
						ChartResult result = chart.execute( chartParameters, true );

						// A valid result is shown in its own view. Otherwise the chart's error
						// message is reported on the parameter view.
						if ( result.getValid() ) {
							ManagementOverviewStarter.this.application.show( result.getView() );
						} else {
							view.showError( result.getErrorMessage() );
						}

					}
				}
			}
		} );
		application.show( dialog );
	}
}
