/*
 * Builds a tabular report of estimated and booked hours for each selected project, grouped by
 * organizational unit and then by employee, and writes it out as downloadable report files.
 * evaluate takes projects and units from a ChartInputDataFilter and passes them to
 * fillReportDocuments, which returns flat rows of one chart document type. evaluate then gives the
 * report definition the first row's template, builds the report, puts parameter info ahead of the
 * original footer and generates the files. fillReportDocuments reads time bookings job by job
 * within the date range, links each employee to their first unit, and emits heading, detail,
 * employee sum, unit sum and project sum rows in a fixed order. createSessionTemplates, which the
 * application constructor calls, defines that row type's fields when no template of that name
 * exists yet.
 */
package de.norvovex.charts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.chart.Filter;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
import com.cyteto.v20.format.token.TokenStream;
import com.cyteto.v20.gui.cgi.ServletApplication;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.parser.report.ParseException;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.report.base.ShowSums;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.DocumentType;
import de.norvovex.project.Project;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Report-based chart whose rows all use the document type named in chartDocumentType; the columns
 * Employee, Date, Estimated, Actual and Note double as label and value cells depending on the row.
 */
public class ProjectDetailByUnits extends AbstractReportBasedChart {

    /**
     * Used as the document type for every row created by application.create and as the template
     * name, so it must match the DocumentType line in createSessionTemplates.
     */
    private final static String chartDocumentType = "ProjectDetailByUnits";

    public ProjectDetailByUnits() {
    }

    /**
     * Hands the chart document type to the base class, then registers the row template for this
     * session if the application does not yet have one.
     */
    public ProjectDetailByUnits(Application application) {
        super(application, chartDocumentType);
        createSessionTemplates(application);
    }

