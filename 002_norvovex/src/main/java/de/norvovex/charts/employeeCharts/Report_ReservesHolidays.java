/*
 * Builds a tabular holiday-reserves report with one line for each employee who is not a
 * freelancer. evaluate reads Start and End and takes the employees from the filtered chart source
 * data, or else queries all active employees. fillReportDocuments then computes, for each line,
 * the remaining holiday hours, an hourly cost rate, the money reserve for holiday already taken
 * and the insurance surcharges. The lines are rendered through the designable report definition
 * with a date header and a parameter footer, and the generated files go into the chart result.
 */
package de.norvovex.charts.employeeCharts;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartInputDataFilter;
import com.cyteto.v20.chart.ChartRegistry;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DuplicateValueException;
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
import com.cyteto.v20.report.ReportDefinition;
import com.cyteto.v20.util.BaseException;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.charts.EmployeeChartFilter;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.project.Employee;
import de.norvovex.util.InvalidDateException;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

/**
 * Reports all employees with their holiday hours and the reserves calculated from their holiday entitlement.
 *
 */
public class Report_ReservesHolidays extends AbstractReportBasedChart {
	private static final String chartDocumentType = "Report_ReservesHoliday";
	/**
	 * Hours per month used to turn the monthly salary into an hourly cost rate, e.g. 3400 / 170 =
	 * 20 per hour.
	 */
	public static double HOURS_MONTH = 170d;

	public Report_ReservesHolidays() { }

    public Report_ReservesHolidays(Application application) {
    	super(application, "ReservesHoliday");
		// Makes sure the Report_ReservesHoliday line type exists before any evaluation, since
		// fillReportDocuments creates documents of that type.
		createSessionTemplates(application);
	}

    /**
     * Creates documents of type Report_ReservesHoliday and generates the report from them.
     */
    public boolean evaluate(Document parameters, ChartResult result){
    	ChartInputDataFilter filter =
			new ChartInputDataFilter(application, new EmployeeChartFilter(application),
					application.fullname("./config/charts/EmployeeCapacityChart.xml"));
		Map<String, CollectionDocument> data = filter.getSourceData(parameters);

		// Start and end stay null when the parameters leave them empty; the report needs both for
		// date arithmetic and the header, so it stops with a message then.
		DateTime begin = null;
		if (!parameters.getValue("Start").isNull()) {
			begin = parameters.dateValue("Start");
		}

		DateTime end = null;
		if (!parameters.getValue("End").isNull()) {
			end = parameters.dateValue("End");
		}
		if (begin == null || end == null) {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString(null, "Start and End are required"));
			return false;
		}

		// When the filtered data has no Employee collection, every employee whose Active flag is
		// true is queried instead.
		CollectionDocument employees = data.get("Employee");
		if (employees == null) {
			Query q = new Query();
			q.setDocumentType("Employee");
			q.add(Query.exp("Active", "=", new Value(true)));
			employees = application.performQuery(q);
		}

		CollectionDocument reportData = fillReportDocuments(employees, begin, end);

		ReportDefinition reportDefinition =
			getReportDefinition("Report_ReservesHoliday", parameters);

