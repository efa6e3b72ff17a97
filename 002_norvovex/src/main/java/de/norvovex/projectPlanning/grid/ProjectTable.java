/*
 * Backs the chart grid of one project document: a keyed row map of the project's jobs and
 * milestones is turned into JSON rows, cached frontend edits and process timings, and edited
 * dates, times and descriptions are written back on save. The row map is shared by create, save,
 * getValues, createZones, performSpecial and performChart, and is rebuilt whenever the held
 * project changes, as in setCalculatedProject and restoreDeletedProjectTimings. Frontend edits
 * collect through cacheChange until a save succeeds or a reload clears them. Option lists, a
 * utilization chart and access checks complete the table.
 */
package de.norvovex.projectPlanning.grid;

import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONException;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.chart.ChartResult;
import com.cyteto.v20.chart.base.DocumentBasedChartParameters;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import de.norvovex.charts.employeeCharts.UtilizationChart;

import de.norvovex.pmkernel.Employee;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityList;
import de.norvovex.pmkernel.EntityType;
import de.norvovex.pmkernel.FlatListConfiguration;
import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.Milestone;
import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.ProjectPlanner;
import de.norvovex.pmkernel.ProjectTiming;
import de.norvovex.pmkernel.document.DocumentBasedEntity;
import de.norvovex.pmkernel.document.ProjectDocument;
import de.norvovex.pmkernel.model.EntityListImpl;
import de.norvovex.projectPlanning.CalculationProtocol;
import de.norvovex.projectPlanning.access.ProjectPlanningChartKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Gantt grid of one project: a row per job and milestone of the project and its subprojects,
 * the timings between their processes, and the planning calculation run on the shown project.
 */
public class ProjectTable extends GanttObject {

   /**
    * The stored project document; access checks use it even while project holds a calculated one.
    */
   private Document document;
   private Long jsonid;
   private Project project;
   /**
    * One-shot text: create sends it and clears it; a failed save sets it to the exception message.
    */
   private String message;
   /**
    * Starts true, so a shortened end removes planned times unless the frontend answered "no".
    */
   private boolean forceTimeCheck = true;
   /**
    * Row key to entity, the key being "J_" or "M_" plus the entity id; the linked map keeps the
    * order of project.flatten, which is the row order sent to the client.
    */
   private Map<String, Entity> rows = new LinkedHashMap<String, Entity>();
   /**
    * Row key to a map of field to value for edits the frontend reported but has not saved; create
    * sends them back as "ediff" so a redraw keeps them.
    */
   private Map<String, Map<String, String>> cachedChanges = new HashMap<String, Map<String, String>>();

   /**
    * The rows are built at once from a project wrapping the document, so create can be called
    * right after construction.
    */
   public ProjectTable( Document document, Long jsonid ) {
      super( document, "projectile.projectTable." );
      this.document = document;
      this.jsonid = jsonid;
      this.project = new ProjectDocument( document );
      addEntities();
   }

   /**
    * Shows a project calculated in the background instead of the stored one.
    */
   public void setCalculatedProject( Project project ) {
      // Rows hold entities of the old project; without the clear, rows missing from the new
      // project would stay.
      this.project = project;
      rows.clear();
      addEntities();
   }

   /**
    * A message sent with the next answer to the frontend.
    */
   public void setMessage( String message ) {
      this.message = message;
   }

   /**
    * The frontend's answer whether planned times outside the new dates are checked on save.
    */
   public void setForceTimeCheck( String answer ) {
      // Any answer other than exactly "no", including null, keeps the check on; for example "No"
      // still counts as yes.
      forceTimeCheck = answer == null || !answer.equals( "no" );
   }

   private void addEntities() {
      // The filter asks flatten for jobs, milestones and projects with deadlines and projects
      // excluded; the loop below keeps only jobs and milestones in any case.
      FlatListConfiguration fc = new FlatListConfiguration();
      fc.addJobs();
      fc.addMilestones();
      fc.setIncludeDeadlines( false );
      fc.addProjects();
      fc.setIncludeProjects( false );
      for ( Object o : project.flatten( fc ) ) {
         Entity entity = (Entity) o;
         if ( entity.getEntityType() == EntityType.JOB ) {
            // The prefixes keep a job and a milestone with equal ids from overwriting each other;
            // an entity met twice replaces its entry at the same position.
            rows.put( "J_" + entity.getId(), entity );
         } else if ( entity.getEntityType() == EntityType.MILESTONE ) {
            rows.put( "M_" + entity.getId(), entity );
         }
      }
   }

