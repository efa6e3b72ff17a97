/*
 * Builds a designable cost-detail report for assessment charts. evaluate gathers prefiltered
 * source data and reduces the projects to top projects, adding their subprojects unless only top
 * projects are wanted. It sorts them and passes them, with the secondary-currency factor, to
 * fillReportDocuments. That method turns each project's travels, jobs, drives, receipts, direct
 * costs, item sheets and, if so configured, foreign invoice lines into rows of one session
 * document type. The row type must first be registered by createSessionTemplates, which the
 * application constructor calls, because every row is made through application.create. evaluate
 * then renders the rows into a compound report in a downloadable charts directory and adds a
 * parameter-info footer.
 */
package de.norvovex.charts.assessmentCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.MoneyExchange;
import com.cyteto.v20.application.NoExchangeRateException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Sorting;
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
import com.cyteto.v20.report.OutputFormat;
import com.cyteto.v20.report.Report;
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringList;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.modules.consulting.ConsultingModule;
import de.norvovex.pmkernel.InvoiceStatus;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.util.TravelUtils;
import de.norvovex.project.DirectCost;
import de.norvovex.project.Drive;
import de.norvovex.project.ItemSheet;
import de.norvovex.project.Job;
import de.norvovex.project.Project;
import de.norvovex.project.Receipt;
import de.norvovex.project.Travel;
import de.norvovex.project.pricing.ExternalJobPricing;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.project.pricing.PricingInformation;
import de.norvovex.project.pricing.PricingPeriod;
import de.norvovex.projectile.CostManager;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Creates a cost chart
 */
public class CostChartDetailGroupedCosts extends AbstractReportBasedChart {

   /**
    * Sort order applied to the project list in evaluate; the application constructor sets its key
    * to the Project field.
    */
   protected Sorting sorting = new Sorting(application);

   /**
    * Passed to Job.getWorkingTime for every job row; it is read from the consulting configuration
    * only when the Consulting module is present, otherwise it stays false.
    */
   private boolean takeAssessableTime = false;
   /**
    * Name of the row document type, used for the session template and the report sample; evaluate
    * and fillReportDocuments use the same name as a literal.
    */
   private static final String chartDocumentType = "Report_CostChartDetailGroupedCosts";

   /**
    * Does no setup: no sort key is set, no session template is created and takeAssessableTime
    * stays false.
    */
   public CostChartDetailGroupedCosts() {
   }

   public CostChartDetailGroupedCosts(Application application) {
      super(application, "CostChartDetailGroupedCosts");
      // Projects are sorted on their Project field before rows are built, so rows appear grouped
      // in project order.
      sorting.sort("Project", true);

      // getModule can yield null when the module is absent, which the following check handles.
      ConsultingModule consulting = (ConsultingModule)application.getModule("Consulting");
      if (consulting != null) {
         takeAssessableTime = consulting.getConsultingConfig().getUseAssessableTime();
      }

      // Registers the row template for this session; application.create for the row type in
      // fillReportDocuments relies on it.
      createSessionTemplates(application);
   }