    /**
     * Returns true whenever at least one row was built, even if report generation then fails; in
     * that case the result is only marked invalid with the exception message. Returns false only
     * when there are no rows.
     */
    public boolean evaluate(Document parameters, ChartResult result) {

        ChartInputDataFilter filter = new ChartInputDataFilter(application, new Filter(application), Fullname.fullname("config/charts/Empty.xml"));
        // The returned map is keyed by document type name; only the "Project" and "Unit" entries
        // are read here.
        Map<String, CollectionDocument> data = filter.getSourceData(parameters);

        // Start and End bound the booking Date inclusively in the per-job query in
        // fillReportDocuments.
        DateTime begin = parameters.dateTimeValue("Start");
        DateTime end = parameters.dateTimeValue("End");

        CollectionDocument projects = data.get("Project");
        CollectionDocument units = data.get("Unit");

        // When no units are supplied this list stays empty, and fillReportDocuments treats an
        // empty list as permission to show every unit.
        ValueList selectedUnits = new ValueListImpl(application);
        if (units != null) {
            for (int i = 0; i < units.getDocumentCount(); i++) {
                // Stored as DocumentLink values so the contains checks in fillReportDocuments,
                // which also wrap a DocumentLink in a Value, can match them.
                selectedUnits.add(new Value(new DocumentLink(units.getDocument(i))));
            }
        }

        // Zusammenstellen der Report-Daten aus Projekten und Zeiterfassungen
        CollectionDocument reportData = fillReportDocuments(projects, selectedUnits, begin, end);

        // Reportdefinition
        ReportDefinition reportDefinition = getReportDefinition("ProjectDetailByUnits", parameters);

        // Built-in totals are switched off because fillReportDocuments already writes its own sum
        // rows for employees, units and projects.
        reportDefinition.setShowTotals(ShowSums.NONE);
        if (reportData.getDocumentCount() > 0) {
            // All rows are created from the same chart document type, so the first row's template
            // stands for the whole report.
            Document line = reportData.getDocument(0);
            DocumentTemplate template = line.getTemplate();
            if (template == null) {
                // Fallback when the row document carries no template: one is built from the row's
                // own fields.
                template = createChartTemplate(line);
            }
            reportDefinition.setTemplate(template);

            // The Display parameter chooses the output format of the report.
            byte format = Report.outputFormat(parameters.stringValue("Display"));

            // Parameter für den Download:
            String[] fileNames;
            // download as file
            fileNames = application.getDownloadableDirectories("./charts", "$charts", true);

            // Only the first downloadable directory is used as the target for the generated files.
            String outputDirectory = fileNames[0];


            String urlBase = null;
            // Links inside the report are based on the servlet URL when running as a servlet,
            // otherwise on the ApplicationURL system property converted to a String by
            // concatenation.
            if (application instanceof ServletApplication) {
                urlBase = ((ServletApplication) application).getServletURL();
            } else {
                urlBase = "" + application.getSystemProperty("ApplicationURL");
            }


            try {
                Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

                // The new footer starts with the chart's default parameter description; the
                // report's original footer, if any, is evaluated and appended after it.
                TokenStream parameterInfo = new TokenStream();
                ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);

                Block reportFooter = report.getReportFooter();
                if (reportFooter != null) {
                    reportFooter.evaluate(null).flush(parameterInfo);
                }
                // Replaces the original footer, so its content survives only through the copy
                // flushed into parameterInfo above.
                report.setReportFooter(parameterInfo);

                // Every file written by generate is attached to the chart result.
                result.addFiles(report.generate(outputDirectory));

            } catch (ParseException ex) {
                // Each failure type is handled the same way: log it, mark the result invalid and
                // keep the exception message, without stopping the method from returning true.
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch (ApplicationException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch (IOException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            } catch (BaseException ex) {
                application.log(ex);
                result.setValid(false);
                result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
            }

            return true;
        }

        // Reached only when fillReportDocuments produced no rows, for example when no project had
        // any estimate or non-zero booking in the period.
        result.setValid(false);
        result.setErrorMessage(new LocalizedString("System", "No data found"));

        return false;
    }

    /**
     * Row layout per project: a project heading row and a blank row; per unit a unit heading row,
     * a blank row and an "Employee:" heading; per booked employee the name row (which also holds
     * the first booking), further booking rows and a sum row; then sum rows for estimate-only
     * employees; then a blank row, a unit sum row and a blank row; finally a project sum row.
     * Every row is added as the current line and line is replaced by a fresh document right after,
     * so no values carry into the next row.
     */
    protected CollectionDocument fillReportDocuments(
            CollectionDocument projects,
            ValueList selectedUnits,
            DateTime begin,
            DateTime end) {

        CollectionDocument result = new CollectionDocumentImpl(application);

        // Working row that collects values until it is added to result; it is reused across
        // projects and reset after every add.
        Document line = application.create(chartDocumentType);

        // Maps a unit DocumentLink object to a list of employee link Values. It is created once
        // outside the project loop, so an employee's link is appended again for each project in
        // which the employee appears.
        Hashtable employeesForUnitHT = new Hashtable();

        // für jedes Projekt/Task ...
        for (int i = 0; i < projects.getDocumentCount(); i++) {

            /* In diesem Schlüssel steht die Zuordnung zu den Mitarbeitern als Key.
             * value ist der Sub-Key.
             * In diesem wird die Zuordnung zu den TTs gespeichert.*/
            TreeMap employeeTTMap = new TreeMap();
            // Both maps are keyed by the employee link string: employeeTTMap holds the employee's
            // non-zero bookings in this project, employeeTimeMap their summed estimated time.
            // Being TreeMaps, they iterate in the order of those strings.
            TreeMap employeeTimeMap = new TreeMap();

            double projectSumEstimated = 0d;
            double projectSumActual = 0d;

            Document project = projects.getDocument(i);
            Project projectUtil = new Project(project);

            CollectionDocument jobs = projectUtil.getJobs(true, true);

            for (int m = 0; m < jobs.getDocumentCount(); m++) {
                Document job = jobs.getDocument(m);
                // zugehörige Zeiterfassungen des Jobs im Zeitraum
                Query qTimeTracking = new Query();
                qTimeTracking.setDocumentType(DocumentType.TIME_BIT);
                qTimeTracking.setSpecialProperty("SQL_LoadAll", new Value(true));
                qTimeTracking.add(Query.exp("Job", "=", new Value(job.createDocumentLink())));
                qTimeTracking.add(Query.exp("Date", ">=", new Value(begin)));
                qTimeTracking.add(Query.exp("Date", "<=", new Value(end)));
                CollectionDocument resultTimeTrackings = application.performQuery(qTimeTracking);

                // Bookings are attributed to the job's Employee, so every booking of the job
                // counts for that employee no matter what the booking itself holds.
                DocumentLink employeeLink = job.documentLinkValue("Employee");

                /**
                 * Jede Buchung wird gemappt. Hat ein Mitarbeiter also schon gebucht,
                 * bekommt dieser eine Auflistung aller Buchungen zugewiesen.
                 */
                //Buchungen der Mitarbeiter, die schon gebucht haben, werden gemappt
                for (int n = 0; n < resultTimeTrackings.getDocumentCount(); n++) {
                    Document timeTracking = resultTimeTrackings.getDocument(n);
                    // A fresh collection is prepared for each booking but replaced by the
                    // employee's existing collection when there is one, so one collection per
                    // employee grows across all jobs of the project.
                    CollectionDocument timeTrackings = new CollectionDocumentImpl(application);

                    // Bookings with zero Time are skipped, so they neither appear as rows nor make
                    // an employee count as booked.
                    if (timeTracking.doubleValue("Time") != 0d) {
                        if (employeeTTMap.containsKey(employeeLink.toString()) && !employeeTTMap.isEmpty()) {
                            timeTrackings = (CollectionDocument) employeeTTMap.get(employeeLink.toString());
                        }
                        timeTrackings.addDocument(timeTracking);
                        employeeTTMap.put(employeeLink.toString(), timeTrackings);
                    }
                }
                // Estimated Time auch nur zählen, wenn was gebucht wurde oder wenn es mehr als 0 ist
                Value estimated = job.getValue("EstimatedTime");

                // Counts the job's estimate when it is positive or when the employee already has
                // bookings in this project, including from earlier jobs. Example: job A with
                // estimate 3 and job B with estimate 4 for the same employee store 7; a job with
                // estimate 0 and no bookings so far is ignored.
                if (estimated.doubleValue() > 0d || employeeTTMap.containsKey(employeeLink.toString())) {
                    // wenn schon ein Job eines MA vorkam, dann wird die Summe der Zeiten eingetragen
                    if (employeeTimeMap.containsKey(employeeLink.toString())) {
                        Value oldEstimated = (Value) employeeTimeMap.get(employeeLink.toString());
                        estimated = new Value(oldEstimated.doubleValue() + estimated.doubleValue());
                    }
                    employeeTimeMap.put(employeeLink.toString(), estimated);
                }

            }
            // nur, wenn in diesem Projekt Employees gebucht oder geschätzt haben, werden Units angezeigt

            if (!employeeTimeMap.isEmpty()) {
                // ermittle die Mitarbeiter-Units
                // Inhalt: eine Liste aller beteiligten Units
                ValueList units = new ValueListImpl(application);
                // für jeden Mitarbeiter mit Schätzung oder Buchung...
                for (Iterator it = employeeTimeMap.keySet().iterator(); it.hasNext();) {
                    String employeeKey = (String) it.next();
                    try {
                        Document employee = application.getDocument(new DocumentLink(employeeKey));
                        ValueList employeeUnits = employee.collectionValue("Unit");
                        if (employeeUnits.size() > 0) {
                            // Die erste Unit wird genommen und zu der Liste hinzugefügt
                            DocumentLink unitLink = employeeUnits.get(0).documentLinkValue();

                            // gehört die Unit des Mitarbeiters zu den selektierten Units?
                            if (selectedUnits.size() > 0) {
                                if (selectedUnits.contains(new Value(unitLink))) {
                                    // dann wird sie hinzugefügt, wenn sie noch nicht in der Datenstruktur vorhanden ist
                                    if (!units.contains(new Value(unitLink))) {
                                        units.add(new Value(unitLink));
                                    }
                                }
                            } else {
                                // keine Units gewählt, alle dürfen angezeigt werden
                                if (!units.contains(new Value(unitLink))) {
                                    units.add(new Value(unitLink));
                                }

                            }

                            //eine Datenstruktur aufbauen, die angibt in welchen Unit welche Mitarbeiter sich befinden
                            ValueList employeesForUnit = new ValueListImpl(application);
                            // This table is keyed by the DocumentLink object, while the maps above
                            // use link strings.
                            if (employeesForUnitHT.containsKey(unitLink)) {
                                employeesForUnit = (ValueList) employeesForUnitHT.get(unitLink);
                            }
                            employeesForUnit.add(new Value(new DocumentLink(employee)));
                            employeesForUnitHT.put(unitLink, employeesForUnit);

                        }
                    } catch (AccessException ex) {
                        application.handleException(ex);
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    } catch (MalformedDocumentLinkException ex) {
                        application.handleException(ex);
                    }
                }
                // Sorting fixes the order of the assignment pass below; the rows themselves later
                // follow unitMap, ordered by unit link string.
                units.sort();
                //ausgefüllte Datenstruktur, -> über die Units sucht er dann die Mitarbeiter


                /* Zusätzlich wird eine Liste mit den Mitarbeitern die keine Tracking-Zeit haben angelegt,
                 * da diese ihre Zeitschätzungen eintragen dürfen ...
                 * */
                // 1. Hierarchie-Ebene: Units (für zugehörige Blank-Rows verwendet)
                TreeMap unitMap = new TreeMap();
                // 2. Hierarchie-Ebene: ID der Mitarbeiter ohne TimeTracking (NUR Estimated!)
                TreeMap employeeNoTT = new TreeMap();
                // Ensures each employee is assigned to at most one unit, the first in the sorted
                // unit list whose employee list contains them.
                ValueList alreadyInsertedEmployees = new ValueListImpl(application);
                // für jede Unit ...
                for (int j = 0; j < units.size(); j++) {
                    DocumentLink unitLink = units.get(j).documentLinkValue();
                    TreeMap employeeTTMapNew = new TreeMap();
                    // für jeden Mitarbeiter mit Schätzung oder Buchung...
                    for (Iterator it = employeeTimeMap.keySet().iterator(); it.hasNext();) {
                        String employeeKey = (String) it.next();
                        if (!alreadyInsertedEmployees.contains(new Value(employeeKey))) {
                            try {
                                application.getDocument(unitLink);
                                ValueList employeesInUnit = new ValueListImpl(application);
                                if (employeesForUnitHT.containsKey(unitLink)) {
                                    employeesInUnit = (ValueList) employeesForUnitHT.get(unitLink);
                                }
                                // wenn in einem Unit ein Mitarbeiter gehört, wird die Datenstruktur aufgebaut
                                if (employeesInUnit.contains(new Value(employeeKey))) {
                                    //wenn ja, dann wird alles für den Mitarbeiter eingetragen
                                    // hat er schon gebucht -> Daten aus employeeTTMap übernehmen
                                    if (employeeTTMap.containsKey(employeeKey)) {
                                        employeeTTMapNew.put(employeeKey, employeeTTMap.get(employeeKey));
                                    } else if (employeeTimeMap.containsKey(employeeKey)) {
                                        // NUR Estimated!
                                        employeeNoTT.put(employeeKey, employeeTimeMap.get(employeeKey));
                                    }
                                    alreadyInsertedEmployees.add(new Value(employeeKey));
                                }
                            } catch (AccessException ex) {
                                application.handleException(ex);
                            } catch (DatastoreException ex) {
                                application.handleException(ex);
                            }

                        }
                    }
                    // A unit gets an entry if it has booked employees, or otherwise if
                    // employeeNoTT is non-empty; because employeeNoTT spans the whole project, a
                    // unit can then get an empty map.
                    if (!employeeTTMapNew.isEmpty()) {
                        unitMap.put(unitLink.toString(), employeeTTMapNew);
                    } else if (!employeeNoTT.isEmpty()) {
                        unitMap.put(unitLink.toString(), new TreeMap());
                    }
                }


                // Der Task......................................................

                line.setValue("Employee", new Value(application.getCaption("Chart", "Project") + ":"));
                line.setValue("Date", new Value(project.getDisplayName(false)));

                result.addDocument(line);
                // The working row is renewed and a separate empty document is added as a blank
                // spacer row.
                line = application.create(chartDocumentType);
                result.addDocument(application.create(chartDocumentType));


                // Der Units...............................................................
                for (Iterator it = unitMap.keySet().iterator(); it.hasNext();) {

                    double totalActual = 0d;
                    double totalEstimated = 0d;

                    String unitMapKey = (String) it.next();

                    // Defaults to an empty document so the unit sum row below still has a document
                    // to read from if the lookup fails.
                    Document unit = new DocumentImpl(application);
                    ValueList employeesInUnit = new ValueListImpl(application);

                    try {
                        unit = application.getDocument(new DocumentLink(unitMapKey));
                        if (employeesForUnitHT.containsKey(new DocumentLink(unit))) {
                            employeesInUnit = (ValueList) employeesForUnitHT.get(new DocumentLink(unit));
                        }

                        // Unit heading row with the unit's Unit field in the Date column, followed
                        // by a blank row.
                        line.setValue("Employee", new Value(application.getCaption("Chart", "leistende Unit") + ":"));
                        line.setValue("Date", unit.getValue("Unit"));

                        result.addDocument(line);
                        line = application.create(chartDocumentType);

                        result.addDocument(application.create(chartDocumentType));

                    } catch (AccessException ex) {
                        application.handleException(ex);
                    } catch (DatastoreException ex) {
                        application.handleException(ex);
                    } catch (MalformedDocumentLinkException ex) {
                        application.handleException(ex);
                    }

                    // Überschriftszeile der Mitarbeiter....................


                    line.setValue("Employee", new Value(application.getCaption("Chart", "Employee") + ":"));

                    result.addDocument(line);

                    line = application.create(chartDocumentType);

                    // Holds only this unit's booked employees, each mapped to their collection of
                    // bookings.
                    TreeMap employeesMap = (TreeMap) unitMap.get(unitMapKey);

                    // für jeden Mitarbeiter, der mit der Unit verknüpft ist...
                    for (Iterator it2 = employeesMap.keySet().iterator(); it2.hasNext();) {
                        String employeeKey = (String) it2.next();
                        // Stays empty if the employee cannot be loaded, in which case the sum row
                        // shows only the caption.
                        String employeeName = "";


                        // 1. Row: Name des Mitarbeiters
                        try {
                            Document employee = application.getDocument(new DocumentLink(employeeKey));
                            String employeeFirstName = "";
                            // The first name and a trailing space are added only when present:
                            // FirstName "A" and Name "B" give "A B:".
                            if (!employee.getValue("FirstName").isNull()) {
                                employeeFirstName = employee.stringValue("FirstName") + " ";
                            }
                            employeeName = employeeFirstName + employee.stringValue("Name") + ":";
                            // The name row is not added here; the first booking below fills Date,
                            // Actual and Note on this same line, so the name and the first booking
                            // share one row.
                            line.setValue("Employee", new Value(employeeName));
                        } catch (AccessException ex) {
                            application.handleException(ex);
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        } catch (MalformedDocumentLinkException ex) {
                            application.handleException(ex);
                        }
                        // die 2. Row......................Mitarbeiter anzeigen.
                        CollectionDocument resultTimeTrackings = (CollectionDocument) employeesMap.get(employeeKey);
                        // in einer TreeMap sortieren wir nochmal die Buchungen nach dem Datum
                        TreeMap sortedTTs = new TreeMap();

                        for (int n = 0; n < resultTimeTrackings.getDocumentCount(); n++) {
                            Document timeTracking = resultTimeTrackings.getDocument(n);
                            // Bookings are grouped by their Date as a millisecond timestamp
                            // string, so bookings with the same timestamp share one list and keep
                            // their query order within it.
                            String ttKey = "" + timeTracking.dateTimeValue("Date").getTime().getTime();
                            CollectionDocument tts = new CollectionDocumentImpl(application);
                            if (sortedTTs.containsKey(ttKey)) {
                                tts = (CollectionDocument) sortedTTs.get(ttKey);
                            }
                            tts.addDocument(timeTracking);
                            sortedTTs.put(ttKey, tts);
                        }


                        //-------------------------------------------------------------------------------------------------------------
                        //hier werden die Details der Buchungen angezeigt. Datum, Arbeitszeit, Notiz

                        double sumActual = 0d;

                        // One detail row per booking in key order, each on a fresh line after the
                        // first.
                        for (Iterator it3 = sortedTTs.values().iterator(); it3.hasNext();) {
                            CollectionDocument timeTrackings = (CollectionDocument) it3.next();
                            for (int n = 0; n < timeTrackings.getDocumentCount(); n++) {
                                Document timeTracking = timeTrackings.getDocument(n);
                                line.setValue("Date", new Value(timeTracking.dateTimeValue("Date").getDateString()));
                                line.setValue("Actual", new Value(timeTracking.doubleValue("Time")));
                                line.setValue("Note", new Value(timeTracking.stringValue("Note")));
                                result.addDocument(line);
                                line = application.create(chartDocumentType);

                                // Adds up the booked times of this employee; for example bookings
                                // of 2.0 and 1.5 give a sum of 3.5.
                                sumActual += timeTracking.doubleValue("Time");
                            }
                        }



                        //-------------------------------------------------------------------------------------
                        //ab hier die Summen berechnen, da die Details der Buchungen ausgegeben wurden.

                        // die 3. Row,
                        // -> Name des Mitarbeiters mit der Gesamtsumme aus Estimated und Actual
                        // Der Estimated Wert steht in einer Liste mit den Mitarbeitern die gebucht haben.
                        Value estimatedTime = (Value) employeeTimeMap.get(employeeKey);

                        // Summenzeile des Mitarbeiters
                        line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " " + employeeName));
                        // The employee sum row shows the summed estimate of all their jobs in this
                        // project next to the summed bookings.
                        line.setValue("Estimated", estimatedTime);
                        line.setValue("Actual", new Value(sumActual));
                        result.addDocument(line);
                        line = application.create(chartDocumentType);

                        // -> Gesamte Units Summen aller Mitarbeiter aus Estimated, Actual
                        totalEstimated += estimatedTime.doubleValue();
                        totalActual += sumActual;
                    }

                    //hier kommen Mitarbeiter aus der Unit, die keine Buchung hatten!!!!
                    for (Iterator it3 = employeeNoTT.keySet().iterator(); it3.hasNext();) {
                        String employeeNoTTKey = (String) it3.next();
                        try {
                            if (employeesInUnit.contains(new Value(new DocumentLink(employeeNoTTKey)))) {
                                String employeeName = "";
                                Document employee = application.getDocument(new DocumentLink(employeeNoTTKey));
                                String employeeFirstName = "";
                                if (!employee.getValue("FirstName").isNull()) {
                                    employeeFirstName = employee.stringValue("FirstName") + " ";
                                }
                                employeeName = employeeFirstName + employee.stringValue("Name") + ":";
                                line.setValue("Employee", new Value(employeeName));
                                //hier die Sum der geschätzten Zeit...  NUR!!!
                                Value estimatedTime = (Value) employeeTimeMap.get(employeeNoTTKey);
                                // Estimate-only employees get a single sum row with the Sum
                                // caption and their name, and no Actual value.
                                line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " " + employeeName));
                                line.setValue("Estimated", estimatedTime);
                                // nur Mitarbeiter mit einer Schätzung größer 0 anzeigen
                                if (estimatedTime.doubleValue() > 0d) {
                                    result.addDocument(line);
                                }
                                line = application.create(chartDocumentType);
                                // -> Gesamte Units Summen aller Mitarbeiter aus Estimated
                                totalEstimated += estimatedTime.doubleValue();
                            }

                        } catch (AccessException ex) {
                            application.handleException(ex);
                        } catch (DatastoreException ex) {
                            application.handleException(ex);
                        } catch (MalformedDocumentLinkException ex) {
                            application.handleException(ex);
                        }
                    }
                    // aktuelle Unit beenden, Summenzeile
                    result.addDocument(application.create(chartDocumentType));

                    // The unit sum row shows the unit name in the Date column, taken from the
                    // empty default document if the unit lookup failed.
                    line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " Unit"));
                    line.setValue("Date", unit.getValue("Unit"));
                    line.setValue("Estimated", new Value(totalEstimated));
                    line.setValue("Actual", new Value(totalActual));
                    result.addDocument(line);
                    line = application.create(chartDocumentType);
                    result.addDocument(application.create(chartDocumentType));

                    // Project totals are built only from unit totals, so employees in units
                    // outside the selection do not count.
                    projectSumEstimated += totalEstimated;
                    projectSumActual += totalActual;


                }

                // Project sum row with the project's display name in the Date column.
                line.setValue("Employee", new Value(application.getCaption("Chart", "Sum") + " " + application.getCaption("Chart", "Project")));
                line.setValue("Date", new Value(project.getDisplayName(false)));
                line.setValue("Estimated", new Value(projectSumEstimated));
                line.setValue("Actual", new Value(projectSumActual));
                result.addDocument(line);
                line = application.create(chartDocumentType);

                // A trailing blank row separates projects, and is added only when more than one
                // project is shown.
                if (projects.getDocumentCount() > 1) {
                    result.addDocument(application.create(chartDocumentType));
                }

            }
        }
        return result;
    }

    @Override
    public void registerChart() {
        // Registers this class in the chart registry under the "CostCenterChart" group with the
        // action name "PerformProjectDetailByUnits".
        ChartRegistry.registerChart("CostCenterChart", "PerformProjectDetailByUnits", this.getClass());
    }

    public byte getType() {
        return 2;
    }

    @Override
    public DocumentTemplate[] createReportSamples() {
        // The single sample is this chart's session template, which may be null if no template of
        // that name is found, as the check in createSessionTemplates allows.
        DocumentTemplate[] samples = new DocumentTemplate[1];
        samples[0] = application.getTemplate("ProjectDetailByUnits");
        return samples;
    }

    @Override
    public boolean isDesigneableReport(){
        return true;
    }

    @Override
    public void createGlobalTemplates(){
    }

    /**
     * Defines the row type only once per session: if a template named ProjectDetailByUnits already
     * exists nothing is done.
     */
    @Override
    public void createSessionTemplates(Application application){
        DocumentTemplate template = application.getTemplate("ProjectDetailByUnits");
        if (template == null) {
            try {
                DocumentHelper dh = new DocumentHelper();
                dh.put("DocumentType=ProjectDetailByUnits");
                // Employee, Date and Note are plain strings, Estimated and Actual are FLOAT values
                // with DURATION subtype; no field is a key.
                dh.put("FieldName=Employee IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Date IsKey=0 Type=STRING Descriptive=0");
                dh.put("FieldName=Estimated IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=Actual IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");
                dh.put("FieldName=Note IsKey=0 Type=STRING Descriptive=0");

                Document templateDocument = dh.getDocument(application);
                // Builds a chart template from the definition and adds it as a session template
                // under "Default".
                Templates.addSessionTemplate(application, "Default", createChartTemplate(templateDocument));

            } catch (DuplicateValueException ex) {
                // On a duplicate definition the exception is only logged and no template is added.
                application.log(ex);
            }
        }
    }

}
