/*
 * Builds a per-employee statistics report over the months between a start and an end date, with
 * one column per month and a total column. evaluate takes employees from the filtered chart input,
 * or else all active employees, and calls createTemplate to lay out the month columns. It then
 * calls fillReportDocuments, which asks getMonthStatistics for each employee's monthly day counts,
 * drawn from completed time tracking and holiday working-time records. fillReportDocuments turns
 * these into a fixed sequence of rows of days, percentages and hours. evaluate wraps each
 * employee's rows in its own report inside one compound report and writes it to the chart download
 * directory. createTemplate and getMonthStatistics step through months with the same loop, so a
 * month always sits at column monthIndex + 1 and the total in the last column.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.CompoundReport;
import com.cyteto.v20.report.FormatingReport;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.DocumentType;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.project.TimeTracking;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmployeeStatisticsChart extends AbstractReportBasedChart {


	/**
	 * Serves as the document type of the template, of every row document created in
	 * fillReportDocuments and of each report definition, so all of them share one field layout.
	 */
	private static final String chartDocumentType = "EmployeeStatisticsChart";




    /**
     * Runs no code of its own; only the second constructor hands an application and the chart type
     * on to the superclass.
     */
    public EmployeeStatisticsChart() {
    }

	public EmployeeStatisticsChart( Application application ) {
		super( application, chartDocumentType );		
	}


	/**
	 * Fills columnsMap with month start date to column index string and appends the same dates to
	 * columnDates, so the caller can caption columns in order. The result is also stored as the
	 * session template "Default", replacing that template for the session on each call.
	 */
	public DocumentTemplate createTemplate( DateTime begin, DateTime end, Map columnsMap, List columnDates, Application application ) {
			
		DocumentHelper dh = new DocumentHelper();

		// The first field, Month, holds the row label and takes template index 0, which is why
		// month values are later written at index monthIndex + 1.
		dh.put( "DocumentType=" + chartDocumentType );
		dh.put( "FieldName=Month IsKey=0 Type=STRING Descriptive=0" );

		Document templateDocument = dh.getDocument( application );
		
		// Columns start at the first day of begin's month and continue while that month start lies
		// before end. For example, begin 15 Jan and end 10 Mar give Jan 1, Feb 1 and Mar 1, so
		// three columns, MonthColumn0 to MonthColumn2.
		DateTime rangeDate = new DateTime( begin );
		rangeDate.set( Calendar.DAY_OF_MONTH, 1 );
			
		int monthIndex = 0;
		while( rangeDate.compare( end ) < 0 ) {
		
			String monthColumn1 = "MonthColumn" + monthIndex;
			templateDocument.addValue( monthColumn1, new Value( Value.TYPE_DOUBLE ), false );
			templateDocument.setProperty( monthColumn1, "SubType", new Value( "MONEY" ) );

			// Fresh copies are stored because rangeDate is moved forward in place on each pass and
			// would otherwise change the stored keys.
			columnsMap.put( new DateTime( rangeDate ), monthIndex + "" );
			columnDates.add( new DateTime( rangeDate ) );
				
			rangeDate.add( Calendar.MONTH, 1 );
			monthIndex ++;
			
		}
				
		// Total is added after all month columns, so its index is the month count plus one, the
		// sumIndex that fillReportDocuments writes to.
		templateDocument.addValue( "Total", new Value( Value.TYPE_DOUBLE ), false );
		templateDocument.setProperty( "Total", "SubType", new Value( "MONEY" ) );
		

		DocumentTemplate template = createChartTemplate( templateDocument );
		Templates.addSessionTemplate( application, "Default", template );

		return template;
		
	}


	/**
	 * Always returns true; failures while building or writing the report show only through
	 * result.setValid(false) and the error message.
	 */
	public boolean evaluate( Document parameters, ChartResult result) {


		final Projectile projectile = application.getComponentOfType(Projectile.class);


		// The filter reads its source selection from the EmployeeOccupationChart configuration
		// file, resolved against the application path, and returns collections keyed by document
		// type.
		ChartInputDataFilter filter = new ChartInputDataFilter( application,
				new EmployeeChartFilter(application),
				application.fullname("./config/charts/EmployeeOccupationChart.xml") );


		Map<String,CollectionDocument> data = filter.getSourceData( parameters );

		// Start and End stay null when the parameters leave them empty, and they are passed on
		// unchanged to createTemplate and fillReportDocuments.
		DateTime begin = null;
		if ( !parameters.getValue( "Start" ).isNull() ) {
			begin = parameters.dateValue( "Start" );
		}

		DateTime end = null;
		if ( !parameters.getValue( "End" ).isNull() ) {
			end = parameters.dateValue( "End" );
		}

		// Without an Employee entry in the filtered data, every employee whose Active field is
		// true is reported.
		CollectionDocument employees = data.get( "Employee" );
		if( employees == null ) {
			Query query = new Query();
			query.setDocumentType( "Employee" );
			query.add( Query.exp( "Active", "=", new Value( true ) ) );
			employees = application.performQuery( query );
		}

		// Sorting happens before the report data is built, so reportData[i] and
		// reportDefinition[i] belong to employees.getDocument(i) for the same i.
		employees.sort( application.getDescriptiveSorting() );

		Map columnsMap = new HashMap();
		List columnDates = new ArrayList();
		// columnsMap is filled here but not read again in this method; columnDates supplies the
		// column captions below.
		DocumentTemplate chartDocumentDoc = createTemplate( begin, end, columnsMap, columnDates, application );

		CollectionDocument[] reportData = fillReportDocuments( employees, begin, end );


		int employeeCount = employees.getDocumentCount();
		int templateSize = chartDocumentDoc.size();
		ReportDefinition[] reportDefinition = new ReportDefinition[employeeCount];

		for( int i = 0; i < employeeCount; i ++ ) {

			reportDefinition[i] = new StandardReport( application, chartDocumentType, chartDocumentDoc );
			// Skips index 0, the Month label, and the last index, Total, so template column t is
			// captioned with the date of columnDates entry t - 1.
			for( int t = 1; t < templateSize - 1; t ++ ) {
				ReportColumn rc = reportDefinition[i].get( t );
				DateTime columnDate = (DateTime)columnDates.get( t - 1 );
				String columnCaption = columnDate.getDateString();

				rc.setCaption( columnCaption );
			}

			// An employee with no rows keeps the plain report definition without a title.
			// fillReportDocuments adds rows for every employee, so in practice this branch always
			// runs.
			if ( reportData[i].getDocumentCount() > 0 ) {
				Document line = reportData[i].getDocument( 0 );
				DocumentTemplate template = line.getTemplate();
				// Falls back to a template built from the first row when that row has no template
				// of its own.
				if( template == null )
					template = createChartTemplate( line );
				reportDefinition[i].setTemplate( template );

				reportDefinition[i].setTitle( employees.getDocument( i ).getDisplayName( false ) );
				// Built-in sums are turned off because fillReportDocuments already writes its own
				// Total column and summary rows.
				reportDefinition[i].setShowTotals( ShowSums.NONE );
			}

		}

		byte format = Report.outputFormat( parameters.stringValue( "Display" ) );

		// Element 0 is the file system directory the files are written to; element 1 is read into
		// downloadDirectory but not used further in this method.
		String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
		String outputDirectory = fileNames[0];
		String downloadDirectory = fileNames[1];
		String urlBase = null;
		// Report links use the servlet URL when running as a servlet application, otherwise the
		// ApplicationURL system property, which turns into the text "null" when that property is
		// missing.
		if ( application instanceof ServletApplication )
			urlBase = ((ServletApplication)application).getServletURL();
		else
			urlBase = "" + application.getSystemProperty( "ApplicationURL" );


		try {
			String title = null;
			// A title is shown only when ShowTitle is present and true; otherwise the compound
			// report gets a null title.
			if ( parameters.hasValue( "ShowTitle" ) && parameters.booleanValue( "ShowTitle" ) )
				title = application.getCaption( "Document", getName() );

			CompoundReport compoundReport = new CompoundReport( title );
			compoundReport.setSinglePagePerReport( parameters.hasValue( "SinglePagePerReport" ) && parameters.booleanValue( "SinglePagePerReport" ) );
			for ( int e = 0; e < employeeCount; e ++ ) {
				// Each employee becomes one FormatingReport in the chosen output format, paired by
				// index with its report data.
				FormatingReport report = (FormatingReport)Report.createReport( reportDefinition[e], reportData[e], format, urlBase, parameters );
				compoundReport.add( report, false );
			}

			try {
				// The footer starts with the chart's default parameter description, and any
				// existing footer block is evaluated and appended after it. A BaseException here
				// is only logged, so a failed footer does not stop file generation.
				TokenStream parameterInfo = new TokenStream();
				ChartUtils.createDefaultParameterInfo( this ).format( application, parameterInfo );
				Block reportFooter = compoundReport.getReportFooter();
				if ( reportFooter != null )
					reportFooter.evaluate( null ).flush( parameterInfo );
				compoundReport.setReportFooter( parameterInfo );
			}
			catch ( BaseException ex ) {
				application.log( ex );
			}

			// The generated file list is added to the result only when every step inside this try
			// block succeeded.
			result.addFiles( compoundReport.generate( outputDirectory ) );


		}
		catch ( ParseException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );

		}
		catch ( ApplicationException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}
		catch ( IOException ex ) {
			application.log( ex );
			result.setValid( false );
			result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
		}



		return true;

	}



	/**
	 * Returns one collection of rows per employee, in the order of employees. Each collection
	 * holds the same fixed sequence of labelled rows, including empty separator rows, and most
	 * rows carry a Total value at sumIndex. Month-only percentage rows leave Total empty, and
	 * cumulative rows repeat their last running value there.
	 */
	protected CollectionDocument[] fillReportDocuments( CollectionDocument employees, DateTime begin, DateTime end ) {

		ComputationCache computationCache = ComputationCache.getInstance( application );

		CollectionDocument[] result = new CollectionDocument[employees.getDocumentCount()];
		for ( int empIndex = 0; empIndex < employees.getDocumentCount(); empIndex ++ ) {
			Document empDoc = employees.getDocument( empIndex );
			List monthStatisticsList = getMonthStatistics( empDoc, begin, end, computationCache );

			CollectionDocument employeeLines = new CollectionDocumentImpl( application );


			//***************** Summenbildung und  Spaltensumme
			double hoursPerDay = 8.0;

			// Matches the Total index of the template because getMonthStatistics and
			// createTemplate walk the same months for the same begin and end.
			int sumIndex = monthStatisticsList.size() + 1;

			// msSum accumulates every month through MonthStatistics.add and supplies the Total
			// column of the day and hour rows.
			MonthStatistics msSum = new MonthStatistics();

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				msSum = MonthStatistics.add( msSum, ms );
			}

			// ****************** Tagesbilanz ************************

			Document productiveLine = application.createDocument( chartDocumentType );
			productiveLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Productive days" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				productiveLine.setValue( monthIndex + 1, ms.getProductiveDays() );
			}

			productiveLine.setValue( sumIndex, msSum.getProductiveDays() );

			employeeLines.addDocument( productiveLine );


			Document internalLine = application.createDocument( chartDocumentType );
			internalLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Internal projects" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				internalLine.setValue( monthIndex + 1, ms.getInternalDays() );
			}

			internalLine.setValue( sumIndex, msSum.getInternalDays() );

			employeeLines.addDocument( internalLine );

			Document adminLine = application.createDocument( chartDocumentType );
			adminLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Admin days" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				adminLine.setValue( monthIndex + 1, ms.getAdminDays() );
			}

			adminLine.setValue( sumIndex, msSum.getAdminDays() );

			employeeLines.addDocument( adminLine );

			Document acquiLine = application.createDocument( chartDocumentType );
			acquiLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Acquise days" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				acquiLine.setValue( monthIndex + 1, ms.getAcquiseDays() );
			}

			acquiLine.setValue( sumIndex, msSum.getAcquiseDays() );

			employeeLines.addDocument( acquiLine );

			Document sicknessLine = application.createDocument( chartDocumentType );
			sicknessLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Days sick" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				sicknessLine.setValue( monthIndex + 1, ms.getSickDays() );
			}

			sicknessLine.setValue( sumIndex, msSum.getSickDays() );

			employeeLines.addDocument( sicknessLine );

			Document subTotalLine = application.createDocument( chartDocumentType );
			subTotalLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Sub total" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				subTotalLine.setValue( monthIndex + 1, ms.getSubTotal() );
			}

			subTotalLine.setValue( sumIndex, msSum.getSubTotal() );

			employeeLines.addDocument( subTotalLine );


			// An empty document of the same type is added as a blank separator line between row
			// groups.
			employeeLines.addDocument( application.createDocument( chartDocumentType ) );

			Document vacationLine = application.createDocument( chartDocumentType );
			vacationLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "\tDays vacation" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				vacationLine.setValue( monthIndex + 1, ms.getVacations() );
			}

			vacationLine.setValue( sumIndex, msSum.getVacations() );

			employeeLines.addDocument( vacationLine );

			Document sumLine = application.createDocument( chartDocumentType );
			sumLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Total" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				sumLine.setValue( monthIndex + 1, ms.getSubTotal() + ms.getVacations() );
			}

			sumLine.setValue( sumIndex, msSum.getSubTotal() + msSum.getVacations() );

			employeeLines.addDocument( sumLine );


			Document workTimeLine = application.createDocument( chartDocumentType );
			workTimeLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Working days" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				workTimeLine.setValue( monthIndex + 1, ms.getPlannedWorkingTime() );
			}

			workTimeLine.setValue( sumIndex, msSum.getPlannedWorkingTime() );

			employeeLines.addDocument( workTimeLine );

			Document checkLine = application.createDocument( chartDocumentType );
			checkLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Check" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				// Check equals sub total plus vacation minus planned days. For example, planned
				// 20, sub total 17 and vacation 2 give 17 + 2 - 20 = -1.
				double diff = ms.getPlannedWorkingTime() - ( ms.getSubTotal() + ms.getVacations() );
				checkLine.setValue( monthIndex + 1, 0.0 - diff );
			}

			{
				double diff = msSum.getPlannedWorkingTime() - ( msSum.getSubTotal() + msSum.getVacations() );
				checkLine.setValue( sumIndex, 0.0 - diff );
			}

			employeeLines.addDocument( checkLine );

			// ****************** Produktivität

			employeeLines.addDocument( application.createDocument( chartDocumentType ) );

			Document productivityLine1 = application.createDocument( chartDocumentType );
			productivityLine1.setValue( "Month", application.getCaption( "EmployeeStatistics", "Productiviy month %" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				// Productive days as a share of the month's sub total, for example 12 / 16 * 100 =
				// 75. A month with no sub total shows 0, and this row has no Total value.
				double productivity = 0.0;
				if ( ms.getSubTotal() > 0.0 )
					productivity = ms.getProductiveDays() / ms.getSubTotal() * 100;
				productivityLine1.setValue( monthIndex + 1, productivity );
			}

			employeeLines.addDocument( productivityLine1 );

			Document productivityLine2 = application.createDocument( chartDocumentType );
			productivityLine2.setValue( "Month", application.getCaption( "EmployeeStatistics", "Productiviy acum. %" ) );

			// msTemp is a running sum up to the current month. When the running sub total is still
			// 0, the previous percentage is kept, and the last value doubles as the Total.
			MonthStatistics msTemp = new MonthStatistics();
			double productivity = 0.0;
			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				msTemp = MonthStatistics.add( msTemp, ms );

				if ( msTemp.getSubTotal() > 0.0 )
					productivity = msTemp.getProductiveDays() / msTemp.getSubTotal() * 100;
				productivityLine2.setValue( monthIndex + 1, productivity );
			}

			productivityLine2.setValue( sumIndex, productivity );

			employeeLines.addDocument( productivityLine2 );

			// ****************** Krankheit

			employeeLines.addDocument( application.createDocument( chartDocumentType ) );

			Document sickPercentLine1 = application.createDocument( chartDocumentType );
			sickPercentLine1.setValue( "Month", application.getCaption( "EmployeeStatistics", "Sickness %" ) );

			// Sick days as a share of the month's sub total, shown as 0 when the sub total is not
			// positive; like the monthly productivity row, it has no Total value.
			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				double sickPercent = 0.0;
				if ( ms.getSubTotal() > 0.0 )
					sickPercent = ms.getSickDays() / ms.getSubTotal() * 100;
				sickPercentLine1.setValue( monthIndex + 1, sickPercent );
			}

			employeeLines.addDocument( sickPercentLine1 );

			Document sickPercentLine2 = application.createDocument( chartDocumentType );
			sickPercentLine2.setValue( "Month", application.getCaption( "EmployeeStatistics", "Sickness acum. %" ) );

			// The running sum is reset so that cumulative sickness counts from the first month
			// again, independent of the productivity accumulation above.
			msTemp = new MonthStatistics();
			double sickPercent = 0.0;
			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				msTemp = MonthStatistics.add( msTemp, ms );

				if ( msTemp.getSubTotal() > 0.0 )
					sickPercent = msTemp.getSickDays() / msTemp.getSubTotal() * 100;
				sickPercentLine2.setValue( monthIndex + 1, sickPercent );
			}

			sickPercentLine2.setValue( sumIndex, sickPercent );

			employeeLines.addDocument( sickPercentLine2 );


			// ****************** Stunden

			employeeLines.addDocument( application.createDocument( chartDocumentType ) );

			Document workHoursMinusVacationLine = application.createDocument( chartDocumentType );
			workHoursMinusVacationLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours normalized plan without vacation" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				// Planned days minus vacation days, turned into hours at eight hours per day. For
				// example, (21 - 1) * 8 = 160 hours.
				double diff = ( ms.getPlannedWorkingTime() - ms.getVacations() ) * hoursPerDay;
				workHoursMinusVacationLine.setValue( monthIndex + 1, diff );
			}

			{
				double diff = ( msSum.getPlannedWorkingTime() - msSum.getVacations() ) * hoursPerDay;
				workHoursMinusVacationLine.setValue( sumIndex, diff );
			}

			employeeLines.addDocument( workHoursMinusVacationLine );

			Document allTrackedMinusTravelLine = application.createDocument( chartDocumentType );
			allTrackedMinusTravelLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours abs. incl. travel excl. vacation" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				// Tracked time already excludes entries whose type is travel, as set up in
				// getMonthStatistics; the subtraction of 0.0 leaves the value unchanged.
				double sumMinusTravel = ( ms.getTrackedTime() - 0.0 ) * hoursPerDay;
				allTrackedMinusTravelLine.setValue( monthIndex + 1, sumMinusTravel );
			}

			{
				double sumMinusTravel = ( msSum.getTrackedTime() - 0.0 ) * hoursPerDay;
				allTrackedMinusTravelLine.setValue( sumIndex, sumMinusTravel );
			}

			employeeLines.addDocument( allTrackedMinusTravelLine );

			Document travelHoursLine = application.createDocument( chartDocumentType );
			travelHoursLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours travel" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				// Travel hours come from the raw tracked time of productive entries marked as
				// travel, not from normalized time.
				travelHoursLine.setValue( monthIndex + 1, ms.getTrackedTravelTime() * hoursPerDay );
			}

			{
				travelHoursLine.setValue( sumIndex, msSum.getTrackedTravelTime() * hoursPerDay );
			}

			employeeLines.addDocument( travelHoursLine );

			Document adminHoursLine = application.createDocument( chartDocumentType );
			adminHoursLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours admin normalized" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				adminHoursLine.setValue( monthIndex + 1, ms.getAdminDays() * hoursPerDay );
			}

			{
				adminHoursLine.setValue( sumIndex, msSum.getAdminDays() * hoursPerDay );
			}

			employeeLines.addDocument( adminHoursLine );

			Document acquiHoursLine = application.createDocument( chartDocumentType );
			acquiHoursLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours acqui normalized" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				acquiHoursLine.setValue( monthIndex + 1, ms.getAcquiseDays() * hoursPerDay );
			}

			{
				acquiHoursLine.setValue( sumIndex, msSum.getAcquiseDays() * hoursPerDay );
			}

			employeeLines.addDocument( acquiHoursLine );

			Document sicknessHoursLine = application.createDocument( chartDocumentType );
			sicknessHoursLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours sick normalized" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				sicknessHoursLine.setValue( monthIndex + 1, ms.getSickDays() * hoursPerDay );
			}

			{
				sicknessHoursLine.setValue( sumIndex, msSum.getSickDays() * hoursPerDay );
			}

			employeeLines.addDocument( sicknessHoursLine );

			Document vacationHoursLine = application.createDocument( chartDocumentType );
			vacationHoursLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours vacation" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				vacationHoursLine.setValue( monthIndex + 1, ms.getVacations() * hoursPerDay );
			}

			{
				vacationHoursLine.setValue( sumIndex, msSum.getVacations() * hoursPerDay );
			}

			employeeLines.addDocument( vacationHoursLine );

			Document internalHoursLine = application.createDocument( chartDocumentType );
			internalHoursLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours int. projects normalized" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				internalHoursLine.setValue( monthIndex + 1, ms.getInternalDays() * hoursPerDay );
			}

			{
				internalHoursLine.setValue( sumIndex, msSum.getInternalDays() * hoursPerDay );
			}

			employeeLines.addDocument( internalHoursLine );

			Document productiveHoursLine = application.createDocument( chartDocumentType );
			productiveHoursLine.setValue( "Month", application.getCaption( "EmployeeStatistics", "Hours productive normalized" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				productiveHoursLine.setValue( monthIndex + 1, ms.getProductiveDays() * hoursPerDay );
			}

			{
				productiveHoursLine.setValue( sumIndex, msSum.getProductiveDays() * hoursPerDay );
			}

			employeeLines.addDocument( productiveHoursLine );


			employeeLines.addDocument( application.createDocument( chartDocumentType ) );

			Document overTimePercentLine1 = application.createDocument( chartDocumentType );
			overTimePercentLine1.setValue( "Month", application.getCaption( "EmployeeStatistics", "Overtime in % excl. travel" ) );

			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				double overTime = 0.0;
				double plannedTime = ms.getPlannedWorkingTime();
				if ( plannedTime > 0.0 ) {
					// Reads the hours back from the tracked-time row above, so that row must
					// already be filled, and divides by eight to get days again. The result is
					// tracked days minus planned days without vacation minus travel days, over
					// planned days without vacation. For example, tracked 20, planned 21, vacation
					// 1 and travel 1 give (20 - 20 - 1) / 20 * 100 = -5.
					double trackedMinusVacations = allTrackedMinusTravelLine.getValue( monthIndex + 1 ).doubleValue();
					trackedMinusVacations = trackedMinusVacations / hoursPerDay;
					overTime = ( trackedMinusVacations - ( plannedTime - ms.getVacations() ) - ms.getTravelDays() ) / ( plannedTime - ms.getVacations() ) * 100.0;
				}
				overTimePercentLine1.setValue( monthIndex + 1, overTime );
			}

			employeeLines.addDocument( overTimePercentLine1 );

			Document overTimePercentLine2 = application.createDocument( chartDocumentType );
			overTimePercentLine2.setValue( "Month", application.getCaption( "EmployeeStatistics", "Overtime acum. in % excl. travel" ) );

			msTemp = new MonthStatistics();
			double overTimePercent = 0.0;
			for ( int monthIndex = 0; monthIndex < monthStatisticsList.size(); monthIndex ++ ) {
				MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );
				msTemp = MonthStatistics.add( msTemp, ms );

				double plannedTime = msTemp.getPlannedWorkingTime();
				if ( plannedTime > 0.0 ) {
					double trackedMinusVacations = 0.0;
					// Sums the tracked-hours cells of months 0 through monthIndex, so the
					// cumulative figure uses the same basis as the monthly one. A running planned
					// time of 0 keeps the previous percentage.
					for ( int m = 0; m <= monthIndex; m ++ )
						trackedMinusVacations += allTrackedMinusTravelLine.getValue( m + 1 ).doubleValue();
					trackedMinusVacations = trackedMinusVacations / hoursPerDay;
					overTimePercent = ( trackedMinusVacations - ( plannedTime - msTemp.getVacations() ) - msTemp.getTravelDays() ) / ( plannedTime - msTemp.getVacations() ) * 100.0;
				}
				overTimePercentLine2.setValue( monthIndex + 1, overTimePercent );
			}

			overTimePercentLine2.setValue( sumIndex, overTimePercent );

			employeeLines.addDocument( overTimePercentLine2 );


			result[empIndex] = employeeLines;
		}

		return result;

	}




	/**
	 * Returns one MonthStatistics per month, in the same month order as createTemplate. A first
	 * pass adds time tracking entries by type, and a second pass adds holiday working-time records
	 * as vacation to the same list entries, so both passes must step through identical months.
	 */
	private List getMonthStatistics( Document employee, DateTime begin, DateTime end, ComputationCache computationCache ) {

		List monthStatisticsList = new ArrayList();

		double hoursPerDay = 8.0;

		Map jobCache = new HashMap();
		Map projectCache = new HashMap();

		Map configMap = new HashMap();

		// Maps each category to the value that MonthStatistics.getType and isTravelTime match
		// against. Missing customization, or a single empty field, falls back to the built-in
		// default for that category.
		Document config = projectile.getCustomization( "Personalstatistik" );
		if ( config == null ) {
			configMap.put( "internal", "Intern allgemein" );
			configMap.put( "admin", "Admi" );
			configMap.put( "acquise", "Akqui" );
			configMap.put( "travel", "Reise" );
			configMap.put( "sickness", "Krank" );
		}
		else {
			if ( config.getValue( "Intern" ).isNull() )
				configMap.put( "internal", "Intern allgemein" );
			else
				configMap.put( "internal", config.stringValue( "Intern" ) );
			if ( config.getValue( "Admin" ).isNull() )
				configMap.put( "admin", "Admi" );
			else
				configMap.put( "admin", config.stringValue( "Admin" ) );
			if ( config.getValue( "Akquise" ).isNull() )
				configMap.put( "acquise", "Akqui" );
			else
				configMap.put( "acquise", config.stringValue( "Akquise" ) );
			if ( config.getValue( "Krank" ).isNull() )
				configMap.put( "sickness", "Krank" );
			else
				configMap.put( "sickness", config.stringValue( "Krank" ) );
			if ( config.getValue( "Reise" ).isNull() )
				configMap.put( "travel", "Reise" );
			else
				configMap.put( "travel", config.stringValue( "Reise" ) );
		}

		Query query = new Query();
		query.setDocumentType( DocumentType.TIME_TRACKING_DONE );
		// Access control is turned off so that all of the employee's entries count, not only those
		// visible to the current user.
		query.setAccessControl( false );
		// Joins each entry to its Job and keeps only jobs whose Employee links to this employee,
		// with Date inside begin..end inclusive.
		query.add( Query.exp( DocumentType.TIME_TRACKING + ".Job", "->", "Job" ) );
		query.add( Query.exp( "Job.Employee", "->", new Value( employee.createDocumentLink() ) ) );
		query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		CollectionDocument tts = application.performQuery( query );


		DateTime rangeDate = new DateTime( begin );
		rangeDate.set( Calendar.DAY_OF_MONTH, 1 );

		int monthIndex = 0;
		while ( rangeDate.compare( end ) < 0 ) {
			// rangeEnd is one second before the next month start, the last second of the month, so
			// the inclusive checks below never count an entry in two months.
			DateTime rangeEnd = new DateTime( rangeDate );
			rangeEnd.add( Calendar.MONTH, 1 );
			rangeEnd.add( Calendar.SECOND, -1 );

			MonthStatistics ms = new MonthStatistics();

			// ************** Herausfinden, wie viele Stunden der Mitarbeiter in diesem Monat planmäßig arbeiten sollte.

			Employee employeeEntity = new EmployeeDocument( employee );
			// The planned working time of suitable contracts in this month is summed and stored in
			// days, at eight hours per day.
			double plannedWorkingTime = CollectionUtils.sumDouble( employeeEntity.findPlannedWorkingTimes( projectile, rangeDate.getTime(), rangeEnd.getTime(), computationCache, Employee.FindContract.ONLY_SUITABLE).values() );
			ms.setPlannedWorkingTime( plannedWorkingTime / hoursPerDay );

			// ************** Analyse der dokumentierten Zeiten

			Collection<TimeTracking> timeTrackingUtils = TimeTracking.getTimeTrackings( tts );
			// The whole query result is scanned again for every month, and each entry is assigned
			// by the date of its first time bit.
			for ( TimeTracking ttUtil : timeTrackingUtils ) {
				Document ttDoc = ttUtil.getTimeBit( 0 );
				DateTime ttDate = ttDoc.dateValue( "Date" );
				if ( rangeDate.compare( ttDate ) <= 0 && ttDate.compare( rangeEnd ) <= 0 ) {
					// Category totals use normalized time, while trackTime uses the raw Time
					// field; both are stored in days.
					double normtime = ttUtil.getNormalizedTime() / hoursPerDay;
					double trackTime = ttDoc.doubleValue( "Time" ) / hoursPerDay;
					String type = MonthStatistics.getType( ttDoc, jobCache, projectCache, configMap );
					// Entries whose type cannot be worked out add nothing to the category totals
					// but still count toward tracked time below.
					if ( type != null )
						ms.addTime( type, normtime );

					// Productive entries that also count as travel add their raw time to travel as
					// well as to their productive total.
					if ( "productive".equals( type ) && MonthStatistics.isTravelTime( ttDoc, jobCache, configMap ) ) {
						ms.addTime( "travel", trackTime );
						ms.addTrackedTravelTime( trackTime );
					}

					// Entries typed travel are kept out of tracked time, which the hours and
					// overtime rows in fillReportDocuments rely on.
					if ( !"travel".equals( type ) )
						ms.addTrackedTime( trackTime );
				}
			}


			monthStatisticsList.add( ms );

			rangeDate.add( Calendar.MONTH, 1 );
		}

		// Second pass: working-time records of this employee marked as Holyday with a positive
		// duration inside begin..end.
		query = new Query();
		query.setDocumentType( "WorkingTime" );
		query.setAccessControl( false );
		query.add( Query.exp( "Employee", "->", new Value( employee.createDocumentLink() ) ) );
		query.add( Query.exp( "Presence", "=", new Value( "Holyday" ) ) );
		query.add( Query.exp( "Duration", ">", new Value( 0.0 ) ) );
		query.add( Query.exp( "Date", ">=", new Value( begin ) ) );
		query.add( Query.exp( "Date", "<=", new Value( end ) ) );
		CollectionDocument workingTimes = application.performQuery( query );


		rangeDate = new DateTime( begin );
		rangeDate.set( Calendar.DAY_OF_MONTH, 1 );

		monthIndex = 0;
		while ( rangeDate.compare( end ) < 0 ) {
			DateTime rangeEnd = new DateTime( rangeDate );
			rangeEnd.add( Calendar.MONTH, 1 );
			rangeEnd.add( Calendar.SECOND, -1 );

			// Reuses the statistics object of the first pass at the same index; this relies on
			// both loops producing the same number of months.
			MonthStatistics ms = (MonthStatistics)monthStatisticsList.get( monthIndex );

			// ************** Analyse der Arbeitszeiten

			for ( int wtIndex = 0; wtIndex < workingTimes.getDocumentCount(); wtIndex ++ ) {
				Document wtDoc = workingTimes.getDocument( wtIndex );
				DateTime ttDate = wtDoc.dateValue( "Date" );
				if ( rangeDate.compare( ttDate ) <= 0 && ttDate.compare( rangeEnd ) <= 0 ) {
					// The duration is turned into days at eight hours per day and added to the
					// month's vacation total.
					double time = wtDoc.doubleValue( "Duration" ) / hoursPerDay;
					String type = "vacation";

					type = "vacation";

					ms.addTime( type, time );
				}
			}

			rangeDate.add( Calendar.MONTH, 1 );
			monthIndex ++;
		}


		return monthStatisticsList;
	}


    @Override
    public void registerChart() {
        // Registers this class under the EmployeeChart group with the
        // PerformEmployeeStatisticsChart key.
        ChartRegistry.registerChart( "EmployeeChart", "PerformEmployeeStatisticsChart", this.getClass() );
    }


    public byte getType() {
		return 2;
	}


    @Override
    public DocumentTemplate[] createReportSamples() {
        DocumentTemplate samples[] = new DocumentTemplate[1];
        // Looks up the template by this chart's document type, which createSessionTemplates makes
        // available through createTemplate.
        samples[0] = application.getTemplate("EmployeeStatisticsChart");
        return samples;
    }


	@Override
	public boolean isDesigneableReport() {
		// The layout comes only from createTemplate, which is why it is not offered as a
		// designable report.
		return false;
	}


	@Override
	public void createGlobalTemplates() {
	}


	@Override
	public void createSessionTemplates( Application application ) {
		// With begin and end both set to the current time, the template gets at most one month
		// column: the current month, if its first day lies before now.
		DateTime today = new DateTime();
        createTemplate(today, today, new HashMap(), new ArrayList(), application);
    }




}