   /**
    * Returns true whenever at least one row was produced, even if report generation then fails; in
    * that case result is marked invalid with the exception message. Returns false, with a "No data
    * found" message, only when no rows exist.
    */
   public boolean evaluate(Document parameters, ChartResult result) {
      Projectile projectile = application.getComponentOfType(Projectile.class);

      // Employee Unit?
      boolean takeEmployeeUnit = false;
      // TakeEmployeeUnit is optional and defaults to false; it only changes how
      // CostChartDetailFilter selects source data.
      if (parameters.hasValue("TakeEmployeeUnit")) {
         takeEmployeeUnit  = parameters.booleanValue("TakeEmployeeUnit");
      }

      // getSourceData returns prefiltered collections keyed by document type; a missing key means
      // that type was not prefiltered, and fillReportDocuments then queries the datastore for it.
      ChartInputDataFilter chartFilter = new ChartInputDataFilter(
          application, new CostChartDetailFilter(application, takeEmployeeUnit),
          Fullname.fullname("./config/charts/AssessmentChart_ChartCost.xml"));
      // retrieve the necessary data
      Map<String,CollectionDocument> data = chartFilter.getSourceData(parameters);

      // The factor is the value of one unit of the default currency in the secondary currency,
      // taken at the current time, not at the chart period.
      String fromCurrency = projectile.getDefaultCurrency().getPrintConstant();
      String toCurrency = projectile.getSecondaryCurrency().getPrintConstant();
      MoneyExchange moneyExchange = projectile.getMoneyExchange();

      // Stays 0.0 when no exchange rate exists, so every converted hourly price then prints as
      // zero.
      double factor = 0.0;
      try {
         factor = moneyExchange.convert(
             1.0, fromCurrency, toCurrency, new DateTime());
      } catch (NoExchangeRateException ex) {
         // nothing to do
      }

      CollectionDocument projects = data.get("Project");
      // Without prefiltered projects, all Project documents are loaded.
      if (projects == null) {
         Query q = new Query();
         q.setSpecialProperty("SQL_LoadAll", new Value(true));
         q.setDocumentType("Project");
         projects = application.performQuery(q);
      }
      // In top-project mode the subprojects are not added here; instead fillReportDocuments widens
      // each top project's query to cover its subprojects, so their costs land under the top
      // project.
      projects = projectile.getTopProjects(projects);
      if (!parameters.booleanValue("TopProjectsOnly")) {
         projects = projectile.addSubProjects(projects);
      }
      // Sorted after the subprojects are added, so subprojects are ordered together with top
      // projects.
      projects.sort(sorting.getComparator(application));

      // Start and End may be null; fillReportDocuments then applies no bound on that side.
      CollectionDocument reportData = fillReportDocuments(
          projects, parameters.booleanValue("TopProjectsOnly"), data,
          parameters.dateTimeValue("Start"), parameters.dateTimeValue("End"),
          factor
      );

      ReportDefinition reportDefinition = getReportDefinition("Report_CostChartDetailGroupedCosts", chartParameters);

      // Only the first row's template is consulted, since all rows are created from the same
      // document type.
      if (reportData.getDocumentCount() > 0) {
         Document line = reportData.getDocument(0);
         DocumentTemplate template = line.getTemplate();
         if (template == null) {
            // A row without a template gets one derived from the row itself via
            // createChartTemplate.
            template = createChartTemplate(line);
         }
         reportDefinition.setTemplate(template);
         // Display is optional; a CHART request is rendered in the default format because this
         // chart produces a report, not a graphic.
         OutputFormat format = OutputFormat.DEFAULT;
         try {
            // Display may be null, then the default format is used
            if (!parameters.getValue("Display").isNull()) {
               format = OutputFormat.forName(parameters.stringValue("Display"));
               if (format == OutputFormat.CHART) {
                  format = OutputFormat.DEFAULT;
               }
            }
         } catch (ClassNotFoundException ex) {
            // An unknown format name raises ClassNotFoundException in forName and falls back to
            // the default format.
            application.log(ex);
            format = OutputFormat.DEFAULT;
         }

         // Only the first returned directory is used as the output location for the generated
         // files.
         String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
         String outputDirectory = fileNames[0];
         String urlBase = null;
         // Servlet deployments take the servlet URL as link base; otherwise the ApplicationURL
         // system property is used, turned into a string by concatenation.
         if (application instanceof ServletApplication) {
            urlBase = ((ServletApplication)application).getServletURL();
         } else {
            urlBase = "" + application.getSystemProperty("ApplicationURL");
         }
         try {
            // create document for this report
            String title = null;
            // A title is set only when ShowTitle is present and true; otherwise the compound
            // report has a null title.
            if (parameters.hasValue("ShowTitle")) {
               if (parameters.booleanValue("ShowTitle")) {
                  title = application.getCaption("Document", getName());
               }
            }
            CompoundReport compoundReport = new CompoundReport(title);
            compoundReport.setSinglePagePerReport(
                parameters.hasValue("SinglePagePerReport") &&
                   parameters.booleanValue("SinglePagePerReport")
            );
            FormatingReport report = null;
            // reportData is known to be non-empty here, so a report is always created and added
            // without a page break flag.
            if (reportData.getDocumentCount() > 0) {
               report = (FormatingReport) Report.createReport(reportDefinition, reportData, format, urlBase, parameters);
               compoundReport.add(report, false);
            }
            // The footer is rebuilt as default parameter info followed by any existing footer
            // content; a formatting failure is only logged and the report is still generated
            // without the new footer.
            if (report != null) {
               try {
                  TokenStream parameterInfo = new TokenStream();
                  ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
                  Block reportFooter = compoundReport.getReportFooter();
                  if (reportFooter != null) {
                     reportFooter.evaluate(null).flush(parameterInfo);
                  }
                  compoundReport.setReportFooter(parameterInfo);
               } catch (BaseException ex) {
                  application.log(ex);
               }
               // The file names written by generate are handed to the chart result for download.
               result.addFiles(compoundReport.generate(outputDirectory));
            }
         } catch (ParseException ex) {
            // Parse, application and I/O failures are handled alike: logged, result marked invalid
            // with the message, and evaluate still returns true.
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
         }
         return true;
      }
      // Reached only when fillReportDocuments produced no rows, including when no project could be
      // loaded.
      result.setValid(false);
      result.setErrorMessage(new LocalizedString("System", "No data found"));
      return false;
   }

