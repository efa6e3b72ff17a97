/*
 * Opens a revenue-distribution input dialog and, once the input is valid, a
 * RevenueDistributionDialog built from it. perform fills a parameter document with the current
 * user as a hidden link, a period choice limited to non-week periods, start and end dates, project
 * and customer selections and a list row count from the user preferences. It then prefills
 * projects for the default period. The dialog listener handles two paths. On ConfirmChartPeriod it
 * recomputes start and end from the chosen period, refills the projects and redisplays. On any
 * other command it validates the dates, checks the per-employee project collection, and either
 * shows an error or warning dialog or stores the row count and opens the distribution dialog.
 */
package de.norvovex.util;

import com.cyteto.v20.J;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.common.constants.NamedPeriod;
import com.cyteto.v20.datastore.CollectionManager;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.userpref.UserPreferences;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.DateUtils;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

public class RevenueDistributionDialogStarter extends GeneralAction {

  /**
   * Preference key read when the dialog opens and written back when the distribution dialog is
   * opened.
   */
  String LINE_COUNT_NAME = "projectile.dialog.RevenueDistributionDialog.LineCount";

  public void perform(Object source) {
    // get infos for user and default dates
    Projectile projectile = application.getComponentOfType(Projectile.class);

    Document data = new Document(application);

    Document user = projectile.getUser();
    TimePeriod period = DateUtils.createPeriod((byte) 1);

    try {
      data.addValue("User", new Value(user.createDocumentLink()), false);
      // User is hidden but kept in the document so the listener can follow the link back to the
      // user.
      data.setProperty("User", "Visible", new Value("0"));
      
      ValueList periods = application.getCollectionManager().getCollection("ChartPeriods");
      ValueList periodsNew = new ValueListImpl(application);
      
      // Copies ChartPeriods without empty entries, week-based periods, "ActualWeek" and UNTIL_NOW.
      // The rest are published as RevenuePeriods for the ChartPeriod field.
      for (int i = 0; i < periods.size(); i++) {
      	Value entry = periods.get(i);
      	if (entry != null && !entry.isNull() &&
      			 !entry.stringValue().equals(NamedPeriod.LAST_WEEK.toString()) &&
      			 !entry.stringValue().equals(NamedPeriod.LAST_CALENDAR_WEEK.toString()) &&
              !entry.stringValue().equals(NamedPeriod.THIS_WEEK.toString()) &&
              !entry.stringValue().equals("ActualWeek") &&
              !entry.stringValue().equals(NamedPeriod.NEXT_WEEK.toString()) &&
              !entry.stringValue().equals(NamedPeriod.NEXT_CALENDAR_WEEK.toString()) &&
              !entry.stringValue().equals(NamedPeriod.UNTIL_NOW.toString()))
      	periodsNew.add(entry);
      }
      // The RevenuePeriods collection on the shared collection manager is replaced on every call.
      application.getCollectionManager().setCollection("RevenuePeriods",periodsNew);
      
      data.addValue("ChartPeriod", new Value(NamedPeriod.THIS_YEAR.toString()), false);
      data.setProperty("ChartPeriod", "Collection", new Value("RevenuePeriods"));
      // Choosing a period sends the action command ConfirmChartPeriod to the listener below.
      data.setProperty("ChartPeriod", "OnConfirm", new Value("actionEvent:ConfirmChartPeriod"));
      data.addValue("Start", new Value(period.getStart(), Value.TYPE_DATE), false);
      data.addValue("End", new Value(period.getEnd(), Value.TYPE_DATE), false);
      data.addValue("Projects", new Value(new ValueListImpl(application)), false);
      data.setProperty("Projects", "DefaultType", new Value("DOCUMENT_LINK"));
      data.setProperty("Projects", "IsSelectBox", new Value("1"));
      data.setProperty("Projects", "AllowedDocumentType", new Value("Project"));
      
      data.addValue("Customers", new Value(new ValueListImpl(application)), false);
      data.setProperty("Customers", "Query", new Value("Customers"));
      data.setProperty("Customers", "DefaultType", new Value("DOCUMENT_LINK"));
      data.setProperty("Customers", "IsSelectBox", new Value("1"));
      data.setProperty("Customers", "AllowedDocumentType", new Value("Customer"));

      // set number of list rows from preferences
      UserPreferences userPreferences = application.getComponentOfType(UserPreferences.class);
      int lineCount = 0;
      Value lineCountValue = userPreferences.get(LINE_COUNT_NAME);
      if (!J.isNull(lineCountValue)) {
        lineCount = lineCountValue.intValue();
      }
      // A missing or non-positive preference falls back to 20 rows. For example, a stored 0 gives
      // 20, and a stored 35 stays 35.
      if (lineCount <= 0) {
        lineCount = 20;
      }
      data.addValue("LineCount", new Value(lineCount));

      // prefill projects according to timespan
      RevenueUtils.setProjects(application, data, user, period.getStart(), period.getEnd());
    } catch (DuplicateValueException ex) {
    	//nothing to do
    }
    
    String header = application.getCaption("Revenue", "Revenue distribution");
    String caption = application.getCaption("Revenue", "Please state the time in question and narrow down the choice of projects and/or customers");
    
    // The bold header and the caption form the dialog's intro text above the fields.
    SimpleInputDialog dialog = new SimpleInputDialog("<STRONG>" + header + "</STRONG><BR>" + caption, data, new ExtendedActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) throws Exception {

        View view = (View) e.getSource();
        Document data = view.getDocument();
        // The user comes back from the hidden User link, which feeds the project prefill and the
        // per-employee collection name.
        Document user = data.followLink("User");

        // Start- und Enddatum neu zuweisen
        if (e.getActionCommand().equals("ConfirmChartPeriod")) {
          View parameterView = (View) e.getSource();
          Document parameterData = parameterView.getDocument();
          String periodName = parameterData.stringValue("ChartPeriod");
          // Without a chosen period name, the dates and projects stay as they are and the view is
          // only redisplayed.
          if (periodName != null) {
            TimePeriod period = DateUtils.createPeriod(periodName);
            parameterData.setValue("Start", period.getStart());
            parameterData.setValue("End", period.getEnd());
            // prefill projects according to timespan
            RevenueUtils.setProjects(application, parameterData, user, period.getStart(), period.getEnd());
          }
          parameterView.redisplay();
        } else {
          // prüfe Daten
          DateTime start = null;
          if (!data.getValue("Start").isNull()) {
            start = data.dateValue("Start");
          }
          DateTime end = null;
          if (!data.getValue("End").isNull()) {
            end = data.dateValue("End");
          }

          // Later checks overwrite earlier ones. When both dates are empty, the Start message is
          // the one shown. The order check runs only when both dates exist.
          LocalizeableObject error = null;
          if (end == null) {
            error = Phrase.mustNotBeEmpty(Loc.name("End"));
          }
          if (start == null) {
            error = Phrase.mustNotBeEmpty(Loc.name("Start"));
          } else if (start != null && end != null) {
            // An end equal to the start is accepted; only an end before the start is an error.
            if (end.compare(start) < 0) {
              error = Phrase.wrongDateSpanOrder(Loc.name("Date"));
            }
          }
          LocalizeableObject warning = null;
          // Project choices are read from a collection named per employee, for example
          // "RevenueProjects_" followed by the user's Employee value.
          String projectCollection = "RevenueProjects_" + user.stringValue("Employee");
          CollectionManager cm = application.getCollectionManager();
          ValueList choice = cm.getCollection(projectCollection);
          // A missing or empty collection also keeps the distribution dialog from opening.
          if (choice == null || choice.size() < 1) {
            warning = new LocalizedString("Warning", "No relevant projects found");
          }

          // Fehler oder Warnung anzeigen
          // falls alles okay, Dialog anzeigen
          if (error != null) {
            // An error wins over a warning. In both cases the input dialog stays and nothing is
            // opened.
            view.showDialog(new ViewDialog((byte) 2, error.toString(application), null));
          } else if (warning != null) {
            view.showDialog(new ViewDialog((byte) 1, warning.toString(application), null));
          } else {
            UserPreferences userPreferences = application.getComponentOfType(UserPreferences.class);
            // The row count is saved only on this successful path, so cancelled or invalid input
            // leaves the preference unchanged.
            userPreferences.set(LINE_COUNT_NAME, data.getValue("LineCount"));
            application.showView(new RevenueDistributionDialog(application, data));
          }
        }
      }
    });

    application.show(dialog);
  }
}
