/*
 * Builds the dialogs for creating Action documents, then turns the filled dialog into saved Action
 * documents. createActions inspects the Action template, adds to a fresh dialog document one value
 * for each field that the template has and marks visible, lays out a label and an input for each
 * such value in a two-column grid, and ends with an OK button. selectEmployees builds a smaller
 * dialog that picks several employees. The dialog document links the steps: validateDialogData and
 * processActions test which values it holds instead of reading the template again.
 * validateDialogData uses captions that createActions stores in static fields, so createActions
 * must run first, and every dialog in the process shares those captions.
 */
package de.norvovex.modules.crm;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentImpl;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DuplicateValueException;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.view.ButtonComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.DateTime;

import de.norvovex.projectile.Projectile;

/**
 * Has only static members, so all state lives in the static fields below and in the dialog
 * document passed from one call to the next.
 */
public class CreateActionsDialog {

  /**
   * These flags are static and are only ever set to true, never reset; the layout, processActions
   * and validateDialogData therefore check the dialog document itself for each optional field.
   */
  private static boolean showCampaignField = false;

  private static boolean showWhenDone = false;

  private static boolean showToDoField = false;

  private static boolean showContentField = false;

  private static boolean showActionFormField = false;

  private static boolean showDateField = false;

  private static boolean showProjectField = false;

  private static boolean showActionManagersField = false;
  private static boolean showActionTeamField = false;
  private static boolean showPriorityField = false;

  private static boolean showNoteField = false;
  private static boolean showLinkField = false;
  private static boolean showContactStatusField = false;

  /**
   * Each name is used both as a key in the dialog document and as a field name in the Action
   * template, which lets processActions copy a dialog value into the action under the same name.
   */
  private final static String CAMPAIGN_FIELD = "Campaign";
  private final static String WHENDONE_FIELD = "WhenDone";
  private final static String TODO_FIELD = "ToDo";
  private final static String CONTENT_FIELD = "Content";
  private final static String ACTIONFORM_FIELD = "ActionForm";
  private final static String DATE_FIELD = "Date";
  private final static String PROJECT_FIELD = "Project";
  private final static String EMPLOYEE_FIELD = "Employee";
  private final static String ACTIONMANAGERS_FIELD = "ActionManagers";
  private final static String ACTIONTEAM_FIELD = "ActionTeam";
  private final static String PRIORITY_FIELD = "Priority";
  private final static String NOTE_FIELD = "Note";
  private final static String LINK_FIELD = "Link";
  private final static String CONTACTSTATUS_FIELD = "ContactStatus";

  /**
   * These captions are set only while createActions lays out the matching row, and
   * validateDialogData reads them later for its messages; a field with no row keeps whatever an
   * earlier call stored, or null.
   */
  private static String whenDoneFieldCaption;

  private static String toDoFieldCaption;

  private static String contentFieldCaption;

  private static String actionFormFieldCaption;

  private static String dateFieldCaption;

  private static String projectFieldCaption;

  private static String employeeFieldCaption;

  private static String actionManagersFieldCaption;
  private static String actionTeamFieldCaption;
  private static String priorityFieldCaption;

  private static String noteFieldCaption;
  private static String linkFieldCaption;
  private static String contactStatusFieldCaption;