   /**
    * filles report documents with cost lines from data or looks for new data
    */
   protected CollectionDocument fillReportDocuments(
       CollectionDocument projects,
       boolean topProjectsOnly,
       Map<String,CollectionDocument> data,
       DateTime begin,
       DateTime end,
       double factor
   ) {
      // Rows from all projects collect in one collection in project order; per project they follow
      // the order travels, jobs, drives, receipts, direct costs, item sheets, then foreign invoice
      // lines.
      Projectile projectile = application.getComponentOfType(Projectile.class);

      CollectionDocument result = new CollectionDocumentImpl(application);

      // One row document is filled at a time; after each addDocument a fresh one is created so a
      // row already added is never changed again, and a fresh one is also made before each loop.
      Document line = null;

      for (int projectIndex = 0; projectIndex < projects.getDocumentCount(); projectIndex++) {

         // Pricing Cache
         ComputationCache recalculateCache = projectile.getComputationCache();


         Document project = null;
         try {
            // A project that cannot be read or no longer exists is passed to handleException and
            // skipped; no rows are made for it.
            project = application.getDocument(projects.getDocumentLink(projectIndex));
         } catch (AccessException ex) {
            // not permitted, go on
            application.handleException(ex);
         } catch (DataNotFoundException ex) {
            // not found, go on
            application.handleException(ex);
         }

         if (project != null) {

            Project projectUtil = new Project(project);

            // One query selects all documents of this project; it is reused for every document
            // type below, with only the type changing.
            Query q = new Query();
            // In top-project mode the query matches the project or any of its subprojects; with
            // two subprojects the array has three expressions, the subprojects at indices 0 and 1
            // and the project itself at index 2, combined into one compound expression.
            if (topProjectsOnly) {
               CollectionDocument subProjects = projectUtil.getSubprojects(true);
               if (subProjects.getDocumentCount() != 0) {
                  QueryExpression[] qe
                      = new QueryExpression[subProjects.getDocumentCount() + 1];
                  for (int i = 0; i < subProjects.getDocumentCount(); i++) {
                     qe[i] = new QueryExpression(
                         "Project", (byte) 0, new Value(subProjects.getDocumentLink(i))
                     );
                  }
                  qe[subProjects.getDocumentCount()] = new QueryExpression(
                      "Project", (byte) 0, new Value(new DocumentLink(project))
                  );
                  q.addQueryExpression(new QueryExpression(false, qe));
               } else {
                  q.addQueryExpression(new QueryExpression(
                      "Project", (byte) 0, new Value(new DocumentLink(project))
                  ));
               }
            } else {
               q.addQueryExpression(new QueryExpression(
                   "Project", (byte) 0, new Value(new DocumentLink(project))
               ));
            }
            // Each collection is either the prefiltered set for that type, which is narrowed to
            // this project, or null, in which case the datastore is queried.
            CollectionDocument itemSheets = data.get("ItemSheet");
            CollectionDocument receipts = data.get("Receipt");
            CollectionDocument travels = data.get("Travel");
            CollectionDocument drives = data.get("Drive");
            CollectionDocument jobs = data.get("Job");
            CollectionDocument directCosts = data.get("DirectCost");

            // retrieve data for this project
            q.setSpecialProperty("SQL_LoadAll", new Value(true));

            // Changing the document type is enough to reuse q, because its project expression and
            // SQL_LoadAll property stay the same.
            q.setDocumentType("ItemSheet");
            if (itemSheets != null) {
               itemSheets = itemSheets.filterDocuments(q);
            } else {
               itemSheets = application.performQuery(q);
            }

            q.setDocumentType("Job");
            if (jobs != null) {
               jobs = jobs.filterDocuments(q);
            } else {
               jobs = application.performQuery(q);
            }

            q.setDocumentType("Receipt");
            if (receipts != null) {
               receipts = receipts.filterDocuments(q);
            } else {
               receipts = application.performQuery(q);
            }

            q.setDocumentType("DirectCost");
            if (directCosts != null) {
               directCosts = directCosts.filterDocuments(q);
            } else {
               directCosts = application.performQuery(q);
            }

            q.setDocumentType("Travel");
            if (travels != null) {
               // A copy of q gets the clearance-state exclusion, so the extra condition does not
               // carry over to the Drive query that reuses q next.
               Query qt = new Query(q);
               qt.add(TravelUtils.getExcludeClearanceStates());
               travels = travels.filterDocuments(qt);
            } else {
               Query qt = new Query(q);
               qt.add(TravelUtils.getExcludeClearanceStates());
               travels = application.performQuery(qt);
            }

            q.setDocumentType("Drive");
            if (drives != null) {
               drives = drives.filterDocuments(q);
            } else {
               drives = application.performQuery(q);
            }

            ///////////////////////////////
            // create document lines
            ///////////////////////////////

            line = application.create("Report_CostChartDetailGroupedCosts");
            // Each travel becomes one row; travelCost yields internal cost at index 0 and external
            // cost at index 1.
            for (int i = 0; i < travels.getDocumentCount(); i++) {

               Document document = travels.getDocument(i);

               Travel travelUtil = new Travel(document);
               double[] cost = travelUtil.travelCost();

               line.setValue("DocumentType", document.getType());
               line.setValue("Document", document.createDocumentLink());
               line.setValue("Project", document.getValue("Project"));
               line.setValue("Cost", document.getValue("Cost"));

               line.setValue("Employee", document.getValue("Employee"));
               line.setValue("PurposeDescription", new Value(document.stringValue("Purpose")));
               line.setValue("DateBegin", new Value(document.stringValue("TimeBegin")));
               line.setValue("DateEnd", new Value(document.stringValue("TimeEnd")));

               line.setValue("Internal1", new Value(cost[0]));
               line.setValue("External1", new Value(cost[1]));

               result.addDocument(line);
               line = application.create("Report_CostChartDetailGroupedCosts");
            }

            line = application.create("Report_CostChartDetailGroupedCosts");
            // Shared by all jobs of this project through getWorkingTime; a new table is made for
            // each project.
            Hashtable jobTimes = new Hashtable();

            for (int i = 0; i < jobs.getDocumentCount(); i++) {

               Document jobDoc = jobs.getDocument(i);
               Job jobUtil = new Job(jobDoc);

               // Working time is measured within begin and end, both bounds inclusive; jobs with
               // no positive time in the range produce no row.
               double actualTime =
                    jobUtil.getWorkingTime(begin, true, end, true, jobTimes, takeAssessableTime);
               if (actualTime > 0.0) {
                  try {
                     // Hourly prices
                     StringList hourlyPricesInternalPartial = new StringList("; ");
                     StringList hourlyPricesInternalPartial2 = new StringList("; ");

                     JobPricing pricingInformationInternal = jobUtil.getJobPricing(
                         recalculateCache, false
                     );

                     // Decides whether internal cost is taken from salary or from full cost; the
                     // same choice picks which pricing periods feed the hourly price list.
                     boolean takeSalary = jobUtil.compareProjectEmployeeSociety(recalculateCache);

                     double costInternal = 0.0;
                     if (takeSalary) {
                        costInternal = pricingInformationInternal.getSalary(
                            begin, end, null, projectile.getComputationCache()
                        );
                     } else {
                        costInternal = pricingInformationInternal.getFullCost(
                            begin, end, null, projectile.getComputationCache()
                        );
                     }

                     // The loop count comes from the salary periods; with full cost, the full-cost
                     // period at the same index is used instead.
                     for (int j = 0; j < pricingInformationInternal.getSalaryPeriodsSize(); j++) {
                        PricingPeriod element = pricingInformationInternal
                            .getSalaryPeriod(j);
                        if (!takeSalary) {
                           element = pricingInformationInternal.getFullCostPeriod(j);
                        }
                        // With both chart bounds given, only periods overlapping the chart range
                        // are listed; with either bound missing, every period is listed.
                        if (begin != null && end != null) {
                           TimePeriod elementPeriod = new TimePeriod(
                               element.getBeginDate(), element.getEndDate()
                           );
                           TimePeriod chartPeriod = new TimePeriod(begin, end);
                           if (elementPeriod.overlaps(chartPeriod)) {
                              Value hourlyPrice = element.getHourlyPrice();
                              // A period without an hourly price adds an empty entry, so each
                              // listed period keeps its place in the list; two periods priced at
                              // 80 and unpriced give the entries "80.00" and "".
                              if (!hourlyPrice.isNull()) {
                                 hourlyPricesInternalPartial.add(StringUtils.printPrecision(
                                     hourlyPrice.doubleValue(), 2
                                 ));
                                 hourlyPricesInternalPartial2.add(StringUtils.printPrecision(
                                     hourlyPrice.doubleValue() * factor, 2
                                 ));
                              } else {
                                 hourlyPricesInternalPartial.add("");
                                 hourlyPricesInternalPartial2.add("");
                              }
                           }
                        } else {
                           Value hourlyPrice = element.getHourlyPrice();
                           if (!hourlyPrice.isNull()) {
                              hourlyPricesInternalPartial.add(StringUtils.printPrecision(
                                  hourlyPrice.doubleValue(), 2
                              ));
                              hourlyPricesInternalPartial2.add(StringUtils.printPrecision(
                                  hourlyPrice.doubleValue() * factor, 2
                              ));
                           } else {
                              hourlyPricesInternalPartial.add("");
                              hourlyPricesInternalPartial2.add("");
                           }
                        }
                     }

                     // externe Verrechnungspreise - Externes Honorar
                     List<PricingInformation> extPriceInfos = ExternalJobPricing.getHourlyPricesExternal(
                         application, projectile.getSettings(),
                         jobDoc, // WorkDocument
                         jobDoc.documentLinkValue("Project"), // Project
                         jobDoc.documentLinkValue("Occupation"), // Occupation
                         jobDoc.documentLinkValue("Employee"), // Employee
                         jobDoc.hasValue("ResourceItem") ?
                            jobDoc.documentLinkValue("ResourceItem") : null, // Resource
                         jobDoc.hasValue("ResourceItems") ?
                            jobDoc.collectionValue("ResourceItems") : null, // ResourceItems
                         null,
                         null,
                         null,
                         recalculateCache
                     );

                     // Printed with factor 1.0, so external prices stay in the default currency.
                     String hourlyPriceExt = PricingInformation.printPrices(extPriceInfos, 1.0);

                     // external cost
                     double costExternal =
                         ExternalJobPricing.getExternalCost(
                             jobDoc, projectile.getSettings(), begin, end, recalculateCache, false, ExternalJobPricing.PricingMode.ACTUAL_TIME
                         );

                     // for Resources
                     double resourcePrice =
                          ExternalJobPricing.getResourcePrice(jobDoc, recalculateCache, null);

                     // Tracked resource time is charged at the resource price and added to the
                     // external cost; 3 hours at 50 add 150.
                     double resourceTime = Job.getTrackedResourceTime(
                         jobDoc, begin, end
                     );
                     costExternal += resourceTime * resourcePrice;

                     line.setValue("DocumentType", jobDoc.getType());
                     line.setValue("Document", jobDoc.createDocumentLink());
                     line.setValue("Employee", jobDoc.getValue("Employee"));
                     line.setValue("Project", jobDoc.getValue("Project"));
                     // Job rows take their Cost from CostManager for the whole project, not from a
                     // field of the job document.
                     line.setValue("Cost", CostManager.getInstance().getProjectCost(application));
                     line.setValue(
                         "PurposeDescription", jobDoc.getValue("Description")
                     );

                     // Job rows use the job's planning dates as their date range.
                     line.setValue(
                         "DateBegin", new Value(jobDoc.getValue("BeginDatePlanning"))
                     );
                     line.setValue(
                         "DateEnd", new Value(jobDoc.getValue("EndDatePlanning"))
                     );
                     line.setValue("Internal1", new Value(costInternal));
                     line.setValue("External1", new Value(costExternal));
                     // The price source is taken from the first external pricing entry only.
                     line.setValue(
                         "ExternalPriceSource",
                         new Value(extPriceInfos.get(0).getWorkPriceSource())
                     );
                     // Hours1 holds the working time within the chart range that decided whether
                     // this row was created.
                     line.setValue("Hours1", new Value(actualTime));
                     line.setValue("HourlyPrice1", new Value(hourlyPricesInternalPartial.toString()));
                     line.setValue("HourlyPriceExt1", new Value(hourlyPriceExt));

                     result.addDocument(line);
                     line = application.create("Report_CostChartDetailGroupedCosts");
                  } catch (DatastoreException ex) {
                     application.handleException(ex);
                  }
               }
            }

            line = application.create("Report_CostChartDetailGroupedCosts");
            // Drives carry their own costs here; driveCost yields internal cost at index 0 and
            // external cost at index 1.
            for (int i = 0; i < drives.getDocumentCount(); i++) {
               Document document = drives.getDocument(i);
               // Skip drives which belong to a travel
               if (document.documentLinkValue("Travel") == null) {
                  Drive driveUtil = new Drive(document);
                  double[] cost = driveUtil.driveCost();

                  line.setValue("DocumentType", document.getType());
                  line.setValue("Document", document.createDocumentLink());
                  line.setValue("Project", document.getValue("Project"));
                  line.setValue("Cost", document.getValue("Cost"));

                  line.setValue("PurposeDescription", document.getValue("Purpose"));
                  line.setValue("Employee", document.getValue("Employee"));
                  // The string form set here replaces the raw Purpose value set two lines above.
                  line.setValue("PurposeDescription", new Value(document.stringValue("Purpose")));
                  line.setValue("DateBegin", new Value(document.stringValue("DriveBegin")));
                  line.setValue("DateEnd", new Value(document.stringValue("DriveEnd")));

                  line.setValue("Internal1", new Value(cost[0]));
                  line.setValue("External1", new Value(cost[1]));

                  result.addDocument(line);
                  line = application.create("Report_CostChartDetailGroupedCosts");
               }
            }

            line = application.create("Report_CostChartDetailGroupedCosts");
            // Receipts use their net amount for both internal and external cost and set no
            // DateEnd.
            for (int i = 0; i < receipts.getDocumentCount(); i++) {
               Document document = receipts.getDocument(i);
               // Skip receipts which belong to a travel
               if (document.documentLinkValue("Travel") == null) {
                  Receipt receiptUtil = new Receipt(document);
                  double costInternal = receiptUtil.getAmountNetto();

                  line.setValue("DocumentType", document.getType());
                  line.setValue("Document", document.createDocumentLink());
                  line.setValue("Project", document.getValue("Project"));
                  line.setValue("Cost", document.getValue("Cost"));

                  line.setValue("Employee", document.getValue("Employee"));
                  line.setValue("PurposeDescription", new Value(document.stringValue("Description")));
                  line.setValue("DateBegin", new Value(document.stringValue("Date")));

                  line.setValue("Internal1", new Value(costInternal));
                  line.setValue("External1", new Value(costInternal));

                  result.addDocument(line);
                  line = application.create("Report_CostChartDetailGroupedCosts");
               }
            }

            line = application.create("Report_CostChartDetailGroupedCosts");
            for (int i = 0; i < directCosts.getDocumentCount(); i++) {
               Document document = directCosts.getDocument(i);
               DirectCost directCostUtil = new DirectCost(document);

               // Direct costs set no DateEnd and differ between internal and external only by net
               // versus gross amount.
               double costInternal = directCostUtil.getAmountNetto();
               double costExternal = directCostUtil.getAmountBrutto();

               line.setValue("DocumentType", document.getType());
               line.setValue("Document", document.createDocumentLink());
               line.setValue("Project", document.getValue("Project"));
               line.setValue("Cost", document.getValue("Cost"));

               line.setValue("Employee", document.getValue("Employee"));
               line.setValue("PurposeDescription", new Value(document.stringValue("Description")));
               line.setValue("DateBegin", new Value(document.stringValue("Date")));

               // netto
               line.setValue("Internal1", new Value(costInternal));
               // brutto
               line.setValue("External1", new Value(costExternal));

               result.addDocument(line);
               line = application.create("Report_CostChartDetailGroupedCosts");
            }

            line = application.create("Report_CostChartDetailGroupedCosts");
            // Item sheets use the caption of the linked Item as description; an access failure
            // skips the row entirely.
            for (int i = 0; i < itemSheets.getDocumentCount(); i++) {
               Document document = itemSheets.getDocument(i);
               ItemSheet itemUtil = new ItemSheet(document);
               try{
                  double costInternal = itemUtil.getPriceInternal();
                  double costExternal = itemUtil.getPriceExternal();

                  line.setValue("DocumentType", document.getType());
                  line.setValue("Document", document.createDocumentLink());
                  line.setValue("Project", document.getValue("Project"));
                  line.setValue("Cost", document.getValue("Cost"));

                  line.setValue("Employee", document.getValue("Employee"));
                  line.setValue("PurposeDescription", new Value(application.getCaption(document.documentLinkValue("Item"), false)));
                  line.setValue("DateBegin", new Value(document.stringValue("Date")));

                  line.setValue("Internal1", new Value(costInternal));
                  line.setValue("External1", new Value(costExternal));
               }
               catch(AccessException e){
                  continue;
               }
               catch(DatastoreException e){
                  // On a datastore failure the row is still added, with an error caption in the
                  // Employee field in place of a link.
                  line.setValue("Employee", new Value(application.getCaption("Error", "Unable to load Document")));
               }
               result.addDocument(line);
            line = application.create("Report_CostChartDetailGroupedCosts");
            }

            // Fakturen von Fremdfirmen, wenn in den Einstellungen so konfiguriert
            line = application.create("Report_CostChartDetailGroupedCosts");
            // Stays empty unless the EffortThirdParty setting is "ForeignInvoice", so no invoice
            // rows are made otherwise.
            CollectionDocument foreignInvoices = new CollectionDocumentImpl(application, false);
            if (projectile.getSettings().getEffortThirdParty().equals("ForeignInvoice")) {
               foreignInvoices = projectUtil.getActualForeignInvoiceLines(topProjectsOnly);
            }

            // Invoice rows are held apart and appended after all other rows of this project.
            CollectionDocument resultTemp = new CollectionDocumentImpl(application, false);

            //Only add invoice lines geserved to employees
            CollectionDocument employees = data.get("Employee");

            for (int i = 0; i < foreignInvoices.getDocumentCount(); i++) {
               Document document = foreignInvoices.getDocument(i);

               Document header = null;

               try {
                  // An unreadable header is ignored and an unloadable one is logged; either way
                  // header stays null and the date and status checks below are skipped.
                  header = application.getDocument(document.documentLinkValue("Invoice"));
               } catch (AccessException ex) {
               } catch (DatastoreException ex) {
                  application.log(ex);
               }

               Value empLink = null;
               // With a header and an invoice date, the line is skipped when the date lies before
               // begin, after end, or the status is missing or not BILLED; compare returning -1
               // against begin means earlier than begin.
               if (header != null  && !header.getValue("InvoiceDate").isNull()) {
                  // Check date (if "date-range" is set) and invoice status
                  if ((begin != null && header.dateTimeValue("InvoiceDate").compare(begin) == -1)
                      || (end != null && header.dateTimeValue("InvoiceDate").compare(end) == 1)
                      || header.stringValue("InvoiceStatus") == null
                      || !header.stringValue("InvoiceStatus").equals(InvoiceStatus.BILLED.toString())
                  ) {
                     // nicht im Datumsrange oder nicht fakturiert
                     continue;
                  }
                  // The header's employee is the fallback for the row's Employee.
                  if (!header.getValue("Employee").isNull()) {
                     empLink = header.getValue("Employee");
                  }
               }

               // wenn im document ein Mitarbeiter steht, nimm den
               if (document.hasValue("Employee") && !document.getValue("Employee").isNull()) {
                  // An employee on the invoice line takes precedence over the header's employee.
                  empLink = document.getValue("Employee");
               }

               //Only add invoice lines geserved to employees
               if (employees == null || employees.getCollection().contains(empLink)) {
                  line.setValue("DocumentType", document.getType());
                  line.setValue("Document", document.createDocumentLink());
                  line.setValue("Project", document.getValue("Project"));
                  line.setValue("Cost", document.getValue("Cost"));
                  line.setValue("Employee", empLink);
                  line.setValue("PurposeDescription", document.getValue("Description"));

                  // DateBegin is set only from a header with an invoice date; rows without one
                  // have no date.
                  if (header != null && !header.getValue("InvoiceDate").isNull()) {
                     line.setValue("DateBegin", new Value(header.stringValue("InvoiceDate")));
                  }

                  // Invoice rows take their internal and external amounts directly from the line's
                  // AmountInternal and AmountExternal fields.
                  line.setValue("Internal1", new Value(document.doubleValue("AmountInternal")));
                  line.setValue("External1", new Value(document.doubleValue("AmountExternal")));

                  resultTemp.addDocument(line);
                  line = application.create("Report_CostChartDetailGroupedCosts");
               }
            }

            // Die Rechnungsdokumente werden in einer extra Liste gesammelt
            // und erst am Schluss hinzugefügt
            result.add(resultTemp, true);
         }
      }
      return result;
   }

