package de.norvovex.calendar.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.ajax.Severity;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmException;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.Colors;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewComponent;
import com.cyteto.v20.gui.cgi.list.config.gui5.ColumnConfigField;
import com.cyteto.v20.gui.gui5.GUI5;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.UidRef;
import com.cyteto.v20.gui.gui5.migration.Migration;
import com.cyteto.v20.gui.gui5.protocol.Problem;
import com.cyteto.v20.gui.gui5.protocol.Reply;
import com.cyteto.v20.gui.gui5.teamcalendar.TeamCalendar;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.Gui5StandardView;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.gui.view.LabelComponent;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedSorting;
import com.cyteto.v20.util.DateTime;

import de.norvovex.calendar.TeamCalendar2Config;

import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a single teamcalendar entry as shown in the teamcalendar.
 * The type of the entry is specified in {@link TeamCalendar2Config}.
 * The responsibility is to display the fields for entering and editing a
 * single document data entry in the team calendar
 * <p>
 * The document this view represented is an entry in the team calendar data document.
 * <p>
 * Each different type of calendar entry has also a different template and the template
 * name matches the type (e.g. Vacation). So each document this view represents
 * has a different template. Some fields could not visible in this view and therefor
 * we need to store these values in the document itself and not a second calendar
 * data entry document.
 *
 */
public class TeamCalendarEntry extends Gui5StandardView {

  /**
   * The reference that is used in the template file
   */
  public final static String REF = "TeamCalendarEntry";
  
  /**
   * The configuration of the team calendar document
   */
  private TeamCalendar2Config config;


  /**
   * The calendar that owns this view; it is told before changes and after a save or delete.
   */
  private TeamCalendar updateCallback;


  /**
   * Creates a new team calendar entry editor.
   * 
   * @param teamCalendarEntry The document the view represents
   * @param config The configuration of the team calendar
   * @param teamCalendar Where we can update the calendar entry in the team calendar
   */
  public TeamCalendarEntry(Document teamCalendarEntry, TeamCalendar2Config config,
      TeamCalendar teamCalendar) {
    super(teamCalendarEntry);
    this.config = config;
    updateCallback = teamCalendar;
    setParentView(updateCallback);

    setActionListener(new ExtendedActionListener() {

      @Override
      public void actionPerformed(ActionEvent actionEvent) throws Exception {
        String cmd = actionEvent.getActionCommand();
        // Confirm actions are run on an internal document of the entry's type, and the result is
        // copied back into the entry.
        if (cmd.startsWith("OnConfirm_")) {
          Gui5EnabledView entryView = (Gui5EnabledView) actionEvent.getSource();
          Document entry = entryView.getDocument();
          Application application = entryView.getApplication();
          String type = entryView.getFieldValue("Type").stringValue();
          DocumentTemplate internalTemplate = application.getTemplate(type);
          if (internalTemplate != null) {
            Document internal = TeamCalendarDatastore.createInternal(entry);
            // create the view
            View internalView = application.createDocumentView(internal);
            // Keeps the helper view from being shown while the action runs on it.
            internalView.setAllowRedisplay(false);
            // perform the event
            application.performViewAction(internalView, "actionEvent:" + cmd);
            // get new state of document
            internal = internalView.getDocument();
            // copy state to entry
            TeamCalendarDatastore.setEntryFieldValues(internal, entry, false);
            // now check for special fields
            for (DocumentField entryField : entry.getFields()) {
              String entryFieldName = entryField.getName();
              // Fields named "<type>_<name>" map onto the field "<name>" of the internal document.
              if (entryFieldName.startsWith(type + "_")) {
                // Splits at the first underscore, so the type name itself must not contain one.
                String fieldName = entryFieldName.substring(entryFieldName.indexOf('_') + 1);
                ViewComponent vcInternal = internalView.get(fieldName);
                ViewComponent vcEntry = entryView.get(entryFieldName);
                if (vcInternal instanceof FieldComponent && vcEntry instanceof FieldComponent) {
                  // check for changes on the special fields
                  FieldComponent fcInternal = (FieldComponent) vcInternal;
                  FieldComponent fcEntry = (FieldComponent) vcEntry;
                  String property = fcInternal.getCollection();
                  if (property != null
                      && !property.equals(fcEntry.getCollection())) {
                    // changed
                    entry.setProperty(entryFieldName, "Collection", property);
                    fcEntry.setCollection(property);
                    // reload dropdown list
                    ((Gui5Application) application).reloadDropdowns(entryView, entryFieldName);
                  }
                  property = fcInternal.getQuery();
                  if (property != null
                      && !property.equals(fcEntry.getQuery())) {
                    // changed
                    entry.setProperty(entryFieldName, "Query", property);
                    fcEntry.setQuery(property);
                    // reload dropdown list
                    ((Gui5Application) application).reloadDropdowns(entryView, entryFieldName);
                  }
                }
              }
            }
          }
        }
      }
    });
  }


