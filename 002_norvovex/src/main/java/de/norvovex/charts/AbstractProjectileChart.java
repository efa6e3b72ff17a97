/*
 * Provides an abstract base for charts that looks up the Projectile component and validates chart
 * parameters before a chart runs. checkParameters runs up to three checks in a fixed order: a
 * required non-standard parameter, required input data, then the order of Start and End. It stops
 * at the first failure and marks the shared ChartResult invalid with an error message.
 * checkParameters and getDurationFormat read the projectile field, which the two-argument
 * constructor fills.
 */
package de.norvovex.charts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.AbstractChart;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;

import de.norvovex.projectile.Projectile;

import java.util.HashSet;
import java.util.Set;

/**
 * A basic projectile chart class.
 */
public abstract class AbstractProjectileChart extends AbstractChart {

	/**
	 * Standard parameters for projectile charts.
	 * These parameters are not counted when checking whether a chart parameter is set.
	 */
	private final static Set<String> CHART_STANDARD_PARAMETERS = new HashSet<>();

	static {
		// checkParameters skips these names, so a parameter document holding only Name and Width
		// still counts as having no parameter set.
		CHART_STANDARD_PARAMETERS.add( "Name" );
		CHART_STANDARD_PARAMETERS.add( "Description" );
		CHART_STANDARD_PARAMETERS.add( "IDQL" );
		CHART_STANDARD_PARAMETERS.add( "Inputdata" );
		CHART_STANDARD_PARAMETERS.add( "Freetext" );
		CHART_STANDARD_PARAMETERS.add( "DocumentType" );
		CHART_STANDARD_PARAMETERS.add( "ChartPeriod" );
		CHART_STANDARD_PARAMETERS.add( "ChartAction" );
		CHART_STANDARD_PARAMETERS.add( "ChartType" );
		CHART_STANDARD_PARAMETERS.add( "ReportSelection" );
		CHART_STANDARD_PARAMETERS.add( "Width" );
		CHART_STANDARD_PARAMETERS.add( "Height" );
		CHART_STANDARD_PARAMETERS.add( "LineHeight" );
		CHART_STANDARD_PARAMETERS.add( "Generated" );
		CHART_STANDARD_PARAMETERS.add( "WithImage" );
		CHART_STANDARD_PARAMETERS.add( "Display" );
		CHART_STANDARD_PARAMETERS.add( "TopProjectsOnly" );
		CHART_STANDARD_PARAMETERS.add( "Results" );
		CHART_STANDARD_PARAMETERS.add( "MaxResults" );
		CHART_STANDARD_PARAMETERS.add( "EffortType" );
		CHART_STANDARD_PARAMETERS.add( "HoursType" );

	}

	/** accessible Projectile component */
	protected Projectile projectile;

	/**
	 * Filled from the Projectile settings on the first getDurationFormat call and reused
	 * afterwards, so this instance does not see later changes to the setting.
	 */
	private DurationDisplayStyle durationFormat;


	/**
	 * Creates an uninitialized chart.
	 */
	public AbstractProjectileChart() {
	}


	/**
	 * Creates a properly initialized instance of AbstractProjectileChart.
	 *
	 * @param application  the application
	 * @param name  the name of the chart instance, may be null
	 */
	public AbstractProjectileChart( Application application, String name ) {

		super( application, name );

		// Looked up once per instance; both checkParameters and getDurationFormat dereference this
		// field.
		projectile = application.getComponentOfType( Projectile.class );

	}


	/**
	 * If every check passes, the result is left unchanged; on the first failure it gets an error
	 * message and valid=false, and the later checks are skipped.
	 */
	public void checkParameters( ChartResult result ) {

		if ( projectile.getRequireChartParameter() ) {

			boolean oneParameterSet = false;
			Document parameters = chartParameters.getDocument();
			// The loop ends as soon as one parameter counts as set.
			for ( int i = 0; !oneParameterSet && i < parameters.size(); ++i ) {
				String parameterName = parameters.getName( i );
				if ( !CHART_STANDARD_PARAMETERS.contains( parameterName ) ) {
					Value paramValue = parameters.getValue( i );
					if ( paramValue.getType() == 3 ) {
						// values of type 3 are ignored
					}
					else if ( paramValue.getType() == 7 ) {
						// A collection-typed value counts only when it holds at least one entry,
						// so an empty list does not satisfy the rule.
						if ( paramValue.collectionValue().size() > 0 ) {
							oneParameterSet = true;
						}
					}
					else if ( !paramValue.isNull() ) {
						oneParameterSet = true;
					}
				}
			}

			String chart = getName();
			// This chart name passes the parameter rule whatever its parameters hold.
			if ( chart.equals( "ReportProjectEffortYearly" ) ) {
				oneParameterSet = true;
			}

			if ( !oneParameterSet ) {
				result.setErrorMessage( new LocalizedString( "Error", "At least one parameter has to be set before performing a chart!" ) );
				result.setValid( false );
				return;
			}
		}

		if ( projectile.getRequireInputdata() ) {

			// A missing Inputdata key and an empty Inputdata list both leave this false.
			boolean oneInputdataSet = false;
			Document parameters = chartParameters.getDocument();
			ValueList inputdata = new ValueListImpl( application );
			if ( parameters.hasValue( "Inputdata" ) ) {
				inputdata = parameters.collectionValue( "Inputdata" );
				oneInputdataSet = inputdata.size() > 0;
			}

			String chart = getName();
			// ReportCustomerEffort is exempt from the input-data rule.
			if ( !oneInputdataSet && !chart.equals( "ReportCustomerEffort" ) ) {
				result.setErrorMessage( new LocalizedString( "Error", "At least one document has to be added to input data before performing a chart!" ) );
				result.setValid( false );
				return;
			}
		}
		// The date check applies only when both keys are present with non-null values, and it
		// rejects only a start later than the end, so equal dates pass.
		if ( parameters().hasValue( "Start" ) && parameters().hasValue( "End" ) &&
				!parameters().getValue( "Start" ).isNull() && !parameters().getValue( "End" ).isNull() ) {
			DateTime start = parameters().dateValue( "Start" );
			DateTime end = parameters().dateValue( "End" );
			if ( start != null && end != null ) {
				if ( start.compare( end ) > 0 ) {
					result.setErrorMessage( new LocalizedString( "Error", "Dates of start and end in wrong order" ) );
					result.setValid( false );
					return;
				}
			}
		}

	}


	public abstract void registerChart();


	public String getDurationFormat() {

		if ( durationFormat == null ) {

			durationFormat = projectile.getSettings().getDurationDisplayStyle();

		}

		// Returns the text form of the cached style rather than the enum itself.
		return durationFormat.toString();

	}


	/**
	 * Gets a handle to document interface of chart parameters.
	 *
	 * @return  a document
	 */
	protected Document parameters() {
		// Returns the same document that checkParameters reads through
		// chartParameters.getDocument().
		return chartParameters.getDocument();
	}
}
