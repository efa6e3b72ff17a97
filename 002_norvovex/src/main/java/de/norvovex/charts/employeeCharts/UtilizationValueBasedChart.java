package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.DocumentWriter;
import com.cyteto.v20.chart.ImageMaker;
import com.cyteto.v20.chart.ImageOnlyChart;
import com.cyteto.v20.chart.TimeLegend;
import com.cyteto.v20.chart.TimeLines;
import com.cyteto.v20.chart.TimeScale;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.format.ValueBasedFormat;
import com.cyteto.v20.document.format.ValueBasedFormats;
import com.cyteto.v20.document.format.ValueFormatContainer;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.VisualConfig;
import com.cyteto.v20.gui.cgi.html.Image;
import com.cyteto.v20.gui.cgi.html.Text;
import com.cyteto.v20.report.PersistentValueBasedFormats;
import com.cyteto.v20.util.DateList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.SimpleCompoundKey;
import com.cyteto.v20.util.time.Time;

import de.norvovex.charts.AbstractProjectileChart;
import de.norvovex.charts.ProducingChartFilter;
import de.norvovex.gantt.GanttColors;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectActivity;
import de.norvovex.pmkernel.TimeAccountingSystem;
import de.norvovex.pmkernel.WorkingTime;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.DocumentEntityFactory;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.exceptions.BrokenLinkException;
import de.norvovex.pmkernel.util.EntityCaptionComparator;
import de.norvovex.pmkernel.util.EntityIdComparator;
import de.norvovex.project.LegacyTimeAccountingSystem;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.collections.ComparatorUtils;