   @Override
   public String getStart() {
      Date start = project.getProjectBeginDatePlanning();
      // Without a planned begin the chart starts at the current date; getEnd does the same, so a
      // project with neither date has both ends on the current date.
      return formatter.format( start == null ? new Date() : start );
   }

   @Override
   public String getEnd() {
      Date end = project.getProjectEndDatePlanning();
      return formatter.format( end == null ? new Date() : end );
   }

   @Override
   public JSONObject create( boolean reload ) {
      // A reload drops unsaved edits and rereads the rows from the project held now, which may be
      // a calculated one.
      if ( reload ) {
         cachedChanges.clear();
         rows.clear();
         addEntities();
      }
      JSONObject jObject = new JSONObject();
      JSONArray jArray = new JSONArray();
      JSONArray jArrayDiff = new JSONArray();
      JSONArray jTimings = new JSONArray();
      // Timing keys already sent; two jobs of the same process would otherwise emit that process's
      // outgoing timings twice.
      List<String> seen = new ArrayList<String>();
      for ( Map.Entry<String, Entity> row : rows.entrySet() ) {
         jArray.put( fill( row.getKey(), row.getValue() ) );
         // Every row gets a diff object, holding only its id when nothing is cached for it.
         JSONObject diff = new JSONObject();
         diff.put( "id", row.getKey() );
         Map<String, String> changes = cachedChanges.get( row.getKey() );
         if ( changes != null ) {
            for ( Map.Entry<String, String> change : changes.entrySet() ) {
               diff.put( change.getKey(), change.getValue() );
            }
         }
         jArrayDiff.put( diff );
         // Only jobs with a process add timings; milestones and jobs without a process add none.
         if ( row.getValue().getEntityType() == EntityType.JOB && ( (Job) row.getValue() ).getProcess() != null ) {
            EntityList<ProjectTiming> timings = ( (Job) row.getValue() ).getProcess().getOutgoingTimings( null );
            for ( int i = 0; i < timings.size(); i++ ) {
               ProjectTiming timing = timings.getEntity( i );
               // For example a timing from process 5 to process 9 gets the key "5>9".
               String key = timing.getSource().getId() + ">" + timing.getTarget().getId();
               if ( !seen.contains( key ) ) {
                  seen.add( key );
                  JSONObject jTiming = new JSONObject();
                  jTiming.put( "from", timing.getSource().getId() );
                  jTiming.put( "to", timing.getTarget().getId() );
                  jTiming.put( "type", timing.getProjectOrder() );
                  jTiming.put( "min", new Integer( timing.getMinTime() ) );
                  jTimings.put( jTiming );
               }
            }
         }
      }
      jObject.put( "e", jArray );
      jObject.put( "ediff", jArrayDiff );
      jObject.put( "t", jTimings );
      // Clearing the message after sending keeps the next create from repeating it.
      if ( message != null ) {
         jObject.put( "message", message );
         message = null;
      }
      return jObject;
   }

   /**
    * Both row kinds carry an id, an empty children array and the expanded flag; a milestone sends
    * its single date as both start and end.
    */
   private JSONObject fill( String id, Entity entity ) {
      JSONObject jObject = new JSONObject();
      jObject.put( "id", id );
      jObject.put( "children", new JSONArray() );
      jObject.put( "expanded", Boolean.TRUE );
      if ( entity.getEntityType() == EntityType.JOB ) {
         Job job = (Job) entity;
         jObject.put( "type", "job" );
         jObject.put( "nbr", job.getNumber() );
         jObject.put( "des", job.getDescription() );
         jObject.put( "start", format( job.getBeginDatePlanning() ) );
         jObject.put( "end", format( job.getEndDatePlanning() ) );
         // The estimated time goes out as text, for example 7.5 as "7.5"; save reads it back with
         // getDouble.
         jObject.put( "plt", job.getEstimatedTime() + "" );
         // A missing employee or process becomes an empty string, so every job row carries all
         // keys.
         jObject.put( "emp", job.getEmployee() == null ? "" : job.getEmployee().getCaption( false ) );
         jObject.put( "fix", job.getFixed() );
         jObject.put( "process", job.getProcess() == null ? "" : job.getProcess().getId() );
      } else {
         Milestone milestone = (Milestone) entity;
         jObject.put( "type", "milestone" );
         jObject.put( "nbr", milestone.getNumber() );
         jObject.put( "des", milestone.getDescription() );
         jObject.put( "start", format( milestone.getDate() ) );
         jObject.put( "end", format( milestone.getDate() ) );
         jObject.put( "fix", milestone.getFixed() );
      }
      return jObject;
   }

