/*
 * Turns a matrix of results, indexed by an X category, a Y category and a result type, into a
 * tabular report and attaches the generated files to a chart result. The constructor first calls
 * createTemplate to declare the columns and collect their captions in a shared map. It then runs
 * one of two fill methods, depending on whether result types become columns or rows, applies the
 * captions, picks an output format and generates the files. Both fill methods write values into
 * fields named Field_<column>_<type>, plus optional Other_, Sum_, Total_ and Percent_ fields,
 * following the same naming scheme as createTemplate, so a change to one side must be mirrored on
 * the other.
 */
package de.norvovex.charts.projectCharts;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.ChartUtils;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentHelper;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.Templates;
import com.cyteto.v20.format.Block;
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

import de.norvovex.calendar.Calendar;
import de.norvovex.charts.AbstractReportBasedChart;
import de.norvovex.projectile.Projectile;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Creating a report from a charts result.
 */
public class Report_MultiMatrixOutput {

  /**
   * Set first in the constructor; createTemplate and both fill methods read it, so they depend on
   * that assignment having happened.
   */
  protected Application application;

    /**
     * Document type name used for the template definition, the report definition and every row
     * document the fill methods create.
     */
    private static final String chartDocumentType = "Report_MultiMatrix";

  /**
   * Constructor of the class.
   */
  public Report_MultiMatrixOutput(ChartResult result, Report_MultiMatrixData data, Document parameters) {
    application = parameters.getApplication();

    // Filled by createTemplate with field name to column caption pairs, and read back after the
    // report definition exists to caption its columns.
    TreeMap fieldNames = new TreeMap();
    DocumentTemplate chartDocumentDoc = createTemplate(data, fieldNames, parameters);
    ReportDefinition reportDefinition;
      // The report definition starts from the freshly built template; when data rows exist it is
      // replaced below by the template of the first row.
      reportDefinition = new StandardReport(application, chartDocumentType, chartDocumentDoc);
      CollectionDocument reportData = new CollectionDocument(application, false);
      // Result types as columns gives one row per Y category with one field per category and type;
      // otherwise each Y category expands to one row per result type, with a single field per
      // category.
      if (data.getResultTypesAsColumns()) {
          reportData = fillReportDocuments(data, parameters);
      } else {
          reportData = fillReportDocuments2(data, parameters);
      }

    // The fill methods return an empty collection early when either axis has no categories or the
    // time divisor is zero; the result is then flagged invalid, while the steps below still run
    // with the initial template.
    if (reportData.getDocumentCount() > 0) {
      Document line = reportData.getDocument(0);

      // Uses the row's own template when it has one, otherwise derives a chart template from the
      // row; built-in totals are switched off because the fill methods append their own sum rows.
      DocumentTemplate template = line.getTemplate();
      if (template == null) {
        template = AbstractReportBasedChart.createChartTemplate(line);
      }

      reportDefinition.setTemplate(template);
      reportDefinition.setShowTotals(ShowSums.NONE);
    } else {
      result.setValid(false);
      result.setErrorMessage(new LocalizedString("System", "No data found"));
    }

    // Replaces column captions with those collected in createTemplate; columns without an entry in
    // the map keep the caption the definition gave them.
    for (int columIndex = 0; columIndex< reportDefinition.size(); columIndex++) {
      ReportColumn colum = reportDefinition.get (columIndex);
      String fieldName = colum.getFieldName();
      if (fieldNames.containsKey(fieldName)) colum.setCaption ((String) fieldNames.get (fieldName));
    }


    // No chart output; chart format falls back to the default format
    OutputFormat format = OutputFormat.DEFAULT;
    // Display names the output format; a chart request is mapped to the default format, and if
    // forName throws ClassNotFoundException the exception is logged and the default is kept.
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

    // Generated files go to the first downloadable directory, so the returned array must hold at
    // least one entry.
    String[] fileNames = application.getDownloadableDirectories(
      "./charts", "$charts", true);
    String outputDirectory = fileNames[0];

    // Links in the report use the servlet URL when the application is a ServletApplication,
    // otherwise the ApplicationURL system property converted to a String by concatenation.
    String urlBase = null;
    if (application instanceof ServletApplication) {
      urlBase = ((ServletApplication) application).getServletURL();
    } else {
      urlBase = "" + application.getSystemProperty("ApplicationURL");
    }

    try {
      Report report = Report.createReport(reportDefinition, reportData, format, urlBase, parameters);

      // The footer is rebuilt so the default parameter description comes first and any footer the
      // report already had is flushed after it into the same token stream.
      TokenStream parameterInfo = new TokenStream ();
      ChartUtils.createDefaultParameterInfo (parameters).format (application, parameterInfo);
      Block reportFooter = report.getReportFooter();
      if (reportFooter != null) {
        reportFooter.evaluate(null).flush (parameterInfo);
      }
      report.setReportFooter(parameterInfo);

      result.addFiles (report.generate (outputDirectory));
    } catch (ParseException ex) {
      // Each failure is logged and turned into an invalid result that carries the exception
      // message; no files are added in that case.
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
  }


  /**
   * Builds rows for the result-types-as-columns layout: one document per Y category holding
   * Field_<x>_<t> for every non-OTHER X category x and result type t, followed by summary rows.
   * Values are divided by the time unit divisor, and the row and column sums collected on the way
   * feed the Sum, Total and Percent fields and rows.
   */
  public CollectionDocument fillReportDocuments(Report_MultiMatrixData data, Document parameters) {
    Projectile projectile = application.getComponentOfType(Projectile.class);
    CollectionDocument result = new CollectionDocument(application, false);

    // The row currently being filled; each Y category ends by creating a new document for the next
    // one.
    Document line = application.create(chartDocumentType);

    // Without a standard calendar the conversion assumes 8 working hours a day and 5 working days
    // a week.
    Calendar calendar = projectile.getStandardCalendar();
      double timeMod = 1.0;
      double workingHoursDay = 8.0;
      double workingDaysWeek = 5.0;
      if (calendar != null) {
          workingHoursDay = calendar.getWorkingHoursDay();
          workingDaysWeek = calendar.getWorkingDaysWeek().doubleValue();
      }

    // Time unit
    if (!parameters.getValue("ResultTimeUnits").isNull()) {
      // Hours are divided by timeMod. With 8 h/day and 5 days/week, PERSON_DAYS gives 8,
      // PERSON_WEEKS 40, PERSON_MONTHS 160 (four weeks) and PERSON_YEARS 1920, so 80 hours shown
      // in weeks becomes 2.0. Any other unit leaves timeMod at 1.0, meaning hours.
      String timeUnit = parameters.stringValue("ResultTimeUnits");
      if (timeUnit.equals("PERSON_DAYS")) timeMod = workingHoursDay;
      else if (timeUnit.equals("PERSON_WEEKS")) timeMod = workingHoursDay * workingDaysWeek;
      else if (timeUnit.equals("PERSON_MONTHS")) timeMod = workingHoursDay * workingDaysWeek * 4.0;
      else if (timeUnit.equals("PERSON_YEARS")) timeMod = workingHoursDay * workingDaysWeek * 4.0 * 12.0;
    }

    // A calendar that reports zero working hours or days gives a zero divisor; an empty collection
    // is returned instead of dividing by zero.
    if (timeMod == 0.0) return new CollectionDocument(application, false);

    String yDimension = data.getYAxisDimension ();
    SortedSet yCategories = data.getYAxisCategories();
    SortedSet xCategories = data.getXAxisCategories();
    List resultValueTypes = data.getResultValueTypes();

    // The size check counts OTHER too, so a set holding only OTHER passes and yields no data rows.
    if (xCategories.size() == 0 || yCategories.size() == 0) return new CollectionDocument(application, false);

    // Column sums per X category and result type; sized by the full X set, which is enough because
    // only non-OTHER categories receive an index.
    double[][] ySums = new double[xCategories.size()][resultValueTypes.size()];
    int y = 0;
    Iterator yIterator = yCategories.iterator();
    while (yIterator.hasNext()) {
      AxisCategory yCategory = (AxisCategory) yIterator.next();
      // OTHER on the Y axis gets no row of its own; its values are read for the summary rows
      // further down.
      if (yCategory == AxisCategory.OTHER) continue;

      double[] xSums = new double[resultValueTypes.size()];

      line.setValue("YDimension", new Value(yCategory.getCaption()));
      // Employee is recognised by comparing the Y dimension with the localized caption, so the
      // cost center lookup depends on that caption text matching.
      if (yDimension.equals (application.getCaption("Document", "Employee"))) {
        String employeeKey = yCategory.getKey();
        DocumentLink employeeLink =
            new DocumentLink("Default", "Employee", new Value(employeeKey));
        // The lookup runs with access control off; an AccessException is ignored without logging,
        // while datastore errors are logged and the row continues without a cost center.
        employeeLink.setAccessControl (false);
        try {
          Document employeeDoc =
              application.getDocument(employeeLink);
          if (employeeDoc != null) {
            String costCenter = "";

            if (!employeeDoc.getValue("CostCenter").isNull()) {
              costCenter = employeeDoc.stringValue("CostCenter");

              // CostCenter is written only when the row has that value, which the template
              // declares only if ShowEmployeeCostCenter is set and Y is the Employee dimension.
              if (line.hasValue ("CostCenter")) {
                line.setValue ("CostCenter", costCenter);
              }
            }
          }
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
          application.log(ex);
        }
      }

      // x counts only non-OTHER X categories, which keeps it equal to categoryIndex in
      // createTemplate so the field names line up.
      int x = 0;
      Iterator xIterator = xCategories.iterator();
      while (xIterator.hasNext()) {
        AxisCategory xCategory = (AxisCategory) xIterator.next();
        if (xCategory == AxisCategory.OTHER) continue;

        int x2 = 0;
        Iterator resultValueTypesIterator = resultValueTypes.iterator();
        while (resultValueTypesIterator.hasNext()) {
          String resultValueType = (String) resultValueTypesIterator.next();

          Double resultValue = data.getResult(xCategory, yCategory, resultValueType);
          // A missing result counts as zero before the conversion to the chosen time unit.
          double value = resultValue == null ? 0.0 : resultValue.doubleValue();
          value = value / timeMod;

          line.setValue("Field_" + x + "_" + x2, new Value (value));

          // xSums accumulates the row total per result type and ySums the column total per X
          // category and type, both from converted values.
          xSums[x2] += value;
          ySums[x][x2]+= value;
          x2++;
        }

        x++;
      }

      int resultValueTypeIndex = 0;
      Iterator resultValueTypesIterator = resultValueTypes.iterator();
      while (resultValueTypesIterator.hasNext()) {

        String resultValueType = (String) resultValueTypesIterator.next();
        // The OTHER X category holds this row's values outside the listed columns. On a Timeline X
        // axis it is not shown as a column but serves alone as the Total and as the Percent base.
        Double otherValue = data.getResult(AxisCategory.OTHER, yCategory, resultValueType);
        double other = otherValue == null ? 0.0 : otherValue.doubleValue();
        other = other / timeMod;
        if (!parameters.stringValue("Axis_X").equals("Timeline")) {
          if (line.hasValue ("Other_" + resultValueTypeIndex)) line.setValue("Other_" + resultValueTypeIndex, new Value (other));
        }

        if (data.getShowSumY()) line.setValue("Sum_" + resultValueTypeIndex, new Value (xSums[resultValueTypeIndex]));

        // Total is OTHER plus the row sum, and Percent is the row sum's share of it: row sum 30
        // and OTHER 10 give Total 40 and 75 percent. On a Timeline X axis the row sum is not
        // added, so 30 against an OTHER of 60 gives Total 60 and 50 percent.
        double value = other;
        if (!parameters.stringValue("Axis_X").equals("Timeline")) value+= xSums[resultValueTypeIndex];
        if (data.getShowSumYTotal())
            line.setValue("Total_" + resultValueTypeIndex, new Value (value));

        if (data.getShowSumYPercent()) {
          // A zero base yields 0 percent instead of a division by zero.
          if (value != 0) {
            line.setValue("Percent_" + resultValueTypeIndex, new Value (xSums[resultValueTypeIndex] * 100 / value));
          } else {
            line.setValue("Percent_" + resultValueTypeIndex, new Value (0.0));
          }
        }

        resultValueTypeIndex++;
      }

      // With hide empty lines, a row is kept only if its converted values summed over all result
      // types are above zero; that sum excludes the OTHER column.
      if (data.getHideEmptyLines()) {
        double sum = 0.0;
        for (int i = 0; i < resultValueTypes.size(); i++) {
          sum += xSums[i];
        }
        if (sum > 0)  {
          result.addDocument(line);
        }
      }  else {
        result.addDocument(line);
      }

      // The next Y category gets a fresh document rather than refilling the one just added.
      line = application.create(chartDocumentType);

      y++;
    }



    // Summary rows: Sum holds the column sums, Other the values of the OTHER Y category, line1 the
    // column total or, on a Timeline Y axis, the comparison period, and line2 the percentage.
    line = application.create(chartDocumentType);

    boolean showOtherLine = false;
    Document lineOther = application.create(chartDocumentType);
    Document line1 = application.create(chartDocumentType);
    Document line2 = application.create(chartDocumentType);
    line.setValue("YDimension", new Value(application.getCaption("Chart", "Sum")));
    lineOther.setValue("YDimension", new Value(application.getCaption("Chart", "Other")));
    // With a Timeline Y axis the OTHER values stand for a comparison period, so the third summary
    // row is labelled accordingly.
    if (parameters.stringValue("Axis_Y").equals("Timeline")) {
      line1.setValue("YDimension", new Value(application.getCaption("Document", "ComparePeriod")));
    } else {
    line1.setValue("YDimension", new Value(application.getCaption("Document", "Total")));
    }
    line2.setValue("YDimension", new Value(application.getCaption("Chart", "Percentage")));

    int x = 0;
    Iterator xIterator = xCategories.iterator();
    while (xIterator.hasNext()) {
      AxisCategory xCategory = (AxisCategory) xIterator.next();
      if (xCategory == AxisCategory.OTHER) continue;

      int x2 = 0;
      Iterator resultValueTypeIterator = resultValueTypes.iterator();
      while (resultValueTypeIterator.hasNext()) {
        String resultValueType = (String) resultValueTypeIterator.next();

        // other is the OTHER Y value for this column. Off the Timeline it appears in the Other row
        // only when positive and is then added to the column sum to form the Total, so a column
        // sum of 30 with OTHER 10 gives Total 40 and 75 percent. On a Timeline Y axis Total is the
        // comparison value itself and Percent relates the sum to it.
        Double otherValue = data.getResult(xCategory, AxisCategory.OTHER, resultValueType);
        double other = otherValue == null ? 0.0 : otherValue.doubleValue();
        other = other / timeMod;
        if (!parameters.stringValue("Axis_Y").equals("Timeline")) {
          if (other > 0.0) {
            lineOther.setValue("Field_" + x + "_" + x2, new Value (other));
            showOtherLine = true;
          }
          other+= ySums[x][x2];
        }
        line.setValue("Field_" + x + "_" + x2, new Value (ySums[x][x2]));
        line1.setValue("Field_" + x + "_" + x2, new Value (other));
        // Where the Total is zero the Percent field is left unset.
        if (other != 0.0) {
          line2.setValue("Field_" + x + "_" + x2, new Value (100 * ySums[x][x2] / other));
        }

        x2++;
      }

      x++;
    }

    // An empty document separates the data rows from the summary rows, which follow in the fixed
    // order Other, Sum, Total, Percent, each only when enabled.
    if (data.getShowSumY() || data.getShowSumYTotal() || data.getShowSumYPercent()) result.addDocument(application.create(chartDocumentType));
    if (showOtherLine) result.addDocument(lineOther);
    if (data.getShowSumY()) result.addDocument(line);
    if (data.getShowSumYTotal()) result.addDocument(line1);
    if (data.getShowSumYPercent()) result.addDocument(line2);

    return result;
  }


  /**
   * Builds rows for the result-types-as-rows layout: each Y category expands to one document per
   * result type with Field_<x>_0 for every non-OTHER X category, and the summary section gets one
   * Other, Sum, Total and Percent row per result type. Unit conversion and the employee cost
   * center follow fillReportDocuments, while OTHER columns and empty groups are handled
   * differently, as noted below.
   */
  public CollectionDocument fillReportDocuments2(Report_MultiMatrixData data, Document parameters) {
      Projectile projectile = application.getComponentOfType(Projectile.class);
      // Captions use an HTML break when Display is HTML or unset, and a newline plus a space for
      // any other format.
      String newLine = "<br>";
      if (!parameters.getValue("Display").isNull() && !parameters.stringValue("Display").equals("HTML")) {
          newLine = "\n ";
      }

    CollectionDocument result = new CollectionDocument(application, false);

    Document line = application.create(chartDocumentType);

    Calendar calendar = projectile.getStandardCalendar();
      double timeMod = 1.0;
      double workingHoursDay = 8.0;
      double workingDaysWeek = 5.0;
      if (calendar != null) {
          workingHoursDay = calendar.getWorkingHoursDay();
          workingDaysWeek = calendar.getWorkingDaysWeek().doubleValue();
      }

    // Time unit
    if (!parameters.getValue("ResultTimeUnits").isNull()) {
      String timeUnit = parameters.stringValue("ResultTimeUnits");
      if (timeUnit.equals("PERSON_DAYS")) timeMod = workingHoursDay;
      else if (timeUnit.equals("PERSON_WEEKS")) timeMod = workingHoursDay * workingDaysWeek;
      else if (timeUnit.equals("PERSON_MONTHS")) timeMod = workingHoursDay * workingDaysWeek * 4.0;
      else if (timeUnit.equals("PERSON_YEARS")) timeMod = workingHoursDay * workingDaysWeek * 4.0 * 12.0;
    }

    if (timeMod == 0.0) return new CollectionDocument(application, false);

    String yDimension = data.getYAxisDimension ();
    SortedSet yCategories = data.getYAxisCategories();
    SortedSet xCategories = data.getXAxisCategories();
    List resultValueTypes = data.getResultValueTypes();
    // Number of result types, which is also the number of rows per Y category and per summary
    // block.
    int results = resultValueTypes.size();

    if (xCategories.size() == 0 || yCategories.size() == 0) return new CollectionDocument(application, false);

    double[][] ySums = new double[xCategories.size()][resultValueTypes.size()];
    int y = 0;
    Iterator yIterator = yCategories.iterator();
    while (yIterator.hasNext()) {
      AxisCategory yCategory = (AxisCategory) yIterator.next();
      if (yCategory == AxisCategory.OTHER) continue;


      // Rows with no values must be hidden
        if (data.getHideEmptyLines()) {

            // The emptiness test sums raw, unconverted values over every result type and every X
            // category, OTHER included; the whole Y group is skipped only when that sum is exactly
            // zero, so a negative total is still shown.
            double groupSum = 0.0;
            Iterator resultValueTypesIterator = resultValueTypes.iterator();
            while (resultValueTypesIterator.hasNext()) {
                String resultValueType = (String) resultValueTypesIterator.next();

                Iterator xIterator = xCategories.iterator();
                while (xIterator.hasNext()) {
                    AxisCategory xCategory = (AxisCategory) xIterator.next();

                    Double resultValue = data.getResult(xCategory, yCategory, resultValueType);
                    double value = resultValue == null ? 0.0 : resultValue.doubleValue();

                    groupSum += value;
                }
            }
            if (groupSum == 0) {
              continue;
            }
        }


      // The cost center is set on the current line before the type loop, so it lands only on the
      // first row of the Y group, the one carrying the category caption.
      if (yDimension.equals (application.getCaption("Document", "Employee"))) {
        String employeeKey = yCategory.getKey();
        DocumentLink employeeLink =
            new DocumentLink("Default", "Employee", new Value(employeeKey));
        employeeLink.setAccessControl (false);
        try {
          Document employeeDoc =
              application.getDocument(employeeLink);
          if (employeeDoc != null) {
            String costCenter = "";

            if (!employeeDoc.getValue("CostCenter").isNull()) {
              costCenter = employeeDoc.stringValue("CostCenter");

              if (line.hasValue ("CostCenter")) {
                line.setValue ("CostCenter", costCenter);
              }
            }
          }
        } catch (AccessException ex) {
        } catch (DatastoreException ex) {
          application.log(ex);
        }
      }

      int resultTypeIndex = 0;
      Iterator resultValueTypesIterator = resultValueTypes.iterator();
      while (resultValueTypesIterator.hasNext()) {
          String resultValueType = (String) resultValueTypesIterator.next();

          String resultType = application.getCaption ("ResultMode", resultValueType);

          // Only the first row of a group carries the Y category caption, joined to the result
          // type caption by the format-dependent break; later rows show the type alone.
          if (resultTypeIndex == 0) {
              line.setValue("YDimension", new Value(yCategory.getCaption() + newLine + resultType));
          } else {
              line.setValue("YDimension", new Value(resultType));
          }

          // columnIndex skips OTHER, so it matches categoryIndex in createTemplate.
          int columnIndex = 0;
          double xSums = 0.0;
          double otherSum = 0.0;
          Iterator xIterator = xCategories.iterator();
          while (xIterator.hasNext()) {
              AxisCategory xCategory = (AxisCategory) xIterator.next();

              // OTHER gets no column here; off the Timeline X axis its value goes into Other_0 and
              // into otherSum. In either case it does not advance columnIndex.
              if (xCategory == AxisCategory.OTHER) {
                  if (!parameters.stringValue("Axis_X").equals("Timeline")) {
                      Double otherValue = data.getResult(AxisCategory.OTHER, yCategory, resultValueType);
                      double other = otherValue == null ? 0.0 : otherValue.doubleValue();
                      other = other / timeMod;

                      if (line.hasValue("Other_" + 0))
                          line.setValue("Other_" + 0, new Value(other));
                      otherSum += other;
                  }
                  continue;
              }

              Double resultValue = data.getResult(xCategory, yCategory, resultValueType);
              double value = resultValue == null ? 0.0 : resultValue.doubleValue();
              value = value / timeMod;

              line.setValue("Field_" + columnIndex + "_" + 0, new Value(value));

              xSums += value;
              ySums[columnIndex][resultTypeIndex] += value;
              columnIndex++;
          }


          // Every row in this layout uses suffix 0 for its Sum, Total and Percent fields. Total
          // adds the OTHER share, so xSums 30 with otherSum 10 gives Total 40 and 75 percent; on a
          // Timeline X axis otherSum stays 0, which makes Total equal to the row sum.
          if (data.getShowSumY()) line.setValue("Sum_" + 0, new Value(xSums));
          if (data.getShowSumYTotal()) {
              line.setValue("Total_" + 0, new Value(xSums + otherSum));
          }
          if (data.getShowSumYPercent()) {
              // A zero or negative base gives 0 percent.
              if (xSums + otherSum > 0) {
                  line.setValue("Percent_" + 0, new Value(xSums * 100.0 / (xSums + otherSum)));
              } else {
                  line.setValue("Percent_" + 0, new Value(0.0));
              }
          }
          resultTypeIndex++;

          // Each result type row is added as soon as it is filled, and a new document is created
          // for the next one.
          result.addDocument(line);

          line = application.create(chartDocumentType);
      }

      y++;
    }


    // Summary rows are kept per result type in parallel arrays indexed like the second dimension
    // of ySums, and are added block by block at the end.
    Document[] linesSum = new Document[results];
    for (int i = 0; i < results; i++) linesSum[i] = application.create(chartDocumentType);

    boolean showOtherLine = false;
    Document[] lineOther = new Document[results];
    int resultIndex = 0;
    Iterator resultValueTypeIterator = resultValueTypes.iterator();
    while (resultValueTypeIterator.hasNext()) {
        String resultValueType = (String) resultValueTypeIterator.next();
        String resultType = application.getCaption ("ResultMode", resultValueType);
        // Other rows get their captions up front; the Sum, Total and Percent captions are set
        // inside the column loop below, so they remain unset when there is no non-OTHER X
        // category.
        lineOther[resultIndex] = application.create(chartDocumentType);
        lineOther[resultIndex].setValue("YDimension", new Value(application.getCaption("Chart", "Other") + " " + resultType));
        resultIndex++;
    }

    Document[] linesTotal = new Document[results];
    for (int i = 0; i < results; i++) linesTotal[i] = application.create(chartDocumentType);

    Document[] linesPercent = new Document[results];
    for (int i = 0; i < results; i++) linesPercent[i] = application.create(chartDocumentType);

    int columnIndex = 0;
    Iterator xIterator = xCategories.iterator();
    while (xIterator.hasNext()) {
      AxisCategory xCategory = (AxisCategory) xIterator.next();
      if (xCategory == AxisCategory.OTHER) continue;



      int resultTypeIndex = 0;
      Iterator resultValueTypeIterator1 = resultValueTypes.iterator();
      while (resultValueTypeIterator1.hasNext()) {
          String resultValueType = (String) resultValueTypeIterator1.next();
          String resultType = application.getCaption ("ResultMode", resultValueType);

          linesSum[resultTypeIndex].setValue("YDimension", new Value(application.getCaption("Chart", "Sum") + " " + resultType));
          if (parameters.stringValue("Axis_Y").equals("Timeline")) {
              // On a Timeline Y axis the Total row is labelled as the comparison period; otherwise
              // it is labelled only when totals are enabled.
              linesTotal[resultTypeIndex].setValue("YDimension", new Value(application.getCaption("Document", "ComparePeriod") + " " + resultType));
          } else if (data.getShowSumYTotal()) linesTotal[resultTypeIndex].setValue("YDimension", new Value(application.getCaption("Document", "Total") + " " + resultType));
          linesPercent[resultTypeIndex].setValue("YDimension", new Value(application.getCaption("Chart", "Percentage") + " " + resultType));

          double total = 0.0;

          // other is the OTHER Y value for this column and type. Off the Timeline it fills the
          // Other row, zero included, and total becomes column sum plus other, so 30 and 10 give
          // 40 and 75 percent. On a Timeline Y axis total stays 0, so Percent shows 100.
          Double otherValue = data.getResult(xCategory, AxisCategory.OTHER, resultValueType);
          double other = otherValue == null ? 0.0 : otherValue.doubleValue();
          other = other / timeMod;
          if (!parameters.stringValue("Axis_Y").equals("Timeline")) {
              lineOther[resultTypeIndex].setValue("Field_" + columnIndex + "_" + 0, new Value(other));
              if (other > 0.0) showOtherLine = true;
              total = total + other;
              total += ySums[columnIndex][resultTypeIndex];
          }

          linesSum[resultTypeIndex].setValue("Field_" + columnIndex + "_" + 0, new Value(ySums[columnIndex][resultTypeIndex]));
          // Total adds other regardless of the axis, so on a Timeline Y axis it is the column sum
          // plus the comparison value.
          linesTotal[resultTypeIndex].setValue("Field_" + columnIndex + "_" + 0, new Value(ySums[columnIndex][resultTypeIndex] + other));
          // A zero or negative total gives 100 percent rather than a division.
          if (total > 0) {
              linesPercent[resultTypeIndex].setValue("Field_" + columnIndex + "_" + 0, new Value(100.0 * ySums[columnIndex][resultTypeIndex] / total));
          } else {
              linesPercent[resultTypeIndex].setValue("Field_" + columnIndex + "_" + 0, new Value(100.0));
          }
          resultTypeIndex++;
      }
        columnIndex++;
    }

    // A blank separator precedes the summary blocks; each enabled block lists one row per result
    // type, in result type order.
    if (showOtherLine || data.getShowSumY() || data.getShowSumYTotal() || data.getShowSumYPercent()) result.addDocument(application.create(chartDocumentType));

    if (showOtherLine) {
        for (int i = 0; i < results; i++) {
            result.addDocument(lineOther[i]);
        }
    }
    if (data.getShowSumY()) {
        for (int i = 0; i < results; i++) {
            result.addDocument(linesSum[i]);
        }
    }
    if (data.getShowSumYTotal()) {
        for (int i = 0; i < results; i++) {
      result.addDocument(linesTotal[i]);
    }
    }
    if (data.getShowSumYPercent()) {
        for (int i = 0; i < results; i++) {
      result.addDocument(linesPercent[i]);
    }
    }

    return result;
  }




  /* Charts Document-Template

   */
  public DocumentTemplate createTemplate(Report_MultiMatrixData data, TreeMap fieldNames, Document parameters) {
    // Declares the columns for both layouts as text lines in a DocumentHelper and records each
    // field's caption in fieldNames; the field names it declares are the ones the fill methods
    // write. The resulting template is registered as a session template under Default and
    // returned.
    Projectile projectile = application.getComponentOfType(Projectile.class);
      // Same break rule as fillReportDocuments2: an HTML break unless a non-HTML display is
      // requested.
      String newLine = "<br>";
      if (!parameters.getValue("Display").isNull() && !parameters.stringValue("Display").equals("HTML")) {
          newLine = "\n ";
      }

    boolean resultsTypesAsColumns = data.getResultTypesAsColumns();

    // The unit shown in captions defaults to HOURS and is localized; it only labels columns, since
    // the fill methods do the conversion.
    String timeUnit = "HOURS";
    if (!parameters.getValue("ResultTimeUnits").isNull()) timeUnit = parameters.stringValue("ResultTimeUnits");
    timeUnit = application.getCaption("Value.ResultTimeUnit", timeUnit);
    String displayUnit = timeUnit;

    String xDimension = data.getXAxisDimension ();
    String yDimension = data.getYAxisDimension ();
    SortedSet xCategories = data.getXAxisCategories();
    List resultValueTypes = data.getResultValueTypes();

    // Precision starts at 2 and is reassigned only in the result-types-as-columns branches, so in
    // the rows layout every float column keeps 2 decimals.
    int printPrecision = 2;

    DocumentHelper dh = new DocumentHelper();

    dh.put("DocumentType=" + chartDocumentType);

    dh.put("FieldName=YDimension IsKey=0 Type=STRING Descriptive=0");
    fieldNames.put ("YDimension", yDimension);

    // The CostCenter column is declared only when ShowEmployeeCostCenter is present and the Y
    // dimension matches the Employee caption.
    if (parameters.hasValue ("ShowEmployeeCostCenter")) {
      if (yDimension.equals (application.getCaption("Document", "Employee"))) {
        dh.put("FieldName=CostCenter IsKey=0 Type=STRING Descriptive=0");
        fieldNames.put ("CostCenter", application.getCaption("Document", "CostCenter"));
      }
    }

    // XDimension is captioned with the X axis dimension name.
    dh.put("FieldName=XDimension IsKey=0 Type=STRING Descriptive=0");
    fieldNames.put ("XDimension", xDimension);

    int categoryIndex = 0;
    Iterator categoryIterator = xCategories.iterator();
    while (categoryIterator.hasNext()) {
      AxisCategory xCategory = (AxisCategory) categoryIterator.next();
      // OTHER gets no category column and does not advance categoryIndex, which keeps the indices
      // in step with the fill methods.
      if (xCategory == AxisCategory.OTHER) continue;

      String actualCategory = xCategory.getCaption();


      int rVTIndex = 0;

      if (resultsTypesAsColumns) {
      Iterator rTVIterator = resultValueTypes.iterator();
      while (rTVIterator.hasNext()) {
        String actualResultValueType = (String) rTVIterator.next();

          // Cost result types take the default currency's precision and print constant as unit,
          // Completion is shown in percent, and every other type in the chosen time unit.
          if  (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
              printPrecision = projectile.getDefaultCurrency().getPrecision();
              displayUnit = projectile.getDefaultCurrency().getPrintConstant();
          } else {
            printPrecision = 2;
              if (actualResultValueType.equals("Completion")) {
                  displayUnit = "%";
              } else {
                  displayUnit = timeUnit;
              }
          }


          // Having empty columns, must be hidden
          double columnSum = 0.0;

          // columnSum adds raw values over all Y categories and all result types for this X
          // category, so all type columns of one category are hidden or shown together.
          SortedSet yCategories = data.getYAxisCategories();
          Iterator yIterator = yCategories.iterator();
          while (yIterator.hasNext()) {
              AxisCategory yCategory = (AxisCategory) yIterator.next();

              Iterator innerIterator = resultValueTypes.iterator();
              while (innerIterator.hasNext()) {
                  String resultValueType = (String) innerIterator.next();
                  Double otherValue = data.getResult(xCategory, yCategory, resultValueType);
                  if (otherValue != null) columnSum += otherValue.doubleValue();
              }
          }






        actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);




          // With hide empty columns, a category whose sum is not above zero is declared with
          // Visible=0; the field still exists, so the fill methods can write to it.
          if (data.getHideEmptyColumns()) {
              if (columnSum > 0) {
                  dh.put("FieldName=Field_" + categoryIndex + "_" + rVTIndex + " IsKey=0 Type=FLOAT"
                          + " Descriptive=0 Precision=" + printPrecision);
              } else {
                  dh.put("FieldName=Field_" + categoryIndex + "_" + rVTIndex + " IsKey=0 Type=FLOAT"
                          + " Descriptive=0 Visible=0 Precision=" + printPrecision);
              }
          } else {
              dh.put("FieldName=Field_" + categoryIndex + "_" + rVTIndex + " IsKey=0 Type=FLOAT"
                      + " Descriptive=0 Precision=" + printPrecision);
          }
          // Caption example: the first type column of a category reads category, break, type
          // caption, space, break, unit; later type columns of the same category put a single
          // space in place of the category.
          fieldNames.put ("Field_" + categoryIndex + "_" + rVTIndex, (rVTIndex == 0 ? actualCategory : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);

        rVTIndex++;
      }

      } else {

          // Having empty columns, must be hidden
          double columnSum = 0.0;

          SortedSet yCategories = data.getYAxisCategories();
          Iterator yIterator = yCategories.iterator();
          while (yIterator.hasNext()) {
              AxisCategory yCategory = (AxisCategory) yIterator.next();

              Iterator rTVIterator = resultValueTypes.iterator();
              while (rTVIterator.hasNext()) {
                  String resultValueType = (String) rTVIterator.next();
                  Double otherValue = data.getResult(xCategory, yCategory, resultValueType);
                  if (otherValue != null) columnSum += otherValue.doubleValue();
              }
          }

        // In the rows layout each category has a single column with suffix 0, captioned with the
        // category alone.
        rVTIndex = 0;

          if (data.getHideEmptyColumns()) {
              if (columnSum > 0) {
                  dh.put("FieldName=Field_" + categoryIndex + "_" + rVTIndex + " IsKey=0 Type=FLOAT"
                          + " Descriptive=0 Precision=" + printPrecision);
              } else {
                  dh.put("FieldName=Field_" + categoryIndex + "_" + rVTIndex + " IsKey=0 Type=FLOAT"
                          + " Descriptive=0 Visible=0 Precision=" + printPrecision);
              }
          } else {

              dh.put("FieldName=Field_" + categoryIndex + "_" + rVTIndex + " IsKey=0 Type=FLOAT"
                      + " Descriptive=0 Precision=" + printPrecision);
          }

        fieldNames.put ("Field_" + categoryIndex + "_" + rVTIndex, actualCategory);
      }

      categoryIndex++;
    }

    // The underscore column is a blank string column placed in front of the sum columns.
    if (data.getShowSumY() || data.getShowSumYTotal()  || data.getShowSumYPercent()) {
      dh.put("FieldName=_ IsKey=0 Type=STRING Descriptive=0");
      fieldNames.put ("_", " ");
    }

    int rVTIndex = 0;
    // Other columns are declared only off the Timeline X axis, and only when some OTHER value
    // across all Y categories and types is positive; the fill methods check hasValue before
    // writing them.
    if (!parameters.stringValue("Axis_X").equals("Timeline")) {

      double otherSum = 0.0;
      SortedSet yCategories = data.getYAxisCategories();
      Iterator yIterator = yCategories.iterator();
      while (yIterator.hasNext()) {
        AxisCategory yCategory = (AxisCategory) yIterator.next();

        Iterator rTVIterator = resultValueTypes.iterator();
        while (rTVIterator.hasNext()) {
          String resultValueType = (String) rTVIterator.next();
          Double otherValue = data.getResult(AxisCategory.OTHER, yCategory, resultValueType);
          if (otherValue != null) otherSum += otherValue.doubleValue();
        }
      }

      if (otherSum > 0.0) {
        if (resultsTypesAsColumns) {

            Iterator rTVIterator = resultValueTypes.iterator();
            while (rTVIterator.hasNext()) {
                String actualResultValueType = (String) rTVIterator.next();

                if  (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
                    printPrecision = projectile.getDefaultCurrency().getPrecision();
                    displayUnit = projectile.getDefaultCurrency().getPrintConstant();
                } else {
                    printPrecision = 2;
                    if (actualResultValueType.equals("Completion")) {
                        displayUnit = "%";
                    } else {
                        displayUnit = timeUnit;
                    }
                }

                actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);

                dh.put("FieldName=Other_" + rVTIndex + " IsKey=0 Type=FLOAT"
                        + " Descriptive=0 Precision=" + printPrecision);
                fieldNames.put ("Other_" + rVTIndex, (rVTIndex == 0 ? application.getCaption("Chart", "Other") : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);

                rVTIndex++;
            }

        } else {
          // The rows layout needs a single Other column, Other_0.
          dh.put("FieldName=Other_" + 0 + " IsKey=0 Type=FLOAT"
                          + " Descriptive=0 Precision=" + printPrecision);
          fieldNames.put ("Other_" + 0, application.getCaption("Chart", "Other"));
        }
      }
    }

    rVTIndex = 0;
    // Sum columns: one per result type in columns mode, otherwise a single Sum_0 with two
    // decimals.
    if (data.getShowSumY()) {
        if (resultsTypesAsColumns) {

            Iterator rTVIterator = resultValueTypes.iterator();
            while (rTVIterator.hasNext()) {
                String actualResultValueType = (String) rTVIterator.next();

                if  (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
                    printPrecision = projectile.getDefaultCurrency().getPrecision();
                    displayUnit = projectile.getDefaultCurrency().getPrintConstant();
                } else {
                    printPrecision = 2;
                    if (actualResultValueType.equals("Completion")) {
                        displayUnit = "%";
                    } else {
                        displayUnit = timeUnit;
                    }
                }

                actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);


                dh.put("FieldName=Sum_" + rVTIndex + " IsKey=0 Type=FLOAT"
                        + " Descriptive=0 Precision=" + printPrecision);
                fieldNames.put ("Sum_" + rVTIndex, (rVTIndex == 0 ? application.getCaption("Chart", "Sum") : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);

                rVTIndex++;
            }

        } else {
            dh.put("FieldName=Sum_" + 0 + " IsKey=0 Type=FLOAT"
                    + " Descriptive=0 Precision=2");
            fieldNames.put ("Sum_" + 0, application.getCaption("Chart", "Sum"));
        }
    }

    rVTIndex = 0;
    // Total and Percent columns are defined here under the same flags the fill methods use to
    // write those fields.
    if (data.getShowSumYTotal()) {
        if (resultsTypesAsColumns) {

            Iterator rTVIterator = resultValueTypes.iterator();
            while (rTVIterator.hasNext()) {
                String actualResultValueType = (String) rTVIterator.next();

                if  (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
                    printPrecision = projectile.getDefaultCurrency().getPrecision();
                    displayUnit = projectile.getDefaultCurrency().getPrintConstant();
                } else {
                    printPrecision = 2;
                    if (actualResultValueType.equals("Completion")) {
                        displayUnit = "%";
                    } else {
                        displayUnit = timeUnit;
                    }
                }

                actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);


                dh.put("FieldName=Total_" + rVTIndex + " IsKey=0 Type=FLOAT"
                        + " Descriptive=0 Precision=" + printPrecision);

                String caption = "";
              // On a Timeline X axis the Total column holds the OTHER value as a comparison
              // period, so its caption says so.
              if (parameters.stringValue("Axis_X").equals("Timeline")) {
                  caption = application.getCaption("Document", "ComparePeriod");
              } else {
                  caption = application.getCaption("Document", "Total");
              }
              fieldNames.put ("Total_" + rVTIndex, (rVTIndex == 0 ? caption : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);

                rVTIndex++;
            }
        } else {
            // In the rows layout rVTIndex is still 0 here, giving Total_0 as written by
            // fillReportDocuments2.
            dh.put("FieldName=Total_" + rVTIndex + " IsKey=0 Type=FLOAT"
                    + " Descriptive=0 Precision=" + printPrecision);

            String caption = "";
            if (parameters.stringValue("Axis_X").equals("Timeline")) {
                caption = application.getCaption("Document", "ComparePeriod");
            } else {
                caption = application.getCaption("Document", "Total");
            }
            fieldNames.put("Total_" + rVTIndex, caption);
        }
    }

    rVTIndex = 0;
    if (data.getShowSumYPercent()) {
        if (resultsTypesAsColumns) {

            Iterator rTVIterator = resultValueTypes.iterator();
            while (rTVIterator.hasNext()) {
                String actualResultValueType = (String) rTVIterator.next();

              // Percent columns show % as their unit, while precision still follows the currency
              // for cost types.
              displayUnit = "%";
                if  (actualResultValueType.equals ("Actual Cost") || actualResultValueType.equals ("Planned Cost")) {
                    printPrecision = projectile.getDefaultCurrency().getPrecision();
                } else {
                    printPrecision = 2;
                }

                actualResultValueType = application.getCaption ("ResultMode", actualResultValueType);

                dh.put("FieldName=Percent_" + rVTIndex + " IsKey=0 Type=FLOAT"
                        + " Descriptive=0 Precision=" + printPrecision);
                fieldNames.put ("Percent_" + rVTIndex, (rVTIndex == 0 ? application.getCaption("Chart", "Percentage") : " ") + newLine + actualResultValueType + " " + newLine + displayUnit);

                rVTIndex++;
            }

        } else {
            dh.put("FieldName=Percent_" + rVTIndex + " IsKey=0 Type=FLOAT"
                    + " Descriptive=0 Precision=" + printPrecision);
            fieldNames.put("Percent_" + rVTIndex, application.getCaption("Chart", "Percentage"));
        }
    }

    // The template built from the helper is registered for the session and returned to the
    // constructor, which uses it for the report definition.
    DocumentTemplate template = AbstractReportBasedChart.createChartTemplate(dh.getDocument(application));
    Templates.addSessionTemplate(application, "Default", template);

    return template;
  }

}