  @Override
  public Value getFieldValue(String name) {
    return super.getFieldValue(name);
  }


  @Override
  public void setFieldValue(String name, Value value) {
    // A type change is ignored when the value is missing, not an allowed type, or the same as the
    // current type.
    if (name.equals("Type")) {
      // changing type is only allowed if the type that is set is an
      // allowed type and is not the same as the old type
      String oldType = getDocument().stringValue("Type");
      String newType = value != null ? value.stringValue() : null;
      if (newType == null) {
        return;
      }
      if (!config.getAllEntryTypes().contains(value)) {
        return;
      }
      if (oldType != null) {
        if (oldType.equals(newType)) {
          return;
        }
      }
    }
    getDocument().set(name, value);
    Migration.confirmValue(this, getDocument(), name, true);
    // A new type brings in a different set of "<type>_" fields, so the view is built again and
    // shown.
    if (name.equals("Type")) {
      buildView(true);
      application.show(this);
    } else 
    if (name.equals("Check")) {
      // A checkbox change on a saved entry is saved at once; a new entry keeps it until it is
      // saved normally, and save errors are ignored.
      if (getDocument().getChangeState().isPersistent()) {
        // persist the change if the document is already saved
        try {
          getDocument().save(true);
        } catch (DatastoreException ex) {
        } catch (ApplicationException ex) {
        }
      }
    }
  }


  @Override
  public ValueList getOptions(String fieldName) {
    ValueList options = null;
    // Names without an underscore are standard fields; the others get their options from the
    // template of the type before the underscore.
    int index = fieldName.indexOf('_');
    if (index == -1) {
      options = super.getOptions(fieldName);
    } else {
      FieldComponent fieldComponent = null;
      ViewComponent component = get(fieldName);
      if (component != null && component instanceof FieldComponent) {
        fieldComponent = (FieldComponent) component;
      }
      String internalType = fieldName.substring(0, index);
      String internalFieldName = fieldName.substring(index + 1);
      DocumentTemplate internalTemplate = application.getTemplate(internalType);
      if (internalTemplate != null && internalTemplate.has(internalFieldName)) {
        Document internal = TeamCalendarDatastore.createInternal(getDocument());
        DocumentField field = new DocumentBasedField(internal, internalFieldName);
        options = field.getAvailableValues(application, internal, fieldComponent);
        if (options != null) {
          String captionCategory = field.getCaptionsCategory();
          Comparator<Value> sorting =
            new LocalizedSorting(application, captionCategory).getComparator(application);
          // Sorted by the localized captions so the order matches what the user reads.
          options.sort(sorting);
        }
      }
    }
    return options;
  }