   private String format( Date date ) {
      // A missing date becomes "", which save skips for start and end.
      return date == null ? "" : formatter.format( date );
   }

   @Override
   public JSONArray createZones( String start, String end ) {
      // Collects the jobs and each distinct employee of them, in row order.
      List<Employee> employees = new ArrayList<Employee>();
      EntityList<Entity> jobs = new EntityListImpl<Entity>();
      for ( Entity entity : rows.values() ) {
         if ( entity.getEntityType() == EntityType.JOB ) {
            jobs.add( entity );
            Employee employee = ( (Job) entity ).getEmployee();
            if ( employee != null && !employees.contains( employee ) ) {
               employees.add( employee );
            }
         }
      }
      try {
         // start and end come from the client in the formatter's pattern; a parse error or a
         // failure while filling is logged and yields an empty array.
         return fillObjectZone( jobs, employees, formatter.parse( start ), formatter.parse( end ) );
      } catch ( Exception ex ) {
         application.log( ex );
      }
      return new JSONArray();
   }

   @Override
   public void cacheChange( String data ) {
      try {
         // Data that raises a JSONException is dropped by the empty catch without a message.
         JSONObject jData = new JSONObject( data );
         String id = jData.getString( "id" );
         // A row's change map is created on its first report even when the message lacks field or
         // value.
         if ( !cachedChanges.containsKey( id ) ) {
            cachedChanges.put( id, new HashMap<String, String>() );
         }
         if ( jData.has( "field" ) && jData.has( "value" ) ) {
            // A later value for the same field replaces the earlier one.
            cachedChanges.get( id ).put( jData.getString( "field" ), jData.getString( "value" ) );
         }
      } catch ( JSONException ex ) {
      }
   }

   /**
    * Takes over the rows the frontend sends ("e": the rows as JSON text) into the jobs and
    * milestones and saves those that changed.
    */
   @Override
   public void save( String data ) {
      try {
         // The "e" value is itself JSON text, so it is parsed a second time into the row array.
         JSONArray jArray = new JSONArray( new JSONObject( data ).getString( "e" ) );
         for ( int i = 0; i < jArray.length(); i++ ) {
            JSONObject jRow = jArray.getJSONObject( i );
            Entity entity = rows.get( jRow.getString( "id" ) );
            // Ids not in the current rows, for example rows from before a rebuild, are skipped.
            if ( entity == null ) {
               continue;
            }
            if ( entity.getEntityType() == EntityType.JOB ) {
               Job job = (Job) entity;
               // Jobs whose document access level is below 3 are left untouched, the same
               // threshold getAccess applies to the project document.
               if ( job.getDocument().getAccess() < 3 ) {
                  continue;
               }
               // An empty string keeps the current date, matching the "" that fill sends for a
               // missing date.
               if ( jRow.has( "start" ) && jRow.getString( "start" ).length() > 0 ) {
                  job.setBeginDatePlanning( formatter.parse( jRow.getString( "start" ) ) );
               }
               if ( jRow.has( "end" ) && jRow.getString( "end" ).length() > 0 ) {
                  Date end = formatter.parse( jRow.getString( "end" ) );
                  // planned times after a shortened end go, unless the user chose to keep them
                  if ( forceTimeCheck && job.getEndDatePlanning() != null && end.before( job.getEndDatePlanning() )
                        && job.getProjectPlannings() != null ) {
                     // Comparing with the old end requires this to run before setEndDatePlanning;
                     // an end moved later or left equal keeps the plannings.
                     job.getProjectPlannings().removeAll( application );
                  }
                  job.setEndDatePlanning( end );
               }
               if ( jRow.has( "plt" ) ) {
                  // A non-numeric value throws here and ends the whole loop.
                  job.setEstimatedTime( jRow.getDouble( "plt" ) );
               }
               if ( jRow.has( "des" ) && getJobDescriptionEditable() ) {
                  job.setDescription( jRow.getString( "des" ) );
               }
               // Every job row that passes the access check is saved here.
               job.save();
            } else {
               Milestone milestone = (Milestone) entity;
               // Milestones take only start, since fill sends the same date for start and end;
               // there is no access check, and without a start the milestone is not saved.
               if ( jRow.has( "start" ) && jRow.getString( "start" ).length() > 0 ) {
                  milestone.setDate( formatter.parse( jRow.getString( "start" ) ) );
                  milestone.save();
               }
            }
         }
         // Reached only when all rows went through; on an error earlier rows stay saved, later
         // ones are not, the cached edits remain and the exception text becomes the next message.
         cachedChanges.clear();
      } catch ( Exception ex ) {
         application.log( ex );
         message = ex.getMessage();
      }
   }

