/*
 * Opens an input dialog for the job list. It prepares a parameter document with an employee
 * collection limited to active employees, a window from the first to the last day of the current
 * month, and the current user preselected. On "OK" with both dates set, an empty employee list is
 * replaced by all active employees, and a GanttObjectView is shown for the document. Missing dates
 * produce a message naming them, and any other command closes the view.
 */
package de.norvovex.projectPlanning.grid;

import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.application.GeneralAction;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.SimpleInputDialog;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class JobListStarter extends GeneralAction {


   @Override
   public void perform(Object source) {
      Projectile projectile = application.getComponentOfType(Projectile.class);

      // create document with default settings
      Document data = new Document(application);
      data.setType("JobList");
      data.addValue("Employees", new Value((byte) 7), false);
      data.setProperty("Employees", "Query", new Value("idql:Employee:Active=1"));
      data.setProperty("Employees", "AllowedDocumentType", new Value("Employee"));
      data.setProperty("Employees", "ShowCut", new Value(false));
      data.setProperty("Employees", "ShowCopy", new Value(false));
      data.setProperty("Employees", "ShowReport", new Value(false));
      data.setProperty("Employees", "ShowNew", new Value(false));

      // set start and end date
      DateTime first = new DateTime();
      // Moves to the first day of the current month.
      first.set(Calendar.DATE, 1);
      DateTime last = new DateTime(first);
      // Adding a month and then going back one day gives the last day of the same month; from the
      // first of February this lands on the first of March and then on the 28th or 29th of
      // February.
      last.add(Calendar.MONTH, 1);
      last.add(Calendar.DAY_OF_YEAR, -1);

      data.addValue("Start", new Value(Value.TYPE_DATE), false);
      data.addValue("End", new Value(Value.TYPE_DATE), false);
      data.setValue("Start", new Value(first));
      data.setValue("End", new Value(last));

      // set current employee
      data.collectionValue("Employees").add(new Value(projectile.getUser()));

      // define dialogue
      String message = Loc.name("JobList").toString(application);
      SimpleInputDialog dialog = new SimpleInputDialog(message, data, new ExtendedActionListener() {

         @Override
         public void actionPerformed(ActionEvent actionEvent) throws Exception {
            View view = (View) actionEvent.getSource();
            Document document = view.getDocument();

            if (actionEvent.getActionCommand().equals("OK")) {

               if (!document.getValue("Start").isNull() && !document.getValue("End").isNull()) {

                  ValueList employees = document.collectionValue("Employees");
                  // An empty selection means all active employees; they are written into the
                  // document because JobList reads "Employees" from it.
                  if (employees.size() == 0) { 
                     Query employeeQuery = Query.create(false, "Employee");
                     employeeQuery.add(Query.exp("Active", "=", new Value(true)));

                     employees = application.perform(employeeQuery).getCollection();
                     document.setValue("Employees", employees);
                  }
                  
                  application.show(new GanttObjectView(document));
               } else {
                  // Lists only the empty date fields, so the message names Start, End, or both
                  // joined together.
                  List<Phrase> fields = new ArrayList<Phrase>();
                  if (document.getValue("Start").isNull())
                     fields.add(Loc.name("Start"));
                  if (document.getValue("End").isNull())
                     fields.add(Loc.name("End"));

                  String message = Phrase.mustNotBeEmpty(Phrase.and(fields)).toString(application);
                  view.showDialog(new ViewDialog((byte) 2, message, null));
               }
            } else {
               // Any command other than "OK", such as cancel, closes the dialog view.
               application.close(view);
            }
         }
      });
      application.show(dialog);
   }
}
