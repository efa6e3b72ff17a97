/*
 * Presents the planned jobs of the chosen employees within a date window as Gantt rows and writes
 * edited dates back. The constructor reads the employees, start and end from the parameter
 * document and loads matching jobs into a map keyed by "J_" plus the document id. create turns
 * each job into a full row and into a row of edits cached by cacheChange. save applies posted
 * dates to writable jobs, widens the dates of their parent projects, validates and stores each
 * job, and keeps the messages in cachedErrors. The next create emits those messages and then
 * clears them.
 */
package de.norvovex.projectPlanning.grid;

import com.cyteto.v20.access.acl.AccessControlKey;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Language;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.employeeCharts.UtilizationChart;
import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlannings;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.projectPlanning.access.ProjectPlanningChartKey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

public class JobList extends GanttObject {

   private static final String WARNING = "1";
   private static final String ERROR   = "2";
   
   /**
    * Keyed by the same "J_"-prefixed id that the JSON rows carry, so save and getData can match
    * posted rows to jobs; iteration order follows the inherited comparator.
    */
   private SortedMap<String, Job> sortedJobs = new TreeMap<String, Job>(comparator);
   private ValueList employees;
   private DateTime start, end;
   /**
    * Every date crossing the JSON boundary uses this day-only pattern, so any time of day is
    * dropped in both directions.
    */
   private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
   /**
    * Maps a row id to the field/value pairs the client sent through cacheChange; only a reload in
    * create clears it.
    */
   private Map<String, Map<String, String>> cachedChanges = new HashMap<String, Map<String, String>>();
   /**
    * Row id to validation messages written by validate; create emits them once and clears them,
    * and save also clears them before it starts.
    */
   private Map<String, JSONArray> cachedErrors = new HashMap<String, JSONArray>();

   public JobList(Document document) {
      super(document, "projectile.jobList.");
      employees = document.collectionValue("Employees");
      start = document.dateValue("Start");
      end = document.dateValue("End");
      // addEntities reads employees, start and end, so it must run after these assignments.
      addEntities();
   }
   
   @Override
   public String getStart() {
      return formatter.format(start.getTime());
   }
   
   @Override
   public String getEnd() {
      return formatter.format(end.getTime());
   }

   @Override
   public JSONObject create(boolean reload) {
      // A reload drops cached edits and reruns the query with the current start and end, which
      // setConfig may have changed; cachedErrors is left intact so messages from a preceding save
      // still reach this response.
      if (reload) {
         cachedChanges.clear();
         sortedJobs.clear();
         addEntities();
      }

      JSONObject jObject = new JSONObject();
      try {
         JSONArray jArray = new JSONArray();
         JSONArray jArrayDiff = new JSONArray();
         // Both arrays are filled in the same order: "e" gets full rows, while "ediff" gets rows
         // with only id, children and that row's cached edits.
         for (Job job : sortedJobs.values()) {
            jArray.put(fillJob(job, false));
            jArrayDiff.put(fillJob(job, true));
         }

         jObject.put("e", jArray);
         jObject.put("ediff", jArrayDiff);
         jObject.put("t", new JSONArray());
         cachedErrors.clear();
      } catch (JSONException ex) {
      }

      return jObject;
   }

   /**
    * In diff mode the row holds only the id, an empty children array and the cached edits, so the
    * client can lay it over the full row with the same id.
    */
   private JSONObject fillJob(Job job, boolean diffMode) throws JSONException {
      String id = "J_" + job.getId();

      JSONObject jObject = new JSONObject();
      jObject.put("id", id);
      jObject.put("children", new JSONArray());

      if (diffMode) {
         mergeChanges(jObject, id);
      } else {

         jObject.put("type", "job");
         jObject.put("expanded", new Boolean(true));

         jObject.put("errors", cachedErrors.get(id));

         jObject.put("href", "?show=" + job.getDocument().createDocumentLink().toString());
         
         jObject.put("nbr", job.getNumber());
         jObject.put("des", job.getDescription());
         jObject.put("start", formatter.format(job.getBeginDatePlanning().getTime()));
         jObject.put("end", formatter.format(job.getEndDatePlanning().getTime()));
         jObject.put("plt", job.getEstimatedTime() + "");
         jObject.put("emp", job.getEmployee().getCaption(false));
         // Rows below access level 3 go out locked and fixed; save skips such jobs with the same
         // threshold, so no edit to them is applied.
         if (job.getDocument().getAccess() >= 3) {
            jObject.put("fix", job.getFixed());
         } else {
            jObject.put("locked", true);
            jObject.put("fix", true);
         }

      }

      return jObject;
   }

   @Override
   public JSONArray createZones(String start, String end) {
      List<Employee> employees = new ArrayList<Employee>();
      EntityList<Entity> jobs = new EntityListImpl<Entity>();

      for (Job job : sortedJobs.values()) {
         jobs.add(job);
         if (!employees.contains(job.getEmployee())) {
            employees.add(job.getEmployee());
         }
      }

      try {
         return fillObjectZone(jobs, employees, formatter.parse(start), formatter.parse(end));
      } catch (Exception ex) {
      }

      return new JSONArray();
   }