   /**
    * Runs the planning calculation with the default strategy on the shown project from its begin
    * (forward) or its end (backward); the result is shown and saved with the next save.
    */
   public void calculateProjectTable( String data, boolean forward ) {
      // Forward planning starts at the planned begin, backward at the planned end; a missing date
      // falls back to now.
      Date start = forward ? project.getProjectBeginDatePlanning() : project.getProjectEndDatePlanning();
      if ( start == null ) {
         start = new Date();
      }
      CalculationProtocol protocol = new CalculationProtocol( new com.cyteto.v20.log.MemoryLog( application ) );
      // Calculates on the project object held here; the working day length comes from
      // getWorkingDayHours with the calendar choice of getUseStandardCalendar.
      ProjectPlanner.calulateImpl( application, project, null,
            true, false, true, false, start, forward, getWorkingDayHours( getUseStandardCalendar() ).doubleValue(), protocol );
   }

   /**
    * Gives back the timings removed in the grid ("yes"), else drops them for good.
    */
   public void restoreDeletedProjectTimings( String answer ) {
      if ( "yes".equals( answer ) ) {
         // A fresh wrapper rereads the stored document, dropping in-memory changes of the current
         // project; any other answer keeps the current project object.
         project = new ProjectDocument( document );
      }
      // Rows are rebuilt in both cases so they reference entities of the project now held.
      rows.clear();
      addEntities();
   }

   /**
    * "fixAll" fixes all jobs of the project, "unfixAll" releases them.
    */
   public void performSpecial( String feature ) {
      // Unknown features, and users below access level 3 on the project document, change nothing.
      if ( !getSpecial( feature ) ) {
         return;
      }
      for ( Entity entity : rows.values() ) {
         // Only jobs whose own document access is at least 3 are touched; the flag is set on the
         // entity and not saved here.
         if ( entity.getEntityType() == EntityType.JOB && ( (Job) entity ).getDocument().getAccess() >= 3 ) {
            ( (Job) entity ).setFixed( feature.equals( "fixAll" ) );
         }
      }
   }

   /**
    * The active employees as options {id, text}; data may hold a text the names start with.
    */
   public JSONArray fillEmployees( String data ) {
      return fillDocuments( "Employee", data );
   }

   public JSONArray fillUnits( String data ) {
      return fillDocuments( "Unit", data );
   }

   public JSONArray fillOccupations( String data ) {
      return fillDocuments( "Occupation", data );
   }

   private JSONArray fillDocuments( String type, String data ) {
      JSONArray result = new JSONArray();
      // A trimmed, lower-cased prefix; for example " de" matches "Design team", and null or blank
      // data matches every document.
      String filter = data == null ? "" : data.trim().toLowerCase();
      try {
         Query query = Query.create( false, type );
         // Only employees are limited to active ones; units and occupations come unfiltered.
         if ( type.equals( "Employee" ) ) {
            query.add( "Active", "=", new Value( true ) );
         }
         CollectionDocument documents = application.performQuery( query );
         for ( Document d : documents ) {
            String text = d.toString();
            if ( filter.length() == 0 || text.toLowerCase().startsWith( filter ) ) {
               JSONObject option = new JSONObject();
               // The option id is the document link as text, and the text is the document's
               // toString.
               option.put( "id", d.createDocumentLink().toString() );
               option.put( "text", text );
               result.put( option );
            }
         }
      } catch ( Exception ex ) {
         // A failing query is logged, and the options collected up to then are returned.
         application.log( ex );
      }
      return result;
   }

   public JSONArray fillPriority() {
      return fillCollection( "Job", "Priority" );
   }

   public JSONArray fillProbability() {
      return fillCollection( "Project", "Probability" );
   }

   public JSONArray fillMilestoneCategory() {
      return fillCollection( "Milestone", "MilestoneCategory" );
   }

   /**
    * The values of the collection the field of the document type takes its values from.
    */
   private JSONArray fillCollection( String type, String field ) {
      JSONArray result = new JSONArray();
      DocumentTemplate template = application.getTemplate( type );
      DocumentField documentField = template == null ? null : template.getField( field );
      // The field's "Collection" property names the value collection; a missing template, field or
      // property gives an empty list.
      Value collection = documentField == null ? null : documentField.getPropertiesMap().get( "Collection" );
      if ( collection == null ) {
         return result;
      }
      ValueList values = application.getCollectionManager().getCollection( collection.stringValue() );
      if ( values != null ) {
         for ( Value value : values ) {
            JSONObject option = new JSONObject();
            option.put( "id", value.stringValue() );
            // Captions are looked up under "Value." plus the field name, for example
            // "Value.Priority" for priority options.
            option.put( "text", application.getCaption( "Value." + field, value.stringValue() ) );
            result.put( option );
         }
      }
      return result;
   }