public class UtilizationValueBasedChart
        extends AbstractProjectileChart 
        implements ImageOnlyChart {
    
    private double lowerLimit = 95;
    private double upperLimit = 115;
    private boolean takeEmployeesWithoutJob= false;
    private Container container;
    private Map<Project,Color> projectColorCache;
    private Map<Value,Color> dayColorCache;
    private ValueBasedFormats utilizationChartFormats;
    private ValueBasedFormats projectStateFormats;
    private ValueBasedFormats absenceFormats;

    private DocumentTemplate projectTemplate;
    private VisualConfig visual;
    private boolean showAbsences;
    private Color holidayColor = Color.green;
    private Color absenceColor = new Color(255, 137, 85);
    final static Color noPlannedWorkingTimeColor = new Color( 255, 137, 85);
    final static Color timeEntryColor = Color.DARK_GRAY;
    protected List<String> allAbsences;
    
    public UtilizationValueBasedChart(){
    }
    
    public UtilizationValueBasedChart(Application application) {
        super(application, "UtilizationValueBasedChart");
    }

    public boolean evaluate(Document chartParameters,
            ChartResult chartResult) {
        ChartInputDataFilter chartInputDataFilter = 
                new ChartInputDataFilter(application,
                        new ProducingChartFilter(application),
                        Fullname.fullname("./config/charts/EmployeeChart.xml"));    
        final Map<String, Value> variables = application.getApplicationValues();
        
        container = new Container();
        projectColorCache = new HashMap<Project, Color>();
        dayColorCache = new HashMap<Value, Color>();
        
        if ( chartParameters.hasValue("TakeEmployeesWithoutJob")) {
            takeEmployeesWithoutJob=chartParameters.booleanValue("TakeEmployeesWithoutJob");
        }
        allAbsences = new ArrayList<String>();
        projectTemplate = application.getTemplate("Default", "Project");
        if (projectTemplate != null) {
            try {
                // Farben Projektzustand
                DocumentLink projectFormatsLink = new DocumentLink( "Settings", "ValueBasedFormat", new Value("ProjectActivity") );
                                                                projectFormatsLink.setAccessControl(false);
                Document projectFormatsDocument = application.getDocument(projectFormatsLink);
                if( projectFormatsDocument != null ) {
                    projectStateFormats =  new PersistentValueBasedFormats(projectFormatsDocument);
                }
                // Farben Abesenheitseinträge
                DocumentLink absenceFormatsLink = new DocumentLink( "Settings", "ValueBasedFormat", new Value("AbsenceColor") );
                absenceFormatsLink.setAccessControl(false);
                Document absenceFormatsDocument = application.getDocument(absenceFormatsLink);
                if( absenceFormatsDocument != null ) {
                    absenceFormats =  new PersistentValueBasedFormats(absenceFormatsDocument);
                }
            } catch (AccessException ex ) {
            } catch (DataNotFoundException ex) {
            } catch (ParseException ex) {
                application.log(ex);
            }
        }
        // Farben Auslastung (über / normal / Urlaub)
        ValueFormatContainer valueFormatContainer= 
                application.getComponentOfType( 
                        ValueFormatContainer.class );
        visual = application.getComponentOfType(VisualConfig.class);
        utilizationChartFormats = valueFormatContainer.getVisualFormat(application, application.getTemplate("Employee"), "Employee");
        
        if ( chartParameters.hasValue("ShowAbsences")) {
            showAbsences =chartParameters.booleanValue("ShowAbsences");
        }
        final Map data = chartInputDataFilter.getSourceData(chartParameters);
        
        Date start = chartParameters.dateValue("Start").getTime();
        DateTime temp = chartParameters.dateValue("End");
        // Moves the end to midnight so the last requested day is included. The exact boundary
        // depends on DateTime.setMidnight.
        temp.setMidnight(true);
        Date end = temp.getTime();
        
        container.setStart(new DateTime(start));
        container.setEnd(new DateTime(end));
        
        CollectionDocument employeeDocuments =
                (CollectionDocument) data.get("Employee");
        CollectionDocument projects =
                (CollectionDocument) data.get("Project");
        
        // Caption then id ordering keeps employees with equal captions as separate keys instead of
        // merging them.
        SortedMap<Employee, SortedSet<Job>> employees =
                new TreeMap<Employee, SortedSet<Job>>(ComparatorUtils
                .chainedComparator(new EntityCaptionComparator(false), new EntityIdComparator()));
                
        Value lowerLimitValue = chartParameters.getValue("LowerLimit");
        if (lowerLimitValue != null && !lowerLimitValue.isNull()) {
            lowerLimit = lowerLimitValue.doubleValue();
        }
        Value upperLimitValue = chartParameters.getValue("UpperLimit");
        if (upperLimitValue != null && !upperLimitValue.isNull()) {
            upperLimit = upperLimitValue.doubleValue();
        }
        // This keeps the bands ordered; when the limits cross, the warning band collapses to
        // nothing.
        if( upperLimit < lowerLimit ) {
            upperLimit=lowerLimit;
        }
        
        Set<Project> projectsSet = new HashSet<Project>();
        // A null Project collection means no project filter; jobs are then filtered only by being
        // open (see the else branch below).
        for (int i = 0; (projects != null) && (i < projects.getDocumentCount());
                i++) {
            try {
                Project project = (Project) DocumentEntityFactory
                        .load(projects, "Entries", i);
                projectsSet.add(project);
                EntityList<Project> subs = project.getSubprojects();
                for ( Project sub : subs ) {
                    projectsSet.add(sub);
                }
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        
        if( absenceFormats != null ) {
            // Overrides the default holiday and absence colours only when a matching format
            // exists.
            ValueBasedFormat format = absenceFormats.evaluate(new Value( WorkingTimeType.HOLIDAY.toString()), variables);
            if( format != null ) {
                holidayColor = format.getBackgroundColor();
            }
            format = absenceFormats.evaluate(new Value( "Abwesenheit"), variables);
            if( format != null ) {
                absenceColor = format.getBackgroundColor();
            }
        }
        
        for (int i = 0; (employeeDocuments != null)
                && (i < employeeDocuments.getDocumentCount()); i++) {
            try {
                Employee employee = (Employee) DocumentEntityFactory
                        .load(employeeDocuments, "Entries", i);
                // Inactive employees are skipped unless the customization flag is present and
                // true.
                if( !employee.getActive() ) {
                    Document config = projectile.getCustomization("Projectile");
                    if( config == null || !config.hasValue("ShowInactiveEmployeesInCapacityCharts") || ! config.booleanValue("ShowInactiveEmployeesInCapacityCharts") ) {
                        continue;
                    }
                }
                
                // Same comparator chain as for employees, so jobs with the same caption are not
                // dropped from the set.
                SortedSet<Job> jobs = new TreeSet<Job>(ComparatorUtils
                        .chainedComparator(new EntityCaptionComparator(false), new EntityIdComparator()));

                Set<Job> empJobs = employee.getJobs();
                if( projects != null ) {
                    for( Job job : empJobs ) {
                        if( job.getClosed() == null &&
                            (job.getProject() == null || projectsSet.contains(job.getProject()) )) {
                            jobs.add(job);
                        }
                    }
                } else {
                        for( Job job : empJobs ) {
                            if( job.getClosed() == null ) {
                                jobs.add(job);
                            }
                        }
                }
                employees.put(employee, jobs);
            } catch (BrokenLinkException ex) {
                application.log(ex);
            }
        }
        
        UtilizationChartModel model = new UtilizationChartModel( start, end );
                
        ComputationCache cache = ComputationCache.getInstance(application);
        final TimeAccountingSystem timeAccountingSystem = new LegacyTimeAccountingSystem();
        final Iterator employeeIter = employees.keySet().iterator();
        while (employeeIter.hasNext()) {
            final Employee employee = (Employee) employeeIter.next();
            final SortedSet<Job> jobs = employees.get(employee);
            addToSheet(model, timeAccountingSystem, cache, employee, jobs, container, start, end);
        }
        return true;
    }

    private void addToSheet(UtilizationChartModel model, final TimeAccountingSystem timeAccountingSystem, 
            ComputationCache cache, final Employee employee, final Set<Job> jobs, 
            Container container, Date start, Date end) {

        model.addEmployee(projectile, employee, jobs, timeAccountingSystem, cache, takeEmployeesWithoutJob);
        
        boolean showInactiveEmployeesInCapacityCharts = false;
        Document config = projectile.getCustomization("Projectile");
        if (config != null && config.hasValue("ShowInactiveEmployeesInCapacityCharts") ) {
            showInactiveEmployeesInCapacityCharts=config.booleanValue("ShowInactiveEmployeesInCapacityCharts");
        }
        
        // Only employees with at least one displayed job reach the Container, because addJob also
        // registers the employee. An employee without displayed jobs gets loads stored but is
        // never drawn.
        for( Job job : model.getDisplayedJobs(employee) ) {
            container.addJob(employee,job);
        }
        
        int row, column = 1;
        for (Date date : DateUtils.dates(start,end) ) {
            row = 1;
            Iterator jobIter = model.getDisplayedJobs(employee).iterator();
            while (  jobIter.hasNext() ) {
                Job job = (Job) jobIter.next();
                Double load = model.getLoad( employee, job, date );
                // The small threshold stops floating-point noise from marking a job as scheduled
                // on that day.
                if (load!=null && load>0.00001) {
                    container.setShowDay(employee,job,date);
                }
                row++;
            }
            double empLoad = model.getLoad( employee, date );
            if( ! employee.getActive() && showInactiveEmployeesInCapacityCharts ) {
                // Echte 0 ergibt keinen farbigen Balken
                empLoad = 0.01;
            }
            // The model's load is a fraction; it is stored as a percentage so it compares against
            // the percent limits. Example: 0.8 becomes 80.
            container.setDayLoad(employee, date, 100 * empLoad);
            // This is reassigned on every day with the same list; only the last assignment
            // matters.
            container.setAbsences( employee, model.getAbsences( employee ));
            
            column++;
        }
    }
    
    public void format(DocumentWriter output) {
        Text title = new Text(getTitle());
        title.setBold(true);
        output.add(title);
        output.add(new DocumentWriter.Space());
        
        final String filename = 
                ChartUtils.getDefaultImageFileName(application, chartParameters);
        setImage(createImage(filename));
        output.add(new Image(filename));
        
        ChartUtils.addDefaultParameterInfo(this, output);
    }
    
    /*
     * Zeichnet das Diagramm in die angegebene Datei: eine Zeile je Mitarbeiter,
     * darunter - sofern nicht ausgeblendet - je Job eine Zeile und ggf. eine
     * Zeile für Zeitbuchungen. Die Legende folgt am Ende.
     */
    public File createImage(String filename) {
        final Document parameters = chartParameters.getDocument();
        final Map<String, Value> variables = application.getApplicationValues();
        final int width = parameters.intValue("Width");
        final int textHeight = parameters.intValue("LineHeight");
        ImageMaker imageMaker = new ImageMaker();
        int lineCount = 0;
        
        DateTime begin = container.getStart();
        DateTime end = container.getEnd();
        
        boolean hideJobDetails = false;
        boolean jobDetailsWithProjectDescription = false;
        if ( parameters.hasValue("HideJobDetail")) {
            hideJobDetails=parameters.booleanValue("HideJobDetail");
            jobDetailsWithProjectDescription=
                    parameters.getProperty("HideJobDetail", "ShowProjectDescriptionIfFalse", new Value( false ) ).booleanValue();
        }
        for (Iterator employeeIter = container.getEmployees().iterator(); employeeIter.hasNext(); ) {
            Employee employee = (Employee) employeeIter.next();
            List<Job> jobs = container.getJobs(employee);
            int jobCount=0;
            int timeEntryCount=0;
            if( !hideJobDetails ) {
                jobCount=jobs.size();
                for (Job job : jobs) {
                    Map map = UtilizationChartModel.getTimeEntries( employee, job, begin.getTime(), end.getTime());
                    if( map.size() > 0) {
                        timeEntryCount++;
                    }
                }
            }
            
            // Row count per employee: one row for the employee, one per job, and one extra row per
            // job with time bookings. Example: 3 jobs, two of them with bookings, gives 1 + 3 + 2
            // = 6 rows. The drawing loops below must consume rows in the same way, or rows will
            // overflow the image height computed from this count.
            lineCount += 1 /* eigene Zeile */ + jobCount + /* eigene Zeile für Zeitbuchungen */ timeEntryCount;
        }
        
        // The colour falls back to holidayColor if no format defines it. It is used for absences
        // that have no absence-specific format.
        Color wtcolor = getDayColor(new Value( "Holiday"), variables);
        
        // Zwei Zeilen Abstand für Skala
        final int timeScaleHeight = 4  * textHeight;
        
        // Legende
        int legendHeight = 1 + drawLegend(null, 0, 0, 0);
        // Each legend entry takes two text heights, matching the 2 * textHeight spacing used in
        // drawLegendEntry.
        legendHeight = 2 * textHeight * legendHeight;
        
        // The image height is the scale, the legend and all rows, plus a fixed margin of 100
        // pixels.
        imageMaker.createImage(width, timeScaleHeight + legendHeight + lineCount * textHeight + 100, filename);
        
        // draw the list of employees and jobs
        final TimeLegend employeeList =
            new TimeLegend(imageMaker, 0, timeScaleHeight, lineCount * textHeight);
        int legendLine = 0;
        for (Iterator employeeIter = container.getEmployees().iterator(); employeeIter.hasNext(); ) {
            legendLine++;
            Employee employee = (Employee) employeeIter.next();
            employeeList.add(legendLine, employee.getCaption(false), -1, 1);
            // Abhängig vom Parameter 'HideJobDetail'
             if( !hideJobDetails ) {
                for (Iterator jobIter = container.getJobs(employee).iterator(); jobIter.hasNext(); ) {
                    Job job = (Job) jobIter.next();
                    legendLine++;
                    // Jobs werden unter dem Mitarbeiter eingerückt
                    String jobName="   ";
                    if ( jobDetailsWithProjectDescription ) {
                        
                        Project project = job.getProject();
                        if( project != null && project.getDescription() != null ) {
                            jobName = jobName + project.getDescription() + " " + job.getDescription();
                        } else {
                            jobName = jobName + job.getCaption(false);
                        }
                    } else {
                        jobName = jobName + job.getCaption(false);
                    }
                    employeeList.add(legendLine,
                            jobName,
                            -1, 0);
                    Map map = UtilizationChartModel.getTimeEntries( employee, job, begin.getTime(), end.getTime());
                    if( map.size() > 0) {
                        // This extra row is added per job that has bookings, matching the count
                        // above.
                        legendLine++;
                        String caption = application.getCaption("Document", "TimeEntries");
                        employeeList.add(legendLine,
                                caption,
                                -1, 0);
                    }
                }
             }
        }
        int employeeListWidth = employeeList.calculateWidth();
        
        // draw the scale lines
        Time morning = new Time(9, 0);
        Time evening = new Time(17, 0);
        
        new TimeScale(application, imageMaker, begin, end,
                employeeListWidth, -1, width - employeeListWidth, timeScaleHeight,
                morning, evening);
        
        // draw the actual lines
        TimeLines dataLines =
            new TimeLines(imageMaker, begin, end, employeeListWidth, timeScaleHeight,
                width - employeeListWidth, lineCount * textHeight, false, new Time(9, 0), new Time(17, 0));
        
        // red line for today
        dataLines.addMarkerLine(application.getLocalTime().now(), Color.RED);
        
        int line = 0;

        for (Iterator employeeIter = container.getEmployees().iterator(); employeeIter.hasNext(); ) {
            line++;
            Employee employee = (Employee) employeeIter.next();
            
            /*
             * Je Tag: Balken für die Auslastung, für eingetragene Abwesenheiten
             * und für Tage ohne geplante Arbeitszeit
             */
            DateList holidays;
            
            holidays = employee.findAbsences(begin.getTime(), end.getTime());
            for ( Iterator iter = DateUtils.iterator(begin.getTime(), end.getTime()); iter.hasNext(); ) {
                final Date date = (Date) iter.next();
                DateTime date2 = new DateTime(date);
                date2.add(Calendar.DATE, 1);
                
                double dayLoad = container.getDayLoad(employee, date);
                // Rounded to two decimals before classification, so 95.004 counts as 95.0 and
                // stays in the lower band.
                dayLoad = Value.round(dayLoad, 2);
                
                Color color;
                Color utilizationColor =  getUtilizationColor( visual, dayLoad );
                if( utilizationColor != null ) {
                    dataLines.add(new TimeLines.Line(null, line,
                        new DateTime(date), date2, utilizationColor, 0, utilizationColor));
                }
                
                // Absence bars are added after the utilization bar of the same day. Bars drawn
                // later presumably overlay it, depending on TimeLines.
                WorkingTime appliedAbsence =(WorkingTime) holidays.get(date);
                if( appliedAbsence != null ) {
                    String absence = appliedAbsence.getPresence();
                    color = wtcolor;
                    
                    ValueBasedFormat format = absenceFormats != null ? absenceFormats.evaluate(new Value(absence), variables) : null;
                    if( format != null ) {
                        color = format.getBackgroundColor();
                    }
                    
                    // Collects the absence types actually seen, for the legend. createImage must
                    // run before drawLegend draws them; the sizing call above runs first and
                    // therefore does not count these entries.
                    if( !allAbsences.contains(absence) ) {
                        allAbsences.add(absence);
                    }
                    
                    dataLines.add(new TimeLines.Line(null, line,
                            new DateTime(date), date2, color, 0, color));
                }
                // This throws if setAbsences was never called for this employee, because get
                // returns null. addToSheet always sets it for every employee it adds.
                if( container.isAbsent( employee, date ) ) {
                    color = getDayColor( new Value( "NoPlannedWorkingTime" ), variables);
                    dataLines.add(new TimeLines.Line(null, line,
                            new DateTime(date), date2, color, 0, color));
                }
            }
            // Abhängig vom Parameter 'HideJobDetail'
            if( !hideJobDetails ) {
                for (Iterator jobIter = container.getJobs(employee).iterator(); jobIter.hasNext(); ) {
                    Job job = (Job) jobIter.next();
                    line++;
                    dataLines.add(new TimeLines.Symbol(null, line, begin, 0, 0));
                    for ( Iterator iter = DateUtils.iterator(begin.getTime(), end.getTime()); iter.hasNext(); ) {
                        final Date date = (Date) iter.next();
                        if (container.getShowDay(employee, job, date)) {
                            DateTime date2 = new DateTime(date);
                            date2.add(Calendar.DATE, 1);
                            Color color = getJobColor( job, variables);
                            dataLines.add(new TimeLines.Line(null, line,
                            new DateTime(date), date2, color, 0, color));
                        }
                    }
                    
                    Map timeEntries = UtilizationChartModel.getTimeEntries(employee, job, begin.getTime(), end.getTime());
                    if ( timeEntries.size() > 0 ) {
                        // This advances the row exactly as the legend loop does, keeping the label
                        // column and the bars aligned.
                        line++;
                        dataLines.add(new TimeLines.Symbol(null, line, begin, 0, 0));
                        for ( Iterator iter = DateUtils.iterator(begin.getTime(), end.getTime()); iter.hasNext(); ) {
                            final Date date = (Date) iter.next();
                            // The time-entry map is keyed by date plus job id, matching how
                            // UtilizationChartModel builds it.
                            SimpleCompoundKey sck = new SimpleCompoundKey( date, job.getId() );
                            if( timeEntries.containsKey(sck) ) {
                                DateTime date2 = new DateTime(date);
                                date2.add(Calendar.DATE, 1);
                                dataLines.add(new TimeLines.Line(null, line,
                                        new DateTime(date), date2, timeEntryColor, 0, timeEntryColor));
                            }
                        }
                    }
                }
            }
        }
        
        // The data lines are drawn before the label column.
        dataLines.draw();
        employeeList.draw();
        
        // LEGEND AT THE BOTTOM
        drawLegend(imageMaker, employeeListWidth, timeScaleHeight + lineCount * textHeight, textHeight);
        
        try {
            imageMaker.save();
        } catch (IOException ex) {
            application.log(ex);
        }
        
        return new File(filename);
    }

    private Color getJobColor(Job job, Map<String, Value> variables) {
        boolean ACTIVATED = true;
        Color result = GanttColors.PLANNED_JOB;
        if( ACTIVATED ) {
            Project project = job.getProject();
            if( project != null ) {
                // Colours are cached per project for one evaluation. They are cached only when
                // projectStateFormats exists; otherwise the default planned-job colour is returned
                // every time.
                if( projectColorCache.containsKey(project)) {
                    result = projectColorCache.get(project);
                } else {
                    // This cast assumes every Project is a ProjectDocument.
                    Document projectDocument = ((ProjectDocument) project).getDocument();
                    if( projectStateFormats != null ) {
                        ValueBasedFormat format = projectStateFormats.evaluate(projectDocument.getValue("Active"), variables);
                        if( format != null ) {
                            result = format.getBackgroundColor();
                        }
                        projectColorCache.put(project,result);
                    }
                }
            }
        }
        return result;
    }

    private Color getDayColor(Value type, Map<String, Value> variables) {
        Color result = null;
        if( dayColorCache.containsKey(type) ) {
            result = dayColorCache.get(type);
        } else {
            if( utilizationChartFormats != null ) {
                ValueBasedFormat format = utilizationChartFormats.evaluate(type, variables);
                if( format != null ) {
                    result = format.getBackgroundColor();
                }
            }
        }
        if( result == null ) {
            if( type.stringValue().equals("NoPlannedWorkingTime")) {
                result = noPlannedWorkingTimeColor;
            } else if( type.stringValue().equals("Absence")) {
                result = absenceColor;
            } else if( type.stringValue().equals("Holiday")) {
                result = holidayColor;
            }
         }
        // A null result is cached too, so an unknown type is looked up only once. The fallbacks
        // above read holidayColor and absenceColor at first use, so later changes to those fields
        // are not seen.
        dayColorCache.put(type, result);
        return result;
    }

    /**
     * Draw the default legen used in the utilization charts.
     *
     * @param imageMaker
     * @param x if null provided for imageMaker, x is ignored
     * @param y if null provided for imageMaker, y is ignored
     * @param textHeight if null provided for imageMaker, textHeight is ignored
     * @return number of legend entries drawn or needed
     */
    protected int drawLegend( ImageMaker imageMaker, int x, int y, int textHeight) {
        
        /*
         * Platz in der ersten Zeile lassen Begriff Legende erzeugt wird
         */
        y += 2 * textHeight;
        final Map<String, Value> variables = application.getApplicationValues();
        int index = 0;
        
        drawLegendEntry( imageMaker, index++, textHeight,
        application.getCaption("Chart", "OverLoaded") + " ( >" + upperLimit + " % )",
                x, y, visual.getErrorColor());
        
        drawLegendEntry( imageMaker, index++, textHeight,
        application.getCaption("Chart", "FullCapacity") + " ( >" + lowerLimit + " % )",
                x, y, visual.getWarningColor());
        drawLegendEntry( imageMaker, index++, textHeight,
                application.getCaption("Chart", "Normal"),
                x, y, visual.getInfoColor());
        
        // Abweichende Farben Urlaub
        drawLegendEntry( imageMaker, index++, textHeight,
                application.getCaption("Chart", "Vacation taken"),
                x, y, holidayColor);
        // Bekommt Farbe aus Abesenceformat
        for (int absenceIndex = 0; absenceIndex < allAbsences.size(); absenceIndex++) {
            String absence = allAbsences.get(absenceIndex);
            Color color = holidayColor;
            if( absenceFormats != null ) {
                ValueBasedFormat format = absenceFormats.evaluate(new Value(absence), variables);
                if( format != null ) {
                    color = format.getBackgroundColor();
                }
            }
            // Holiday already has its own fixed entry above, so it is not listed twice.
            if( ! absence.equals(WorkingTimeType.HOLIDAY.toString()) ) { 
                drawLegendEntry( imageMaker, index++, textHeight,
                        application.getCaption("Value.Presence", absence),
                        x, y, color);
            }
        }
        drawLegendEntry( imageMaker, index++, textHeight,
            application.getCaption("Chart", "Absence"),
            x, y, absenceColor);
        
        ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);
        Collection passiveStates = projectWorkflowConfig.getPassiveStates();
        Collection planningStates = projectWorkflowConfig.getDesignStates();
        Collection activeStates = projectWorkflowConfig.getActiveStates();
        Collection closedStates = projectWorkflowConfig.getClosedStates();
        
        if( projectStateFormats != null ) {
            final ValueList availableValues = new ValueListImpl(application);
            
            availableValues.add(new Value(ProjectActivity.PASSIVE.toString()));
            availableValues.add(new Value(ProjectActivity.ACTIVE.toString()));
            availableValues.add(new Value(ProjectActivity.BEING_PLANNED.toString()));
            
            ValueList relevantActivities = projectile.getSettings().getActivitiesRelevantForProjectUtilization();
            for( int i = 0; i < relevantActivities.size(); i++ ) {
                availableValues.add(relevantActivities.get(i).stringValue());
            }
            
            // availableValues is never null here. Relevant activities can duplicate the three
            // defaults and would then appear twice.
            if( availableValues != null && availableValues.size() > 0 ) {
            
                for (int i = 0; i < availableValues.size(); i++) {
                    Value value = availableValues.get(i);
                    ValueBasedFormat format = projectStateFormats.evaluate(value, variables);
                    if( format != null ) {
                        final Color color = format.getBackgroundColor();
                        if( color != null ) {
                            String text = application.getCaption("Document", "Project") + " " + application.getCaption("Value.Active", value.stringValue());
                        drawLegendEntry( imageMaker, index++, textHeight,
                                text,
                                x, y, color);
                        }
                    } else {
                        /*
                         * Findet sich kein Eintrag, dann wird versucht 
                         * den Status in das übliche Down-Value-Schema zu 
                         * überführen
                         */
                        // Exact type does not matter here - as long as its a standard type, we handle things right
                        Value temp = new Value(value);
                        // The status is unknown to the formats, so it is mapped to the standard
                        // category it belongs to. A status found in no category keeps its own
                        // value, and if that still has no format it falls back to gray.
                        if( passiveStates.contains(value) ) {
                            temp = new Value(ProjectActivity.PASSIVE.toString() );
                        } else if( planningStates.contains(value)) {
                            temp = new Value(ProjectActivity.BEING_PLANNED.toString() );
                        } else if( activeStates.contains(value) ) {
                            temp = new Value(ProjectActivity.ACTIVE.toString() );
                        } else if( closedStates.contains(value)) {
                            temp = new Value(ProjectActivity.CLOSED_LIVE.toString() );
                        }
                        Color color = Color.GRAY;
                        format = projectStateFormats.evaluate(temp, variables );
                        if( format != null ) {
                            color = format.getBackgroundColor();
                        }
                        String text = application.getCaption("Document", "Project") + " " + application.getCaption("Value.Active", value.stringValue());
                        drawLegendEntry( imageMaker, index++, textHeight,
                                text,
                                x, y, color);
                    }
                }
            }
        }
        
        drawLegendEntry( imageMaker, index++, textHeight,
                application.getCaption("Chart", "Time entries for job"),
                x, y, timeEntryColor);
        
        drawLegendEntry( imageMaker, index++, textHeight,
                        application.getCaption("Chart", "No planned working time"),
                        x, y, getDayColor( new Value( "NoPlannedWorkingTime"), variables));

        return index;
    }

    private void drawLegendEntry( ImageMaker imageMaker, int index, int textHeight, String text, int x, int y, Color color) {
        if( imageMaker != null ) {
            imageMaker.setColor(Color.black);
            // Entries are spaced two text heights apart. The colour swatch is placed one text
            // height above the text baseline, so it sits beside the text.
            imageMaker.drawString(text, x + 2 * textHeight, y + index * 2 * textHeight );
            imageMaker.setColor(color);
            imageMaker.fillRect(x, y + index * 2 * textHeight - textHeight, textHeight, textHeight);
        }
    }

    @Override
    public void registerChart() {
        ChartRegistry.registerChart("CapacityChart", "PerformUtilizationValueBasedChart",
                this.getClass());

    }

    /**
     * Holds the per-evaluation layout data: the jobs per employee, the days each job is shown, the
     * daily load in percent and the absence dates. It is rebuilt in every evaluate call.
     */
    private class Container {
        private DateTime start, end;
        
        private Map<Employee, List<Job>> jobsByEmployee =
                    new HashMap<Employee, List<Job>>();
        /**
         * Keyed by caption plus id, so two employees with the same caption stay separate entries,
         * ordered by caption first.
         */
        private SortedMap<String, Employee> employeesByCaption =
                    new TreeMap<String, Employee>();
        private Set<SimpleCompoundKey> jobDays =
                    new HashSet<SimpleCompoundKey>();
        private Map<SimpleCompoundKey, Double> workloads =
                    new HashMap<SimpleCompoundKey, Double>();
        private Map<Employee, List<Date>> absences =
                   new HashMap<Employee, List<Date>>();
        public void setStart(DateTime start) {
            this.start=start;
        }
        
        public void setShowDay(Employee employee, Job job, Date date) {
            jobDays.add(new SimpleCompoundKey(employee, job, date));
        }
        
        public boolean getShowDay(Employee employee, Job job, Date date) {
            return jobDays.contains(new SimpleCompoundKey(employee, job, date));
        }
        
        /**
         * Days without a stored load read as 0, which getUtilizationColor leaves uncoloured.
         */
        public double getDayLoad(Employee employee, Date date) {
            Double load =
                        workloads.get(new SimpleCompoundKey(employee, date));
            if (load == null) {
                return 0;
            } else {
                return load.doubleValue();
            }
        }
        
        public void setDayLoad(Employee employee, Date date, double load) {
            workloads.put(new SimpleCompoundKey(employee, date), load);
        }
        
        public boolean isAbsent(Employee employee, Date date) {
            return absences.get(employee).contains(date);
        }
        
        public void setAbsences(Employee employee, List<Date> dates) {
            absences.put(employee, dates);
        }
        
        public List getJobs(Employee employee) {
            List jobs = jobsByEmployee.get(employee);
            if (jobs == null) {
                return Collections.EMPTY_LIST;
            } else {
                return jobs;
            }
        }
        
        public Collection getEmployees() {
            return employeesByCaption.values();
        }
        
        public void addJob(Employee employee, Job job) {
            // Re-sorts the whole list on every add, ordered by the document display name. Jobs
            // with equal display names are kept as separate entries.
            employeesByCaption.put(employee.getCaption(false) + "\u0000" + employee.getId(), employee);
            final List<Job> jobs;
            List<Job> find = jobsByEmployee.get(employee);
            if (find == null) {
                jobs = new ArrayList<Job>();
                jobsByEmployee.put(employee, jobs);
            } else {
                jobs = find;
            }
            jobs.add(job);
            /*
             * Immer aufsteigend nach Anzeigename
             */
            final SortedMap<String, Job> sortMap = new TreeMap<String, Job>();
            for (Job j : jobs) {
                Document jobDoc = j.getDocument();
                sortMap.put(jobDoc.getDisplayName() + "\u0000" + j.getId(), j);
            }
            jobs.clear();
            for (Job j : sortMap.values()) {
                jobs.add(j);
            }
            jobsByEmployee.put(employee, jobs);
        }

        public DateTime getEnd() {
            return end;
        }

        public DateTime getStart() {
            return start;
        }

        public void setEnd(DateTime endDate) {
            end=endDate;
        }
    }
    
    private Color getUtilizationColor(VisualConfig visual, double utilization) {
        return getUtilizationColor( visual, utilization, false, lowerLimit, upperLimit );
    }
    
    public static Color getUtilizationColor(VisualConfig visual, double utilization, boolean brightenUp, double lowerLimit, double upperLimit) {
        // Returns null for utilization 0 or below, so callers draw no utilization bar that day.
        // Bands, in percent: (0, lower] gives the info colour, (lower, upper] the warning colour,
        // above upper the error colour. With the defaults 95/115, a load of 100 is warning and 120
        // is error.
        Color color = null;
        if( utilization > 0 && utilization <= lowerLimit ) {
            color = visual.getInfoColor();
        } else if( utilization > lowerLimit &&  utilization <= upperLimit ) {
            color = visual.getWarningColor();
        } else if ( utilization > upperLimit ) {
            color = visual.getErrorColor();
        }
        if( color != null && brightenUp ) {
            color = color.brighter().brighter();
        }
        return color;
    }
}
