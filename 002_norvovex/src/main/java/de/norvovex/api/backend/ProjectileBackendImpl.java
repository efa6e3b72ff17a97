package de.norvovex.api.backend;
import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.bsm.api.rest.StatusCode;
import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessManager;
import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.bean.DocumentBeanAccess;
import com.cyteto.v20.bean.converter.JsonDateTimeConverter;
import com.cyteto.v20.common.Comparator;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.link.Links;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.time.PureDate;
import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.hr.Employee;
import de.norvovex.api.hr.EmployeeBean;
import de.norvovex.api.hr.EmployeeFilter;
import de.norvovex.api.project.Job;
import de.norvovex.api.project.JobBean;
import de.norvovex.api.project.JobFilter;
import de.norvovex.api.project.ProjectBean;
import de.norvovex.api.project.ProjectFilter;
import de.norvovex.api.tracking.TimeBit;
import de.norvovex.api.tracking.TimeBitBean;
import de.norvovex.api.tracking.TimeBitFilter;
import de.norvovex.api.tracking.Todo;
import de.norvovex.api.tracking.TodoBean;
import de.norvovex.api.tracking.TodoFilter;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;
import de.norvovex.tracking_2.DependentTimePeriod;
import de.norvovex.tracking_2.TTType;
import de.norvovex.tracking_2.TimeTrackerBase;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ProjectileBackendImpl implements ProjectileBackend {

   private Projectile projectile;


   public ProjectileBackendImpl(Projectile projectile) {
      this.projectile = projectile;
   }


   @Override
   public Reply<Employee> listEmployees(EmployeeFilter filter, List<String> bsmExtraFields) {

      Application application = projectile.getApplication();

      // The reply is sized with the filter's maximum entry count, so more matches than that may
      // not all be returned.
      Reply<Employee> result = new Reply<>(Employee.class, filter.getMaxEntryCount());

      // A user id filter takes precedence over the name and active filters. It yields at most one
      // employee, the one remapped from the directory user. An empty list is returned when the
      // user has no employee document.
      if (filter.getUserId() != null) {
         AccessManager accessManager = application.getAccessManager();

         DirectoryService directoryService =
                  (DirectoryService) application.getComponentOfType(DirectoryService.class);

         Integer userId = filter.getUserId().intValue();
         User user = accessManager.getUserById(application.getClientId(), userId);
         if (user == null) {
            return new EntityReply<>(Reply.notFound("User: " + userId));
         }
         Document document = directoryService.remapUser(user);

         if (document != null) {
            EmployeeBean employee = new EmployeeBean();
            DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
            employee.fromDocument(document, bsmExtraFields, accessControl);
            result.add(employee);
         }
         return result;
      }
      else {
         Query query = Query.create(true, "Employee");

         if (filter.getActiveOnly()) {
            query.add(Query.exp("Active", Comparator.Type.Equal, new Value(true)));
         }

         if (J.notEmpty(filter.getLastName())) {
            query.add(Query.exp("Name", Comparator.Type.ContainsText, new Value(filter.getLastName())));
         }

         if (J.notEmpty(filter.getFirstName())) {
            query.add(Query.exp("FirstName", Comparator.Type.ContainsText, new Value(filter.getFirstName())));
         }

         for (Document document : application.perform(query)) {

            EmployeeBean employee = new EmployeeBean();
            DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
            employee.fromDocument(document, bsmExtraFields, accessControl);

            result.add(employee);
         }

         return result;
      }
   }


   @Override
   public EntityReply<Employee> createEmployee(Employee entity) {
      return createAndSave("Employee", entity, Employee.class, new EmployeeBean(), new EmployeeBean(), true);
   }


   @Override
   public EntityReply<Employee> updateEmployee(String id, Employee entity) {
      return updateAndSave("Employee", id, entity, Employee.class, new EmployeeBean(), new EmployeeBean());
   }


   @Override
   public Reply<?> deleteEmployee(String id) {
      return delete("Employee", id);
   }


   @Override
   public Reply<Job> listJobs(JobFilter filter, List<String> bsmExtraFields) {
      Reply<Job> result = new Reply<>(Job.class, filter.getMaxEntryCount());

      Query query = Query.create(true, "Job");

      // "Show mine" takes precedence: the employee id in the filter is ignored when it is set.
      if (filter.getShowMine()) {
         query.add(Query.exp("Employee", Comparator.Type.Equal, new Value(projectile.getUser())));
      }
      else {
         if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp("Employee", Comparator.Type.Equal, new Value(new DocumentLink("Default",
                     "Employee", new Value(filter.getEmployeeId())))));
         }
      }

      if (filter.getActiveJobs()) {
         // An active job has an empty "Closed" value. The project must also be active, which is
         // checked per document below.
         query.add(Query.exp("Closed", Comparator.Type.Equal, new Value("")));
      }

      // The parent project is loaded only when the active filter or customer extra fields need it,
      // which saves a link lookup per job otherwise.
      boolean loadCustomer =
               bsmExtraFields != null
                        && (bsmExtraFields.contains("customer") || bsmExtraFields
                                 .contains("customer_caption"));

      boolean needProject = filter.getActiveJobs() || loadCustomer;

      Application application = projectile.getApplication();
      for (Document document : application.perform(query)) {

         Document projectDocument = null;

         if (needProject) {
            // A failed link lookup leaves projectDocument null. With the active filter set,
            // Project.isActive then decides whether a job without a project is kept.
            try {
               projectDocument = document.followLink("Project", false, false, false);
            }
            catch (Exception e) {}
         }

         if (filter.getActiveJobs()) {
            if (!Project.isActive(projectDocument)) {
               continue;
            }
         }

         JobBean job = new JobBean();
         DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
         job.fromDocument(document, bsmExtraFields, accessControl);

         if (loadCustomer && projectDocument != null) {
            loadCustomerForJob(job, projectDocument);
         }

         result.add(job);
      }

      return result;
   }

   private void loadCustomerForJob(
            Job job,
            Document projectDocument) {
      Map<String, Object> extra = job.getBsmExtraFields();
      // The customer fields are added only when the project links a customer; otherwise they stay
      // absent instead of null.
      DocumentLink customerLink = projectDocument.documentLinkValue("Customer");
      if (customerLink != null) {
         extra.put("customer", customerLink.getKey(0));
         extra.put("customer_caption", projectile.getApplication()
                  .getCaption(customerLink, false));
      }
   }


   @Override
   public EntityReply<de.norvovex.api.project.Project> getProject(String projectId, List<String> bsmExtraFields) {
      return read("Project", projectId, new ProjectBean(), de.norvovex.api.project.Project.class, bsmExtraFields);
   }


   @Override
   public Reply<?> deleteProject(String id) {
      return delete("Project", id);
   }


   @Override
   public Reply<de.norvovex.api.project.Project> listProjects(ProjectFilter filter, List<String> bsmExtraFields) {

      Reply<de.norvovex.api.project.Project> result =
               new Reply<>(de.norvovex.api.project.Project.class, filter.getMaxEntryCount());

      Query query = Query.create(true, "Project");

      if (filter.getShowMine()) {
         query.add(Query.exp("ProjectTeam", Comparator.Type.ContainsElement, new Value(projectile.getUser())));
      }
      else {
         if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp("ProjectTeam", Comparator.Type.ContainsElement,
                     new Value(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())))));
         }
      }

      Application application = projectile.getApplication();
      for (Document document : application.perform(query)) {
         // If the activity check throws, the project is kept in the list rather than dropped.
         if (filter.getActiveProjects()) {
            try {
               if (!Project.isActive(document)) {
                  continue;
               }
            }
            catch (Exception ex) {
               // do nothing
            }
         }

         ProjectBean project = new ProjectBean();
         DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
         project.fromDocument(document, bsmExtraFields, accessControl);

         result.add(project);
      }

      return result;
   }


   @Override
   public void destroy() {
      // Destroying the backend logs the whole application session out; the backend is not usable
      // afterwards.
      projectile.getApplication().logout();
   }


   @Override
   public EntityReply<de.norvovex.api.project.Project> createProject(de.norvovex.api.project.Project project) {
      return createAndSave("Project", project, de.norvovex.api.project.Project.class,
               new ProjectBean(), new ProjectBean(), true);
   }


   @Override
   public EntityReply<de.norvovex.api.project.Project> updateProject(
            String id,
            de.norvovex.api.project.Project project) {
      return updateAndSave("Project", id, project, de.norvovex.api.project.Project.class,
               new ProjectBean(), new ProjectBean());
   }


   @Override
   public EntityReply<Employee> getEmployee(String id, List<String> bsmExtraFields) {
      return read("Employee", id, new EmployeeBean(), Employee.class, bsmExtraFields);
   }


   @Override
   public EntityReply<Job> createJob(Job entity) {
      Application application = projectile.getApplication();
      try {
         JobBean bean1 = new JobBean();
         JobBean bean2 = new JobBean();

         Document document =
                  createAndCopy(application, "Default", "Job", entity, Job.class, bean1, true, null, null);

         // The "Process" value filled in by createAndCopy is marked unchanged so that the save
         // below does not write it as an edit to the new job.
         document.getValue("Process").setUnchanged();

         return save(application, document, entity, Job.class, bean1, bean2);
      }
      catch (Exception ex) {
         return new EntityReply<Job>(ex, application);
      }
   }


   @Override
   public EntityReply<Job> getJob(String id, List<String> bsmExtraFields) {
      EntityReply<Job> reply = read("Job", id, new JobBean(), Job.class, bsmExtraFields);

      // Customer fields are an extra read of the project. Any failure there still returns the
      // plain job reply.
      if (bsmExtraFields != null
               && (bsmExtraFields.contains("customer") || bsmExtraFields
                        .contains("customer_caption"))) {

         if (reply.size() > 0) {

            Job job = reply.get(0);
            if (job.getProject() != null) {
               DocumentLink projectLink =
                        new DocumentLink("Default", "Project", new Value(job.getProject()));
               Application application = projectile.getApplication();
               try {
                  Document projectDocument = application.getDocument(projectLink);
                  loadCustomerForJob(job, projectDocument);
               }
               catch (Exception e) {
                  // just leave the reply intact
               }
            }
         }
      }

      return reply;
   }


   @Override
   public EntityReply<Job> updateJob(String id, Job entity) {
      return updateAndSave("Job", id, entity, Job.class, new JobBean(), new JobBean());
   }


   @Override
   public Reply<?> deleteJob(String id) {
      return delete("Job", id);
   }


   @Override
   public Reply<Todo> listTodos(TodoFilter filter, List<String> bsmExtraFields) {

      Application application = projectile.getApplication();

      TimeTrackerBaseHelper<?> helper =
               getTimeTracker(application, filter.getShowMine(), filter.getEmployeeId(), filter.getDate(),
                        filter.getDate(), 1);
      if (helper.exception != null) {
         return new Reply<Todo>(helper.exception, application);
      }
      if (helper.reply != null) {
         return new Reply<Todo>(helper.reply);
      }

      Reply<Todo> result = new Reply<Todo>(Todo.class, filter.getMaxEntryCount());

      TimeTrackerBase base = helper.base;

      PureDate date = new PureDate(base.getDate(0));

      for (Document jobDocument : base.getJobsForEmployee()) {

         TodoBean todo = createTodo(jobDocument, base, date);

         if (filter.getShowRunning()) {
            if (!todo.getRunning()) {
               continue;
            }
         }

         result.add(todo);
      }

      return result;
   }


   private String createTodoId(
            PureDate date,
            Document jobDocument) {
      return date + "_" + jobDocument.stringValue("Job");
   }


   private void parseTodoId(
            String id,
            Todo todo) {
      JsonDateTimeConverter converter = new JsonDateTimeConverter(false);
      // Everything before the first underscore is parsed as the date with a JSON date converter.
      // The rest, which may itself contain underscores, becomes the job key.
      todo.setDate(converter.convert(PureDate.class, J.beforeFirst(id, "_")));

      id = J.afterFirst(id, "_");

      todo.setJob(id);
   }


   @Override
   public Reply<Todo> updateTodo(
            String id,
            Todo todo) {

      Application application = projectile.getApplication();

      parseTodoId(id, todo);

      boolean needSave = false;

      // Updates always use the current user's time tracker for a single day, whatever employee
      // owns the job.
      TimeTrackerBaseHelper<?> helper =
               getTimeTracker(application, true, null, todo.getDate(), todo.getDate(), 1);

      Boolean running = todo.getRunning();
      Double completion = todo.getCompletion();
      Double remainingTime = todo.getRemainingTime();
      Boolean closed = todo.getClosed();

      Todo oldTodo = getTodo(id, todo.getJob(), null, application, helper.base).getEntity();

      // The helper's error or reply is checked only in this branch. Completion, remaining-time and
      // closed updates go straight on to helper.base, which is null when the helper carries an
      // error.
      if (running != null && running != oldTodo.getRunning()) {
         if (helper.exception != null) {
            return new EntityReply<Todo>(helper.exception, application);
         }
         if (helper.reply != null) {
            return new EntityReply<Todo>(helper.reply);
         }

         if (running) {
            helper.base.start(0, TTType.JOB, oldTodo.getJob(), application.now(), null);
         }
         else {
            helper.base.stop(TTType.JOB, oldTodo.getJob(), application.now());
         }
         needSave = true;
      }

      // Completion and remaining time are coupled: the first one set may recompute the other.
      // After one has been set, the flag turns false so that the second value sent in the same
      // request is kept as given rather than overwritten.
      boolean calculateTheOther = true;
      if (completion != null && !J.equal(completion, oldTodo.getCompletion())) {
         int jobIndex = helper.base.getJobIndex(oldTodo.getJob());
         helper.base.setJobState(jobIndex, new Value(completion.doubleValue()), calculateTheOther);
         calculateTheOther = false;
         needSave = true;
      }

      if (remainingTime != null
               && !J.equal(remainingTime, oldTodo.getRemainingTime())) {
         int jobIndex = helper.base.getJobIndex(oldTodo.getJob());
         // Remaining time under 0.01 hours counts as zero and is rejected. The job must be closed
         // instead, so the message names the job by its linked document caption, or by its process
         // number when no document is linked.
         if (remainingTime < 0.01) {

            Document job = helper.base.getJob(jobIndex);
            String jobName;
            if (job.hasValue("JobDocument") && !job.getValue("JobDocument").isNull()) {
               jobName = application.getCaption(job.documentLinkValue("JobDocument"), false);
            }
            else {
               jobName = job.getValue("ProcessNumber").toString();
            }

            return new EntityReply<Todo>(
                     StatusCode.VALIDITY_ERROR,
                     new LocalizedString("TimeTracker",
                              "Forecasting 0h remaining time not allowed. Please close $0 $1 instead",
                              Loc.name("Job"), jobName).toString(application));
         }
         helper.base.setJobTimeToCompletion(jobIndex, new Value(remainingTime.doubleValue()),
                  calculateTheOther);
         calculateTheOther = false;
         needSave = true;
      }

      // Closing a job stamps today's local date into "Closed" and sets its state to 100. It then
      // also sets the tracker's job state to 100 with no recalculation of remaining time. A
      // failure of the job's own save is ignored, and the tracker save below still runs.
      if (closed != null && oldTodo.getClosed() != closed) {
         int jobIndex = helper.base.getJobIndex(oldTodo.getJob());
         Document job = helper.base.getJob(jobIndex);

         job.setValue("Closed", new Value(application.getLocalTime().today()));
         job.setValue("State", new Value(100.0));
         try {
            job.save(true);
         }
         catch (Exception e) {
         }
         helper.base.setJobState(job.stringValue("Job"), new Value(100.0), false);

         needSave = true;
      }

      try {
         if (needSave) {
            if (!helper.base.saveAndCheck()) {
               return createTimeTrackerLogReply(helper.base);
            }
         }
      }
      catch (Exception e) {
         return new EntityReply<Todo>(e, application);
      }

      return getTodo(id, todo.getJob(), null, application, helper.base);
   }


   @Override
   public EntityReply<Todo> getTodo(
            String id,
            List<String> bsmExtraFields) {

      Application application = projectile.getApplication();

      TodoBean todo = new TodoBean();

      parseTodoId(id, todo);

      Document jobDocument;
      try {
         jobDocument =
                  application.load(new DocumentLink("Default", "Job", new Value(todo.getJob())));
      }
      catch (DataNotFoundException ex) {
         return new EntityReply<Todo>(ex, application);
      }

      String employeeId;
      try {
         employeeId =
                  Links.getFirstKey(application, jobDocument.documentLinkValue("Employee"));
      }
      catch (DataNotFoundException ex) {
         return new EntityReply<Todo>(ex, application);
      }

      TimeTrackerBaseHelper<?> helper =
               getTimeTracker(application, false, employeeId, todo.getDate(), todo.getDate(), 1);
      if (helper.exception != null) {
         return new EntityReply<Todo>(helper.exception, application);
      }
      if (helper.reply != null) {
         return new EntityReply<Todo>(helper.reply);
      }

      return getTodo(id, todo.getJob(), bsmExtraFields, application, helper.base);
   }


   private EntityReply<Todo> getTodo(
            String id,
            String jobId,
            List<String> bsmExtraFields,
            Application application,
            TimeTrackerBase base) {
      PureDate date = new PureDate(base.getDate(0));

      for (Document currentDocument : base.getJobsForEmployee()) {

         if (currentDocument.stringValue("Job").equals(jobId)) {
            TodoBean todo = createTodo(currentDocument, base, date);

            return new EntityReply<Todo>(Todo.class, todo);
         }
      }

      return new EntityReply<Todo>(Reply.notFound(Phrase.notFound(id)
               .toString(application)));
   }


   private TodoBean createTodo(
            Document jobDocument,
            TimeTrackerBase base,
            PureDate date) {
      Application application = jobDocument.getApplication();

      TodoBean todo = new TodoBean();
      todo.setId(createTodoId(date, jobDocument));
      todo.setDate(date);
      todo.setJob(jobDocument.stringValue("Job"));
      boolean isRunning = base.isRunning(TTType.JOB, todo.getJob());
      todo.setRunning(isRunning);
      // A job counts as closed whenever its "Closed" value is set, whatever date it holds.
      todo.setClosed(!jobDocument.get("Closed").isNull());
      int jobIndex = base.getJobIndex(todo.getJob());
      todo.setCompletion(base.getJobState(jobIndex).doubleValue());
      todo.setRemainingTime(base.getJobTimeToCompletion(jobIndex).doubleValue());
      todo.setDescription(jobDocument.stringValue("Description"));
      try {
         todo.setProject(jobDocument.documentLinkValue("Project") == null ? null : Links.getFirstKey(application, jobDocument.documentLinkValue("Project")));
      }
      catch (DataNotFoundException e) {
         application.log(e);
      }
      return todo;
   }


   @Override
   public EntityReply<TimeBit> getTimeBit(
            String id,
            List<String> bsmExtraFields) {
      Application application = projectile.getApplication();

      TimeBit tt = new TimeBitBean();
      try {
         parseTimeTrackingId(id, tt);
      }
      catch (Exception ex) {
         return new EntityReply<TimeBit>(StatusCode.INVALID_PARAMETERS, "Id " + id
                  + " is invalid");
      }

      String employeeId = tt.getEmployee();
      Document employee;
      // With no employee in the id, the current user's employee is used. Either way the tracker
      // covers only the id's single date.
      if (J.isNull(employeeId)) {
         employee = projectile.getEmployee();
      }
      else {
         try {
            employee =
                     application.getDocument(new DocumentLink("Default", "Employee", new Value(employeeId)));
         }
         catch (Exception e) {
            return new EntityReply<TimeBit>(e, application);
         }
      }

      TimeTrackerBase base = getTimeTracker(projectile, employee, tt.getDate(), tt.getDate());

      // A time bit that is not found gives findIndex -1 and a not-found reply. Otherwise its
      // period is read from the tracker's first day.
      int index = findIndex(base, tt);

      if (index == -1) {
         return new EntityReply<TimeBit>(Reply.notFound(Phrase.notFound(Loc.name("TimeBit").append(
                  "'" + id + "'")
                  .toString(application)).toString(application)));
      }
      DependentTimePeriod period = base.getPeriod(0, index, -2, true, true);

      TimeBitBean timeTracking =
               createTimeTracking(period, base, 0, employeeId, bsmExtraFields);
      return new EntityReply<TimeBit>(TimeBit.class, timeTracking);
   }

   class TimeTrackerBaseHelper<T> {
      Reply<T> reply;
      Exception exception;
      Document employee;
      TimeTrackerBase base;


      public TimeTrackerBaseHelper(Reply<T> reply) {
         this.reply = reply;
      }


      public TimeTrackerBaseHelper(Document employee, TimeTrackerBase base) {
         this.employee = employee;
         this.base = base;
      }


      public TimeTrackerBaseHelper(Exception ex) {
         this.exception = ex;
      }
   }


   @Override
   public Reply<TimeBit> listTimeBits(
            TimeBitFilter filter,
            List<String> bsmExtraFields) {

      Application application = projectile.getApplication();

      // The time-bit range defaults to 40 days. The "MaximumDaysInTimeTracker" customization can
      // override it.
      int maxDays = 40;

      Document projectileConfig = projectile.getCustomization("Projectile");
      if (projectileConfig != null && projectileConfig.has("MaximumDaysInTimeTracker")) {
         maxDays = projectileConfig.intValue("MaximumDaysInTimeTracker");
      }

      TimeTrackerBaseHelper<?> helper =
               getTimeTracker(application, filter.getShowMine(), filter.getEmployeeId(),
                        filter.getStartDate(), filter.getEndDate(), maxDays);
      if (helper.exception != null) {
         return new Reply<TimeBit>(helper.exception, application);
      }
      if (helper.reply != null) {
         return new Reply<TimeBit>(helper.reply);
      }

      Reply<TimeBit> result =
               listTimeTrackings(helper.base, helper.employee.stringValue("Employee"), bsmExtraFields);
      return result;
   }


   /**
    * This returns exactly one outcome: an exception, an error reply, or an employee with a loaded
    * tracker. Callers must check exception and reply before using base.
    */
   private TimeTrackerBaseHelper<?> getTimeTracker(
            Application application,
            boolean showMine,
            String employeeId,
            PureDate startDate,
            PureDate endDate,
            int maxDays) {
      Document employee;
      if (showMine) {
         employee = projectile.getEmployee();
      }
      else {
         try {
            employee =
                     application.getDocument(new DocumentLink("Default", "Employee", new Value(employeeId)));
         }
         catch (DataNotFoundException ex) {
            return new TimeTrackerBaseHelper<>(Reply.notFound(Loc.name(
                     "Employee").append(
                     "'" + employeeId + "'")
                     .toString(application)));
         }
         catch (Exception ex) {
            return new TimeTrackerBaseHelper<Object>(ex);
         }
      }

      // With maxDays 1 this is a single-date request, so the message names "Date" rather than
      // "StartDate".
      if (startDate == null) {
         return new TimeTrackerBaseHelper<Object>(new Reply<Object>(StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty(
                  Loc.name(maxDays == 1 ? "Date" : "StartDate")).toString(application)));
      }

      if (endDate == null) {
         return new TimeTrackerBaseHelper<Object>(new Reply<Object>(StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty(
                  "EndDate").toString(application)));
      }

      // The span is checked with startDate.diff(endDate) against maxDays. For example, with the
      // default 40, a span whose diff is 41 is refused.
      if (startDate.diff(endDate) > maxDays) {
         return new TimeTrackerBaseHelper<Object>(new Reply<Object>(StatusCode.INVALID_PARAMETERS, "MaxDays = " + maxDays));
      }

      return new TimeTrackerBaseHelper<Object>(employee, getTimeTracker(projectile, employee, startDate, endDate));
   }


   private Reply<TimeBit> listTimeTrackings(
            TimeTrackerBase base,
            String employeeId,
            Collection<String> bsmExtraFields) {
      // The period counting and access here use the same arguments (-2, true, true) as in
      // getTimeBit, so indexes line up with the ids built from them.
      int dayCount = base.getDayCount();
      // -1 is passed as the entry limit because the number of time bits is bounded by the day
      // range checked earlier.
      Reply<TimeBit> result = new Reply<TimeBit>(TimeBit.class, -1);

      for (int dayIndex = 0; dayIndex < dayCount; ++dayIndex) {
         int periodCount = base.periodCount(dayIndex, -2, true, true);
         for (int i = 0; i < periodCount; ++i) {
            DependentTimePeriod period =
                     base.getPeriod(dayIndex, i, -2, true, true);

            TimeBitBean tt =
                     createTimeTracking(period, base, dayIndex, employeeId, bsmExtraFields);

            result.add(tt);
         }
      }
      return result;
   }

}