   /**
    * Selects jobs of active projects that overlap the window. Both bounds are strict, so a job
    * whose planned end equals the window start is left out. Only jobs of the listed employees are
    * fetched, and a job with access below 2 is not added.
    */
   private void addEntities() {
      Query jobQuery = Query.create(false, "Job");
      jobQuery.add("Job.Project", "->", "Project");
      jobQuery.add("Project.Active", "=", new Value("Active"));
      jobQuery.add(Query.exp("EndDatePlanning", ">", new Value(start)));
      jobQuery.add(Query.exp("BeginDatePlanning", "<", new Value(end)));

      Vector<DocumentLink> employeeVector = new Vector<DocumentLink>();
      for (Value employee : employees) {
         employeeVector.addElement(employee.documentLinkValue());
      }

      CollectionDocument jobs = projectile.bulkLoad(jobQuery, projectile.getQueryPackages("Employee", "=", employeeVector));
      for (Document job : jobs) {
         if (job.getAccess() >= 2) {
            sortedJobs.put("J_" + job.getId(), new Job(job));
         }
      }
   }

   /**
    * Copies each cached field onto the row as a string, since cacheChange stores values only as
    * strings.
    */
   private void mergeChanges(JSONObject jObject, String id) throws JSONException {
      Map<String, String> values = cachedChanges.get(id);

      if (values != null) {
         for (String key : values.keySet()) {
            jObject.put(key, values.get(key));
         }
      }
   }

   /**
    * Expects a JSON object with "id" and, optionally, "field" and "value". An id alone only
    * creates an empty entry. Sending the same field twice for one id keeps the later value.
    */
   @Override
   public void cacheChange(String data) {
      try {
         JSONObject jData = new JSONObject(data);

         String id = jData.getString("id");
         if (!cachedChanges.containsKey(id)) {
            cachedChanges.put(id, new HashMap<String, String>());
         }

         if (jData.has("field") && jData.has("value")) {
            String field = jData.getString("field");
            String value = jData.getString("value");
            cachedChanges.get(id).put(field, value);
         }
      } catch (JSONException ex) {
      }
   }

   @Override
   public boolean show() {
      return false;
   }

   @Override
   public boolean allowCreationOf(String fieldName) {
      return false;
   }

   @Override
   public boolean getAccess(int action) {
      // 17 = utilization chart
      if (action == 17) {

         // The result depends on the access list entry for the utilization chart key; any other
         // action number is refused.
         AccessControlKey key = new ProjectPlanningChartKey("CapacityChart_UtilizationChart");
         AccessControlList acl = application.getAcl();
         return acl.enabledOrNull(acl.get(key, true));

      } else
         return false;
   }

   @Override
   public boolean getAccess(String action) {
      return true;
   }

   @Override
   public boolean getSpecial(String feature) {
      return false;
   }

   @Override
   public void performChart(int id) {
      if (id == 17) {

         Document parameters = application.createDocument("CapacityChart");
         parameters.setValue("ChartAction", "PerformUtilizationChart");
         parameters.collectionValue("Inputdata").add(employees, true);
         parameters.setValue("WithImage", true);
         parameters.setValue("Start", start);
         parameters.setValue("End", end);
         UtilizationChart chart = new UtilizationChart(application);
         ChartResult result = chart.execute(new DocumentBasedChartParameters(parameters), true);
         if (result.getValid()) {
            application.showView(result.getView(), true);
         } else {
            application.getCurrentView().showMessage(result.getErrorMessage().toString(application));
         }
      }
   }

   @Override
   public void showChartDialogue(View view, int chartID, Application application) {
      // Goes through performChart, which uses this object's own application field.
      performChart(chartID);
   }

   @Override
   public String getAllColumns() {
      // These keys match the fields that fillJob puts into each full row.
      return "['nbr','des','start','end','plt','emp','fix']";
   }

   @Override
   public String getColumns() {
      return ", new COL({dataIndex:'emp',width:100,hidden:false})\n";
   }

   @Override
   public String getNames() {
      // The key "emp" matches the column defined in getColumns and the row field set in fillJob.
      return "emp : '" + Loc.name("Employee").toString(application) + "',\n";
   }

   /**
    * Reads "start" and then "end". If start parses but end is missing or malformed, start is
    * already replaced while end keeps its old value. The new window reaches the job query only on
    * a later create(true).
    */
   @Override
   public void setConfig(String config) {
      super.setConfig(config);
      String startDate = null;
      try {
         startDate = new JSONObject(config).getString("start");
         start = new DateTime(formatter.parse(startDate));

         String endDate = new JSONObject(config).getString("end");
         end = new DateTime(formatter.parse(endDate));

      } catch (JSONException ex) {
      } catch (ParseException ex) {
         application.log(ex);
      }
   }

