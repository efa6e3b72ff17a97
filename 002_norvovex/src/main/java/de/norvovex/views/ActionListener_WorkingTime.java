/*
 * Reacts to two commands from a working-time view. Confirming an employee fills Duration with that
 * employee's estimated working hours for the entry's date, and EnterHolidays opens the dialog for
 * entering working times. The application field is refreshed from the event source on every call.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.Calendar;
import de.norvovex.project.Employee;
import de.norvovex.util.EnterWorkingTimes_Dialog;

import java.awt.event.ActionEvent;

public class ActionListener_WorkingTime implements ExtendedActionListener
{
   protected Document employee;

   protected String presence = "";

   protected String branch = "";

   protected double workingHoursDay = 0;

   protected DateTime begin = null;

   protected DateTime end = null;

   protected Calendar calendar = null;

   protected Application application = null;

   /**
    * custom actions & actionlistener added in document
    * 
    * @param actionEvent
    */
   @Override
   public void actionPerformed(ActionEvent actionEvent) throws Exception {

      // determine application
      View view = (View) actionEvent.getSource();
      application = view.getApplication();

      //////////////////////////////////////////////////
      // Employee changed: set planned duration       //
      //////////////////////////////////////////////////
      if (actionEvent.getActionCommand().equals("OnConfirm_Employee"))
      {
         //get entered employee
         Document document = view.getDocument();
         // Nothing changes when no employee is linked or when loading it fails; load errors go to
         // handleException and leave Duration as it was.
         if (document.getValue("Employee").documentLinkValue() != null)
         {
            Application application = document.getApplication();
            Document employee = null;
            try
            {
               employee = application.getDocument(document.getValue(
                  "Employee").documentLinkValue());
            }
            catch (DatastoreException e)
            {
               application.handleException(e);
            }
            catch (AccessException e)
            {
               application.handleException(e);
            }

            if (employee != null)
            {
               Employee empUtil = new Employee(employee);

               // The entry's Date is used when set; otherwise the application's current time is
               // used.
               DateTime date = application.now();
               if (!document.getValue("Date").isNull())
               {
                  date = new DateTime(document.dateValue("Date"));
               }
               // Only full-time employees get a planned duration from getEstimatedWorkingTime. For
               // everyone else Duration is set to 0.0, overwriting any earlier value.
               if (empUtil.isFullTimeEmployee())
               {
                  double plannedHours =
                     empUtil.getEstimatedWorkingTime(date);
                  document.setValue("Duration", new Value(plannedHours));
               }
               else
               {
                  document.setValue("Duration", new Value(0.0));
               }
            }
         }
      }

      //////////////////////////////////////////////////
      // Open the dialog for entering holidays        //
      //////////////////////////////////////////////////
      if (actionEvent.getActionCommand().equals("EnterHolidays"))
      {
         // A new dialog instance is created on each EnterHolidays command.
         application.showView(new EnterWorkingTimes_Dialog(application));
      }

   }
}