  @Override
  public void performAction(Gui5Application application, String action, Gui5Ref ref,
      String fieldName, Map<String, Value> params, Reply reply) {
    if (action.equals("Delete")) {
      try {
        // The calendar is told before the delete so it can prepare its update.
        updateCallback.beforeUpdateChanges();
        getDocument().delete(ArchiveManagerContainer.DEFAULT);
        reply.close(ref);
        updateCallback.entryDeleted(getDocument(), reply);
      } catch (BsmException ex) {
        reply.addProblem(new Problem(ex, ref, application));
      }
    } else if (action.equals("setPlan")) {
      try {
        // Expects "date" and "relative" parameters; a missing one fails on a null value, since
        // only ParseException is caught.
        Date day = GUI5.parseDate(params.get("date").stringValue(), true, false);
        double relativePlannedTime = params.get("relative").doubleValue();
        setStaffing(new DateTime(day), relativePlannedTime);
      } catch (ParseException ex) {
        reply.addProblem(new Problem(ex, application));
      }
    } else {
      // The stored state is loaded before the save so the calendar gets both old and new versions.
      Document oldEntry = null;
      try {
        oldEntry = application.getDocument(getDocument().createDocumentLink());
      } catch (Exception ex) {
      }
      String performedAction = action;
      if (action.equals("Save")) {
        // Saved without reopening, because the view is closed here on success.
        performedAction = "SaveNoReopen";
        updateCallback.beforeUpdateChanges();
      }
      super.performAction(application, performedAction, ref, fieldName, params, reply);
      if (action.equals("Save")) {
        DocumentValidity validity = getDocument().getValidity();
        if (validity == null) {
          // The view closes only when the document is valid and actually saved.
          if (getDocument().getChangeState() == ChangeState.Saved) {
            reply.close(ref);
            updateCallback.entrySaved(oldEntry, getDocument(), reply);
          }
        } else {
          addProblems(getDocument().stringValue("Type"), validity, ref, reply);
        }
      }
    }
  }


  private void setStaffing(DateTime date, double relativePlannedTime) {
    TeamCalendarDatastore.getInstance(application).setStaffing(getDocument(), date,
        relativePlannedTime);
  }


  private void addProblems(String type, DocumentValidity validity, Gui5Ref ref, Reply reply) {
    Iterator<String> iter = validity.invalidFields();
    while (iter.hasNext()) {
      String fieldname = iter.next();
      Problem problem = new Problem();
      problem.ref = ref;
      problem.setSeverity(getSeverity(validity.getValidity(fieldname)));
      // Named "<type>_<field>" to match the entry field names used in the view.
      problem.name = type + "_" + fieldname;
      problem.message =
          fieldname + ": " + validity.getComment(
              fieldname, new Language(application.getLanguage()));
      reply.addProblem(problem);
    }
  }


  /**
   * 1 is a warning, 2 an error, and any other value is only info.
   */
  private Severity getSeverity(byte validity) {
    switch (validity) {
      case 1:
        return Severity.Warning;
      case 2:
        return Severity.Error;
      default:
        return Severity.Info;
    }
  }