   /**
    * The "e" entry must be a string that contains a JSON array, because it is read with getString
    * and parsed again. Only jobs with access 3 or more are written. A loaded job with no posted
    * row gets an empty object, so its getString call throws inside saveData, which catches it and
    * skips only that job.
    */
   @Override
   public void save(String data) {
      cachedErrors.clear();
      try {
         JSONObject jObject = new JSONObject(data);
         JSONArray jArray = new JSONArray(jObject.getString("e"));

         for (Job job : sortedJobs.values()) {
            String id = "J_" + job.getId();

            if (job.getDocument().getAccess() >= 3) {
               saveData(job, id, getData(id, jArray));
            }
         }
      } catch (JSONException ex) {
      } catch (Exception ex) {
         application.log(ex);
      }
   }

   /**
    * The begin date is set first. Existing plannings are removed only when the job does not use
    * job plannings and the new end is before the stored end. That comparison must happen before
    * setEndDatePlanning overwrites the stored end. If either date field is disabled, neither date
    * changes.
    */
   private void saveData(Job job, String id, JSONObject jObject) throws Exception {
      try {
         Date start = formatter.parse(jObject.getString("start"));
         Date end = formatter.parse(jObject.getString("end"));

         if (job.getDocument().isEnabled("BeginDatePlanning") && job.getDocument().isEnabled("EndDatePlanning")) {
            job.setBeginDatePlanning(start);

            if (!job.getUseJobPlannings()) {
               ProjectPlannings plannings = job.getProjectPlannings();
               // delete old jobplannings if we have made the duration shorter
               if (plannings != null && end.before(job.getEndDatePlanning())) {
                  plannings.removeAll(application);
               }
            }
            job.setEndDatePlanning(end);
         }
         
         // Runs even when the job itself is not saved afterwards, so parent projects may be
         // widened by a date that fails validation.
         checkProjectDates(job);

         if (job.getDocument().getChangeState() == ChangeState.NeedUpdate) {

            // The job is stored only when validation finds no error-level field. validate runs
            // again after save and replaces this row's messages with those for the stored state.
            if (validate(job)) {
               checkProjectDates(job);
               job.save();
               validate(job);
            }
         }
      } catch (JSONException ex) {
      }
   }
   
   /**
    * Walks up the chain of projects, growing each one to cover the job's planned dates and saving
    * it only when a date moved. For example, a job that begins two days before its project's
    * planned begin moves that begin back two days, leaves the end alone and saves the project, and
    * the parent is then checked the same way.
    */
   private void checkProjectDates(Job job) throws Exception {
      Project project = job.getProject();
         
      while (project != null) {
         boolean save = false;
         if (job.getBeginDatePlanning().before(project.getProjectBeginDatePlanning())) {
            project.setProjectBeginDatePlanning(job.getBeginDatePlanning());
            save = true;
         }
            
         if (job.getEndDatePlanning().after(project.getProjectEndDatePlanning())) {
            project.setProjectEndDatePlanning(job.getEndDatePlanning());
            save = true;
         }
         if (save) 
            project.save();
            
         project = project.getParentProject();
      }
   }

   private JSONObject getData(String id, JSONArray jArray) throws JSONException {
      // Linear search through the posted rows; every row must have an "id", or getString throws
      // and save ends.
      for (int i = 0; i < jArray.length(); i++) {

         JSONObject jObject = jArray.getJSONObject(i);
         if (jObject.getString("id").equals(id)) {
            return jObject;
         }
      }

      return new JSONObject();
   }

   /**
    * Returns true when there is no validity result or its overall level is below 2. Level 1 fields
    * become warnings and level 2 fields become errors, each with the colour from getVisual; fields
    * at other levels get only the text. For example, a single field at level 1 gives one warning
    * entry and true, so the job is still saved.
    */
   private boolean validate(Job job) throws JSONException {
      DocumentValidity validity = job.checkValid();
      if (validity != null) {
         JSONArray jErrors = new JSONArray();
         for (Iterator iterator = validity.invalidFields(); iterator.hasNext();) {
            JSONObject jError = new JSONObject();
            String fieldname = (String) iterator.next();

            if (validity.getValidity(fieldname) == 1) {
               jError.put("type", WARNING); // Warning
               jError.put("color", "#" + Value.toHex(getVisual().getWarningColor()));
            } else if (validity.getValidity(fieldname) == 2) {
               jError.put("type", ERROR); // Error
               jError.put("color", "#" + Value.toHex(getVisual().getErrorColor()));
            }

            jError.put("text", Loc.name(fieldname).toString(application) + ": " + validity.getComment(fieldname, new Language(application.getLanguage())));
            jErrors.put(jError);
         }
         cachedErrors.put("J_" + job.getId(), jErrors);
      }

      return validity == null || validity.getValidity() < 2;
   }
}