		if (reportData.getDocumentCount() > 0) {
			// All lines share the same template, so the first one is used
			Document line = reportData.getDocument(0);
			DocumentTemplate template = line.getTemplate();
			// A line without its own template gets a chart template derived from that line, so the
			// report definition has a layout for the fields.
			if (template == null) {
				template = createChartTemplate(line);
			}

			reportDefinition.setTemplate(template);

			OutputFormat format = OutputFormat.DEFAULT;
			// Display names an output format. A CHART request is replaced by DEFAULT, and a name
			// that cannot be resolved is logged and also falls back to DEFAULT.
			try {
				if (!parameters.getValue("Display").isNull()) {
					format = OutputFormat.forName(parameters.stringValue("Display"));
					if (format == OutputFormat.CHART) {
						format = OutputFormat.DEFAULT;
					}
				}
			}
			catch (ClassNotFoundException ex) {
				application.log(ex);
				format = OutputFormat.DEFAULT;
			}

			String[] fileNames = application.getDownloadableDirectories("./charts", "$charts", true);
	        String outputDirectory = fileNames[0];

	        String urlBase = null;
	        // The URL base comes from the servlet when running as a servlet application, otherwise
	        // from the ApplicationURL system property converted to a string.
	        if (application instanceof ServletApplication) {
	        	urlBase = ((ServletApplication) application).getServletURL();
	        }
	        else {
	        	urlBase = application.getSystemProperty("ApplicationURL") + "";
	        }

			// Any parse, application, IO or other base failure while building or generating the
			// report is logged and marks the result invalid with the exception message.
			try {
				Report report =
					Report.createReport(
							reportDefinition, reportData, format, urlBase, parameters);
				// The footer becomes the default parameter description followed by whatever the
				// designed report footer produces. The header becomes the date range table
				// followed by the designed report header. Both replace the report's own blocks.
				TokenStream parameterInfo = new TokenStream();
	            ChartUtils.createDefaultParameterInfo(this).format(application, parameterInfo);
	            Block reportFooter = report.getReportFooter();
	            if(reportFooter != null)
	            	reportFooter.evaluate(null).flush(parameterInfo);

	            TokenStream header = createHeader(begin, end);
	            Block reportHeader = report.getReportHeader();
	            if(reportHeader != null)
	            {
	            	reportHeader.evaluate(null).flush(header);
	            }
	            report.setReportHeader(header);
	            report.setReportFooter(parameterInfo);

	            result.addFiles(report.generate(outputDirectory));
			}
			catch (ParseException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (ApplicationException ex) {
				application.log(ex);
				result.setValid(false);
				result.setErrorMessage(new LocalizedString(null, ex.getMessage()));
			}
			catch (IOException ex) {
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
		else {
			result.setValid(false);
			result.setErrorMessage(new LocalizedString("System", "No data found"));
			return false;
		}
    }

	/**
	 * Fills the document with the relevant data
	 * @param employees Employees to be included in the report
	 * @param begin
	 * @param end
	 * @return The filled CollectionDocument with lines of type Report_ReservesHoliday
	 */
	protected CollectionDocument fillReportDocuments(CollectionDocument employees, DateTime begin, DateTime end) {
		CollectionDocument result = new CollectionDocumentImpl(application);
		// Both thresholds are read once and compared against each employee's monthly salary plus
		// the matching insurance amount.
		double thresholdPension = projectile.getSettings().getThresholdPensionInsurance();
		double thresholdHealth = projectile.getSettings().getThresholdHealthInsurance();

		for(int e=0;e<employees.getDocumentCount();e++) {
			Document employee = employees.getDocument(e);
			// A missing status counts as empty, so employees without a status are included.
			String status = "";
			if(!employee.getValue("Status").isNull()) {
				status = employee.stringValue("Status");
			}

			// Freelancers are excluded
			if(!status.equals("Freelancer")) {
				Document line = application.create("Report_ReservesHoliday");
				Employee employeeUtil = new Employee(employee);
				// Entitlement carried in at begin is the sum of the Amount values returned by
				// calculateHoliday. That sum is later multiplied by the daily working hours, so it
				// is treated as days. If calculateHoliday fails, the error is logged and the
				// carried entitlement stays zero.
				double holidayEntitlementBefore = 0.0;
				try {
					Vector taChanges = employeeUtil.calculateHoliday(begin, true);
					for(int i=0;i<taChanges.size();i++) {
						holidayEntitlementBefore += ((Document)taChanges.elementAt(i)).doubleValue("Amount");
					}
				}
				catch(DatastoreException ex) {
					application.log(ex);
				} catch (InvalidDateException ex) {
					application.log(ex);
				}
				Calendar calendar = employeeUtil.getCalendar();
				// Hours per day come from the employee's calendar and turn both day-based
				// entitlements into hours.
				double hoursPerDay = calendar.getWorkingHoursDay();

				holidayEntitlementBefore*=hoursPerDay;

				// Get all holiday work times between begin and end
				Query query = new Query();
				// With access control disabled, every WorkingTime entry of the employee with
				// presence HOLIDAY in the inclusive begin-to-end range is summed, whatever the
				// current user may see.
				query.setAccessControl(false);
				query.setDocumentType("WorkingTime");
				query.add(Query.exp("Employee", "=", new Value(employee.createDocumentLink())));
				query.add(Query.exp("Date", ">=", new Value(begin)));
				query.add(Query.exp("Date", "<=", new Value(end)));
				query.add(Query.exp("Presence", "=", new Value(WorkingTimeType.HOLIDAY.toString())));
				CollectionDocument holidays = application.performQuery(query);
				double holidayHoursTaken = 0.0;
				for(int h=0;h<holidays.getDocumentCount();h++) {
					holidayHoursTaken+=holidays.getDocument(h).doubleValue("Duration");
				}

				// Calculate holiday entitlement for the timespan between begin and end
				double yearlyVacation = 0.0;
				double monthlySalary = 0.0;
				// Contract valid at begin, otherwise the one valid at end
				Document contract = employeeUtil.getContract(begin);
				// With no contract at either begin or end, vacation and salary stay zero. Cost
				// rate, reserve and insurance amounts are then zero for that employee.
				if(contract!=null) {
					yearlyVacation = contract.doubleValue("YearlyVacation");
					monthlySalary = contract.doubleValue("MonthlySalary");
				}
				else {
					contract = employeeUtil.getContract(end);
					if(contract!=null) {
						yearlyVacation = contract.doubleValue("YearlyVacation");
						monthlySalary = contract.doubleValue("MonthlySalary");
					}
				}

				// Month difference between begin and end
				int months = end.get(java.util.Calendar.MONTH) - begin.get(java.util.Calendar.MONTH);
				// If the end date is not exactly the first day of the month, the diff must be augmented by one
				// because otherwise the holiday entitlement of the last month would be omitted.
				if(end.get(java.util.Calendar.DAY_OF_MONTH)>1) {
					months++;
				}
				// Add the years between begin and end as months
				int yearDiff = end.get(java.util.Calendar.YEAR) - begin.get(java.util.Calendar.YEAR);
				// Worked through with zero-based MONTH values. Begin 15 March and end 20 June of
				// one year give 5 - 2 = 3, plus 1 because day 20 > 1, so 4 months. Begin in
				// November and end on 1 February of the next year give 1 - 10 = -9, no increment
				// for day 1, plus 12 for the year change, so 3 months.
				months+= yearDiff*12;
				double holidayEntitlementInterval = 0.0;
				// Monthly share of the yearly vacation: 30 days a year over 4 months gives 10
				// days, which the next step turns into 80 hours at 8 hours per day.
				if(!(months==0)) {
					holidayEntitlementInterval = (yearlyVacation/12.0)*months;
				}

				holidayEntitlementInterval*=hoursPerDay;

				// Carried entitlement plus interval entitlement minus hours taken; this is
				// negative when more holiday was taken than accrued.
				double holidayFigure = holidayEntitlementBefore+holidayEntitlementInterval-holidayHoursTaken;

				line.setValue("PersonnelNumber", employee.getValue("PersonalNumber"));
				line.setValue("Employee", employee.createDocumentLink());
				line.setValue("HolidayHours", holidayFigure); // Remaining holiday hours
				// The reserve is valued on hours already taken, not on remaining hours. With a
				// 3400 salary the rate is 20, so 40 holiday hours give a reserve of 800.
				double costRate = monthlySalary/HOURS_MONTH; // Costs per hour based on salary and the hours of a month
				double reserve = holidayHoursTaken*costRate; // What reserves are there for the holiday already taken
				line.setValue("CostRate", costRate);
				line.setValue("Entitlement", reserve);

				double healthInsurance = 0.0;
				double pensionInsurance = 0.0;
				double unemploymentInsurance = 0.0;
				if(contract!=null) {
					healthInsurance = contract.doubleValue("HealthInsurance");
					pensionInsurance = contract.doubleValue("PensionInsurance");
					unemploymentInsurance = contract.doubleValue("UnemploymentInsurance");
				}

				// The surcharge is the reserve times the rate in percent. At 7.3 percent this
				// gives 1.073 * 800 - 800 = 58.4.
				double healthAmount = ((100d+healthInsurance)/100d)*reserve-reserve;
				//If the monthly salary + the health amount reaches the relevant threshold, the health insurance is not added at all.
				if(healthAmount+monthlySalary>=thresholdHealth) {
					healthAmount=0d;
				}
				line.setValue("HealthInsurance", healthAmount);
				// Pension and unemployment rates are added before being applied: 9.3 + 1.2 = 10.5
				// percent of an 800 reserve gives 84.
				double pensionAmount = ((100d+pensionInsurance+unemploymentInsurance)/100d)*reserve-reserve;
				//If the monthly salary + the pension amount reaches the relevant threshold, the pension insurance is not added at all.
				if(pensionAmount+monthlySalary>= thresholdPension) {
					pensionAmount=0d;
				}
				line.setValue("PensionUnemploymentInsurance", pensionAmount);
				double sumAmount = reserve+healthAmount+pensionAmount;
				line.setValue("Reserves", sumAmount);

				result.addDocument(line);
			}
		}
		return result;
	}

	/**
	 * Creates a Header with start and end date of the report
	 */
	public TokenStream createHeader(DateTime begin, DateTime end) {
		TokenStream stream = new TokenStream();

		// A two-column table with the bold start date and the bold end date prefixed by a dash. A
		// formatting error is logged, and the stream is returned as far as it was written.
		Table headerInfo = new Table(2);
        try {
        	stream.write(headerInfo);
            SimpleCell cell = new SimpleCell(begin.getDateString());
            cell.setBold(true);
            stream.write(cell);
            cell = new SimpleCell(" - "+end.getDateString());
            cell.setBold(true);
            stream.write(cell);
            stream.close(headerInfo);
        }
        catch(FormatterException ex) {
        	application.log(ex);
        }
		return stream;
	}

	@Override
	public void registerChart() {
		// Registered in the employee chart group under the PerformReservesHoliday key.
		ChartRegistry.registerChart("EmployeeChart", "PerformReservesHoliday", getClass());
	}

	public byte getType() {
		return 2;
	}

	@Override
	public DocumentTemplate[] createReportSamples() {
		DocumentTemplate[] samples = new DocumentTemplate[1];
		// The only sample is the line template, which is null until a Report_ReservesHoliday
		// template exists.
		samples[0] = application.getTemplate("Report_ReservesHoliday");
		return samples;
	}
	@Override
	public boolean isDesigneableReport() {
	    return true;
	}

	@Override
	public void createSessionTemplates(Application application) {
		// Builds the line type only when the application has none. Its field names must match
		// those set in fillReportDocuments. The type is converted by createChartTemplate and added
		// as a session template under Default; a duplicate value is logged.
		if(application.getTemplate("Report_ReservesHoliday")==null) {
			try {
				 DocumentHelper dh = new DocumentHelper();
				 dh.put("DocumentType=Report_ReservesHoliday");

				 dh.put("FieldName=PersonnelNumber Type=STRING");
				 dh.put("FieldName=Employee Type=DOCUMENT_LINK AllowedDocumentType=Employee");
				 dh.put("FieldName=HolidayHours Type=FLOAT SubType=DURATION SetValue=0.0");
				 dh.put("FieldName=CostRate Type=FLOAT SubType=MONEY FieldValue=0.0");
				 dh.put("FieldName=Entitlement Type=FLOAT SubType=MONEY FieldValue=0.0");
				 dh.put("FieldName=HealthInsurance Type=FLOAT SubType=MONEY FieldValue=0.0");
				 dh.put("FieldName=PensionUnemploymentInsurance Type=FLOAT SubType=MONEY FieldValue=0.0");
				 dh.put("FieldName=Reserves Type=FLOAT SubType=MONEY FieldValue=0.0");
				 Document template = dh.getDocument(application);
				Templates.addSessionTemplate(application, "Default", createChartTemplate(template));
			} catch (DuplicateValueException ex) {
				application.log(ex);
			}
		}
	}

	/**
	 * No global templates are created; the line type is supplied as a session template.
	 */
	@Override
	public void createGlobalTemplates() {
	}
}