   /**
    * The current values of the row data names ({"id": ...}).
    */
   public JSONObject getValues( String data ) {
      try {
         // Unknown ids and unparsable data both give an empty object.
         String id = new JSONObject( data ).getString( "id" );
         Entity entity = rows.get( id );
         if ( entity != null ) {
            return fill( id, entity );
         }
      } catch ( JSONException ex ) {
      }
      return new JSONObject();
   }

   /**
    * Chart 17 is the utilization of the employees of the project's jobs over the project's span;
    * the grid offers no other chart.
    */
   @Override
   public void performChart( int chartID ) {
      // Any other chart id, or 17 without the right, ends with a not-available message.
      if ( chartID != 17 || !getAccess( chartID ) ) {
         application.getCurrentView().showMessage( Phrase.notAvailable( Loc.name( "Chart" ) ).toString( application ) );
         return;
      }
      Document parameters = application.createDocument( "CapacityChart" );
      parameters.setValue( "ChartAction", "PerformUtilizationChart" );
      for ( Entity entity : rows.values() ) {
         if ( entity.getEntityType() == EntityType.JOB && ( (Job) entity ).getEmployee() != null ) {
            // Each employee goes in as a link to its document, so employees must be document
            // based; the contains check keeps each one once in Inputdata.
            Value employee = new Value( ( (DocumentBasedEntity) ( (Job) entity ).getEmployee() ).getDocument().createDocumentLink() );
            if ( !parameters.collectionValue( "Inputdata" ).contains( employee ) ) {
               parameters.collectionValue( "Inputdata" ).add( employee );
            }
         }
      }
      parameters.setValue( "WithImage", true );
      // The chart spans the project's planned begin to its planned end.
      parameters.setValue( "Start", new DateTime( project.getProjectBeginDatePlanning() ) );
      parameters.setValue( "End", new DateTime( project.getProjectEndDatePlanning() ) );
      ChartResult result = new UtilizationChart( application ).execute( new DocumentBasedChartParameters( parameters ), true );
      if ( result.getValid() ) {
         application.showView( result.getView(), true );
      } else {
         application.getCurrentView().showMessage( result.getErrorMessage().toString( application ) );
      }
   }

   @Override
   public void showChartDialogue( View view, int chartID, Application application ) {
      // The view and application arguments are not used; the chart runs directly.
      performChart( chartID );
   }

   @Override
   public String getAllColumns() {
      // The data keys the grid knows; they match keys fill writes for jobs, without id, type and
      // process.
      return "['nbr','des','start','end','plt','emp','fix']";
   }

   @Override
   public String getColumns() {
      // Text spliced into the client's column list, adding only the employee column, 100 wide and
      // shown.
      return ", new COL({dataIndex:'emp',width:100,hidden:false})\n";
   }

   @Override
   public String getNames() {
      // The employee header is localized here; the trailing comma and newline let it join other
      // entries.
      return "emp : '" + Loc.name( "Employee" ).toString( application ) + "',\n";
   }

   @Override
   public boolean show() {
      return true;
   }

   @Override
   public boolean allowCreationOf( String grid ) {
      // Creating rows needs access level 3 or more on the project document, the same test as
      // getAccess for grids.
      return document.getAccess() >= 3;
   }

   /**
    * 17 (utilization chart) needs the right to that chart.
    */
   @Override
   public boolean getAccess( int action ) {
      if ( action == 17 ) {
         AccessControlList acl = application.getAcl();
         // The right is looked up by the key "CapacityChart_UtilizationChart", matching the
         // "CapacityChart" parameters performChart builds.
         return acl.enabledOrNull( acl.get( new ProjectPlanningChartKey( "CapacityChart_UtilizationChart" ), true ) );
      }
      // Every other action id is refused.
      return false;
   }

   @Override
   public boolean getAccess( String grid ) {
      return document.getAccess() >= 3;
   }

   @Override
   public boolean getSpecial( String feature ) {
      // Only the two fix features exist, and both need access level 3 on the project document.
      return ( "fixAll".equals( feature ) || "unfixAll".equals( feature ) ) && document.getAccess() >= 3;
   }

}
