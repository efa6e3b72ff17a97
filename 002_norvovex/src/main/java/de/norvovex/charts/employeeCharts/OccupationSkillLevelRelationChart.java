/*
 * Builds a report that sets each selected employee's workload for a chosen period beside their
 * occupation skill levels. evaluate gathers the Employee documents linked in the Inputdata
 * parameter, and fillReportDocuments turns each into one row document of the chart's type holding
 * names, skill levels, period and three load percentages as text. The rows, the report definition
 * and the requested output format go to Report, and the files it generates are added to the
 * ChartResult. The row layout is declared in createSessionTemplates, which the Application
 * constructor runs, so its field names must stay in step with the setValue keys in
 * fillReportDocuments.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.DocumentList;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.entity.adapter.snapshot.EmployeeSnapshotImpl;
import de.norvovex.entity.entities.EmployeeSnapshot;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.info.WorkLoadInfo;

import java.io.IOException;

/**
 * Chart that displays the actual, estimated and maximum workload of employees 
 * for a given time frame together with their occupation skill levels.
 *
 */
public class
	OccupationSkillLevelRelationChart
		extends AbstractReportBasedChart
{
	/**
	 * Row document type name, used to create row documents, to declare their session template, to
	 * look up the report definition and to fetch the sample template, so all of these must agree
	 * on it.
	 */
	private static final String
		chartDocumentType =
			"OccupationSkillLevelRelationChart";

	/**
	 * This constructor does not call createSessionTemplates; only the Application constructor
	 * declares the row template.
	 */
	public OccupationSkillLevelRelationChart()
	{
	}

	public OccupationSkillLevelRelationChart
	(
		final Application application
	)
	{
		super( application, chartDocumentType );

		createSessionTemplates( application );
	}


	/**
	 * Returns false only when no row could be built; if report generation throws, the result is
	 * marked invalid with the exception message but true is still returned.
	 */
	public boolean evaluate( Document parameters, ChartResult chartResult ) 
	{
		ValueList inputData =
			parameters.collectionValue( "Inputdata" );
		DateTime start =
			parameters.dateTimeValue( "Start" );
		DateTime end =
			parameters.dateTimeValue( "End" );

		CollectionDocument employees =
			new CollectionDocument( application );
		// An entry is skipped when it is not an Employee link, when it resolves to null, or when
		// its lookup throws, so employees can hold fewer entries than Inputdata. Datastore
		// failures are logged and access failures are not.
		for ( int i = 0; i < inputData.size(); i++ )
		{
			try
			{
				DocumentLink link =
					inputData.get( i ).documentLinkValue();

				if ( link.getType().equals( "Employee" ) )
				{
					Document employeeDoc =
						application.getDocument( link );

					if ( employeeDoc != null )
						employees.addDocument( employeeDoc );
				}
			}
			catch ( AccessException ex )
			{
				// ignore
			}
			catch ( DatastoreException ex )
			{
				application.log( ex );
			}
		}

		// output format requested by the caller; charts fall back to the default
		OutputFormat format =
			OutputFormat.DEFAULT;
		try
		{
			// An unknown name makes forName throw, and the catch below logs it and resets to
			// DEFAULT; a CHART request is also replaced by DEFAULT.
			if ( !parameters.getValue( "Display" ).isNull() )
			{
				format =
					OutputFormat.forName(
						parameters.stringValue( "Display" ) );
				if ( format == OutputFormat.CHART )
					format =
						OutputFormat.DEFAULT;
			}
		}
		catch ( java.lang.ClassNotFoundException ex )
		{
			application.log( ex );
			format =
				OutputFormat.DEFAULT;
		}

		// hier kommt nun die bearbeitung der Mitarbeiterdateien:

		CollectionDocument reportData =
			fillReportDocuments( employees, start, end );
		ReportDefinition reportDefinition =
			getReportDefinition( chartDocumentType, parameters );

		if ( reportData.getDocumentCount() > 0 )
		{
			// Only the first row's template is set on the report definition. Every row is created
			// from the same document type, and one is built only when that row has no template.
			Document line =
				reportData.getDocument( 0 );

			DocumentTemplate template =
				line.getTemplate();

			if ( template == null )
				template =
					createChartTemplate( line );

			reportDefinition.setTemplate( template );

			// retrieve location to store the file
			String[] fileNames =
				application.getDownloadableDirectories( "./charts", "$charts", true );
			// Only the first downloadable directory is used as the output location.
			String outputDirectory =
				fileNames[ 0 ];

			String urlBase = null;
			if ( application instanceof ServletApplication )
			{
				urlBase =
					((ServletApplication) application).getServletURL();
			}
			else
			{
				urlBase =
					"" + application.getSystemProperty( "ApplicationURL" );
			}

			try
			{
				Report report =
					Report.createReport(
						application, reportDefinition,
						new DocumentList( reportData ),
						format,
						null, null );

				chartResult.addFiles( report.generate( outputDirectory ) );
			}
			catch ( ParseException ex )
			{
				application.log( ex );
				chartResult.setValid( false );
				chartResult.setErrorMessage(
					new LocalizedString( null, ex.getMessage() ) );
			}
			catch ( ApplicationException ex )
			{
				application.log( ex );
				chartResult.setValid( false );
				chartResult.setErrorMessage(
					new LocalizedString( null, ex.getMessage() ) );
			}
			catch ( IOException ex )
			{
				application.log( ex );
				chartResult.setValid( false );
				chartResult.setErrorMessage(
					new LocalizedString( null, ex.getMessage() ) );
			}

			return true;
		}
		else
		{
			chartResult.setValid( false );
			chartResult.setErrorMessage(
				new LocalizedString( "System", "No data found" ) );
			return false;
		}
	}

	/**
	 * Builds one row per employee in iteration order, computing workload between start.getTime()
	 * and end.getTime() with the ComputationCache instance for this application.
	 */
	protected CollectionDocument fillReportDocuments(
		final CollectionDocument employees,
		final DateTime start,
		final DateTime end )
	{
		CollectionDocument result =
			new CollectionDocument( application );

		for ( Document employeeDoc : employees )
		{
			ComputationCache computationCache =
				ComputationCache.getInstance( application );

			EmployeeSnapshot employeeSnapshot =
				new EmployeeSnapshotImpl( employeeDoc );

			WorkLoadInfo workLoad =
				employeeSnapshot.calculateWorkLoad(
					projectile,
					start.getTime(),
					end.getTime(), computationCache );

			Document lineDoc =
				application.create( chartDocumentType );
			lineDoc.setValue( "Employee", employeeDoc.createDocumentLink() );
			lineDoc.setValue( "FirstName", employeeDoc.getValue( "FirstName" ) );
			lineDoc.setValue( "Name", employeeDoc.getValue( "Name" ) );
			lineDoc.setValue( "OccupationSkillLevel", employeeDoc.collectionValue( "OccupationSkillLevels" ) );
			lineDoc.setValue( "Start", start );
			lineDoc.setValue( "End", end );
			// Loads are stored as text: the fraction is multiplied by 100, so 0.8534 becomes
			// 85.34, which is passed to Value.round with precision 1 before a % sign is appended.
			// This fits the STRING type declared for these fields.
			lineDoc.setValue( "Load", Value.round( workLoad.getLoad() * 100, 1 ) + "%" );
			lineDoc.setValue( "EstimatedLoad", Value.round( workLoad.getEstimatedLoad() * 100, 1 ) + "%" );
			lineDoc.setValue( "MaxLoad", Value.round( workLoad.getMaxLoad() * 100, 1 ) + "%" );

			result.addDocument( lineDoc );
		}

		return result;
	}

	@Override
	public void registerChart()
	{
		ChartRegistry.registerChart( 
			"EmployeeChart", "PerformOccupationSkillLevelRelation", getClass() );
	}

	public byte getType()
	{
		return 2;
	}
	
	@Override
	public DocumentTemplate[] createReportSamples()
	{
		DocumentTemplate[] t = 
			new DocumentTemplate[1];

		t[ 0 ] = 
			application.getTemplate( chartDocumentType );

		return t;
	}

	@Override
	public boolean isDesigneableReport()
	{
		return false;
	}

	@Override
	public void createSessionTemplates( Application application )
	{
		// Declares the row layout that fillReportDocuments fills, and each FieldName here must
		// match a setValue key there. Load is shown with the caption Capacity and Name with the
		// caption LastName.
		DocumentHelper dh =
			new DocumentHelper();
		dh.put( "DocumentType=" + chartDocumentType );
		dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee Descriptive=0" );
		dh.put( "FieldName=FirstName IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=Name IsKey=0 Type=STRING Caption=LastName Descriptive=0" );
		dh.put( "FieldName=OccupationSkillLevel IsKey=0 Type=COLLECTION AllowedDocumentType=OccupationSkillLevel Descriptive=0" );
		dh.put( "FieldName=Start IsKey=0 Type=DATE Descriptive=0" );
		dh.put( "FieldName=End IsKey=0 Type=DATE Descriptive=0" );
		dh.put( "FieldName=Load IsKey=0 Type=STRING Descriptive=0 Caption=Capacity" );
		dh.put( "FieldName=EstimatedLoad IsKey=0 Type=STRING Descriptive=0" );
		dh.put( "FieldName=MaxLoad IsKey=0 Type=STRING Descriptive=0" );

		Document template =
			dh.getDocument( application );
		// The declared document goes through createChartTemplate and is added as the session
		// template named Default.
		Templates.addSessionTemplate( application, "Default",
			createChartTemplate( template ) );
	}

	@Override
	public void createGlobalTemplates()
	{
	}
}
