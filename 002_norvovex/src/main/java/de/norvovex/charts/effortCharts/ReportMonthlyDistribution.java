/*
 * Builds a monthly report of labour costs per cost center for top-level projects over a Start to
 * End date range, followed by a total row, a blank row, a plan row and a remaining row.
 * fillReportDocuments files each effort share, by its start day, into one line per calendar month.
 * It sums LabourCosts into Amount_<cost center> fields and collects EffortAmount per cost center
 * as the plan. evaluate renumbers the cost centers alphabetically as Amount_0 to Amount_n-1 and
 * calls createTemplate to register a session template with those columns plus Total. It then fills
 * in row and column sums and hands the rows to the report engine, with a project header and a
 * parameter footer. The generated files are added to the ChartResult.
 */
package de.norvovex.charts.effortCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DescriptiveSorting;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.Sorting;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.FormatterException;
import com.cyteto.v20.format.token.SimpleCell;
import com.cyteto.v20.format.token.Table;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DurationDisplayStyle;
import com.cyteto.v20.util.TimeoutException;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.ProjectChart_SkillMatrix_Filter;
import de.norvovex.project.EffortShare;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class ReportMonthlyDistribution extends AbstractReportBasedChart {
	
	/**
	 * Document type shared by the row template, every report row and the report definition.
	 */
	private static final String chartDocumentType = "MonthlyEffortDistribution";
	
	/**
	 * Prefix of the per-cost-center fields; the text after the following underscore is a
	 * cost-center name in fillReportDocuments output and a column index in report rows.
	 */
	public static final String AMOUNT = "Amount";
	/**
	 * Caption of the last column
	 */
	public static final String TOTAL = "Total";
	
	public ReportMonthlyDistribution() {
	}
	
	public ReportMonthlyDistribution( Application application ) {
		super( application, chartDocumentType );
		// Registers a template holding only the fixed fields and Total, so the document type
		// exists before any evaluation.
		createSessionTemplates(application);
	}

	/**
	 * Builds the row template: hidden MonthBegin and MonthEnd dates, the YearMonth label, one
	 * two-decimal Amount_<index> field per map key defaulting to 0.0, and a Total field captioned
	 * from the Chart captions. Each call registers it as the session's Default template, so it
	 * reflects the columns of the latest evaluation; a null or empty map yields only the fixed
	 * fields plus Total.
	 */
	public static DocumentTemplate createTemplate( Map<Integer,String> indexCostCenterMap, Application application ) {
		DocumentHelper dh = new DocumentHelper();
		dh.put( "DocumentType=" + chartDocumentType );
		dh.put( "FieldName=MonthBegin IsKey=0 Type=DATE Descriptive=0 Visible=0" );
		dh.put( "FieldName=MonthEnd IsKey=0 Type=DATE Descriptive=0 Visible=0" );
		dh.put( "FieldName=YearMonth IsKey=0 Type=STRING Descriptive=0" );
        Document templateDocument = dh.getDocument(application);
        
        /*
         * Add field for every Org Unit
         */
        if (indexCostCenterMap != null) {
	        // Only the keys are used here; the names become column captions later in evaluate.
	        Iterator<Integer> usedCostCenters = indexCostCenterMap.keySet().iterator();
			while (usedCostCenters.hasNext()) {
				Integer index = usedCostCenters.next();
				String name = AMOUNT + "_" + index;
				templateDocument.addValue(name, new Value( Value.TYPE_DOUBLE), false);
	        	templateDocument.setProperty( name, "Precision", new Value( "2" ) ); 
	            // The 0.0 default lets evaluate add onto a field through doubleValue before any
	            // value was set.
	            templateDocument.setValue(name, new Value(0.0));
			}
        }
        
        /*
         * Add total column
         */
        String name = TOTAL;
        templateDocument.addValue(name, new Value( Value.TYPE_DOUBLE), false);
    	templateDocument.setProperty( name, "Precision", new Value( "2" ) );
    	templateDocument.setProperty( name, "Caption", new Value(application.getCaption("Chart", "Total")) );
        templateDocument.setValue(name, new Value( 0.0));
        
        DocumentTemplate template = createChartTemplate( templateDocument );
        Templates.addSessionTemplate(application, "Default", template);
        return template;
    }

	/**
     * Auswertung
     */
    public boolean evaluate( Document parameters, ChartResult result ) throws TimeoutException {
    	// Returns true whenever rows reach the report engine, even when generation fails and the
    	// result is marked invalid; returns false only when reportData is empty.
    	Projectile projectile = application.getComponentOfType( Projectile.class );
        // The filter reads the parameter document against the ProjectChart configuration and
        // returns the selected documents keyed by type.
        ChartInputDataFilter filter = new ChartInputDataFilter( application, new ProjectChart_SkillMatrix_Filter( application ), application.fullname( "./config/charts/ProjectChart.xml" ) );
        Map<String,CollectionDocument> parameterData = filter.getSourceData( parameters );

        CollectionDocument projects = parameterData.get( "Project" );
        // Without a project selection, all root projects (empty ParentProject) are queried without
        // access control in descriptive order; with a selection, only its top projects are kept.
        if( projects == null )
        {
            Query q = new Query();
            q.setDocumentType( "Project" );
            q.setAccessControl( false );
            q.add( Query.exp( "ParentProject", "=", new Value( Value.TYPE_DOCUMENT_LINK ) ) );
            q.setSorting( new DescriptiveSorting() );
            projects = application.performQuery( q );
        } else
        {
            projects = projectile.getTopProjects( projects );
        }
        
        DateTime start = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");
        CollectionDocument chartData = new CollectionDocument(application);
        Map<String,Double> costCenterPlannedCosts = new HashMap<>();
        // Without both Start and End no months are built, so the report holds only the total,
        // blank, plan and rest rows, all without amounts.
        if (start != null && end != null) {
        	// Data
			chartData = fillReportDocuments(start, end, projects, costCenterPlannedCosts);
		}

        
        // Cost-center names go into a sorted set so each name gets a column index in alphabetical
        // order; names B and A give A→0 and B→1.
        SortedMap<Integer, String> indexCostCenterMap = new TreeMap<Integer, String>();
        SortedMap<String,Integer> costCenterIndexMap = new TreeMap<String,Integer>();
        SortedSet<String> costCenterSet = new TreeSet<String>();
        for (int lineIndex = 0; lineIndex < chartData.getDocumentCount(); lineIndex++) {
        	Document chartLine = chartData.getDocument(lineIndex);
        	for (int fieldIndex = 0; fieldIndex < chartLine.size(); fieldIndex++) {
        		String field = chartLine.getField( fieldIndex ).getName();
        		if (field.startsWith(AMOUNT)) {
        			// Strips the prefix and its underscore: Amount_B yields B.
        			String costCenter = field.substring(AMOUNT.length() + 1);
        			costCenterSet.add(costCenter);
        		}
        	}
        }
		int index = 0;
		for (String costCenter: costCenterSet) {
			indexCostCenterMap.put(index, costCenter);
			costCenterIndexMap.put(costCenter, index);
			index++;
		}
        
        // The template is built only after the index maps exist, since it needs one Amount_<index>
        // field per cost center.
        DocumentTemplate chartDocumentDoc = createTemplate( indexCostCenterMap, application );
        
        // copy fixed fields
        CollectionDocument reportData = new CollectionDocument(application);
        // Copies each month line into a row of the registered type, renaming Amount_<name> to
        // Amount_<index>: with A→0, Amount_A = 120.5 becomes Amount_0 = 120.5. The addition onto
        // the existing value keeps the sum right if two source fields map to one index; other
        // fields keep their names.
        for (int lineIndex = 0; lineIndex < chartData.getDocumentCount(); lineIndex++) {
        	Document chartLine = chartData.getDocument(lineIndex);
        	Document reportLine = application.create(chartDocumentType);
        	for (int fieldIndex = 0; fieldIndex < chartLine.size(); fieldIndex++) {
        		String field = chartLine.getField( fieldIndex ).getName();
        		if (field.startsWith(AMOUNT)) {
        			String costCenter = field.substring(AMOUNT.length() + 1);
        			if (costCenterIndexMap.containsKey(costCenter)) {
        	            Integer columnIndex = costCenterIndexMap.get(costCenter);
        	            String ccField = AMOUNT + "_" + columnIndex;
        				reportLine.setValue(ccField,  reportLine.doubleValue(ccField) + chartLine.doubleValue(field));
        			}
        		} else {
        			reportLine.setValue(field, chartLine.getValue(field));
        		}
        	}
        	reportData.addDocument(reportLine);
        }
			
		
		/*
		 * sum columns
		 */
		int costCentersMax = costCenterIndexMap.size();
		// One running sum per column index; field Amount_<i> adds into effortSums[i].
		double[] effortSums = new double[costCentersMax];
		double sumEffortTotal = 0.0;
		int max = reportData.getDocumentCount();
		for (int l = 0; l < max; l++) {
			Document line = reportData.getDocument(l);
			int docSize = line.size();
			double sumEffort = 0.0;
			for (int i = 0; i < docSize; i++) {
				String field = line.getField(i).getName();
				// The index is parsed before the prefix test, so fields other than Amount_<index>
				// must not contain an underscore.
				int set = field.indexOf("_");
				if (set > -1) {
					int ci = (new Integer(field.substring(set+1)));
					if (field.startsWith(AMOUNT)) {
						sumEffort += line.doubleValue(field);
						effortSums[ci] += line.doubleValue(field);
					}
				}
			}
			// A row's Total is the sum of its cost-center amounts; Amount_0 = 100 and Amount_1 =
			// 50 give 150, which is also added to the grand total.
			line.setValue(TOTAL, sumEffort);
			// add to the sum over all months
			sumEffortTotal += sumEffort;
		}
		// the document with the sum-values
		Document sumLine = application.create(chartDocumentType);
		// The total row carries the column sums and the grand total, labelled in YearMonth like
		// the month rows.
		sumLine.setValue("YearMonth", application.getCaption("Chart", "Total"));
		for (int c = 0; c < costCentersMax; c++) {
			sumLine.setValue(AMOUNT + "_" + c, effortSums[c]);
		}
		sumLine.setValue(TOTAL, sumEffortTotal);
		
		reportData.addDocument(sumLine);
		
		// A blank row separates the totals from the plan and rest rows; cost centers without
		// planned costs stay empty in both.
		Document emptyLine = application.create(chartDocumentType);
		Document planLine = application.create(chartDocumentType);
		Document restLine = application.create(chartDocumentType);
		planLine.setValue("YearMonth", application.getCaption("Chart", "Plan"));
		restLine.setValue("YearMonth", application.getCaption("Chart", "Rest"));
		Iterator<String> costCentersIter = costCenterPlannedCosts.keySet().iterator();
		while (costCentersIter.hasNext()) {
			String costCenter = costCentersIter.next();
			double plan = costCenterPlannedCosts.get(costCenter);
			// Each plan key was recorded together with an Amount field on a month line, so its
			// index exists. Rest is plan minus actual: plan 1000 and column sum 750 give 250, and
			// the value goes negative when over plan.
			int columnIndex = costCenterIndexMap.get(costCenter);
			String field = AMOUNT + "_" + columnIndex;
			double sum = sumLine.doubleValue(field);
			planLine.setValue(field, plan);
			restLine.setValue(field, plan - sum);
		}
		
		reportData.addDocument(emptyLine);
		reportData.addDocument(planLine);
		reportData.addDocument(restLine);
		
        /*
         * Reportdefinition
         */
        ReportDefinition reportDefinition = new StandardReport( application, chartDocumentType, chartDocumentDoc );
        // Sums are already rows in the data, so the engine's own totals are turned off.
        reportDefinition.setShowTotals(ShowSums.NONE);
        /*
         * Columns Captions
         */
        int templateSize = chartDocumentDoc.size() - 2; // key and total
        int offset = 1; // Start with 1, do not show YearMonth-Value 
        for (int i = offset; i < templateSize; i++) {
        	ReportColumn rc = reportDefinition.get(i);
        	String columnName = rc.getFieldName();
        	int set = columnName.indexOf("_");
        	if (set > -1) {
	        	Integer ci = (new Integer(columnName.substring(set+1)));
	        	String descriptionOccupation = indexCostCenterMap.get(ci);
	        	rc.setCaption(descriptionOccupation);
        	}
        }
        /*
         * Duration Display Style
         */
        DurationDisplayStyle displayStyle = projectile.getSettings().getDurationDisplayStyle();
        // Follows the application's duration display setting.
        if( displayStyle == DurationDisplayStyle.CLASSIC )
        {
            reportDefinition.setClassicDurationFormat( true );
        }
        
        // Infos um Bericht zu generieren
        if (reportData.getDocumentCount() > 0) {
        	// Um Template aus Daten zu holen
        	Document line = reportData.getDocument(0);
        	// The template is taken from the first row, falling back to one derived from that row
        	// itself.
        	DocumentTemplate template = line.getTemplate();
        	if( template == null )
            {
                template = createChartTemplate( line );
            }
        	reportDefinition.setTemplate( template );
        	// welches Format?
        	OutputFormat format = OutputFormat.DEFAULT;
        	try {
	        	// An empty Display keeps the default format; CHART is mapped back to the default,
	        	// and an unknown name is logged and also falls back.
	        	if( !parameters.getValue( "Display" ).isNull() ) {
                    format = OutputFormat.forName( parameters.stringValue( "Display" ) );
                    if( format == OutputFormat.CHART ) {
                        format = OutputFormat.DEFAULT;
                    }
                }
        	} catch ( ClassNotFoundException ex ) {
        		application.log(ex);
        		format = OutputFormat.DEFAULT;
        	}
			// in dieses Verzeichnis schreiben - als URL
        	String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
        	// Files are written into the first downloadable charts directory.
        	String outputDirectory = fileNames[0];
            String urlBase = null;
            // The URL base passed to the report comes from the servlet when running as one, else
            // from the ApplicationURL system property.
            if (application instanceof ServletApplication) {
            	urlBase = ((ServletApplication) application).getServletURL();
            } else {
            	urlBase = "" + application.getSystemProperty( "ApplicationURL" );
            }
        	try {
	        	Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
	        	
	        	/*
                 * Parameter
                 */
                TokenStream parameterInfo = new TokenStream();
                // Parameter summary that becomes the report footer.
                ChartUtils.createDefaultParameterInfo(this).format( application, parameterInfo );
                
	        	/*
                 * Header d.h. ReportHeader-Block initialisieren
                 */
	        	Document projectDoc = null;
	        	// A project header appears only when exactly one project is reported; any header
	        	// block from the report layout is evaluated and appended after the project table
	        	// before the header is replaced.
	        	if (projects.getDocumentCount() == 1 ) {
	        		projectDoc = projects.getDocument( 0 );
	        		TokenStream header = createHeader(projectDoc);
		        	Block reportHeader = report.getReportHeader();
		        	if( reportHeader != null )
		            {
		            	reportHeader.evaluate(null).flush( header );
		            }
		        	report.setReportHeader( header );
	        	} 
	        	
	        	// The layout's footer content is likewise appended after the parameter info.
	        	Block reportFooter = report.getReportFooter();
                if( reportFooter != null )
                {
                    reportFooter.evaluate(null).flush( parameterInfo );
                }
	        	report.setReportFooter( parameterInfo );
	        	
	        	result.addFiles( report.generate( outputDirectory ) );
	        } catch (com.cyteto.v20.parser.report.ParseException pex) {
	        	// Each failure is logged and marks the result invalid with the exception message,
	        	// yet evaluate still returns true.
	        	application.log(pex);
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null, pex.getMessage()));
	        } catch (ApplicationException aex) {
	        	application.log(aex);
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null, aex.getMessage()));
	        } catch (IOException ioex) {
	        	application.log(ioex);
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null, ioex.getMessage()));
	        } catch (BaseException bex) {
	        	application.log(bex);
                result.setValid( false );
                result.setErrorMessage(new LocalizedString(null, bex.getMessage()));
	        }
            return true;
        } else {
            result.setValid( false );
            result.setErrorMessage( new LocalizedString( "System", "No data found" ) );
            return false;
        }
    }
	
	/**
	 * Builds one line per calendar month touched by the range from start up to, but excluding,
	 * end. Every day in that range is mapped to its month's line, so effort shares can be looked
	 * up by StartTime. LabourCosts are summed per line as actual amounts, while EffortAmount is
	 * summed per cost center over the whole range into costCenterPlannedCosts, which is filled as
	 * a side effect.
	 */
	protected CollectionDocument fillReportDocuments(DateTime start, DateTime end,
			CollectionDocument projects, Map<String, Double> costCenterPlannedCosts) {
		Map<DateTime, Document> dayMap = new HashMap<>();
		int rangeMonth = start.get( Calendar.MONTH );
		DateTime rangeDate = new DateTime(start);
		Document chartLine = new DocumentImpl(application);
		chartLine.addValue("YearMonth", new Value(Value.TYPE_STRING), true);
		chartLine.addValue("MonthBegin", new Value(Value.TYPE_DATE), false);
		chartLine.addValue("MonthEnd", new Value(Value.TYPE_DATE), false);
		// YearMonth is the year followed by the Value.Month caption of the Calendar month number.
		chartLine.setValue("YearMonth", rangeDate.get(Calendar.YEAR) + " " + application.getCaption("Value.Month", "" + rangeDate.get(Calendar.MONTH)));
		// Erzeuge Monatsbereiche
		while(rangeDate.compare(end) < 0) {
			int currentMonth = rangeDate.get( Calendar.MONTH );
			// A change of month number opens a new line; since days advance one at a time, each
			// calendar month in the range gets one line, so 15 Jan to 10 Mar gives January,
			// February and March lines.
			if (rangeMonth != currentMonth) {
				chartLine = new DocumentImpl(application);
				chartLine.addValue("YearMonth", new Value(Value.TYPE_STRING), true);
				chartLine.addValue("MonthBegin", new Value(Value.TYPE_DATE), false);
				chartLine.addValue("MonthEnd", new Value(Value.TYPE_DATE), false);
				chartLine.setValue("YearMonth", rangeDate.get(Calendar.YEAR) + " " + application.getCaption("Value.Month", "" + rangeDate.get(Calendar.MONTH)));
				// Lines opened here record MonthBegin as the day the month is entered and MonthEnd
				// one month later on a separate copy.
				DateTime temp = new DateTime(rangeDate);
				chartLine.setValue("MonthBegin", temp);
				temp.add(Calendar.MONTH, 1);
				chartLine.setValue("MonthEnd", temp);
				rangeMonth = currentMonth;
			}
			// Each day key gets its own copy, since rangeDate is advanced in place.
			dayMap.put(new DateTime(rangeDate), chartLine);
			rangeDate.add(Calendar.DATE, 1);
		}
		for (int p = 0; p < projects.getDocumentCount(); p++) {
			Document projectDoc = projects.getDocument(p);
			Project projectUtil = new Project(projectDoc);
			CollectionDocument jobs = projectUtil.getJobs(true, false);
			Vector<String> jobsStringVector = new Vector<>();
			for (int j = 0; j < jobs.getDocumentCount(); j++) {
				jobsStringVector.add(jobs.getDocument(j).stringValue("Job"));
			}
			CollectionDocument effortShares = projectUtil.getActualOfType(true, false, "EffortShare");
			for (int e = 0; e < effortShares.getDocumentCount(); e++) {
				Document effortShare = effortShares.getDocument(e);
				DateTime startShare = effortShare.dateValue("StartTime");
				// Shares whose StartTime matches no day key are skipped.
				Document line = dayMap.get(startShare);
				if(line != null) {
					EffortShare effUtil = new EffortShare(effortShare);
					CollectionDocument details = effUtil.getLines();
					for (int l = 0; l < details.getDocumentCount(); l++) {
						Document detail = details.getDocument(l);
						Value costValue = detail.getValue("CostCenter");
						// Details without a cost center are skipped.
						if (!costValue.isNull()) {
							String costCenter = costValue.stringValue();
							double plannedEffort = detail.doubleValue("EffortAmount");
							double actualEffort = detail.doubleValue("LabourCosts");
							
							// The field is created on first use per line and then accumulated: two
							// details for cost center X with 300 and 200 give Amount_X = 500.
							String field = AMOUNT + "_" + costCenter;
							if (!line.hasValue(field)) {
								line.addValue(field, new Value(Value.TYPE_DOUBLE), false);
							}
							line.setValue(field, (line.doubleValue(field) + actualEffort));
							double sumCostCenter = 0.0;
							// Plan totals are not kept per month; they accumulate across all lines
							// of the range.
							if (costCenterPlannedCosts.containsKey(costCenter)) {
								sumCostCenter = costCenterPlannedCosts.get(costCenter);
							}
							sumCostCenter += plannedEffort;
							costCenterPlannedCosts.put(costCenter, Double.valueOf(sumCostCenter));
						}
					}
				}
			}
		}
		CollectionDocument result = new CollectionDocument(application);
		// dayMap holds one entry per day, with many days sharing a month line; after adding, the
		// lines are ordered by MonthBegin.
		for(DateTime date: dayMap.keySet()) {
			Document line = dayMap.get(date);
			result.addDocument(line, (byte) 1);
		}
		Sorting sorting = new Sorting();
		sorting.sort("MonthBegin", true);
		result.sort(sorting.getComparator(application));
		return result;
	}
	
	/**
	 * Writes a two-column table of bold labels and values: customer description, project number
	 * and project description.
	 */
	public TokenStream createHeader( Document project )
    {
        TokenStream stream = new TokenStream();
        Table headerInfo = new Table( 2 );
        try
        {
            stream.write( headerInfo );
            SimpleCell cell;
            cell = new SimpleCell( application.getCaption( "Document", "Customer description" ) + ":" ); // "Kundenbeschreibung:"
            cell.setBold( true );
            stream.write( cell );
            String caption = "";
            Document customer = null;
            try
            {
                customer = project.followLink( "Customer", false );
                // The customer's Special value, when set, replaces its display name.
                caption = customer.getDisplayName( false );
                if( !customer.getValue( "Special" ).isNull() )
                {
                    caption = customer.stringValue( "Special" );
                }
            } catch( com.cyteto.v20.datastore.DatastoreException ex )
            {
                // Datastore errors are logged and access denials are ignored; either way the
                // customer cell keeps whatever caption was reached, initially empty.
                application.log( ex );
            } catch( com.cyteto.v20.access.AccessException ax )
            {
                // no customer display
            }
            cell = new SimpleCell( caption );
            stream.write( cell );
            cell = new SimpleCell( application.getCaption( "Document", "Project number" ) + ":" );
            cell.setBold( true );
            stream.write( cell );
            cell = new SimpleCell( project.stringValue( "Number" ) );
            stream.write( cell );
            cell = new SimpleCell( application.getCaption( "Document", "Project description" ) + ":" );
            cell.setBold( true );
            stream.write( cell );
            cell = new SimpleCell( project.stringValue( "Description" ) );
            stream.write( cell );
            stream.close( headerInfo );
        } catch( com.cyteto.v20.format.FormatterException ex )
        {
            // A formatting error is logged and the stream is returned as written so far.
            application.log( ex );
        }
        return stream;
    }

	@Override
	public void registerChart() {
		// Registers this class under the EffortChart group with the key
		// PerformMonthlyEffortDistribution.
		ChartRegistry.registerChart("EffortChart", "PerformMonthlyEffortDistribution", this.getClass());
	}

	public byte getType() {
		return 2;
	}
	
	@Override
	public boolean isDesigneableReport() {
		// The report layout is assembled in evaluate, so it is not offered for design.
		return false;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
        DocumentTemplate[] samples = new DocumentTemplate[1];
        // The sample is the session template currently registered for this document type.
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

	@Override
	public void createSessionTemplates(Application application) {
		// An empty map yields a template with only the fixed fields and Total.
		createTemplate( new HashMap<Integer,String>(), application );
	}

	@Override
	public void createGlobalTemplates() {
	}

}