   @Override
   public void registerChart() {
      // Registers this class as the chart behind the PerformCostChartDetailGroupedCosts action in
      // the AssessmentChart group.
      ChartRegistry.registerChart("AssessmentChart", "PerformCostChartDetailGroupedCosts", this.getClass());
   }

   public byte getType() {
      return 2;
   }

   @Override
   public DocumentTemplate[] createReportSamples() {
      // The only sample is the session template registered for the row type by
      // createSessionTemplates.
      DocumentTemplate[] samples = new DocumentTemplate[1];
      samples[0] = application.getTemplate(chartDocumentType);
      return samples;
   }

   @Override
   public boolean isDesigneableReport() {
      return true;
   }

   /**
    * Defines the row type field by field with DocumentHelper, the first entry naming the type, and
    * registers it as a session template under "Default". A DuplicateValueException is logged, and
    * no template is added then.
    */
   @Override
   public void createSessionTemplates(Application application) {
      try {
         DocumentHelper dh = new DocumentHelper();

         dh.put("DocumentType=" + chartDocumentType);
         dh.put("FieldName=DocumentType IsKey=0 Type=STRING CaptionsCategory=Document ");
         dh.put("FieldName=Document IsKey=0 Type=DOCUMENT_LINK ");
         dh.put("FieldName=Project IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Project");
         dh.put("FieldName=PurposeDescription IsKey=0 Type=STRING Descriptive=0");
         dh.put("FieldName=Employee IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Employee");
         // Cost links to a Cost document; job rows fill it from CostManager, the other rows from
         // the source document.
         dh.put("FieldName=Cost IsKey=0 Type=DOCUMENT_LINK AllowedDocumentType=Cost");

         // Internal and external amounts are stored as floats with two decimals; Hours1 is a
         // duration.
         dh.put("FieldName=Internal1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
         dh.put("FieldName=External1 IsKey=0 Type=FLOAT Precision=2 Descriptive=0");
         dh.put("FieldName=DateBegin IsKey=0 Type=DATETIME");
         dh.put("FieldName=DateEnd IsKey=0 Type=DATETIME");
         dh.put("FieldName=Hours1 IsKey=0 Type=FLOAT SubType=DURATION Descriptive=0");

         // Hourly prices are text, because a job row lists one price per pricing period.
         dh.put("FieldName=HourlyPrice1 IsKey=0 Type=STRING  Descriptive=0");
         // externes Verrechnungspreis
         dh.put("FieldName=HourlyPriceExt1 IsKey=0 Type=STRING Descriptive=0");
         dh.put("FieldName=ExternalPriceSource Type=DOCUMENT_LINK");

         // The built definition is wrapped by createChartTemplate before registration, as evaluate
         // does for a row without a template.
         Document template = dh.getDocument(application);
         Templates.addSessionTemplate(
             application, "Default", createChartTemplate(template));

      } catch (DuplicateValueException ex) {
         application.log(ex);
      }
   }

   /**
    * Templates exist only per session, made by createSessionTemplates, so nothing is registered
    * globally.
    */
   @Override
   public void createGlobalTemplates() {
      // nothing to do, templates are created on session
   }

}