  /**
   * A dialog used for selection of employees
   * 
   * @param activeView view to install components
   * @param application application
   * @param contacts list of contacts
   */
  public static void selectEmployees(View activeView, Application application, ValueList contacts) {
    if (activeView == null || application == null || contacts == null)
      throw new IllegalArgumentException("null arguments");

    Document dialogData = new DocumentImpl(application);
    try {
      // The Query property names the query that supplies the choices for Employees; Contacts goes
      // into the dialog hidden, so whoever handles the Select action finds the original contact
      // list in the same document.
      dialogData.addValue("Employees", new Value((byte) 7), false);
      dialogData.setProperty("Employees", "Query", new Value("Employees"));
      dialogData.addValue("Contacts", new Value(contacts), false);
      dialogData.setProperty("Contacts", "Visible", new Value("0"));

    } catch (DuplicateValueException ex) {}
    activeView.setDocument(dialogData);

    ViewComponent component;

    // Labels go in column 0 and inputs in column 1, and each field moves the row on by 2, so the
    // single Employees field sits at row 3 and OK at row 5.
    int row = 3;

    component = activeView.createViewComponent((byte) 1, "Label_Employees", 0, row, 1,
        1);
    ((LabelComponent) component).setCaption(application.getCaption("Document", "Employees"));
    activeView.install(component);

    component = activeView.createViewComponent((byte) 3, "Employees", 1, row, 1, 1);
    activeView.install(component);
    row += 2;



    component = activeView.createViewComponent((byte) 2, "OK", 1, row, 1, 1);
    ((LabelComponent) component).setCaption("OK");
    ((ButtonComponent) component).setOnAction("actionEvent:Select");
    activeView.install(component);

  }

