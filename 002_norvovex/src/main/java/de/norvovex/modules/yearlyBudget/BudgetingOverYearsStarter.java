/*
 * Dialog view that asks for a start date, an end date and at least one cost document, with the
 * dates prefilled from the project's planning dates. The constructor builds the fields through
 * install() and registers the view as its own action listener. The Perform command validates the
 * input and opens a BudgetingOverYearsView with the project and the dialog's document, and the
 * Cancel command closes the view.
 */
package de.norvovex.modules.yearlyBudget;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.util.DateTime;

import java.awt.event.ActionEvent;

/*
 * Open a dialog to set the parameters for a yearly budget
 * evaluation.
 */

public class BudgetingOverYearsStarter extends View implements ExtendedActionListener {

  /**
   * Project whose planning dates prefill the dialog and which is handed on to the evaluation view.
   */
  private Document project;

  public BudgetingOverYearsStarter(Application application, Document project) {
    super(application);
    this.project = project;
    // install() works on the view's document, so the document is requested first;
    // setActionListener sends the view's commands to actionPerformed below.
    getDocument(true);
    install();
    setActionListener(this);
    setCaption(application.getCaption("Application", "Yearly budgets parameters"));
    setIcon("hammer");
  }

  protected void install() {
    document.clear();
    clear();
    clear();
    try {
      document.addValue("DateBegin", new Value(Value.TYPE_DATE), false);
      document.setProperty("DateBegin", "Type", "DATE");
      document.addValue("DateEnd", new Value(Value.TYPE_DATE), false);
      document.setProperty("DateEnd", "Type", "DATE");
      // Dates are copied only when the project has both planning fields and both are set; if
      // either is missing, both dialog dates stay empty.
      if ((project.hasValue("ProjectBeginDatePlanning"))
          && (project.hasValue("ProjectEndDatePlanning"))) {
        if (!project.getValue("ProjectBeginDatePlanning").isNull()
            && !project.getValue("ProjectEndDatePlanning").isNull()) {
          document.setValue("DateBegin",
              project.getValue("ProjectBeginDatePlanning"));
          document.setValue("DateEnd", project.getValue("ProjectEndDatePlanning"));
        }
      }
      // Costs is a list of links to Cost documents from the ProjectCosts collection, picked in a
      // select box that allows no duplicates and offers no new or paste actions.
      document.addValue("Costs", new Value(new ValueList(application)), false);
      document.setProperty("Costs", "AllowedDocumentType", new Value("Cost"));
      document.setProperty("Costs", "DefaultType",
          new Value("DOCUMENT_LINK"));
      document.setProperty("Costs", "Collection", new Value("ProjectCosts"));
      document.setProperty("Costs", "IsSelectBox", new Value("1"));
      document.setProperty("Costs", "AllowDuplicates",
          new Value(false));
      document.setProperty("Costs", "ShowNew", new Value(false));
      document.setProperty("Costs", "ShowPaste", new Value(false));
      document.setProperty("Costs", "AutoTranslate", new Value(false));
      document.setProperty("Costs", "Sorting", new Value("Default"));
    } catch (DuplicateValueException ex) {
      // document was cleared above
    }

    // Grid layout: each row has a type 1 component, cast to LabelComponent for its caption, in
    // column 0, and a type 3 component for the matching document value in column 1.
    int row = 0;

    ViewComponent c;
    c = createViewComponent((byte) 1, "Start_Label", 0, row, 1, 1);
    ((LabelComponent) c).setCaption(application.getCaption("Document", "Start"));
    c = createViewComponent((byte) 3, "DateBegin", 1, row, 1, 1);
    row++;
    c = createViewComponent((byte) 1, "End_Label", 0, row, 1, 1);
    ((LabelComponent) c).setCaption(application.getCaption("Document", "End"));
    c = createViewComponent((byte) 3, "DateEnd", 1, row, 1, 1);
    row++;

    c = createViewComponent((byte) 1, "CostLabel", 0, row, 1, 1);
    ((LabelComponent) c).setCaption(application.getCaption("Document", "Costs"));
    c = createViewComponent((byte) 3, "Costs", 1, row, 1,
        1);
    row++;

    // The start button sits in column 1 on the row after the last field, and its command carries
    // Perform.
    addButton(new Geometry(1, 1, 1, row), application.getCaption("Budget", "Start"),
        null, null,
        "actionEvent:" + "Perform");

  }

  @Override
  public void actionPerformed(ActionEvent e) throws Exception {
    // Data and application come from the view that fired the event, so the checks see the values
    // entered in this dialog.
    View view = (View) e.getSource();
    Document dialogData = view.getDocument();
    Application application = view.getApplication();

    // Checks stop at the first failure with one error dialog: with both dates empty only the start
    // date message appears, and costs are checked only once both dates are set.
    if (e.getActionCommand().equals("Perform")) {
      if (dialogData.getValue("DateBegin").isNull()) {
        String message = "Start date must be set";
        view.showDialog(new ViewDialog((byte) 2,
            application.getCaption("Error", message), null));
      } else if (dialogData.getValue("DateEnd").isNull()) {
        String message = "end date must be set";
        view.showDialog(new ViewDialog((byte) 2,
            application.getCaption("Error", message), null));
      } else if (dialogData.collectionValue("Costs").size() == 0) {
        String message = "At least one cost document has to be selected";
        view.showDialog(new ViewDialog((byte) 2,
            application.getCaption("Error", message), null));
      } else {
        DateTime begin = dialogData.dateValue("DateBegin");
        DateTime end = dialogData.dateValue("DateEnd");
        // Only an end strictly before the begin is rejected, so equal dates give an accepted
        // one-day range.
        if (end.compareTo(begin) < 0) {
          view.showDialog(new ViewDialog((byte) 2,
              application.getCaption("TrackEmployeePresencesView",
                  "End must be after Begin"),
              null));
        } else {
          application.show(
              new BudgetingOverYearsView(application, project, dialogData));
        }
      }
    }

    // Closes this dialog; a failure while closing is not reported.
    if (e.getActionCommand().equals("Cancel")) {
      try {
        application.close(view);
      } catch (Exception ex) {
      }
    }
  }

}
