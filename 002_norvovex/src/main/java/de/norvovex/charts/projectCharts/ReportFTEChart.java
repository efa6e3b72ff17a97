/*
 * Builds a weekly staffing report over a date range: one row per employee and project, one column
 * per week, each cell holding a code from 0 to 4 that value-based formats paint as a solid colour
 * for separator, staffed, absent, not employed or free. evaluate drives the run: createTemplate
 * adds a PeriodColumn_ field and a TimePeriod in columnDates for each week, and
 * fillReportDocuments turns the jobs of the chosen projects into merged, sorted and grouped rows
 * while summing weekly FTE per employee in weeklyLists. The caption loop in evaluate then records
 * each week's month in monthColumns, and addExtraRows reads both maps to add a month header row
 * and a monthly FTE requirement row. Because addExtraRows reads instance state filled by those
 * earlier steps, it must run after them. The finished report goes to a downloadable charts
 * directory, with a colour legend in its footer.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.Cell;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.SpreadSheet;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryResultIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormatImpl;
import com.cyteto.v20.document.format.ValueBasedFormatsImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.figures.FigureAgeDefinition;
import com.cyteto.v20.figures.FiguresManager;
import com.cyteto.v20.figures.base.SimpleFigureId;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.ExtraRow;
import com.cyteto.v20.report.ExtraRowPosition;
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportColumn;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.definition.StandardReport;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.CollectionUtils;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.SimpleCompoundComparable;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.CostCenterChart;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.util.MonthlyRateUtils;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ReportFTEChart extends AbstractReportBasedChart {
    
    /**
     * Cell codes stored in the period columns; getValueBasedFormats matches each code as the
     * strings 0 to 4 and paints it in the colour declared beside it. EMPTY fills every field of
     * the separator rows between project groups.
     */
    private static final Value   EMPTY   = new Value( 0 );
    private static final Color   EMPTY_COLOR   = new Color( 224, 224, 224 );

    private static final Value   JOB     = new Value( 1 );
    private static final Color   JOB_COLOR   = new Color( 87, 125, 149 );

    private static final Value   ABSENCE = new Value( 2 );
    private static final Color   ABSENCE_COLOR   = new Color( 177, 199, 213 );

    /**
     * FIRED marks weeks before the hire date or after the termination date; it shares FREE's
     * white, so both look the same in the report.
     */
    private static final Value   FIRED   = new Value( 3 );
    private static final Color   FIRED_COLOR   = new Color( 255, 255, 255 );

    private static final Value   FREE    = new Value( 4 );
    private static final Color   FREE_COLOR   = new Color( 255, 255, 255 );

    /**
     * Prefix of the per-week field names; the suffix is the week's index into columnDates, which
     * evaluate parses back, e.g. PeriodColumn_5 gives index 5.
     */
    private static String        PERIOD_COLUMN        = "PeriodColumn_";

    /**
     * Number of report columns left and right of the week columns; addExtraRows spans its leading
     * and trailing cells over them so the month cells line up with the weeks.
     */
    private static final int    columnsBefore       = 3;
    private static final int    columnsAfter        = 1;
    /**
     * Week index to the month name of the week's start, filled in evaluate's column loop and read
     * as 0, 1, 2 and so on by addExtraRows, so the keys must run without gaps.
     */
    private Map<Integer, String>    monthColumns    = new HashMap<Integer, String>();
    /**
     * Employee id to one FTE value per week, shared by all of that employee's jobs so their
     * contributions add up; each entry ends up at 0, 0.5 or 1 after capping.
     */
    private Map<String, Double[]>  weeklyLists    = new HashMap<String, Double[]>();
    /**
     * Rows keyed by employee id plus project, so several jobs of one employee on one project merge
     * into a single row.
     */
    private Map<String, Document>  lines = new HashMap<String, Document>();
    
    private final static String chartDocumentType = "ReportFTE";

    public ReportFTEChart() {
    }

    public ReportFTEChart( Application application ) {
        super( application, chartDocumentType );
    }
    
    /**
     * Defines the ReportFTE fields, adds one string field per period from begin to end and appends
     * each period to columnDates in the same order, so a field's suffix is its period's list
     * index.
     */
    public DocumentTemplate createTemplate( DateTime begin,
                                            DateTime end,
                                            String period,
                                            List columnDates,
                                            String type,
                                            Application application ) {
        DocumentHelper dh = new DocumentHelper();
        dh.put( "DocumentType=ReportFTE");
        dh.put( "FieldName=ProjectPartner IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee" );
        dh.put( "FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project Visible=1" );
        dh.put( "FieldName=Job IsKey=0 Type=STRING Visible=0" );
        dh.put( "FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee" );
        
        Document template = dh.getDocument( application );
        // Without both dates no period fields are added and columnDates stays empty.
        if( begin != null && end != null ) {
	        DateTime rangeDate = new DateTime( begin );
	        // Periods start on the Monday of begin's calendar week, so the first column may begin
	        // before begin.
	        rangeDate.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
	        TimePeriod period2;
	
	        int periodIndex = 0;
	
	        // Each pass adds one column and advances by the step CapacityChart derives from the
	        // period name; the loop stops once a period start reaches end, so a weekly range from
	        // a Monday to the Monday three weeks later yields three columns.
	        while( rangeDate.compare( end ) < 0 ) {
	            String periodColumn1 = PERIOD_COLUMN + periodIndex;
	            template.addValue( periodColumn1, new Value( Value.TYPE_STRING ), false );
	            template.setProperty( periodColumn1, "Size", new Value( 1 ) );
	
	            DateTime beginPeriod = new DateTime( rangeDate );
	
	            rangeDate.add( CapacityChart.periodString2Constant( period ), CapacityChart.periodString2Factor( period ) );
	
	            DateTime endPeriod = new DateTime( rangeDate );
	            period2 = new TimePeriod(beginPeriod,endPeriod);
	
	            columnDates.add(period2);
	
	            periodIndex++;
	        }
        }
        // Staffingoption is set hidden here; fillReportDocuments runs its per-job project query
        // only when this field is visible.
        template.addValue( "Staffingoption", new Value( Value.TYPE_STRING ) );
        template.setProperty("Staffingoption", "Visible", new Value(false) );
        
        template.addValue("Note", new Value(Value.TYPE_STRING), false );

        DocumentTemplate docTemplate = createChartTemplate( template );
        // Registers the template for the session under Default before returning it.
        Templates.addSessionTemplate( application, "Default", docTemplate );
        return docTemplate;
    }
    
    /**
     * Fills result with the generated report files, or marks it invalid with No data found when
     * there are no projects or no rows. Generation errors are logged and set on result; the return
     * value only tells whether rows were produced.
     */
    public boolean evaluate( Document parameters, ChartResult result ) {
        DateTime begin = null;
        DateTime end = null;        

        // A missing Start or End leaves that bound null, and createTemplate then adds no week
        // columns.
        if( !parameters.getValue( "Start" ).isNull() ) {
            begin = parameters.dateValue( "Start" );
        }

        if( !parameters.getValue( "End" ).isNull() ) {
            end = parameters.dateValue( "End" );
        }

        // A null collection from CostCenterChart falls back to all projects whose Active field
        // equals Active.
        CollectionDocument projects = CostCenterChart.getProjects(application, parameters, true);

        if( projects == null ) {
            Query query = Query.create( false, "Project" );
            query.add( Query.exp( "Active", "=", new Value( "Active" ) ) );
            projects = application.performQuery( query );
        }
        
        if (projects.getDocumentCount()==0) {
            result.setValid( false );
            result.setErrorMessage( new LocalizedString("System","No data found") );
            return false;            
        }

        List columnDates = new ArrayList();

        // The period is fixed to weekly; the same string drives the period step, the column
        // captions and the month names.
        String period = "Weekly";
        
        DocumentTemplate reportTemplate = createTemplate( begin, end, period, columnDates, "ReportFTE", application );
    
        // Now we have the report template. Create the report definition and fill the report
        // document.
        ReportDefinition reportDefinition = new StandardReport( application,"ReportFTE", reportTemplate );

        // columnDates was filled by createTemplate and supplies the week boundaries for every
        // cell.
        CollectionDocument reportData = fillReportDocuments( projects, begin, end, columnDates, reportTemplate );
        if( reportData.getDocumentCount() > 0 ) {
		    Document line = reportData.getDocument( 0 );
	    	// The first row's template becomes the report template, built from the row itself when
	    	// it has none.
	    	DocumentTemplate template = line.getTemplate();
	    	if( template == null ) {
	    		template = createChartTemplate( line );
	    	}
	    	reportDefinition.setTemplate( template );
	
	        // Walks the template's fields by index and configures only those the report definition
	        // also has.
	        for( int fieldIndex = 0; fieldIndex < reportTemplate.size(); fieldIndex++ ) {
	            if( fieldIndex < reportDefinition.size() ) {
	                ReportColumn rc = reportDefinition.get( fieldIndex );
	                String fieldName = rc.getFieldName();
	                // Every column gets the colour formats, so separator rows, which hold EMPTY in
	                // every field, turn grey across their whole width.
	                rc.setValueBasedFormats( getValueBasedFormats() );
	
	                if (fieldName.startsWith(PERIOD_COLUMN)) {
	                    // Recovers the week index from the field name, e.g. PeriodColumn_12 gives
	                    // 12, to look up the column's TimePeriod.
	                    int periodIndex = new Value(fieldName.substring(PERIOD_COLUMN.length()) ).intValue();
	
	                    TimePeriod columnPeriod = (TimePeriod) columnDates.get( periodIndex );
	                    String columnCaption = CapacityChart.getPeriodStatementString( period, columnPeriod.getStart(), columnPeriod.getEnd(), application, false );
	                    // Spaces become line breaks so the caption stacks inside the narrow week
	                    // column.
	                    columnCaption = columnCaption.replace( " ", "\n" );
	                    rc.setCaption( columnCaption );
	                    // Records the month of the week's start for addExtraRows, which groups
	                    // adjacent weeks with equal names.
	                    monthColumns.put(periodIndex, CapacityChart.getMonthName( columnPeriod.getStart(), application, true));
	                }
	                else
	                    if (fieldName.equals("Note")) rc.setColumnWidth( new Double(20));
	                    else rc.setColumnWidth(new Double(10));
	            }
	        }
	        
	        // Must follow the loop above and fillReportDocuments, since it reads monthColumns and
	        // weeklyLists.
	        addExtraRows(reportDefinition);
	
	        OutputFormat format = OutputFormat.DEFAULT;
	        try {
	            if( !parameters.getValue( "Display" ).isNull() ) {
	                format = OutputFormat.forName( parameters.stringValue( "Display" ) );
	                // A CHART request falls back to the default output, as this chart is a table
	                // report; an unknown format name is logged and also falls back.
	                if (format==OutputFormat.CHART) format = OutputFormat.DEFAULT;
	            }
	        }
	        catch( ClassNotFoundException ex ) {
	            application.log( ex );
	            format = OutputFormat.DEFAULT;
	        }
	        
	        
	        // Output goes to the first downloadable charts directory; the URL base comes from the
	        // servlet when running as one, otherwise from the ApplicationURL system property.
	        String[] fileNames = application.getDownloadableDirectories( "./charts", "$charts", true );
	        String outputDirectory = fileNames[0];
	        String urlBase = null;
	
	        if( application instanceof ServletApplication ) {
	            urlBase = ((ServletApplication)application).getServletURL();
	        }
	        else {
	            urlBase = "" + application.getSystemProperty( "ApplicationURL" );
	        }
	
	        try {
	            Report report = Report.createReport( reportDefinition, reportData, format, urlBase, parameters );
	
	            TokenStream parameterInfo = new TokenStream();
	
	            // The footer is rebuilt from the default parameter info plus the colour legend,
	            // formatted into a token stream.
	            SpreadSheet sheet = ChartUtils.createDefaultParameterInfo( this );
	            addLegend(sheet,format);
	
	            sheet.format( application, parameterInfo );
	
	            // Expand an existing report footer into the parameter info
	            // before it is replaced by it.
	            
	            Block reportFooter = report.getReportFooter();
	            // A footer the report already has is flushed into the same stream after the
	            // parameter info, so replacing the footer keeps its content.
	            if( reportFooter != null ) {
	                reportFooter.evaluate( null ).flush( parameterInfo );
	            }
	
	            report.setReportFooter( parameterInfo );
	
	            result.addFiles( report.generate( outputDirectory ) );
	        }
	        catch( ParseException ex ) {
	            // FIXME: Loc
	            application.log( ex );
	            result.setValid( false );
	            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	        }
	        catch( ApplicationException ex ) {
	            // FIXME: Loc
	            application.log( ex );
	            result.setValid( false );
	            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	        }
	        catch( IOException ex ) {
	            // FIXME: Loc
	            application.log( ex );
	            result.setValid( false );
	            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	        }
	        catch( BaseException ex ) {
	            // FIXME: Loc
	            application.log( ex );
	            result.setValid( false );
	            result.setErrorMessage( new LocalizedString( null, ex.getMessage() ) );
	        }

        
            return true;
        }
        else {
            result.setValid( false );
            result.setErrorMessage( new LocalizedString("System","No data found") );
            return false;            
        }
    }
    
    /**
     * Loads the jobs of the given projects that overlap the range, turns each into a row with one
     * code per week, merges rows of the same employee and project, sorts them and inserts
     * separator rows between project groups. Along the way it fills weeklyLists and lines on the
     * instance.
     */
    protected CollectionDocument fillReportDocuments( CollectionDocument projects, 
                                                      DateTime begin, 
                                                      DateTime end,
                                                      List columnDates,
                                                      DocumentTemplate reportTemplate ) {

        FiguresManager figuresManager = application.getComponentOfType( FiguresManager.class );
        new SimpleFigureId( ProjectileFigureType.NUMBER_EMPLOYEES, ProjectileFigureSource.PLANNED, "Job" );
        new FigureAgeDefinition( 0.0 );

        CollectionDocument result = new CollectionDocument( application );
        
        CollectionDocument jobs = null;
        
        if( projects != null ) {
            Query jobQuery = Query.create( false, "Job" );
            // A job qualifies when its planned span overlaps the range: it ends on or after begin
            // and begins on or before end.
            jobQuery.add( Query.exp( "EndDatePlanning", ">=", new Value( begin ) ) );
            jobQuery.add( Query.exp( "BeginDatePlanning", "<=", new Value( end ) ) );
            
            Vector<DocumentLink> projectVector = new Vector<DocumentLink>();
            for (int i=0;i<projects.getDocumentCount();i++) {
                projectVector.addElement( projects.getDocumentLink( i ) );
            }
            // Jobs are bulk loaded for all selected projects through query packages built from the
            // project links.
            jobs = projectile.bulkLoad( jobQuery, projectile.getQueryPackages( "Project", "=", projectVector ) );
        }

	    for( Document job : jobs ) {
	        Employee employee = new Job(job).getEmployee();

            // Lists passive projects whose team contains this job's employee and that start on or
            // after end; their numbers fill Staffingoption, joined by commas.
            Query projectQuery = Query.create(false, "Project");
	        projectQuery.add(Query.exp("Active", "=", new Value("Passive")));
	        projectQuery.add(Query.exp("ProjectTeam", "contains", job.getValue("Employee")));
	        projectQuery.add(Query.exp("ProjectBeginDatePlanning", ">=", new Value(end)));
	        
	        SQLDatastore.earlyLoad(projectQuery, "Number");

            Collection<Value> collection = new ArrayList<Value>();

            // While Staffingoption is hidden the query is skipped and the collection stays empty.
            if (reportTemplate.getField("Staffingoption").isVisible() ) {
  	                application.getDefaultDatastore().query(projectQuery, new QueryResultIterator(application, false) {
  	                    public boolean iterateImpl(Document document) {
                            collection.add(document.getValue("Number"));
                            return true;
  	                    }
  	                });
            }
            DateTime dateHired = null;
            DateTime dateFired = null;
            
            Value projectValue = job.getValue( "Project" );
            DocumentLink projectLink = null;

	        // The project link carries the project description as its caption; if that lookup
	        // fails it is logged and the row's Project holds a null link.
	        if (!J.isNull(projectValue) ) {
	            try {
	                Value caption = job.getLinkedValue( null, "Project.Description", false );
	            	projectLink = new DocumentLink( projectValue.documentLinkValue() );
	            	projectLink.setTempCaption( caption.stringValue() );
	            }
	            catch( AccessException e ) {
	                application.log(e);
	            }
	            catch( DataNotFoundException e ) {
	                application.log(e);
	            }
	        }
	        
	        Document line = application.create(chartDocumentType);
	        line.setValue( "Employee", job.getValue( "Employee" ) );
	        line.setValue( "Project", new Value( projectLink ) );
	        line.setValue( "Job", job.getValue( "Description" ) );

	        line.setValue( "Note", job.getLinked( "Employee.Note" ) );

	        line.setValue( "Staffingoption", CollectionUtils.toString( collection, "," ));

	        // A failure in any of these lookups is logged and leaves the later ones unread; a null
	        // hire or termination date puts no limit on the weeks.
	        try {
	            line.setValue( "ProjectPartner", job.getLinkedValue( null, "Project.ProjectPartner", false ) );
                dateHired = job.getLinkedValue( null, "Employee.DateHired", false ).dateValue();
                dateFired = job.getLinkedValue( null, "Employee.DateFired", false ).dateValue();
	        }
	        catch( Exception ex ) {
	            application.log( ex );
	        }
            // The per-employee array is created once, sized to the number of weeks, and then
            // shared by every job of that employee.
            if (weeklyLists.get(employee.getId())==null)
                weeklyLists.put(employee.getId(), new Double[columnDates.size()]);
                
	        for( int periodIndex = 0; periodIndex < columnDates.size(); periodIndex++ ) {
                    TimePeriod timePeriod = (TimePeriod) columnDates.get( periodIndex );
                    
                    // fte is the job's overlap coefficient for the week from MonthlyRateUtils;
                    // absences are the employee's absence entries within the same week.
                    double fte = MonthlyRateUtils.calculateOverlapCoefficient(job,timePeriod.getStart(),timePeriod.getEnd());
                    DateList<WorkingTime> absences =  employee.findAbsences( timePeriod.getStart().getTime(),timePeriod.getEnd().getTime() );
                    
                    // Seeds the week with 0 so the additions and the cap below never meet null.
                    if (weeklyLists.get(employee.getId())[periodIndex]==null) weeklyLists.get(employee.getId())[periodIndex] = Double.valueOf( 0 );
                    
                    // Picks the cell code in this order: a start before hire or an end after
                    // termination gives FIRED; otherwise a coefficient above 0.25 gives JOB, or
                    // ABSENCE with three or more absence entries; otherwise FREE, or ABSENCE with
                    // three or more entries. E.g. fte 0.5 with one absence entry gives JOB.
                    if (dateHired!=null && dateHired.compare( timePeriod.getStart() )>0)
                        line.setValue( PERIOD_COLUMN + periodIndex, FIRED);
                    else if (dateFired!=null && dateFired.compare( timePeriod.getEnd() )<0)
                        line.setValue( PERIOD_COLUMN + periodIndex, FIRED);
                    else if (fte>0.25)
                        if (absences.size()<3) {
                            {
				            		line.setValue( PERIOD_COLUMN + periodIndex, JOB );

                                    // Pupils and start-ups don't count towards the FTE requirement
                                    Value jobLevel = job.getLinked("Employee.JobLevel");
                                    // Only JOB weeks of employees whose job level is set and is
                                    // neither Pupil nor Start Up count; a coefficient below 0.75
                                    // adds 0.5, otherwise 1.
                                    if (! J.isNull(jobLevel) && 
                                            !jobLevel.stringValue().equals( "1 - Pupil" ) && !jobLevel.stringValue().equals( "2 - Start Up" )) {

                                        if (fte<0.75)
                                            weeklyLists.get(employee.getId())[periodIndex]+=0.5;
                                        else weeklyLists.get(employee.getId())[periodIndex]+=1;
                                    }

				            	}
                        }
                        else line.setValue( PERIOD_COLUMN + periodIndex, ABSENCE);
                    else
                        if (absences.size()<3)
                            line.setValue( PERIOD_COLUMN + periodIndex, FREE ); 
                        else line.setValue( PERIOD_COLUMN + periodIndex, ABSENCE );

                    // Caps the employee's week at 1, e.g. two jobs adding 0.5 and 1 in the same
                    // week give 1.5, stored as 1.
                    if (weeklyLists.get(employee.getId())[periodIndex]>1)
                        weeklyLists.get(employee.getId())[periodIndex]=1d;

	        }

                // The key joins employee id and project value, so the first job seen for a pair
                // supplies the row and later ones merge into it.
                String key = employee.getId()+job.getValue("Project");
                Document existingLine = lines.get(key);
                
                if (existingLine==null)
                    lines.put( key , line);
                else {
                    // Merging relies on both lines coming from the same document type, so index i
                    // names the same field in each.
                    for (int i=0;i<line.size(); i++) {
                        String fieldName = line.getField(i).getName();
                        if (line.getField(i).getName().startsWith(PERIOD_COLUMN)) {
                            // A week cell is only overwritten while it is FREE and the new cell is
                            // not, so JOB, ABSENCE or FIRED from any job wins; e.g. FREE then JOB
                            // gives JOB. Job descriptions are joined with commas and other fields
                            // keep the first job's values.
                            if ( J.equal( existingLine.getValue(i), FREE ) && 
                                 !J.equal( line.getValue(i), FREE ) ) 
                                    existingLine.setValue(fieldName, line.getValue(i));
                        }
                        else
                            if (fieldName.equals("Job"))
                                existingLine.setValue( "Job", existingLine.stringValue("Job")+", "+line.stringValue("Job"));
                    }
                }
	    }
	    
	    // Rows sort by the captions of project partner, then project, then employee; keys that
	    // compare equal replace each other in the TreeMap.
	    Map<SimpleCompoundComparable, Document> sortedLines = new TreeMap<SimpleCompoundComparable, Document>();
	    
	    for (Document line : lines.values()) {
            SimpleCompoundComparable scc = new SimpleCompoundComparable();
            scc.add(application.getCaption( line.documentLinkValue("ProjectPartner"), false) );
            scc.add(application.getCaption( line.documentLinkValue("Project"), false) );
            scc.add(application.getCaption( line.documentLinkValue("Employee"), false) );
            sortedLines.put( scc, line );
	    }
        
        // project and topProject hold the values of the current group's first row, so every later
        // row is compared with that row.
        Value project   = null;
        Value topProject = null;

        for (Document line : sortedLines.values()) {
            // A row with the same project, or the same top project, as the group's first row joins
            // the group and has ProjectPartner cleared, so the partner shows once per group.
            if ((project != null) && project.equals(line.getValue("Project")) ||
                ((topProject != null) && topProject.equals(line.getLinked("Project.TopProject")))) {
                line.setValue("ProjectPartner", new Value(Value.TYPE_STRING));
            } else {
                // Each new group after the first is preceded by a separator row with EMPTY in
                // every field.
                if (project != null) {
                    Document groupLine1 = application.create(chartDocumentType);

                    for (int i = 0; i < groupLine1.size(); i++) {
                        groupLine1.setValue(i, EMPTY);
                    }

                    result.addDocument(groupLine1);
                }

                project = line.getValue("Project");
                topProject = line.getLinked("Project.TopProject");
            }
            
            result.addDocument( line );
        }

        return result;
    }
    
    /**
     * Places three legend entries below the sheet's last row, two, four and six rows down: a
     * colour cell in column 0 and its localized label in column 2, for staffed, away and free.
     */
    private void addLegend( SpreadSheet sheet, OutputFormat format ) {
        int row = sheet.getMaxY();

        String nbsp = "   ";
        
        Cell cell = new Cell( nbsp );
        cell.setProperty( "BGCOLOR", "#" + Value.toHex( JOB_COLOR ) );
        sheet.set( 0, row + 2, cell );
        sheet.set( 2, row + 2, new Cell( Loc.name("Staffed").toString( application) ) );

        cell = new Cell( nbsp );
        cell.setProperty( "BGCOLOR", "#" + Value.toHex( ABSENCE_COLOR ) );
        sheet.set( 0, row + 4, cell );
        sheet.set( 2, row + 4, new Cell( Loc.name("Away").toString( application) ) );

        cell = new Cell( nbsp );
        cell.setProperty( "BGCOLOR", "#" + Value.toHex( FREE_COLOR ) );
        sheet.set( 0, row + 6, cell );
        sheet.set( 2, row + 6, new Cell( Loc.name("Free").toString( application) ) );

    }

    /**
     * Maps each cell code, matched as an exact string, to equal foreground and background colours,
     * so the code's digit blends into the cell and only a solid block of colour shows.
     */
    private ValueBasedFormatsImpl getValueBasedFormats() {
        ValueBasedFormatsImpl formats = new ValueBasedFormatsImpl();

        ValueBasedFormat format0 = new ValueBasedFormatImpl();
        format0.setValue( "0" );
        format0.setComparator( Comparator.Type.Equal );
        format0.setForegroundColor( EMPTY_COLOR );
        format0.setBackgroundColor( EMPTY_COLOR );
        formats.add( format0 );

        ValueBasedFormat format1 = new ValueBasedFormatImpl();
        format1.setValue( "1" );
        format1.setComparator( Comparator.Type.Equal );
        format1.setForegroundColor( JOB_COLOR );
        format1.setBackgroundColor( JOB_COLOR );
        formats.add( format1 );
        
        ValueBasedFormat format2 = new ValueBasedFormatImpl();
        format2.setValue( "2" );
        format2.setComparator( Comparator.Type.Equal );
        format2.setForegroundColor( ABSENCE_COLOR );
        format2.setBackgroundColor( ABSENCE_COLOR );
        formats.add( format2 );

        ValueBasedFormat format3 = new ValueBasedFormatImpl();
        format3.setValue( "3" );
        format3.setComparator( Comparator.Type.Equal );
        format3.setForegroundColor( FIRED_COLOR );
        format3.setBackgroundColor( FIRED_COLOR );
        formats.add( format3 );

        ValueBasedFormat format4 = new ValueBasedFormatImpl();
        format4.setValue( "4" );
        format4.setComparator( Comparator.Type.Equal );
        format4.setForegroundColor( FREE_COLOR );
        format4.setBackgroundColor( FREE_COLOR );
        formats.add( format4 );

        return formats;
    }

    /**
     * Adds a month row above the column header and an FTE requirement row below the footer, each
     * with one cell per run of adjacent weeks in the same month.
     */
    private void addExtraRows( ReportDefinition reportDefinition ) {
    	ExtraRow rowMonth = reportDefinition.insertExtraRow( ExtraRowPosition.ABOVE_HEADER );
    	ExtraRow rowSum = reportDefinition.insertExtraRow( ExtraRowPosition.BELOW_FOOTER );
        // The leading cells span the columns before the weeks; the sum row's leading cell carries
        // the RequirementFTE caption.
        rowMonth.addCell( 0, columnsBefore, "" );
        rowSum.addCell( 0, columnsBefore, application.getCaption("Document","RequirementFTE") );
        Map<String, Double>  monthlySums = new HashMap<String, Double>();
        
        // count is the number of weeks in the current month run so far.
        int count = 1;
        for (int i=0;i<monthColumns.size();i++) {
            String name = monthColumns.get(i);
            // For the last week nextName is null, which always closes the final month run.
            String nextName = monthColumns.get(i+1);
            // Adds this week's value to each employee's running sum for the month.
            for (String employee:weeklyLists.keySet()) {
                Double employeeSum = monthlySums.get(employee)!=null?monthlySums.get(employee):0d;
                employeeSum += weeklyLists.get(employee)[i];
                monthlySums.put(employee,employeeSum);
            }
            
            // Adjacent weeks with the same month name extend the run; a different name closes it.
            if (name.equals(nextName))
                count++;
            else {
                Double sum = 0d;
                // Each employee whose mean per week is 0.75 or more adds 1, above 0.25 adds 0.5;
                // e.g. weeks 1, 1, 0.5, 0 give 2.5 over 4 = 0.625, adding 0.5.
                for (Double monthlySum: monthlySums.values())
                    if ((monthlySum > 0) && (monthlySum/count>=0.75) )
                        sum+=1;
		            else
		                if ((monthlySum > 0) && (monthlySum/count>0.25) )
		                    sum += 0.5;
                        
	            // The cell starts at the month's first column, columnsBefore + i - count + 1, and
	            // spans the month's week count.
	            rowMonth.addCell( columnsBefore + i - count + 1, count, name );
	            rowSum.addCell( columnsBefore + i - count + 1, count, sum.toString() );
                name = nextName;
                // Sums and count reset so the next month starts from zero.
                monthlySums.clear();
                count = 1;
            }
        }
        // The trailing cells cover the columns after the weeks, starting at the definition's size
        // minus columnsAfter.
        rowMonth.addCell( reportDefinition.size() - columnsAfter, columnsAfter, "" );
        rowSum.addCell( reportDefinition.size() - columnsAfter, columnsAfter, "" );
    }

    
    @Override
    public void registerChart() {
        // Registers this class under ProjectChart with the name PerformReportFTEChart.
        ChartRegistry.registerChart("ProjectChart", "PerformReportFTEChart", getClass());
    }

    public byte getType() {
	    return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // The only sample is the ReportFTE template.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate(chartDocumentType);
        return samples;
    }

    @Override
    public boolean isDesigneableReport() {
        return false;
    }

    @Override
    public void createGlobalTemplates() {
    }

    @Override
    public void createSessionTemplates( Application application ) {
        // Builds and registers the session template with today as both bounds, which for weekly
        // periods gives at most one week column; the collected periods are discarded.
        DateTime today = new DateTime();
        String period = "Weekly";
        createTemplate(today, today, period, new ArrayList(), chartDocumentType, application);
    }
    
}
