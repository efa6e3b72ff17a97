/*
 * Fills a travel project part's Employee from its linked travel when the employee is confirmed.
 * After view creation or that confirmation, it loads the employee's top projects into the view,
 * unless the Project field already has a hierarchy or shows a find.
 */
package de.norvovex.views;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import de.norvovex.project.Employee;

import java.awt.event.ActionEvent;

public class ActionListener_TravelProjectPart implements ExtendedActionListener
{

   /**
    * Handles AfterViewCreation and OnConfirm_Employee
    *
    * @see com.cyteto.v20.application.ExtendedActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
   @Override
   public void actionPerformed(
      ActionEvent event) throws Exception
   {
      View view = (View) event.getSource();
      Application application = view.getApplication();
      Document doc = view.getDocument();
      // Any other action command is ignored.
      if (event.getActionCommand().equals("AfterViewCreation") ||
         event.getActionCommand().equals("OnConfirm_Employee"))
      {
         if (event.getActionCommand().equals("OnConfirm_Employee"))
         {
            DocumentLink link = null;
            Document orderHeader = null;
            if (!doc.getValue("Travel").isNull())
            {
               link = doc.documentLinkValue("Travel");
            }
            orderHeader = application.getDocument(link);

            DocumentLink empLink = null;
            // The employee is copied from the document linked as Travel only when the part's own
            // Employee is still empty, so an Employee already set is kept.
            if (!orderHeader.getValue("Employee").isNull() &&
               doc.getValue("Employee").isNull())
            {
               empLink = orderHeader.documentLinkValue("Employee");
               doc.setValue("Employee", empLink);
            }
         }

         Value projectValue = doc.getProperty("Project", "Hierarchy");
         Value project2Value = doc.getProperty("Project", "Hierarchy2");
         Value findValue = doc.getProperty("Project", "ShowFind");

         // Top projects are loaded only when neither Hierarchy nor Hierarchy2 of Project is set
         // and ShowFind is missing or false.
         if (projectValue == null && project2Value == null &&
            (findValue == null || !findValue.booleanValue()))
         {
            Employee.loadTopProjects(view);
         }
      }
   }
}