  /**
   * A dialog used for creation of collection of actions
   * 
   * @param activeView view to install components
   * @param application application
   * @param contacts list of contacts
   * @param employees used when field Employees (picker) was filled
   * @param contactStates list of states of contacst used when showContactStatusField = true, manage
   * actions (Contacts) for particular state (ContactState)
   */
  public static void createActions(View activeView, Application application, ValueList contacts,
      ValueList contactStates, ValueList employees) {
    if (activeView == null || application == null || contacts == null)
      throw new IllegalArgumentException("null arguments");

    Document dialogData = new DocumentImpl(application);
    // This time, with setMidnight(false) applied, becomes the preset Date value of the dialog.
    DateTime now = application.getLocalTime().now();
    now.setMidnight(false);
    DocumentTemplate actionTemplate = application.getTemplate("Action");
    // A field is added to the dialog only when the Action template has it and marks it visible;
    // its presence in the dialog document then drives both the layout below and the copying in
    // processActions.
    try {
      if (actionTemplate.hasValue(CAMPAIGN_FIELD)
          && actionTemplate.getField(CAMPAIGN_FIELD).isVisible()) {
        showCampaignField = true;
        // The Campaign value is a link to whatever document is current in the application when the
        // dialog opens.
        Document campaign = application.getCurrentDocument();
        DocumentLink campaignLink = new DocumentLink(campaign);
        dialogData.addValue(CAMPAIGN_FIELD, new Value(campaignLink), false);
      }

      if (actionTemplate.hasValue(WHENDONE_FIELD)
          && actionTemplate.getField(WHENDONE_FIELD).isVisible()) {
        showWhenDone = true;
        dialogData.addValue(WHENDONE_FIELD, new Value(Value.TYPE_DATE), false);
      }

      if (actionTemplate.hasValue(TODO_FIELD) && actionTemplate.getField(TODO_FIELD).isVisible()) {

        showToDoField = true;
        dialogData.addValue(TODO_FIELD, new Value(Value.TYPE_STRING), false);
        dialogData.setProperty(TODO_FIELD, "Collection", new Value("Action"));
        // CaptionsCategory is copied only when the template sets it to a non-null value, so the
        // dialog uses the same caption source as the Action field.
        Value captionsCategory = actionTemplate.getField(TODO_FIELD).getProperty("CaptionsCategory");
        if (captionsCategory != null && !captionsCategory.isNull()) {
          dialogData.setProperty(TODO_FIELD, "CaptionsCategory", captionsCategory);
        }
      }

      if (actionTemplate.hasValue(CONTENT_FIELD)
          && actionTemplate.getField(CONTENT_FIELD).isVisible()) {

        showContentField = true;
        dialogData.addValue(CONTENT_FIELD, new Value(Value.TYPE_STRING), false);
        dialogData.setProperty(CONTENT_FIELD, "Collection", new Value("Content"));
        Value captionsCategory =
            actionTemplate.getField(CONTENT_FIELD).getProperty("CaptionsCategory");
        if (captionsCategory != null && !captionsCategory.isNull()) {
          dialogData.setProperty(CONTENT_FIELD, "CaptionsCategory", captionsCategory);
        }
      }

      if (actionTemplate.hasValue(ACTIONFORM_FIELD)
          && actionTemplate.getField(ACTIONFORM_FIELD).isVisible()) {
        showActionFormField = true;

        dialogData.addValue(ACTIONFORM_FIELD, new Value(Value.TYPE_STRING), false);
        Value actionFormCollectionPropertie =
            actionTemplate.getField(ACTIONFORM_FIELD).getProperty("Collection");
        if (actionFormCollectionPropertie != null && !actionFormCollectionPropertie.isNull()) {
          dialogData.setProperty(ACTIONFORM_FIELD, "Collection", actionFormCollectionPropertie);
        }
        Value captionsCategory =
            actionTemplate.getField(ACTIONFORM_FIELD).getProperty("CaptionsCategory");
        if (captionsCategory != null && !captionsCategory.isNull()) {
          dialogData.setProperty(ACTIONFORM_FIELD, "CaptionsCategory", captionsCategory);
        }
      }

      if (actionTemplate.hasValue(DATE_FIELD) && actionTemplate.getField(DATE_FIELD).isVisible()) {
        showDateField = true;
        dialogData.addValue(DATE_FIELD, new Value(now), false);
      }

      if (actionTemplate.hasValue(PROJECT_FIELD)
          && actionTemplate.getField(PROJECT_FIELD).isVisible()) {
        showProjectField = true;
        dialogData.addValue(PROJECT_FIELD, new Value(Value.TYPE_DOCUMENT_LINK), false);
        dialogData.setProperty(PROJECT_FIELD, "Query", new Value("TopProjects"));

        // When the template property is true, the find, paste and remove tools of the Project
        // picker are switched off; a missing property leaves them as they are.
        Value hideTools =
            actionTemplate.getField(PROJECT_FIELD).getProperty("HideToolsInCreateActionsDialog");
        if (hideTools != null && hideTools.booleanValue()) {
          dialogData.setProperty(PROJECT_FIELD, "ShowFind", new Value("0"));
          dialogData.setProperty(PROJECT_FIELD, "ShowPaste", new Value("0"));
          dialogData.setProperty(PROJECT_FIELD, "ShowRemove", new Value("0"));
        }

      }

      // Employee is added in every case, and its template field is read without the hasValue check
      // used for the optional fields, so the Action template has to define Employee.
      dialogData.addValue(EMPLOYEE_FIELD, new Value(Value.TYPE_DOCUMENT_LINK), false);
      dialogData.setProperty(EMPLOYEE_FIELD, "Query", new Value("Employees"));

      Value hideTools =
          actionTemplate.getField(EMPLOYEE_FIELD).getProperty("HideToolsInCreateActionsDialog");
      if (hideTools != null && hideTools.booleanValue()) {
        dialogData.setProperty(EMPLOYEE_FIELD, "ShowFind", new Value("0"));
        dialogData.setProperty(EMPLOYEE_FIELD, "ShowPaste", new Value("0"));
        dialogData.setProperty(EMPLOYEE_FIELD, "ShowRemove", new Value("0"));
      }

      // A preselected list hides the picker, presets Employee to the first entry and stores the
      // whole list as hidden Employees. With [A, B], Employee becomes A and processActions then
      // creates actions for both A and B.
      if (employees != null) {
        dialogData.setProperty(EMPLOYEE_FIELD, "Visible", new Value("0"));
        dialogData.setValue(EMPLOYEE_FIELD, employees.get(0));

        dialogData.addValue("Employees", new Value(employees), false);
        dialogData.setProperty("Employees", "Visible", new Value("0"));
      }


      if (actionTemplate.hasValue(ACTIONMANAGERS_FIELD)
          && actionTemplate.getField(ACTIONMANAGERS_FIELD).isVisible()) {
        showActionManagersField = true;

        dialogData.addValue(ACTIONMANAGERS_FIELD, new Value((byte) 7), false);
        dialogData.setProperty(ACTIONMANAGERS_FIELD, "Query", new Value("Employees"));
        dialogData.setProperty(ACTIONMANAGERS_FIELD, "ShowNew", new Value("0"));
      }

      if (actionTemplate.hasValue(ACTIONTEAM_FIELD)
          && actionTemplate.getField(ACTIONTEAM_FIELD).isVisible()) {
        showActionTeamField = true;

        dialogData.addValue(ACTIONTEAM_FIELD, new Value((byte) 7), false);
        dialogData.setProperty(ACTIONTEAM_FIELD, "Query", new Value("Employees"));
        dialogData.setProperty(ACTIONTEAM_FIELD, "ShowNew", new Value("0"));
      }

      if (actionTemplate.hasValue(PRIORITY_FIELD)
          && actionTemplate.getField(PRIORITY_FIELD).isVisible()) {
        showPriorityField = true;
        // This literal string is the value the Priority field starts with.
        String defaultPriority = "Priority:3";
        dialogData.addValue(PRIORITY_FIELD, new Value(defaultPriority), false);
        dialogData.setProperty(PRIORITY_FIELD, "Collection", new Value("Priority"));
        Value captionsCategory =
            actionTemplate.getField(PRIORITY_FIELD).getProperty("CaptionsCategory");
        if (captionsCategory != null && !captionsCategory.isNull()) {
          dialogData.setProperty(PRIORITY_FIELD, "CaptionsCategory", captionsCategory);
        }

      }

      if (actionTemplate.hasValue(NOTE_FIELD) && actionTemplate.getField(NOTE_FIELD).isVisible()) {
        showNoteField = true;
        dialogData.addValue(NOTE_FIELD, new Value(Value.TYPE_STRING), false);

        // The defaults of 4 rows and 75 columns stay unless the template sets TextRows or
        // TextColumns; only a null property keeps a default, since isNull is not checked here.
        String textRows = "4";
        String textColumns = "75";
        if (actionTemplate.getField(NOTE_FIELD).getProperty("TextRows") != null)
          textRows = actionTemplate.getField(NOTE_FIELD).getProperty("TextRows").stringValue();
        if (actionTemplate.getField(NOTE_FIELD).getProperty("TextColumns") != null)
          textColumns =
              actionTemplate.getField(NOTE_FIELD).getProperty("TextColumns").stringValue();

        dialogData.setProperty(NOTE_FIELD, "TextRows", textRows);
        dialogData.setProperty(NOTE_FIELD, "TextColumns", textColumns);
      }

      if (actionTemplate.hasValue(LINK_FIELD) && actionTemplate.getField(LINK_FIELD).isVisible()) {
        showLinkField = true;
        dialogData.addValue(LINK_FIELD, new Value((byte) 7), false);

        dialogData.setProperty(LINK_FIELD, "DefaultType", new Value("STRING"));
        dialogData.setProperty(LINK_FIELD, "ShowLoadButton", new Value("1"));
      }

      if (actionTemplate.hasValue(CONTACTSTATUS_FIELD)
          && actionTemplate.getField(CONTACTSTATUS_FIELD).isVisible()) {
        showContactStatusField = true;
        // ContactStatus holds the statuses to filter on; processActions reads it as a collection
        // and creates actions only for contacts whose state matches one of them.
        dialogData.addValue(CONTACTSTATUS_FIELD, new Value((byte) 7), false);
        dialogData.setProperty(CONTACTSTATUS_FIELD, "Collection", new Value("ContactStatus"));
      }

      // Contacts and ContactStates are stored hidden so that processActions can read them back
      // from the same document.
      dialogData.addValue("Contacts", new Value(contacts), false);
      dialogData.setProperty("Contacts", "Visible", new Value("0"));

      if (contactStates != null) {
        dialogData.addValue("ContactStates", new Value(contactStates), false);
        dialogData.setProperty("ContactStates", "Visible", new Value("0"));
      }

    } catch (DuplicateValueException ex) {}
    // If a DuplicateValueException is thrown, the rest of the setup in the try block is skipped,
    // but the view still gets the document with the values added so far.
    activeView.setDocument(dialogData);

    ViewComponent component;
    int row = 3;

    // From here on, rows are laid out only for values the dialog document actually holds, in a
    // fixed order that differs from the order the values were added in.
    if (dialogData.hasValue(CONTACTSTATUS_FIELD)) {
      contactStatusFieldCaption = actionTemplate.getField(CONTACTSTATUS_FIELD).getCaption().toString(application);
      component =
          activeView.createViewComponent((byte) 1, "Label_ContactStatus", 0, row, 1, 1);
      ((LabelComponent) component).setCaption(contactStatusFieldCaption + ": ");
      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, CONTACTSTATUS_FIELD, 1, row,
              1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(TODO_FIELD)) {
      component =
          activeView.createViewComponent((byte) 1, "Label_ToDo", 0, row, 1, 1);
      toDoFieldCaption = actionTemplate.getField(TODO_FIELD).getCaption().toString(application);
      ((LabelComponent) component).setCaption(toDoFieldCaption + ": ");

      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, TODO_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(CONTENT_FIELD)) {

      contentFieldCaption = actionTemplate.getField(CONTENT_FIELD).getCaption().toString(application);
      component =
          activeView.createViewComponent((byte) 1, "Label_Content", 0, row, 1, 1);
      ((LabelComponent) component).setCaption(contentFieldCaption + ": ");
      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, CONTENT_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(ACTIONFORM_FIELD)) {

      actionFormFieldCaption = actionTemplate.getField(ACTIONFORM_FIELD).getCaption().toString(application);
      component =
          activeView.createViewComponent((byte) 1, "Label_Content", 0, row, 1, 1);
      ((LabelComponent) component).setCaption(actionFormFieldCaption + ": ");
      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, ACTIONFORM_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(DATE_FIELD)) {

      component = activeView.createViewComponent((byte) 1, "Label_Date", 0, row, 1, 1);

      dateFieldCaption = actionTemplate.getField(DATE_FIELD).getCaption().toString(application);
      ((LabelComponent) component).setCaption(dateFieldCaption + ": ");

      activeView.install(component);

      component = activeView.createViewComponent((byte) 3, DATE_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(PROJECT_FIELD)) {
      component =
          activeView.createViewComponent((byte) 1, "Label_Project", 0, row, 1, 1);
      projectFieldCaption = actionTemplate.getField(PROJECT_FIELD).getCaption().toString(application);
      ((LabelComponent) component).setCaption(projectFieldCaption + ": ");
      activeView.install(component);

      component = activeView.createViewComponent((byte) 3, PROJECT_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }


    // employee picker
    if (employees == null) {
      // The picker row appears only when no list was preselected, because in that case Employee is
      // hidden and already set.
      component =
          activeView.createViewComponent((byte) 1, "Label_Employee", 0, row, 1, 1);
      employeeFieldCaption = actionTemplate.getField(EMPLOYEE_FIELD).getCaption().toString(application);
      ((LabelComponent) component).setCaption(employeeFieldCaption + ": ");
      activeView.install(component);

      component = activeView.createViewComponent((byte) 3, EMPLOYEE_FIELD, 1, row, 1,
          1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(ACTIONMANAGERS_FIELD)) {

      component = activeView.createViewComponent((byte) 1, "Label_Priority", 0, row, 1, 1);
      actionManagersFieldCaption = actionTemplate.getField(ACTIONMANAGERS_FIELD).getCaption().toString(application);
      ((LabelComponent) component).setCaption(actionManagersFieldCaption + ": ");
      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, ACTIONMANAGERS_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(ACTIONTEAM_FIELD)) {

      component = activeView.createViewComponent((byte) 1, "Label_Priority", 0, row, 1, 1);
      actionTeamFieldCaption = actionTemplate.getField(ACTIONTEAM_FIELD).getCaption().toString(application);
      ((LabelComponent) component).setCaption(actionTeamFieldCaption + ": ");
      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, ACTIONTEAM_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(PRIORITY_FIELD)) {
      component = activeView.createViewComponent((byte) 1, "Label_Priority", 0, row, 1, 1);
      priorityFieldCaption = actionTemplate.getField(PRIORITY_FIELD).getCaption().toString(application);
      ((LabelComponent) component).setCaption(priorityFieldCaption + ": ");
      activeView.install(component);

      component = activeView.createViewComponent((byte) 3, PRIORITY_FIELD, 1, row,
          1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(WHENDONE_FIELD)) {
      component =
          activeView.createViewComponent((byte) 1, "Label_WhenDone", 0, row, 1, 1);
      whenDoneFieldCaption = actionTemplate.getField(WHENDONE_FIELD).getCaption().toString(application);

      ((LabelComponent) component).setCaption(whenDoneFieldCaption + ": ");
      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, WHENDONE_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(NOTE_FIELD)) {
      component =
          activeView.createViewComponent((byte) 1, "Label_Note", 0, row, 1, 1);
      noteFieldCaption = actionTemplate.getField(NOTE_FIELD).getCaption().toString(application);

      ((LabelComponent) component).setCaption(noteFieldCaption + ": ");
      activeView.install(component);

      component = activeView.createViewComponent((byte) 3, NOTE_FIELD, 1, row, 1, 1);
      activeView.install(component);
      row += 2;
    }

    if (dialogData.hasValue(LINK_FIELD)) {
      component =
          activeView.createViewComponent((byte) 1, "Label_Link", 0, row, 1, 1);
      linkFieldCaption = actionTemplate.getField(LINK_FIELD).getCaption().toString(application);

      ((LabelComponent) component).setCaption(linkFieldCaption + ": ");
      activeView.install(component);

      component =
          activeView.createViewComponent((byte) 3, LINK_FIELD, 1, row, 1, 1);
      activeView.install(component);
      // The Link row moves on by 3 instead of 2, which leaves an extra empty row above the OK
      // button.
      row += 3;
    }

    // OK always goes in column 1 of the row after the last field row.
    component = activeView.createViewComponent((byte) 2, "OK", 1, row, 1, 1);
    ((LabelComponent) component).setCaption("OK");
    ((ButtonComponent) component).setOnAction("actionEvent:OK");
    activeView.install(component);

  }

  /**
   * Creates actions
   * 
   * @param dialogData table with all values picked in CreateActionsDialog
   * @param application application
   * @throws AccessException
   */
  public static CollectionDocument processActions(Document dialogData, Application application)
      throws AccessException {
    if (dialogData == null || application == null)
      throw new IllegalArgumentException("null arguments");

    // Contacts was stored hidden by createActions; a dialog document without it falls outside what
    // this method handles.
    ValueList contacts = dialogData.collectionValue("Contacts");
    CollectionDocument actions = new CollectionDocumentImpl(application, false);

    // All actions in one run share this single time as their DefinitionDate.
    DateTime now = application.getLocalTime().now();

    // Employees, when present, is the preselected list and wins over the single Employee value;
    // otherwise the list holds only the picked Employee.
    ValueList employees = new ValueListImpl(application);
    if (dialogData.hasValue("Employees"))
      employees = dialogData.collectionValue("Employees");
    else
      employees.add(dialogData.getValue("Employee"));

    // One action per employee and contact: 2 employees and 3 contacts give up to 6 actions, fewer
    // if the status filter drops contacts or a multi-contact template ends the inner loop early.
    for (int e = 0; e < employees.size(); e++) {
      for (int c = 0; c < contacts.size(); c++) {
        try {
          DocumentLink link = contacts.get(c).documentLinkValue();
          link.setAccessControl(false);
          Document contact = application.getDocument(link);

          // ContactStates and the selected statuses are read again for every contact, and each
          // state document is loaded again for each contact it is compared with.
          ValueList contactStates = new ValueList();
          if (dialogData.hasValue("ContactStates")) {
            contactStates = dialogData.collectionValue("ContactStates");
          }
          Value contactStatus = null;
          // Only states whose Contact equals this contact count. If the last such state has no
          // status, or a status missing from a non-empty selection, the contact is dropped. If no
          // state matches, contactStatus stays null and the action is still created.
          if (dialogData.hasValue(CONTACTSTATUS_FIELD)) {
            ValueList status = dialogData.collectionValue(CONTACTSTATUS_FIELD);
            for (Value state : contactStates) {
              Document contactState = application.load(state.documentLinkValue());
              if (contactState.documentLinkValue("Contact").equals(contact.createDocumentLink())) {
                contactStatus = contactState.getValue("ContactStatus");
              } else {
                continue;
              }
              boolean createAction = contactStatus != null && !contactStatus.isNull()
                  && (status.isEmpty() || status.contains(contactStatus));
              if (!createAction) {
                contact = null;
                break;
              }
            }
          }

          // A null contact here means the status filter dropped it, so no action is created for
          // this pair.
          if (contact != null) {

            Document action = application.create("Action");

            if (dialogData.hasValue(CAMPAIGN_FIELD))
              action.setValue(CAMPAIGN_FIELD, dialogData.getValue(CAMPAIGN_FIELD));

            if (dialogData.hasValue(TODO_FIELD))
              action.setValue(TODO_FIELD, dialogData.getValue(TODO_FIELD));

            if (dialogData.hasValue(DATE_FIELD))
              action.setValue(DATE_FIELD, dialogData.getValue(DATE_FIELD));

            if (dialogData.hasValue(WHENDONE_FIELD))
              action.setValue(WHENDONE_FIELD, dialogData.getValue(WHENDONE_FIELD));

            if (dialogData.hasValue(PROJECT_FIELD))
              action.setValue(PROJECT_FIELD, dialogData.getValue(PROJECT_FIELD));

            // Employee comes from the current entry of the outer loop, not from the dialog's
            // Employee value, so a preselected list gives every employee their own actions.
            action.setValue(EMPLOYEE_FIELD, employees.get(e));

            // Creator is set only when the Action template has that field; it falls back to the
            // dialog's Employee value, not to the employee of the current loop pass.
            if (action.hasValue("Creator")) {
              Projectile projectile = application.getComponentOfType(Projectile.class);

              Document userDoc = projectile.getUser();

              if (userDoc != null) {
                // nastaví se první autor na přihlášeného uživatele
                action.setValue("Creator", userDoc.createDocumentLink());
              } else {
                // nastaví se první autor na hodnotu EMPLOYEE_FIELD
                action.setValue("Creator", dialogData.getValue(EMPLOYEE_FIELD));
              }
            }
            if (dialogData.hasValue(CONTENT_FIELD))
              action.setValue(CONTENT_FIELD, dialogData.getValue(CONTENT_FIELD));

            if (dialogData.hasValue(ACTIONFORM_FIELD))
              action.setValue(ACTIONFORM_FIELD, dialogData.getValue(ACTIONFORM_FIELD));

            if (dialogData.hasValue(ACTIONMANAGERS_FIELD))
              action.setValue(ACTIONMANAGERS_FIELD, dialogData.getValue(ACTIONMANAGERS_FIELD));

            if (dialogData.hasValue(ACTIONTEAM_FIELD))
              action.setValue(ACTIONTEAM_FIELD, dialogData.getValue(ACTIONTEAM_FIELD));

            if (dialogData.hasValue(PRIORITY_FIELD))
              action.setValue(PRIORITY_FIELD, dialogData.getValue(PRIORITY_FIELD));

            if (dialogData.hasValue(NOTE_FIELD))
              action.setValue(NOTE_FIELD, dialogData.getValue(NOTE_FIELD));

            if (dialogData.hasValue(LINK_FIELD))
              action.setValue(LINK_FIELD, dialogData.getValue(LINK_FIELD));

            // The stored status is the one matched in the filter above, which can be null when no
            // contact state matched.
            if (dialogData.hasValue(CONTACTSTATUS_FIELD))
              action.setValue(CONTACTSTATUS_FIELD, contactStatus);



            // we set here definition date
            action.setValue("DefinitionDate", now);

            boolean multipleContacts = false;

            // When the template has a Contacts field, a single action takes the whole contact
            // list, and the break below leaves the inner loop after it is saved. With 2 employees
            // and 3 contacts that gives 2 actions, each linking all 3 contacts, including any the
            // filter dropped.
            if (action.hasValue("Contacts")) {
              action.setValue("Contacts", contacts);
              multipleContacts = true;
            } else {
              action.setValue("Contact", link);
            }

            action.save(false, true);

            // Only actions that saved without an exception are added to the returned collection.
            actions.addDocument(action);

            if (multipleContacts) {
              break;
            }
          }
        } catch (DatastoreException ex) {
          // A datastore or application error is logged and shown to the user, and the loop goes on
          // with the next contact. An AccessException is not caught and leaves the method, which
          // then returns no actions.
          application.log(ex);
          application.show(ex);
        } catch (ApplicationException ex) {
          application.log(ex);
          application.show(ex);
        }
      }
    }

    // The collection may be empty, for example when there are no contacts or the filter drops
    // every one of them.
    return actions;
  }

  /**
   * @param dialogData document from dialog
   * @param application
   */
  public static String validateDialogData(Document dialogData, Application application) {
    // An empty result means the dialog passed; each problem adds one line ending in a newline, so
    // the caller can show the text as it is.
    String ret = "";
    if (dialogData.hasValue(DATE_FIELD) && dialogData.getValue(DATE_FIELD).isNull()) {
      ret += new LocalizedString("System", "Field $0 has to be filled", dateFieldCaption).toString(application) + "\n";
    }

    if (dialogData.hasValue(TODO_FIELD) && dialogData.getValue(TODO_FIELD).isNull()) {
      ret += new LocalizedString("System", "Field $0 has to be filled", toDoFieldCaption).toString(application) + "\n";
    }
    if (dialogData.hasValue(CONTENT_FIELD) && dialogData.getValue(CONTENT_FIELD).isNull()) {
      ret += new LocalizedString("System", "Field $0 has to be filled", contentFieldCaption).toString(application) + "\n";
    }
    if (dialogData.hasValue(ACTIONFORM_FIELD) && dialogData.getValue(ACTIONFORM_FIELD).isNull()) {
      ret += new LocalizedString("System", "Field $0 has to be filled", actionFormFieldCaption).toString(application) + "\n";
    }
		// Employee is read without hasValue because createActions always adds it; its message uses
		// the caption stored when the picker row was last laid out.
		if (dialogData.getValue(EMPLOYEE_FIELD).isNull()) {
			ret += new LocalizedString("System", "Field $0 has to be filled",
					employeeFieldCaption).toString(application) + "\n";
		}
    // Only a WhenDone earlier than Date is rejected; compare returning 0, as for equal values,
    // passes. If Date is later than WhenDone, compare is negative and the message is added.
    if (dialogData.hasValue(WHENDONE_FIELD) && !dialogData.getValue(WHENDONE_FIELD).isNull()
        && dialogData.hasValue(DATE_FIELD)) {
      DateTime date = dialogData.dateTimeValue(DATE_FIELD);
      DateTime whenDone = dialogData.dateTimeValue(WHENDONE_FIELD);
      if (whenDone.compare(date) < 0) {
        ret += application.getCaption("Validity",
            "Date of completion of action must be after the day when the action is due") + "\n";
      }
    }
    return ret;
  }
}