  /**
   * Builds this view for the document of this view.
   * 
   * @param showTypeSelection If true, the user can modify entry type
   */
  public void buildView(boolean showTypeSelection) {
    boolean requiredFieldsBold =
        Value.toBoolean(System.getProperty("RequiredFieldsBold", "0"));
    clear();
    Geometry geometry = new Geometry();
    Document entry = getDocument();
    String type = entry.stringValue("Type");
    FieldComponent fc = null;
    // type allows to modify the entry type
    if (showTypeSelection) {
      addLabel(geometry, Loc.name("Type"));
      geometry = geometry.next();
      fc = addField(geometry, "Type");
      fc.setCollection("TeamCalendarCreateableTypes");
      geometry = geometry.newLine();
    }
    Value property = entry.getProperty("End", "InternalName");
    // End and Check are shown only when the entry's template defines them.
    boolean hasEnd = property != null && !property.isNull();
    property = entry.getProperty("Check", "InternalName");
    boolean hasCheck = property != null && !property.isNull();
    // from field (for all types this field is available)
    addField(geometry, "Start");
    // Setting a value to itself ties each shown field to the document's current value.
    entry.setValue("Start", entry.getValue("Start"));
    geometry = geometry.newLine();
    // to field
    if (hasEnd) {
      addField(geometry, "End");
      entry.setValue("End", entry.getValue("End"));
      geometry = geometry.newLine();
    }
    // user field
    FieldComponent field = addField(geometry, "User");
    field.setQuery("Employees");
    field.setColumnConfig(ColumnConfigField.get(application, entry.getTemplate(), "User", null));
    entry.setValue("User", entry.getValue("User"));
    geometry = geometry.newLine();
    if (hasCheck) {
      // check field
      fc = addField(geometry, "Check");
      fc.setVisible(false);
      entry.setValue("Check", entry.getValue("Check"));
      entry.setProperty("Check", "Visible", false);
      geometry = geometry.newLine();
    }
    // loop over all fields of the document
    for (DocumentField entryField : entry.getFields()) {
      String entryFieldName = entryField.getName();
      if (entryFieldName.startsWith(type + "_")) {
        // this is a field that is used for this type
        Value show = entryField.getProperty("ShowInTeamCalendar");
        String text = entry.getLocalizedValue(entryFieldName);
        Value value = entry.getValue(entryFieldName);
        boolean enabled =
            entry.getProperty(entryFieldName, "Enabled", new Value(true)).booleanValue();
        boolean required =
            entry.getProperty(entryFieldName, "Required", new Value(false)).booleanValue();
        boolean valueIsEmpty = J.isEmpty(text);
        // A required field is shown when empty or not hidden, an optional one only when
        // ShowInTeamCalendar is true; disabled fields are shown only while empty.
        if (((required && (valueIsEmpty || (show == null || show.booleanValue()))) || (!required && (show != null && show.booleanValue())))
            && (enabled || valueIsEmpty)) {
          // show this entry field if it is required or the flag is set and it not disabled
          LabelComponent lc = addLabel(geometry, entry.getCaption(entryFieldName));
          if (required) {
            lc.setForegroundColor(Colors.darkRed);
            lc.setBold(requiredFieldsBold);
          }
          geometry = geometry.next();
          fc = addField(geometry, entryFieldName);
          property = entryField.getProperty("Query", new Value(Value.TYPE_STRING));
          if (!property.isNull()) {
            fc.setQuery(property.stringValue());
          }
          property = entryField.getProperty("Collection", new Value(Value.TYPE_STRING));
          if (!property.isNull()) {
            fc.setCollection(property.stringValue());
          }
          entry.set(entryFieldName, value);
          geometry = geometry.newLine();
        }
      }
    }
  }


  /**
   * Creates this view
   */
  public void createEditView() {
    buildView(false);
    setType("callback");
    setRef(new Gui5Ref(getDocument()));
  }


  /**
   * Creates the view that is used to create new 
   * team calendar entries.
   */
  public void createCreateView() {
    clear();
    Geometry geometry = new Geometry();
    Document entry = getDocument();
    addLabel(geometry, Loc.name("Type"));
    geometry = geometry.next();
    FieldComponent fc = addField(geometry, "Type");
    fc.setCollection("TeamCalendarCreateableTypes");
    geometry = geometry.newLine();
    Value property = entry.getProperty("End", "InternalName");
    // Unlike buildView, End is also shown here when its property is missing completely.
    boolean hasEnd = property == null || !property.isNull();
    property = entry.getProperty("Check", "InternalName");
    boolean hasCheck = property != null && !property.isNull();
    // from field
    addField(geometry, "Start");
    // Goes through setFieldValue so the value is also confirmed to the client.
    setFieldValue("Start", new Value(entry.getValue("Start")));
    geometry = geometry.newLine();
    // to field
    if (hasEnd) {
      addField(geometry, "End");
      setFieldValue("End", new Value(entry.getValue("End")));
      geometry = geometry.newLine();
    }
    // user field
    FieldComponent field = addField(geometry, "User");
    field.setQuery("Employees");
    field.setColumnConfig(ColumnConfigField.get(application, entry.getTemplate(), "User", null));
    setFieldValue("User", new Value(entry.getValue("User")));
    geometry = geometry.newLine();
    if (hasCheck) {
      // check field
      addField(geometry, "Check");
      setFieldValue("Check", new Value(entry.getValue("Check")));
      geometry = geometry.newLine();
    }
    setType("callback");
    // A new uid ref, as a new entry has no document ref yet.
    setRef(new UidRef());
  }


  public boolean showInTimeline() {
    return false;
  }
  

  public boolean isDirty(String name) {
    return false;
  }
}
