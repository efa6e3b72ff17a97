/*
 * Implements the REST backend by turning API entity beans into datastore documents and back, for
 * employees, projects, jobs, time tracking, travel expenses, CRM, tickets, the info market, files,
 * forum, offers and more. Most create, read, update and delete calls go through a small set of
 * private helpers: read loads a document and fills a bean, createAndSave runs create and copy and
 * then insert, updateAndSave runs update and then save, and delete removes a document into the
 * default archive. Time-tracking calls work differently: they build a TimeTrackerBase for one
 * employee and a date range, change its periods, call saveAndCheck, reload it and list the result
 * again. Meta and local calls describe document templates or single fields. Every method reaches
 * the application, the current user and the employee through the one Projectile instance passed to
 * the constructor.
 */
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
import com.cyteto.bsm.api.document.ValueType;
import com.cyteto.bsm.api.rest.LocalReply;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.ValidityReply;
import com.cyteto.bsmcommons.StringList;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.access.AccessUtils;
import com.cyteto.v20.access.Directories;
import com.cyteto.v20.access.UserId;
import com.cyteto.v20.access.acl.Credential;
import com.cyteto.v20.access.delegation.DelegationManager;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.application.BsmRuntimeException;
import com.cyteto.v20.application.profiles.ProfileManager;
import com.cyteto.v20.application.profiles.UserProfile;
import com.cyteto.v20.archive.ArchiveManager;
import com.cyteto.v20.archive.ArchiveManagerContainer;
import com.cyteto.v20.bean.BeanAccessControl;
import com.cyteto.v20.bean.BeanAccessException;
import com.cyteto.v20.common.Comparator.Type;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.DuplicateKeyException;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.datastore.QueryIterator;
import com.cyteto.v20.datastore.SQLDatastore;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DocumentId;
import com.cyteto.v20.document.DocumentValidity;
import com.cyteto.v20.document.MalformedDocumentLinkException;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.document.util.DocumentUtils;
import com.cyteto.v20.flyer.Flyer;
import com.cyteto.v20.flyer2.BackendProblem;
import com.cyteto.v20.flyer2.FileSystem;
import com.cyteto.v20.flyer2.Lock;
import com.cyteto.v20.flyer2.QuotaException;
import com.cyteto.v20.flyer2.base.FlyerReply;
import com.cyteto.v20.flyer2.base.FlyerUtils;
import com.cyteto.v20.forum.ForumUtils;
import com.cyteto.v20.infomarket.DetailedStatistics;
import com.cyteto.v20.infomarket.InfoMarket;
import com.cyteto.v20.infomarket.InfoMarketClient;
import com.cyteto.v20.infomarket.KeyWord;
import com.cyteto.v20.infomarket.LastVisitTracker;
import com.cyteto.v20.infomarket.Statistics;
import com.cyteto.v20.infomarket.Visitable;
import com.cyteto.v20.infomarket.base.Factory;
import com.cyteto.v20.infomarket.base.MemoryModel;
import com.cyteto.v20.infomarket.base.VerySimpleMemoryModel;
import com.cyteto.v20.infomarket.persistence.DocumentBasedKeyWord;
import com.cyteto.v20.likes.AllLikes;
import com.cyteto.v20.likes.MyLikes;
import com.cyteto.v20.locale.NullTranslator;
import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.log.LogMessage;
import com.cyteto.v20.log.MemoryLog;
import com.cyteto.v20.rest.entity.EntityBean;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.NumberUtils;
import com.cyteto.v20.util.TimePeriod;
import com.cyteto.v20.util.TimeoutException;
import com.cyteto.v20.util.exception.ExceptionUtils;
import com.cyteto.v20.util.time.Time;
import com.cyteto.v20.workflow.ActionContext;
import com.cyteto.v20.workflow.AfterWorkflowStart;
import com.cyteto.v20.workflow.BallotStatus;
import com.cyteto.v20.workflow.VoteInvalidException;
import com.cyteto.v20.workflow.WorkflowClass;
import com.cyteto.v20.workflow.WorkflowConfig;
import com.cyteto.v20.workflow.WorkflowContainer;
import com.cyteto.v20.workflow.WorkflowException;
import com.cyteto.v20.workflow.WorkflowField;
import com.cyteto.v20.workflow.WorkflowHasEndedException;
import com.cyteto.v20.workflow.WorkflowProperties;
import com.cyteto.v20.workflow.WorkflowUser;
import com.cyteto.v20.workflow.ballot.BallotManager;
import com.cyteto.v20.workflow.ballot.UnregisteredVoterException;
import com.cyteto.v20.workflow.osworkflow.util.OsWorkflowUtils;
import com.cyteto.v20.workflow.user.BsmWorkflowUser;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.StoreException;
import de.norvovex.access.ProjectileAccessLogic;
import de.norvovex.api.accounting.ConfirmationHeader;
import de.norvovex.api.accounting.ConfirmationHeaderBean;
import de.norvovex.api.accounting.ConfirmationHeaderFilter;
import de.norvovex.api.accounting.ConfirmationLine;
import de.norvovex.api.accounting.ConfirmationLineBean;
import de.norvovex.api.accounting.ConfirmationLineFilter;
import de.norvovex.api.accounting.OfferHeader;
import de.norvovex.api.accounting.OfferHeaderBean;
import de.norvovex.api.accounting.OfferHeaderFilter;
import de.norvovex.api.accounting.OfferLine;
import de.norvovex.api.accounting.OfferLineBean;
import de.norvovex.api.accounting.OfferLineFilter;
import de.norvovex.api.baseData.Cost;
import de.norvovex.api.baseData.CostBean;
import de.norvovex.api.baseData.CostFilter;
import de.norvovex.api.baseData.Currency;
import de.norvovex.api.baseData.CurrencyBean;
import de.norvovex.api.baseData.CurrencyFilter;
import de.norvovex.api.baseData.FlatRate;
import de.norvovex.api.baseData.FlatRateBean;
import de.norvovex.api.baseData.FlatRateFilter;
import de.norvovex.api.baseData.ValueAddedTax;
import de.norvovex.api.baseData.ValueAddedTaxBean;
import de.norvovex.api.baseData.ValueAddedTaxFilter;
import de.norvovex.api.baseData.Vehicle;
import de.norvovex.api.baseData.VehicleBean;
import de.norvovex.api.baseData.VehicleFilter;
import de.norvovex.api.crm.Company;
import de.norvovex.api.crm.CompanyBean;
import de.norvovex.api.crm.CompanyFilter;
import de.norvovex.api.crm.Contact;
import de.norvovex.api.crm.ContactBean;
import de.norvovex.api.crm.ContactFilter;
import de.norvovex.api.flyer.FileHistory;
import de.norvovex.api.flyer.FileHistoryFilter;
import de.norvovex.api.flyer.FileHistoryId;
import de.norvovex.api.flyer.FileRevision;
import de.norvovex.api.flyer.FileRevisionFilter;
import de.norvovex.api.flyer.FileRevisionId;
import de.norvovex.api.flyer.FlyerApiUtils;
import de.norvovex.api.flyer.Folder;
import de.norvovex.api.flyer.FolderFilter;
import de.norvovex.api.forum.Conversation;
import de.norvovex.api.forum.ForumEntry;
import de.norvovex.api.forum.ForumEntryBean;
import de.norvovex.api.forum.ForumEntryFilter;
import de.norvovex.api.forum.Topic;
import de.norvovex.api.forum.TopicBean;
import de.norvovex.api.forum.TopicFilter;
import de.norvovex.api.hr.Group;
import de.norvovex.api.hr.GroupBean;
import de.norvovex.api.hr.GroupFilter;
import de.norvovex.api.hr.Profile;
import de.norvovex.api.hr.ProfileFilter;
import de.norvovex.api.hr.Unit;
import de.norvovex.api.hr.UnitBean;
import de.norvovex.api.hr.UnitFilter;
import de.norvovex.api.infomarket.InfoMarketApiUtils;
import de.norvovex.api.infomarket.InfoNode;
import de.norvovex.api.infomarket.InfoNodeFilter;
import de.norvovex.api.infomarket.InfomarketStatistics;
import de.norvovex.api.infomarket.InfomarketTopEntry;
import de.norvovex.api.infomarket.InfomarketTopEntryFilter;
import de.norvovex.api.infomarket.Keyword;
import de.norvovex.api.infomarket.KeywordCategory;
import de.norvovex.api.infomarket.KeywordCategoryFilter;
import de.norvovex.api.infomarket.KeywordFilter;
import de.norvovex.api.infomarket.SoftLink;
import de.norvovex.api.infomarket.SoftLinkFilter;
import de.norvovex.api.infomarket.Star;
import de.norvovex.api.infomarket.TopList;
import de.norvovex.api.infomarket.Visit;
import de.norvovex.api.productmanagement.Comment;
import de.norvovex.api.productmanagement.CommentBean;
import de.norvovex.api.productmanagement.CommentFilter;
import de.norvovex.api.productmanagement.ModuleHead;
import de.norvovex.api.productmanagement.ModuleHeadBean;
import de.norvovex.api.productmanagement.ModuleHeadFilter;
import de.norvovex.api.productmanagement.ModuleVersion;
import de.norvovex.api.productmanagement.ModuleVersionBean;
import de.norvovex.api.productmanagement.ModuleVersionFilter;
import de.norvovex.api.productmanagement.Ticket;
import de.norvovex.api.productmanagement.TicketBean;
import de.norvovex.api.productmanagement.TicketFilter;
import de.norvovex.api.project.Occupation;
import de.norvovex.api.project.OccupationBean;
import de.norvovex.api.project.OccupationFilter;
import de.norvovex.api.project.ProjectStateChange;
import de.norvovex.api.sync.SyncInfo;
import de.norvovex.api.sync.SyncInfoBean;
import de.norvovex.api.sync.SyncInfoFilter;
import de.norvovex.api.team.Ballot;
import de.norvovex.api.team.BallotBean;
import de.norvovex.api.team.BallotFilter;
import de.norvovex.api.team.CalendarEntry;
import de.norvovex.api.team.CalendarEntryBean;
import de.norvovex.api.team.CalendarEntryFilter;
import de.norvovex.api.team.Like;
import de.norvovex.api.team.LikeFilter;
import de.norvovex.api.tracking.Absence;
import de.norvovex.api.tracking.AbsenceApplication;
import de.norvovex.api.tracking.AbsenceBean;
import de.norvovex.api.tracking.AbsenceFilter;
import de.norvovex.api.tracking.Drive;
import de.norvovex.api.tracking.DriveBean;
import de.norvovex.api.tracking.DriveFilter;
import de.norvovex.api.tracking.Food;
import de.norvovex.api.tracking.FoodBean;
import de.norvovex.api.tracking.FoodFilter;
import de.norvovex.api.tracking.FreeJob;
import de.norvovex.api.tracking.FreeJobBean;
import de.norvovex.api.tracking.FreeJobFilter;
import de.norvovex.api.tracking.Receipt;
import de.norvovex.api.tracking.ReceiptBean;
import de.norvovex.api.tracking.ReceiptFilter;
import de.norvovex.api.tracking.TrackingRestriction;
import de.norvovex.api.tracking.TrackingRestrictionBean;
import de.norvovex.api.tracking.TrackingRestrictionFilter;
import de.norvovex.api.tracking.Travel;
import de.norvovex.api.tracking.TravelApplication;
import de.norvovex.api.tracking.TravelApplicationBean;
import de.norvovex.api.tracking.TravelApplicationFilter;
import de.norvovex.api.tracking.TravelBean;
import de.norvovex.api.tracking.TravelDetail;
import de.norvovex.api.tracking.TravelDetailBean;
import de.norvovex.api.tracking.TravelDetailFilter;
import de.norvovex.api.tracking.TravelFilter;
import de.norvovex.api.tracking.TravelHeader;
import de.norvovex.api.tracking.TravelHeaderBean;
import de.norvovex.api.tracking.TravelHeaderFilter;
import de.norvovex.calendar.gui5.TeamCalendarDatastore;
import de.norvovex.pmkernel.WorkingTimeType;
import de.norvovex.pmkernel.document.EmployeeDocument;
import de.norvovex.pmkernel2.constants.TravelApplicationStatus;
import de.norvovex.pmkernel2.constants.TravelStatus;
import de.norvovex.project.stateChange.ProjectStateChangeManager;
import de.norvovex.project.stateChange.ProjectStateChangeReply;
import de.norvovex.project.stateChange.ProjectStateChangeRequest;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.ProjectileDirectoryService;
import de.norvovex.tracking.absence.application.AbsenceApplicationManager;
import de.norvovex.tracking.absence.application.AbsenceApplicationReply;
import de.norvovex.tracking.absence.application.AbsenceApplicationRequest;
import de.norvovex.tracking.travel.TravelManager;
import de.norvovex.tracking.travel.TravelReply;
import de.norvovex.tracking.travel.TravelRequest;
import de.norvovex.tracking.travel.application.TravelApplicationManager;
import de.norvovex.tracking.travel.application.TravelApplicationReply;
import de.norvovex.tracking.travel.application.TravelApplicationRequest;
import de.norvovex.tracking_2.JobAccessProvider;
import de.norvovex.tracking_2.PresenceAccessProvider;
import de.norvovex.tracking_2.TimeTrackerMessages;
import de.norvovex.tracking_2.config.TTConfigAdapter;
import de.norvovex.tracking_2.freejobs.FreeJobsManager;
import de.norvovex.tracking_2.freejobs.FreeJobsReply;
import de.norvovex.tracking_2.util.RestrictionInterval;
import de.norvovex.views.comments.CommentView;
import de.norvovex.workflow.workflows.TimetrackingConfirmation;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import org.apache.commons.beanutils.DynaClass;

/**
 * The only state is the Projectile reference. Each method fetches the application from it again on
 * every call, so the methods share no per-call state and can be called in any order until destroy
 * logs the application out.
 */
public class ProjectileBackendImpl implements ProjectileBackend {

   /**
    * Source of the application, the current user and employee documents, and customizations. It is
    * set once in the constructor and never replaced.
    */
   private Projectile projectile;


   public ProjectileBackendImpl(Projectile projectile) {
      this.projectile = projectile;
   }


   /**
    * Works in two modes. When the filter holds a user id, that single user is resolved through the
    * access manager and mapped to its employee document by the directory service, and the active
    * and name filters are ignored. Otherwise Employee documents are queried with an optional
    * Active condition and text matches on last and first name.
    */
   @Override
   public Reply<Employee> listEmployees(EmployeeFilter filter, List<String> bsmExtraFields) {

      Application application = projectile.getApplication();

      Reply<Employee> result = new Reply<>(Employee.class, filter.getMaxEntryCount());

      if (filter.getUserId() != null) {
         AccessManager accessManager = application.getAccessManager();

         DirectoryService directoryService =
                  application.getComponentOfType(DirectoryService.class);

         // The filter's numeric user id is narrowed with intValue before the lookup, which also
         // uses the application's client id.
         Integer userId = filter.getUserId().intValue();
         User user = accessManager.getUserById(application.getClientId(), userId);
         // An unknown user id yields a not-found reply rather than an empty list.
         if (user == null) {
            return new EntityReply<>(Reply.notFound("User: " + userId));
         }
         Document document = directoryService.remapUser(user);

         // The directory service may find no employee document for the user; the reply then stays
         // empty but is still a normal result.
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

         // Keeps only employees whose Active field equals true. The two name conditions below are
         // ContainsText matches, so partial names also hit.
         if (filter.getActiveOnly()) {
            query.add(Query.exp("Active", Comparator.Type.Equal, new Value(true)));
         }

         if (J.notEmpty(filter.getLastName())) {
            query.add(Query.exp("Name", Comparator.Type.ContainsText, new Value(filter.getLastName())));
         }

         if (J.notEmpty(filter.getFirstName())) {
            query.add(Query.exp("FirstName", Comparator.Type.ContainsText, new Value(filter.getFirstName())));
         }

         // Each document is mapped through a DocumentBeanAccess in read mode (false), the pattern
         // every list method in this class follows; write mode (true) is only used when copying
         // into documents.
         for (Document document : application.perform(query)) {

            EmployeeBean employee = new EmployeeBean();
            DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
            employee.fromDocument(document, bsmExtraFields, accessControl);

            result.add(employee);
         }

         return result;
      }
   }


   /**
    * Creates in the Default datastore with checkCreatable true, so the caller needs create rights
    * on Employee. The first bean copies the input and the second receives the reloaded, saved
    * document.
    */
   @Override
   public EntityReply<Employee> createEmployee(Employee entity) {
      return createAndSave("Employee", entity, Employee.class, new EmployeeBean(), new EmployeeBean(), true);
   }


   /**
    * Loads the Employee by id, writes the entity into it and saves; a missing id becomes not-found
    * with type and id.
    */
   @Override
   public EntityReply<Employee> updateEmployee(String id, Employee entity) {
      return updateAndSave("Employee", id, entity, Employee.class, new EmployeeBean(), new EmployeeBean());
   }


   /**
    * Deletes the Employee by key in the Default datastore, using the default archive for that type
    * when one exists.
    */
   @Override
   public Reply<?> deleteEmployee(String id) {
      return delete("Employee", id);
   }


   /**
    * Filters Job documents by the current user or a given employee, and optionally by open state.
    * The linked project is followed only when needed: to drop jobs of inactive projects, or to add
    * customer extra fields.
    */
   @Override
   public Reply<Job> listJobs(JobFilter filter, List<String> bsmExtraFields) {
      Reply<Job> result = new Reply<>(Job.class, filter.getMaxEntryCount());

      Query query = Query.create(true, "Job");

      // showMine wins over employeeId; when it is set, any employee id in the filter is ignored.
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
         // An empty Closed value marks an open job. This is the first half of the active-jobs
         // filter; the project check in the loop is the second.
         query.add(Query.exp("Closed", Comparator.Type.Equal, new Value("")));
      }

      // Customer data comes from the job's project, not from the job itself, so asking for either
      // customer or customer_caption forces the project lookup.
      boolean loadCustomer =
               bsmExtraFields != null
                        && (bsmExtraFields.contains("customer") || bsmExtraFields
                                 .contains("customer_caption"));

      boolean needProject = filter.getActiveJobs() || loadCustomer;

      Application application = projectile.getApplication();
      for (Document document : application.perform(query)) {

         Document projectDocument = null;

         if (needProject) {
            // Any failure to follow the Project link leaves projectDocument null. With activeJobs
            // that null is then passed to Project.isActive; without it the customer fields are
            // simply not added.
            try {
               projectDocument = document.followLink("Project", false, false, false);
            }
            catch (Exception e) {}
         }

         // A job whose project is not active is skipped even when the job itself is open.
         if (filter.getActiveJobs()) {
            if (!Project.isActive(projectDocument)) {
               continue;
            }
         }

         JobBean job = new JobBean();
         DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
         job.fromDocument(document, bsmExtraFields, accessControl);

         // The customer fields are added after fromDocument so they land in the extra-field map
         // the bean has just been given.
         if (loadCustomer && projectDocument != null) {
            loadCustomerForJob(job, projectDocument);
         }

         result.add(job);
      }

      return result;
   }

   /**
    * Writes the project's customer into the job's extra-field map: the first key of the Customer
    * link as customer and the link caption as customer_caption. A project without a Customer link
    * adds nothing. It writes straight into the map returned by getBsmExtraFields.
    */
   private void loadCustomerForJob(
            Job job,
            Document projectDocument) {
      Map<String, Object> extra = job.getBsmExtraFields();
      DocumentLink customerLink = projectDocument.documentLinkValue("Customer");
      if (customerLink != null) {
         extra.put("customer", customerLink.getKey(0));
         extra.put("customer_caption", projectile.getApplication()
                  .getCaption(customerLink, false));
      }
   }


   /**
    * Reads the Project by key from the Default datastore; access below read level is answered as
    * not-found by read.
    */
   @Override
   public EntityReply<de.norvovex.api.project.Project> getProject(String projectId, List<String> bsmExtraFields) {
      return read("Project", projectId, new ProjectBean(), de.norvovex.api.project.Project.class, bsmExtraFields);
   }


   /**
    * Deletes the Project by key, into the default archive for Project when one is configured.
    */
   @Override
   public Reply<?> deleteProject(String id) {
      return delete("Project", id);
   }


   /**
    * Membership is tested on the ProjectTeam collection with ContainsElement, for either the
    * current user or the given employee, instead of on a single Employee field as in jobs.
    */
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
         // When only active projects are wanted, an exception from Project.isActive keeps the
         // project in the result instead of dropping it.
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


   /**
    * Logs out the shared application; every other method works through that same application
    * object.
    */
   @Override
   public void destroy() {
      projectile.getApplication().logout();
   }


   /**
    * Creates a Project with a create-rights check, copying the input through one ProjectBean and
    * returning the saved document through another.
    */
   @Override
   public EntityReply<de.norvovex.api.project.Project> createProject(de.norvovex.api.project.Project project) {
      return createAndSave("Project", project, de.norvovex.api.project.Project.class,
               new ProjectBean(), new ProjectBean(), true);
   }


   /**
    * Updates the Project with the given key and returns the reloaded document as a ProjectBean.
    */
   @Override
   public EntityReply<de.norvovex.api.project.Project> updateProject(
            String id,
            de.norvovex.api.project.Project project) {
      return updateAndSave("Project", id, project, de.norvovex.api.project.Project.class,
               new ProjectBean(), new ProjectBean());
   }


   /**
    * Reads one Employee by key, with the requested extra fields.
    */
   @Override
   public EntityReply<Employee> getEmployee(String id, List<String> bsmExtraFields) {
      return read("Employee", id, new EmployeeBean(), Employee.class, bsmExtraFields);
   }


   /**
    * Unlike the other create methods, it builds the document first and then marks the Process
    * value as unchanged before saving. As a result the changed-only link check in save skips the
    * Process link.
    */
   @Override
   public EntityReply<Job> createJob(Job entity) {
      Application application = projectile.getApplication();
      try {
         JobBean bean1 = new JobBean();
         JobBean bean2 = new JobBean();

         // Creation checks create rights (true) and uses no parent document, so a top-level Job is
         // created.
         Document document =
                  createAndCopy(application, "Default", "Job", entity, Job.class, bean1, true, null, null);

         document.getValue("Process").setUnchanged();

         return save(application, document, entity, Job.class, bean1, bean2);
      }
      catch (Exception ex) {
         // Any failure, including a failed create-rights check thrown from create, becomes an
         // error reply.
         return new EntityReply<Job>(ex, application);
      }
   }


   /**
    * Reads the job like any other entity. Then, if customer extra fields are requested and a job
    * was found, it loads the job's project by key and adds customer data; any failure there keeps
    * the plain job reply.
    */
   @Override
   public EntityReply<Job> getJob(String id, List<String> bsmExtraFields) {
      EntityReply<Job> reply = read("Job", id, new JobBean(), Job.class, bsmExtraFields);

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
      // The helper carries an exception, a prepared error reply, or a ready tracker. The two error
      // cases are checked in this order before base is used.
      if (helper.exception != null) {
         return new Reply<Todo>(helper.exception, application);
      }
      if (helper.reply != null) {
         return new Reply<Todo>(helper.reply);
      }

      Reply<Todo> result = new Reply<Todo>(Todo.class, filter.getMaxEntryCount());

      TimeTrackerBase base = helper.base;

      // Day index 0 is the only day, because start and end date are the same.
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


   /**
    * Builds ids of the form <date>_<job key>. parseTodoId splits at the first underscore, so the
    * date's text form must contain no underscore, while the job key may contain them.
    */
   private String createTodoId(
            PureDate date,
            Document jobDocument) {
      return date + "_" + jobDocument.stringValue("Job");
   }


   /**
    * Reverses createTodoId: the text before the first underscore is converted to a PureDate with
    * the JSON date converter, and all the rest becomes the job key. For example, the part after
    * the date of an id ending in _A_B yields the job key A_B intact.
    */
   private void parseTodoId(
            String id,
            Todo todo) {
      JsonDateTimeConverter converter = new JsonDateTimeConverter(false);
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

      TimeTrackerBaseHelper<?> helper =
               getTimeTracker(application, true, null, todo.getDate(), todo.getDate(), 1);

      // Read before getTodo runs; a null field means leave that value unchanged.
      Boolean running = todo.getRunning();
      Double completion = todo.getCompletion();
      Double remainingTime = todo.getRemainingTime();
      Boolean closed = todo.getClosed();

      // The private getTodo looks the job up in this tracker; a job not found there returns its
      // not-found reply directly.
      EntityReply<Todo> oldReply = getTodo(id, todo.getJob(), null, application, helper.base);
      Todo oldTodo = oldReply.getEntity();
      if (oldTodo == null) {
         return oldReply;
      }

      // A change of running state starts the job at day 0 at the application's current time, or
      // stops it at that time.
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

      boolean calculateTheOther = true;
      // J.equal compares the boxed values, so only a completion that differs from the current one
      // calls setJobState.
      if (completion != null && !J.equal(completion, oldTodo.getCompletion())) {
         int jobIndex = helper.base.getJobIndex(oldTodo.getJob());
         helper.base.setJobState(jobIndex, new Value(completion.doubleValue()), calculateTheOther);
         calculateTheOther = false;
         needSave = true;
      }

      if (remainingTime != null
               && !J.equal(remainingTime, oldTodo.getRemainingTime())) {
         int jobIndex = helper.base.getJobIndex(oldTodo.getJob());
         // A remaining time below 0.01 hours counts as zero and is refused with a validity error
         // that names the job: its JobDocument caption when present, its ProcessNumber otherwise.
         // The message points to closing the job instead.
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
         // calculateTheOther is false here when completion was already set earlier in this call,
         // so only the first changed value lets the tracker recalculate the other.
         helper.base.setJobTimeToCompletion(jobIndex, new Value(remainingTime.doubleValue()),
                  calculateTheOther);
         calculateTheOther = false;
         needSave = true;
      }

      // Runs whenever the closed flag differs from the current one. It sets Closed to today's
      // local date and State to 100 on the job document and saves it at once, swallowing a failing
      // save; the tracker's state for the job is then set to 100 without recalculation.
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
            // saveAndCheck returning false means the tracker refused the data; its message log
            // becomes the reply.
            if (!helper.base.saveAndCheck()) {
               return createTimeTrackerLogReply(helper.base);
            }
         }
      }
      catch (Exception e) {
         return new EntityReply<Todo>(e, application);
      }

      // Re-reads through the same tracker, so the reply shows the values after the save.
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
         // The job key comes from the id; a missing job becomes an error reply built from the
         // exception.
         jobDocument =
                  application.load(new DocumentLink("Default", "Job", new Value(todo.getJob())));
      }
      catch (DataNotFoundException ex) {
         return new EntityReply<Todo>(ex, application);
      }

      String employeeId;
      try {
         // The first key of the job's Employee link serves as employee id for the tracker lookup.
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


   /**
    * Time bits have no stored id. The id encodes date, start, end, employee, type and name, and
    * the bit is found again by matching these in the employee's tracker for that one date.
    */
   @Override
   public EntityReply<TimeBit> getTimeBit(
            String id,
            List<String> bsmExtraFields) {
      Application application = projectile.getApplication();

      TimeBit tt = new TimeBitBean();
      try {
         // Any exception while parsing the id becomes INVALID_PARAMETERS quoting the raw id.
         parseTimeTrackingId(id, tt);
      }
      catch (Exception ex) {
         return new EntityReply<TimeBit>(StatusCode.INVALID_PARAMETERS, "Id " + id
                  + " is invalid");
      }

      String employeeId = tt.getEmployee();
      Document employee;
      // An empty employee part in the id means the current user's employee document.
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

      // A one-day tracker, so the bit is always searched on day index 0.
      TimeTrackerBase base = getTimeTracker(projectile, employee, tt.getDate(), tt.getDate());

      int index = findIndex(base, tt);

      // -1 from findIndex means no period on that day matched type, name and start.
      if (index == -1) {
         return new EntityReply<TimeBit>(Reply.notFound(Phrase.notFound(Loc.name("TimeBit").append(
                  "'" + id + "'")
                  .toString(application)).toString(application)));
      }
      // Uses the same period arguments as listTimeTrackings, so the index counts periods the same
      // way as the list does.
      DependentTimePeriod period = base.getPeriod(0, index, -2, true, true);

      // Passes the employee part taken from the id, as parsed.
      TimeBitBean timeTracking =
               createTimeTracking(period, base, 0, employeeId, bsmExtraFields);
      return new EntityReply<TimeBit>(TimeBit.class, timeTracking);
   }

   /**
    * Result holder for getTimeTracker. Each constructor fills one group: the reply, the exception,
    * or the employee and tracker pair, so callers test exception, then reply, before using base.
    */
   class TimeTrackerBaseHelper<T> {
      /**
       * Prepared error reply, such as an unknown employee, a missing date or a too-long range.
       */
      Reply<T> reply;
      /**
       * Unexpected failure while loading the employee document.
       */
      Exception exception;
      /**
       * Employee document the tracker was built for.
       */
      Document employee;
      /**
       * Tracker for the employee and date range; null whenever reply or exception is set.
       */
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


   /**
    * Lists every period of every day in the filter's range. The range may span at most maxDays, 40
    * by default or the MaximumDaysInTimeTracker value of the Projectile customization when that
    * exists.
    */
   @Override
   public Reply<TimeBit> listTimeBits(
            TimeBitFilter filter,
            List<String> bsmExtraFields) {

      Application application = projectile.getApplication();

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

      // The employee key is read from the tracker's employee document, so each bit's id carries it
      // explicitly even when showMine was used.
      return listTimeTrackings(helper.base, helper.employee.stringValue("Employee"), bsmExtraFields);
   }


   /**
    * Checks inputs in order: the employee (the current user's when showMine, else loaded by id),
    * then start date, end date and range length. The first failure becomes the helper's reply or
    * exception. With maxDays 1 a missing start is reported as Date rather than StartDate, matching
    * the single-day callers.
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
            // A missing employee gives a not-found reply naming the id; any other load failure is
            // carried as exception.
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

      if (startDate == null) {
         return new TimeTrackerBaseHelper<Object>(new Reply<Object>(StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty(
                  Loc.name(maxDays == 1 ? "Date" : "StartDate")).toString(application)));
      }

      if (endDate == null) {
         return new TimeTrackerBaseHelper<Object>(new Reply<Object>(StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty(
                  "EndDate").toString(application)));
      }

      // startDate.diff(endDate) must not exceed maxDays; otherwise the reply states the limit, for
      // example "MaxDays = 40".
      if (startDate.diff(endDate) > maxDays) {
         return new TimeTrackerBaseHelper<Object>(new Reply<Object>(StatusCode.INVALID_PARAMETERS, "MaxDays = " + maxDays));
      }

      return new TimeTrackerBaseHelper<Object>(employee, getTimeTracker(projectile, employee, startDate, endDate));
   }


   /**
    * Flattens the tracker into one list, day by day and period by period within each day, with the
    * same period arguments as getTimeBit so positions line up. The reply is created with -1 rather
    * than a filter cap.
    */
   private Reply<TimeBit> listTimeTrackings(
            TimeTrackerBase base,
            String employeeId,
            Collection<String> bsmExtraFields) {
      int dayCount = base.getDayCount();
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

	/**
	 * Copies one period into a bean: start and end as Time when present, the date from the day
	 * index, duration in hours, assessable time and both notes. A JOB period stores its name as
	 * job, any other type as absence type. Requested extra fields add customer, occupation and
	 * ticket as link ids and location, cost unit and contract as given.
	 */
	private TimeBitBean createTimeTracking(DependentTimePeriod period, TimeTrackerBase base, int dayIndex,
		String employeeId, Collection<String> bsmExtraFields) {

		PureDate date = new PureDate( base.getDate( dayIndex ) );

		TimeBitBean tt = new TimeBitBean();
		tt.setStart( period.getStart() == null ? null :new Time( period.getStart() ) );
		tt.setEnd( period.getEnd() == null ? null :new Time( period.getEnd() ) );
		tt.setDate( date );
		tt.setEmployee( employeeId );
		tt.setDuration( period.getHours() );
		tt.setAssessableTime( period.getAssessableTime().doubleValue() );
		tt.setNote( period.getNote() );
		tt.setInternalNote( period.getInternalNote() );

		tt.setType( period.getType() == null ? null :period.getType().toString() );
		if ( period.getType() == TTType.JOB ) {
			tt.setJob( period.getName() );
		}
		else {
			tt.setAbsenceType( period.getName() );
		}

		// Must run after date, start, end, employee, type and name are set, because these fields
		// form the id.
		tt.setId( createTimeTrackingId( tt ) );

		if ( J.notEmpty( bsmExtraFields ) ) {
			Map<String, Object> extraValues = tt.getBsmExtraFields();
			// Creates a map when the bean has none; it is set back on the bean at the end, so both
			// cases end up stored.
			if ( extraValues == null ) {
				extraValues = new HashMap<>();
			}
			// Unknown field names are ignored; each known name maps to one period value.
			for ( String field : bsmExtraFields ) {
				if ( field.equals( "customer" ) ) {
					extraValues.put( field, getId( period.getCustomer() ) );
				}
				if ( field.equals( "occupation" ) ) {
					extraValues.put( field, getId( period.getOccupation() ) );
				}
				if ( field.equals( "ticket" ) ) {
					extraValues.put( field, getId( period.getTicket() ) );
				}
				if ( field.equals( "location" ) ) {
					extraValues.put( field, period.getLocation() );
				}
				if ( field.equals( "costUnit" ) ) {
					extraValues.put( field, period.getCostUnit() );
				}
				if ( field.equals( "contract" ) ) {
					extraValues.put( field, period.getContract() );
				}
			}
			tt.setBsmExtraFields( extraValues );
		}

		return tt;
	}


	/**
	 * Turns a link into an id string: null stays null, a single-key link gives its key, and a link
	 * with several keys gives its composite id string.
	 */
	private String getId( DocumentLink link ) {
		if ( link == null ) {
			return null;
		}
		if ( link.getKeyCount() > 1 ) {
			return link.getId().toString();
		}
		return link.getKey( 0 );
	}


	// TODO: Make id more binary
	private String createTimeTrackingId( TimeBit tt ) {
		// Builds <date>_<start>_<end>_<employee>_TYPE_<type>_NAME_<name>, where name is the job
		// for JOB and the absence type otherwise. A null start or end is written as the text null
		// by string concatenation. parseTimeTrackingId reads the parts back in the same order.
		String name = tt.getType().equals( TTType.JOB.toString() ) ? tt.getJob() : tt.getAbsenceType();

		return tt.getDate() + "_" + tt.getStart() + "_" + tt.getEnd() + "_" + tt.getEmployee() + "_TYPE_" + tt.getType()
			+ "_NAME_" + name;
	}


	/**
	 * Splits at the first underscore three times for date, start and end, then uses the _TYPE_ and
	 * _NAME_ markers for employee, type and name. So the employee part may contain underscores,
	 * but the date and time texts must not. Everything after _NAME_ is taken whole as job or
	 * absence type.
	 */
	private void parseTimeTrackingId( String id, TimeBit tt ) {
		JsonDateTimeConverter converter = new JsonDateTimeConverter( false );
		tt.setDate( (PureDate)converter.convert( PureDate.class, J.beforeFirst( id, "_" ) ) );
		id = J.afterFirst( id, "_" );
		tt.setStart( (Time)converter.convert( Time.class, J.beforeFirst( id, "_" ) ) );
		id = J.afterFirst( id, "_" );
		tt.setEnd( (Time)converter.convert( Time.class, J.beforeFirst( id, "_" ) ) );
		id = J.afterFirst( id, "_" );
		tt.setEmployee( J.beforeFirst( id, "_TYPE_" ) );
		id = J.afterFirst( id, "_TYPE_" );

		tt.setType( J.beforeFirst( id, "_NAME_" ) );
		id = J.afterFirst( id, "_NAME_" );
		if ( tt.getType().equals( TTType.JOB.toString() ) ) {
			tt.setJob( id );
		}
		else {
			tt.setAbsenceType( id );
		}
	}


	/**
	 * Builds a new TimeTrackerBase on each call, from start to end date, with the application's
	 * TTConfigAdapter component; nothing is cached between requests.
	 */
	private TimeTrackerBase getTimeTracker( Projectile projectile, Document employee, PureDate startDate,
		PureDate endDate ) {

		Application application = projectile.getApplication();
		return new TimeTrackerBase( application, employee, new DateTime( startDate ), new DateTime( endDate ),
			true,
			application.getComponentOfType( TTConfigAdapter.class ), projectile );
	}


	/**
	 * Adds one period on the bit's date to the tracker of the given or current employee. The type
	 * must parse and must equal the type the tracker model gives the job name. After saveAndCheck
	 * the tracker is reloaded and all periods of that day are returned; the status is OK only when
	 * addPeriod returned 0, and its message goes into the reply.
	 */
	@Override
	public Reply<TimeBit> createTimeBit( TimeBit timeTracking ) {

		Map<String, Object> bsmExtraValues = timeTracking.getBsmExtraFields();
		// The keys of the extra-value map double as the list of extra fields to return.
		Set<String> bsmExtraFields = bsmExtraValues == null ? null :bsmExtraValues.keySet();

		Application application = projectile.getApplication();
		PureDate date = timeTracking.getDate();
		// The date is required because the tracker is built for that single day.
		if ( J.isNull( date ) ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS,
				Phrase.mustNotBeEmpty( "date" ).toString( application ) );
		}

		String employeeId = timeTracking.getEmployee();

		Document employee;
		if ( J.isNull( timeTracking.getEmployee() ) ) {
			employee = projectile.getEmployee();
		}
		else {
			try {
				employee = application.getDocument(
					new DocumentLink( "Default", "Employee", new Value( employeeId ) ) );
			}
			catch ( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		TimeTrackerBase base = getTimeTracker( projectile, employee, date, date );

		TTType type;
		try {
			type = TTType.forName( timeTracking.getType() );
		}
		catch ( ClassNotFoundException ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "type: '" + timeTracking.getType() + "'" );
		}

		// The model's type for the job name must equal the requested type, and an unknown name
		// (null) is refused too. For example, type JOB with a job the model types differently
		// yields "job: '<job>'".
		TTType jobType = base.getModel().getType( timeTracking.getJob() );
		if ( jobType == null || jobType != type ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "job: '" + timeTracking.getJob() + "'" );
		}

		// Builds the period from start and end, or from the duration, and then applies the extra
		// values.
		DependentTimePeriod period = createDependentTimePeriod( timeTracking, bsmExtraValues );

		TimePeriod timePeriod = null;
		// A time period exists only when both start and end are set; otherwise addPeriod receives
		// the duration in hours instead.
		if ( period.getStart() != null && period.getEnd() != null ) {
			timePeriod = new TimePeriod( period.getStart(), period.getEnd() );
		}

		// TODO: create log entries for e.g. new period (JobId + positives)
		DependentTimePeriod dtp = period;

		Double duration = null;
		if ( dtp.getDuration() != null ) {
			duration = dtp.getDuration().getHours();
		}

		// Returns a code: 0 means accepted, any other value marks the result VALIDITY_ERROR, and
		// TimeTrackerMessages supplies its text.
		byte returnCode = base.addPeriod( 0, dtp.getType(), dtp.getName(), dtp.getNote(),
			dtp.getInternalNote(), dtp.getAssessableTime(), dtp.getNormalizedTime(), timePeriod,
			duration, dtp.getCustomer(), dtp.getOccupation(), dtp.getLocation(),
			dtp.getContract(), dtp.getCostUnit(), dtp.getTicket(), dtp.getMode(),
			true, dtp.getIndustrialHours(), dtp.getNetworkSection(), dtp.getTravelType(),
			dtp.getTravelResource(), dtp.getClearance(), dtp.getKilometers(),
			null, dtp.getPercentagePlan(), dtp.getDiamantExportState(), dtp.getChecked() );

		try {
			// A false result means the tracker refused to store the data; its log becomes the
			// reply.
			if ( !base.saveAndCheck() ) {
				return createTimeTrackerLogReply( base );
			}
		}
		catch ( Exception ex ) {
			return new Reply<>( ex, application );
		}

		String message = TimeTrackerMessages.get( returnCode ).toString( application );

		// Reloading after the save makes the relisted periods show what was stored.
		base.reload( true, false ); // read in new values

		Reply<TimeBit> result = listTimeTrackings( base, employee.stringValue( "Employee" ), bsmExtraFields );
		result.setStatusCode( returnCode == 0 ? StatusCode.OK : StatusCode.VALIDITY_ERROR );
		result.setMessage( message );

		return result;
	}


	/**
	 * Builds a VALIDITY_ERROR reply with the fixed text "Data was not saved" and the tracker's
	 * message log as long message; when there is no log, the long message stays empty.
	 */
	private <T> Reply<T> createTimeTrackerLogReply( TimeTrackerBase timeTracker ) {
		MemoryLog log = timeTracker.getMessages();
		Application application = timeTracker.getApplication();
		String message = new LocalizedString( "TimeTracker", "Data was not saved" ).toString( application );
		String longMessage = "";
		if ( log != null ) {
			longMessage = log.toString( application );
		}
		return new Reply<>( StatusCode.VALIDITY_ERROR, message, longMessage );
	}


	/**
	 * Finds the existing period by id, copies it, overlays only the fields the caller sent, and
	 * passes old and new to updatePeriod. With start and end it builds a new span; with one of
	 * them it combines it with the other end of the old span; with neither it keeps the old span.
	 * A duration rescales the span in some of these cases.
	 */
	@Override
	public Reply<TimeBit> updateTimeBit( String id, TimeBit timeTracking ) {

		Application application = projectile.getApplication();

		Map<String, Object> bsmExtraValues = timeTracking.getBsmExtraFields();
		Set<String> bsmExtraFields = bsmExtraValues == null ? null :bsmExtraValues.keySet();

		TimeBit find = new TimeBitBean();
		try {
			parseTimeTrackingId( id, find );
		}
		catch( Exception ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "Id " + id + " is invalid" );
		}

		String employeeId = find.getEmployee();
		Document employee;
		if ( J.isNull( employeeId ) ) {
			employee = projectile.getEmployee();
		}
		else {
			try {
				employee = application.getDocument(
					new DocumentLink( "Default", "Employee", new Value( employeeId ) ) );
			}
			catch ( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		TimeTrackerBase base = getTimeTracker( projectile, employee, find.getDate(), find.getDate() );
		int index = findIndex( base, find );

		if ( index == -1 ) {
			return new Reply<>( Reply.notFound(
				Phrase.notFound( Loc.name( "TimeBit" ).append( "'" + id + "'" ).toString( application ) )
					.toString( application ) ) );
		}

		// TODO: create log entries for updated period (JobId + positives)
		DependentTimePeriod oldPeriod = base.getPeriod( 0, index, -2, true, true );
		DependentTimePeriod period = new DependentTimePeriod( oldPeriod );

		Set<TimePeriod> oldPeriodPieces = null;

		TimePeriod timePeriod = null;

		Time start = timeTracking.getStart();
		Time end = timeTracking.getEnd();
		// An end of 00:00 is read as 24:00, so for example 22:00 to 00:00 becomes 22:00 to 24:00
		// instead of ending before it starts. createDependentTimePeriod applies the same rule.
		if ( end != null && end.getHours() == 0 && end.getMinutes() == 0 ) {
			end = new Time( 24, 0 );
		}
		Double duration = timeTracking.getDuration();
		// Both times given: the new span lies on day 0; a duration sent alongside is not applied
		// to it.
		if ( J.notNull( start ) && J.notNull( end ) ) {
			DateTime date = base.getDate( 0 );
			timePeriod = new TimePeriod( start.createDate( date ), end.createDate( date ) );
		}
		else if ( J.notNull( start ) ) {
			// Start only: it needs an old end; without one timePeriod stays null and the duration
			// is passed on separately.
			if ( J.notNull( period.getEnd() ) ) {
				DateTime date = base.getDate( 0 );
				timePeriod = new TimePeriod( start.createDate( date ), period.getEnd().getTime() );
				if ( J.notNull( duration ) ) {
					timePeriod.setTimeInHours( duration );
				}
			}
		}
		else if ( J.notNull( end ) ) {
			// End only: combined with the old start; a given duration is not applied in this case.
			if ( J.notNull( period.getStart() ) ) {
				DateTime date = base.getDate( 0 );
				timePeriod = new TimePeriod( period.getStart().getTime(), end.createDate( date ) );
			}
		}
		else if ( J.notNull( period.getStart() ) && J.notNull( period.getEnd() ) ) {
			timePeriod = new TimePeriod( period.getStart(), period.getEnd() );
			if ( J.notNull( duration ) ) {
				timePeriod.setTimeInHours( duration );
			}
		}
		// hasNote tells a sent note from an absent one, so an absent note keeps the old text.
		if ( timeTracking.hasNote() ) {
			period.setNote( timeTracking.getNote() );
		}
		if ( timeTracking.hasInternalNote() ) {
			period.setInternalNote( timeTracking.getInternalNote() );
		}
		if ( J.notNull( timeTracking.getAssessableTime() ) ) {
			period.setAssessableTime( new Value( timeTracking.getAssessableTime().doubleValue() ) );
		}
		if ( J.notNull( timeTracking.getNormalizedTime() ) ) {
			period.setNormalizedTime( new Value( timeTracking.getNormalizedTime().doubleValue() ) );
		}

		// Extra values replace only the link and location fields whose keys are present in the
		// map.
		setExtraValues( period, bsmExtraValues );

		// The duration is passed only when no time span was built; oldPeriodPieces is always null
		// here.
		base.updatePeriod( 0, period.getNote(), period.getInternalNote(), period.getAssessableTime(),
			period.getNormalizedTime(), timePeriod, timePeriod == null ? timeTracking.getDuration() : null,
			period.getCustomer(), period.getOccupation(), period.getLocation(),
			period.getContract(), period.getCostUnit(),
			period.getTicket(), oldPeriod, oldPeriodPieces, period.getIndustrialHours(),
			period.getChecked(),
			period.getNetworkSection(), period.getTravelType(), period.getTravelResource(),
			period.getClearance(), period.getKilometers(),
			null, period.getPercentagePlan(), period.getDiamantExportState() );

		try {
			if ( !base.saveAndCheck() ) {
				return createTimeTrackerLogReply( base );
			}
		}
		catch ( Exception ex ) {
			return new Reply<>( ex, application );
		}

		base.reload( true, false ); // read in new values

		return listTimeTrackings( base, employee.stringValue( "Employee" ), bsmExtraFields );
	}


	/**
	 * Same lookup as getTimeBit, then removes the period at that index from day 0, saves, reloads
	 * and returns the remaining periods of that day without extra fields.
	 */
	@Override
	public Reply<TimeBit> deleteTimeBit( String id ) {

		Application application = projectile.getApplication();

		TimeBit tt = new TimeBitBean();
		try {
			parseTimeTrackingId( id, tt );
		}
		catch( Exception ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, "Id " + id + " is invalid" );
		}

		String employeeId = tt.getEmployee();
		Document employee;
		if ( J.isNull( employeeId ) ) {
			employee = projectile.getEmployee();
		}
		else {
			try {
				employee = application.getDocument(
					new DocumentLink( "Default", "Employee", new Value( employeeId ) ) );
			}
			catch ( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		TimeTrackerBase base = getTimeTracker( projectile, employee, tt.getDate(), tt.getDate() );
		int index = findIndex( base, tt );

		if ( index == -1 ) {
			return new Reply<>( Reply.notFound(
				Phrase.notFound( Loc.name( "TimeBit" ).append( "'" + id + "'" ).toString( application ) )
					.toString( application ) ) );
		}

		// TODO: create log entries for removed period (JobId + positives)
		base.removePeriod( 0, index );

		try {
			if ( !base.saveAndCheck() ) {
				return createTimeTrackerLogReply( base );
			}
		}
		catch ( Exception ex ) {
			return new Reply<>( ex, application );
		}

		base.reload( true, false ); // read in new values

		return listTimeTrackings( base, employee.stringValue( "Employee" ), null );
	}


	/**
	 * Matches on day 0 only, by hours-only flag, type, name and start, so callers must build a
	 * one-day tracker for the bit's date.
	 */
	private int findIndex( TimeTrackerBase base, TimeBit tt ) {
		DependentTimePeriod period = createDependentTimePeriod( tt, null );
		return base.getDay( 0 ).findPeriod( period.isHoursOnly(), period.getType(), period.getName(),
			period.getStart() );
	}


	/**
	 * Converts a bean into a period on its date. With both start and end it builds times on that
	 * date, reading an end of 00:00 as 24:00; otherwise it uses the duration. All other slots are
	 * filled with nulls, then extra values and the two time values are applied. An unknown type is
	 * rethrown as RuntimeException.
	 */
	private DependentTimePeriod createDependentTimePeriod( TimeBit tt, Map<String, Object> bsmExtraValues ) {
		TTType type = null;
		try {
			type = TTType.forName( tt.getType() );
		}
		catch ( Exception ex ) {
			throw new RuntimeException( ex );
		}
		String name = type == TTType.JOB ? tt.getJob() : tt.getAbsenceType();

		DateTime start = null;
		DateTime end = null;
		Double duration = null;
		if ( tt.getStart() != null && tt.getEnd() != null ) {
			start = new DateTime( tt.getStart().createDate( tt.getDate().getDate() ) );
			Time endTime = tt.getEnd();
			if ( endTime.getHours() == 0 && endTime.getMinutes() == 0 ) {
				endTime = new Time( 24, 0 );
			}
			end = new DateTime( endTime.createDate( tt.getDate().getDate() ) );
		}
		else {
			duration = tt.getDuration();
		}

		DependentTimePeriod period = new DependentTimePeriod( new DateTime( tt.getDate() ), start, end, duration,
			type, name, tt.getNote(), tt.getInternalNote(), null, null, null, null,
			null, null, null, null, null, null, null, null, null, null,
			null, (byte)0, null, null, false, null );
		setExtraValues( period, bsmExtraValues );

		if ( tt.getAssessableTime() != null ) {
			period.setAssessableTime( new Value( tt.getAssessableTime().doubleValue() ) );
		}
		if ( tt.getNormalizedTime() != null ) {
			period.setNormalizedTime( new Value( tt.getNormalizedTime().doubleValue() ) );
		}
		return period;
	}


	/**
	 * Sets only the keys present in the map; each link is built in the Default datastore with the
	 * given text as key. The values must be Strings or the cast fails. A null map changes nothing.
	 */
	private void setExtraValues( DependentTimePeriod period, Map<String, Object> bsmExtraValues ) {
		if ( bsmExtraValues != null ) {
			if ( bsmExtraValues.containsKey( "customer" ) ) {
				period.setCustomer( new DocumentLink( "Default", "Customer", new Value( (String)bsmExtraValues.get( "customer" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "occupation" ) ) {
				period.setOccupation( new DocumentLink( "Default", "Occupation", new Value( (String)bsmExtraValues.get( "occupation" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "location" ) ) {
				period.setLocation( (String)bsmExtraValues.get( "location" ) );
			}
			if ( bsmExtraValues.containsKey( "contract" ) ) {
				period.setContract( new DocumentLink( "Default", "Contract", new Value( (String)bsmExtraValues.get( "contract" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "costUnit" ) ) {
				period.setCostUnit( new DocumentLink( "Default", "CostUnit", new Value( (String)bsmExtraValues.get( "costUnit" ) ) ) );
			}
			if ( bsmExtraValues.containsKey( "ticket" ) ) {
				period.setTicket( new DocumentLink( "Default", "Ticket", new Value( (String)bsmExtraValues.get( "ticket" ) ) ) );
			}
		}
	}


	/**
	 * Deletes the Travel by key, into the default archive for Travel when one exists.
	 */
	@Override
	public Reply<?> deleteTravel( String id ) {
		return delete( "Travel", id );
	}


	/**
	 * showMine uses the current user, otherwise an explicit employee id; with neither, no employee
	 * condition is added.
	 */
	@Override
	public Reply<Travel> listTravels( TravelFilter filter, List<String> bsmExtraFields ) {
		Reply<Travel> result = new Reply<Travel>( Travel.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Travel" );

		if ( filter.getShowMine() ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal, new Value( projectile.getUser() ) ) );
		}
		else if ( J.notNull( filter.getEmployeeId() ) ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal,
					new Value( new DocumentLink( "Default", "Employee", new Value( filter.getEmployeeId() ) ) ) ) );
		}

		Application application = projectile.getApplication();
		for ( Document document : application.perform( query ) ) {
			TravelBean entity = new TravelBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entity.fromDocument( document, bsmExtraFields, accessControl );
			result.add( entity );
		}
		return result;
	}


	/**
	 * Starts the travel workflow only when the checked status changes to APPLIED_FOR_CLEARANCE.
	 * The status is cleared on the entity before the normal update saves, and after the workflow
	 * the reply carries the travel re-read from storage.
	 */
	@Override
	public EntityReply<Travel> updateTravel( String id, Travel entity ) {
		// Reads the old status first; a travel that cannot be read counts as a null status.
		Travel oldTravel = getTravel( id, null ).getEntity();
		String oldStatus = oldTravel == null ? null : oldTravel.getTravelChecked();
		String newStatus = entity.getTravelChecked();
		// For example, an old status of null and a new APPLIED_FOR_CLEARANCE starts the workflow;
		// sending APPLIED_FOR_CLEARANCE again when it is already set does not.
		boolean startWorkflow = !J.equal( oldStatus, newStatus ) && TravelStatus.APPLIED_FOR_CLEARANCE.getName().equals( newStatus );

		entity.setTravelChecked( null );  // clear status first, workflow code changes that later
		EntityReply<Travel> reply = updateAndSave( "Travel", id, entity, Travel.class, new TravelBean(), new TravelBean() );

		// A failed update returns before any workflow starts.
		if ( !reply.isOk() ) {
			return reply;
		}

		entity = reply.getEntity();

		if ( startWorkflow ) {

			Application application = projectile.getApplication();

			TravelRequest request =
				new TravelRequest();
			try {
				request.travelDoc = application.load( new DocumentLink( "Default", "Travel", new Value( id ) ) );
			}
			catch ( DataNotFoundException ex ) {
				return new EntityReply<Travel>( Reply.notFound(
					Loc.name( "Travel" ).append( id ).toString( application ) ) );
			}

			// A failing workflow does not undo the saved update; it only sets APPLICATION_ERROR
			// and adds the manager's message.
			TravelReply applicationReply = TravelManager.startTravelWorkflow( application, request );

			if ( applicationReply.message != null ) {
				reply.setMessage( applicationReply.message.toString( application ) );
			}
			if ( !applicationReply.ok ) {
				reply.setStatusCode( StatusCode.APPLICATION_ERROR );
			}

			reply.setEntity( getTravel( id, null ).getEntity() ); // re-read renewed document (new Travel-status)
		}
		return reply;
	}


	/**
	 * Creates a Travel with a create-rights check.
	 */
	@Override
	public EntityReply<Travel> createTravel( Travel travel ) {
		return createAndSave( "Travel", travel, Travel.class, new TravelBean(), new TravelBean(), true );
	}


	/**
	 * Reads one Travel by key, with the requested extra fields.
	 */
	@Override
	public EntityReply<Travel> getTravel( String id, List<String> bsmExtraFields ) {
		return read( "Travel", id, new TravelBean(), Travel.class, bsmExtraFields );
	}


	/**
	 * Same employee filtering as the travel list: showMine, then employee id, then no condition.
	 */
	@Override
	public Reply<Drive> listDrives( DriveFilter filter, List<String> bsmExtraFields ) {
		Reply<Drive> result = new Reply<Drive>( Drive.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Drive" );

		if ( filter.getShowMine() ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal, new Value( projectile.getUser() ) ) );
		}
		else if ( J.notNull( filter.getEmployeeId() ) ) {
			query.add(
				Query.exp( "Employee", Comparator.Type.Equal,
					new Value( new DocumentLink( "Default", "Employee", new Value( filter.getEmployeeId() ) ) ) ) );
		}

		Application application = projectile.getApplication();
		for ( Document document : application.perform( query ) ) {
			DriveBean entity = new DriveBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entity.fromDocument( document, bsmExtraFields, accessControl );
			result.add( entity );
		}
		return result;
	}


	/**
	 * Creates a Drive with a create-rights check.
	 */
	@Override
	public EntityReply<Drive> createDrive( Drive entity ) {
		return createAndSave( "Drive", entity, Drive.class, new DriveBean(), new DriveBean(), true );
	}


	/**
	 * Updates the Drive with the given key and returns the saved document.
	 */
	@Override
	public EntityReply<Drive> updateDrive( String id, Drive entity ) {
		return updateAndSave( "Drive", id, entity, Drive.class,
			new DriveBean(), new DriveBean() );
	}


	/**
	 * Deletes the Drive by key into its default archive when one exists.
	 */
	@Override
	public Reply<?> deleteDrive( String id ) {
		return delete( "Drive", id );
	}


	/**
	 * Reads one Drive by key.
	 */
	@Override
	public EntityReply<Drive> getDrive( String id, List<String> bsmExtraFields ) {
		return read( "Drive", id, new DriveBean(), Drive.class, bsmExtraFields );
	}


	/**
	 * Reads one Occupation by key.
	 */
	@Override
	public EntityReply<Occupation> getOccupation( String occupationId, List<String> bsmExtraFields ) {
		return read( "Occupation", occupationId,
			new OccupationBean(), Occupation.class, bsmExtraFields );
	}


	/**
	 * No filter fields are applied; all Occupation documents the query returns are listed, capped
	 * by the filter's maximum.
	 */
	@Override
	public Reply<Occupation> listOccupations( OccupationFilter filter, List<String> bsmExtraFields ) {
		Reply<Occupation> result = new Reply<>( Occupation.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Occupation" );

		Application application = projectile.getApplication();

		for( Document document : application.perform( query ) ) {
			OccupationBean occupation = new OccupationBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			occupation.fromDocument( document, bsmExtraFields, accessControl );
			result.add( occupation );
		}

		return result;
	}


	/**
	 * Creates a new document (or a child of the parent document) and copies the entity into it.
	 * 
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	private <T> Document createAndCopy(
			Application application,
			String datastoreName,
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			boolean checkCreatable,
			Document parentDocument,
			String parentField
			) throws IllegalAccessException, InvocationTargetException {
		// create decides between a child document and a top-level one; copy then fills it through
		// write access. The document is not saved yet.
		Document document = create( application, datastoreName, documentType, checkCreatable, parentDocument, parentField );
		copy( document, entity, inputBean );
		return document;
	}


	/**
	 * A parent document together with a non-empty field name creates a child inside that field and
	 * skips the creatable check. Otherwise the check applies when requested and a top-level
	 * document is created in the named datastore.
	 */
	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> Document create(
			Application application,
			String datastoreName,
			String documentType,
			boolean checkCreatable,
			Document parentDocument,
			String parentField
			) throws IllegalAccessException, InvocationTargetException {
		Document document = null;

		if( parentDocument != null && J.notEmpty( parentField ) ) {
			document = parentDocument.createNew( parentField );
		} else {
			// A failed check throws BsmRuntimeException; the callers' catch-all turns it into an
			// error reply.
			if( checkCreatable && !AccessUtils.isCreatable( application, datastoreName, documentType ) ) {
				throw new BsmRuntimeException( Phrase.noAccessTo( "CREATE" ).append( Loc.name( documentType ) ) );
			}
			document = application.create( datastoreName, documentType );
		}

		return document;
	}


	/**
	 * Loads the entity into the input bean, then writes the bean into the document through a
	 * write-mode DocumentBeanAccess on that document.
	 */
	private <T> void copy(
			Document document,
			T entity,
			EntityBean<T> inputBean
			) throws IllegalAccessException, InvocationTargetException {
		inputBean.fromBean( entity );
		BeanAccessControl writeAccessControl = new DocumentBeanAccess( document, true );
		inputBean.toDocument( document, writeAccessControl );
	}


	/**
	 * Saves a new document. First every link field is checked to point to an existing document;
	 * then save(false) runs. On success the document is reloaded by its link and mapped into the
	 * output bean with the extra fields named by the input bean's map keys; otherwise the
	 * document's validity becomes the reply.
	 */
	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> EntityReply<T> insert(
			Application application,
			Document document,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean ) {
		try {
			// false checks every link value, unlike save, which checks only changed ones.
			checkDocumentLinks( document, false );
		} catch( DataNotFoundException ex ) {
			// A missing link target becomes a validity error naming that link, translated through
			// the application.
			return new EntityReply<>(
				StatusCode.VALIDITY_ERROR,
				Phrase.notFound( ex.getDocumentLink() ).toString( getTranslator() )
			);
		}

		try {
			if( document.save( false ) ) {
				// Reloads by link so the reply shows the stored document rather than the in-memory
				// one.
				document = application.load( document.createDocumentLink() );
				DocumentBeanAccess readAccessControl = new DocumentBeanAccess( document, false );
				// The extra-field names are the keys of the map the input bean took over from the
				// entity.
				Map<String, String> bsmExtraFieldsMap = (Map<String, String>) inputBean.get( "bsmExtraFields" );
				List<String> bsmExtraFields = null;
				if( bsmExtraFieldsMap != null ) {
					bsmExtraFields = new ArrayList<>( bsmExtraFieldsMap.keySet() );
				}

				outputBean.fromDocument( document, bsmExtraFields, readAccessControl );
				return new EntityReply( (Class) entityClass, (Object) outputBean );
			} else {
				DocumentValidity validity = document.getValidity();
				return new EntityReply( (Reply) new ValidityReply( validity, new NullTranslator() ) );
			}
		} catch( BeanAccessException ex ) {
			// A bean access failure during mapping becomes ACCESS_DENIED with its localized text.
			return new EntityReply<>( StatusCode.ACCESS_DENIED, ex.toString( application ) );
		} catch( RuntimeException ex ) {
			// Only a DataNotFoundException at the root becomes a not-found reply; any other
			// runtime exception propagates to the caller.
			Throwable root = ExceptionUtils.getRootCause( ex );
			if( root != null && root instanceof DataNotFoundException ) {
				DataNotFoundException dex = (DataNotFoundException) root;
				return Reply.notFound( dex.getLocalizedMessage( null ) );
			}
			throw ex;
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	/**
	 * Loads every document a link field points to and throws DataNotFoundException for the first
	 * missing one. Collections are checked element by element for link entries, and with
	 * checkChangedOnly only changed values count.
	 */
	private void checkDocumentLinks( Document document, boolean checkChangedOnly ) throws DataNotFoundException {
		Value thisLink = new Value( new DocumentLink( document ) );
		for( int i = 0; i < document.size(); i++ ) {
			DocumentField field = document.getField( i );
			Value value = document.getValue( i );
			boolean check = checkChangedOnly ? value.hasChanged() : true;
			// Skips null values and a value equal to this document's own link.
			if( J.notNull( value ) && !thisLink.equals( value ) && check ) {
				// 8: document link, 7: collection
				if( field.getType() == 8 ) {
					checkDocumentLink( value.documentLinkValue() );
				} else if( field.getType() == 7 ) {
					for( Value entry : value.collectionValue() ) {
						if( J.notNull( entry ) ) {
							if( entry.getType() == 8 ) {
								checkDocumentLink( entry.documentLinkValue() );
							}
						}
					}
				}
			}

		}
	}


	/**
	 * An existence check only: the loaded document is discarded, and a missing target throws.
	 */
	private void checkDocumentLink( DocumentLink documentLink )
			throws DataNotFoundException {
		Application application = projectile.getApplication();
		application.load( documentLink );
	}


	/**
	 * Defaults the datastore to Default.
	 */
	private <T> EntityReply<T> createAndSave(
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean,
			boolean checkCreatable ) {
		return createAndSave( "Default", documentType, entity, entityClass, inputBean, outputBean, checkCreatable );
	}


	/**
	 * Adds no parent document and no parent field.
	 */
	private <T> EntityReply<T> createAndSave(
			String datastore,
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean,
			boolean checkCreatable ) {
		return createAndSave( datastore, documentType, entity, entityClass, inputBean, outputBean, null, null, checkCreatable );
	}


	/**
	 * Full form: creates, copies and inserts. Any exception from create or copy, including a
	 * failed creatable check, becomes an error reply.
	 */
	private <T> EntityReply<T> createAndSave(
			String datastoreName,
			String documentType,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean,
			Document parentDocument,
			String parentField,
			boolean checkCreatable ) {
		Application application = projectile.getApplication();
		try {
			Document document = createAndCopy( application, datastoreName, documentType, entity, entityClass, inputBean,
				checkCreatable, parentDocument, parentField );
			return insert( application, document, entity, entityClass, inputBean, outputBean );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	/**
	 * Defaults the datastore to Default.
	 */
	private <T> EntityReply<T> read(
			String documentType,
			String id,
			T bean,
			Class<?> entityClass,
			List<String> bsmExtraFields ) {
		return read( "Default", documentType, id, bean, entityClass, bsmExtraFields );
	}


	/**
	 * Builds a single-key link from the id.
	 */
	private <T> EntityReply<T> read(
			String datastoreName,
			String documentType,
			String id,
			T bean,
			Class<?> entityClass,
			List<String> bsmExtraFields ) {
		DocumentLink link = new DocumentLink( datastoreName, documentType, new Value( id ) );
		return read( link, bean, entityClass, bsmExtraFields );
	}


	/**
	 * Loads by link and answers not-found for a document below read access, so an unreadable
	 * document looks the same as a missing one. Other failures become error replies.
	 */
	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> EntityReply<T> read(
			DocumentLink link,
			T bean,
			Class<?> entityClass,
			List<String> bsmExtraFields ) {
		try {
			Document document = projectile.getApplication().getDocument( link );
			// access below 2 means no read access
			if( document.getAccess() < 2 ) {
				return new EntityReply<>( Reply.notFound( link.getType() + ": " + link.getId() ) );
			}
			EntityBean<T> entityBean = (EntityBean<T>) bean;
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entityBean.fromDocument( document, bsmExtraFields, accessControl );
			return new EntityReply( (Class) entityClass, (Object) entityBean );
		} catch( DataNotFoundException ex ) {
			return new EntityReply<>( Reply.notFound( link.getType() + ": " + link.getId() ) );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}


	/**
	 * Defaults the datastore to Default.
	 */
	private <T> Document update(
			Application application,
			String documentType,
			String id,
			T enity,
			Class<?> entityClass,
			EntityBean<T> inputBean ) throws DataNotFoundException,
	AccessException, IllegalAccessException, InvocationTargetException {
		return update( application, "Default", documentType, id, enity, entityClass, inputBean );
	}


	/**
	 * Builds a single-key link from the id.
	 */
	private <T> Document update(
			Application application,
			String datastoreName,
			String documentType,
			String id,
			T enity,
			Class<?> entityClass,
			EntityBean<T> inputBean ) throws DataNotFoundException,
	AccessException, IllegalAccessException, InvocationTargetException {
		DocumentLink link = new DocumentLink( datastoreName, documentType, new Value( id ) );
		return update( application, link, enity, entityClass, inputBean );
	}


	/**
	 * Loads the document and writes the entity into it without saving. An entity that is already
	 * an EntityBean writes itself; otherwise the input bean is filled from it first. The caller
	 * saves afterwards.
	 */
	private <T> Document update(
			Application application,
			DocumentLink link,
			T enity,
			Class<?> entityClass,
			EntityBean<T> inputBean ) throws DataNotFoundException,
	AccessException, IllegalAccessException, InvocationTargetException {
		Document document = application.getDocument( link );
		BeanAccessControl writeAccessControl = new DocumentBeanAccess( document, true );
		if( enity instanceof EntityBean ) {
			((EntityBean<?>) enity).toDocument( document, writeAccessControl );
		} else {
			inputBean.fromBean( enity );
			inputBean.toDocument( document, writeAccessControl );
		}
		return document;
	}


	/**
	 * Defaults the datastore to Default.
	 */
	private <T> EntityReply<T> updateAndSave(
			String documentType,
			String id,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean ) {
		return updateAndSave( "Default", documentType, id, entity, entityClass, inputBean, outputBean );
	}


	/**
	 * Loads and writes, then saves. A missing document becomes not-found with type and id; every
	 * other failure becomes an error reply.
	 */
	private <T> EntityReply<T> updateAndSave(
			String datastoreName,
			String documentType,
			String id,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean ) {
		Application application = projectile.getApplication();
		try {
			Document document = update( application, datastoreName, documentType, id, entity, entityClass, inputBean );
			return save( application, document, entity, entityClass, inputBean, outputBean );
		} catch( DataNotFoundException ex ) {
			return new EntityReply<>( Reply.notFound( documentType + ": " + id ) );
		} catch( BeanAccessException ex ) {
			return new EntityReply<>( ex, application );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	/**
	 * Like insert, but checks only changed link values and maps any exception during save to a
	 * plain error reply. A rejected save returns the document's validity.
	 */
	@SuppressWarnings( {"unchecked", "rawtypes"} )
	private <T> EntityReply<T> save(
			Application application,
			Document document,
			T entity,
			Class<?> entityClass,
			EntityBean<T> inputBean,
			EntityBean<T> outputBean
			) {
		try {
			checkDocumentLinks( document, true );
		} catch( DataNotFoundException ex ) {
			return new EntityReply<>(
				StatusCode.VALIDITY_ERROR,
				Phrase.notFound( ex.getDocumentLink() ).toString( getTranslator() )
			);
		}

		try {
			if( document.save( false ) ) {
				document = application.load( document.createDocumentLink() );
				DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
				Map<String, String> bsmExtraFieldsMap = (Map<String, String>) inputBean.get( "bsmExtraFields" );
				List<String> bsmExtraFields = null;
				if( bsmExtraFieldsMap != null ) {
					bsmExtraFields = new ArrayList<>( bsmExtraFieldsMap.keySet() );
				}

				outputBean.fromDocument( document, bsmExtraFields, accessControl );
				return new EntityReply( (Class) entityClass, (Object) outputBean );
			} else {
				DocumentValidity validity = document.getValidity();
				return new EntityReply( (Reply) new ValidityReply( validity, new NullTranslator() ) );
			}
		} catch( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}


	/**
	 * Defaults the datastore to Default.
	 */
	private Reply<?> delete( String documentType, String id ) {
		return this.delete( "Default", documentType, id );
	}


	/**
	 * Builds a single-key link from the id.
	 */
	private Reply<?> delete( String datastore, String documentType, String id ) {
		DocumentLink link = new DocumentLink( datastore, documentType, new Value( id ) );
		return delete( link );
	}


	/**
	 * Deletes into the default archive for the document type when one is configured, else with a
	 * null archive name. A false result from delete gives SYSTEM_ERROR; access and missing-data
	 * failures get their own status codes.
	 */
	private Reply<?> delete( DocumentLink link ) {
		Application application = projectile.getApplication();

		try {
			Document document = application.getDocument( link );
			ArchiveManager archive = ArchiveManagerContainer.getInstance( application )
					.getDefault( "Default", link.getDocumentType() );
			String archiveName = archive == null ? null : archive.getName();
			boolean success = document.delete( archiveName );
			if( success ) {
				return new Reply<>( StatusCode.OK, "Document was deleted" );
			} else {
				return new Reply<>( StatusCode.SYSTEM_ERROR, "Document cannot be deleted" );
			}
		} catch( AccessException ex ) {
			return new EntityReply<>( StatusCode.ACCESS_DENIED, ex.getLocalizedMessage( application ) );
		} catch( DataNotFoundException ex ) {
			return Reply.notFound( Loc.name( "Document" ).append( "'" + link + "'" ).toString( application ) );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}


	/**
	 * Absences are WorkingTime documents of one employee whose Presence is one of the relevant
	 * absence types from ProjectWorkflowConfig, optionally limited to the start and end dates
	 * inclusive. Unless showMine is set, the employee id must resolve to a document.
	 */
	@Override
	public Reply<Absence> listAbsences( AbsenceFilter filter, List<String> bsmExtraFields ) {
		Application application = projectile.getApplication();
		Document employee;
		if( filter.getShowMine() ) {
			employee = projectile.getEmployee();
		} else {
			try {
				employee = application.getDocument( new DocumentLink( "Default", "Employee", new Value( filter.getEmployeeId() ) ) );
			} catch( Exception ex ) {
				return new Reply<>( ex, application );
			}
		}

		Query query = Query.create( false, "WorkingTime" );
		query.setSpecialProperty( "SQL_LoadAll", new Value( true ) );
		query.add( Query.exp( "Employee", "=", Value.create( employee.createDocumentLink() ) ) );

		ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );

		List<QueryExpression> expressions = new ArrayList<>();
		// Each relevant type becomes an equality on Presence, compared as text; their OR is added
		// as one condition.
		for( Object presenceType : projectWorkflowConfig.getRelevantAbsences() ) {
			expressions.add( Query.exp( "Presence", "=", new Value( "" + presenceType ) ) );
		}

		query.add( Query.or( expressions ) );

		if( filter.getStartDate() != null ) {
			query.add( Query.exp( "Date", ">=", Value.create( new DateTime( filter.getStartDate() ) ) ) );
		}

		if( filter.getEndDate() != null ) {
			query.add( Query.exp( "Date", "<=", Value.create( new DateTime( filter.getEndDate() ) ) ) );
		}

		Reply<Absence> result = new Reply<>( Absence.class, filter.getMaxEntryCount() );

		for( Document document : application.perform( query ) ) {
			// AbsenceBean builds itself from the document; the requested extra fields are not
			// applied here.
			AbsenceBean absence = new AbsenceBean( document );

			result.add( absence );
		}

		return result;
	}


	/**
	 * AbsenceBean parses the id into employee, date and absence type, which form the three keys of
	 * the WorkingTime link in that order.
	 */
	@Override
	public EntityReply<Absence> getAbsence( String id, List<String> bsmExtraFields ) {
		AbsenceBean absence = new AbsenceBean();
		AbsenceBean.parseId( id, absence );

		Value[] keys = new Value[3];
		keys[0] = new Value( new DocumentLink( "Default", "Employee", new Value( absence.getEmployee() ) ) );
		keys[1] = new Value( absence.getDate() );
		keys[2] = new Value( absence.getAbsenceType() );

		DocumentLink link = new DocumentLink( "Default", "WorkingTime", keys );

		try {
			Document document = projectile.getApplication().getDocument( link );

			absence = new AbsenceBean( document );

			return new EntityReply<>( Absence.class, absence );
		} catch( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}


	/**
	 * Fixed answers for absence requests: presence access level 9, and tracking of any presence is
	 * allowed.
	 */
	class PresenceAccessProviderDummy
			implements PresenceAccessProvider {

		@Override
		public int getPresenceAccess() {
			return 9;
		}


		@Override
		public boolean checkAllowTrackingOfPresence( String presence ) {
			return true;
		}
	}

	
	/**
	 * Fixed answers for absence requests: job access -1, no job exists, index 0, no job document,
	 * and every job counts as closed.
	 */
	class JobAccessProviderDummy
			implements JobAccessProvider {

		@Override
		public int getJobAccess( String jobName ) {
			return -1;
		}


		@Override
		public boolean jobExists( String jobName, String parent ) {
			return false;
		}


		@Override
		public int getJobIndexInternal( String absenceJobName ) {
			return 0;
		}


		@Override
		public Document getJobInternal( int tmpJobIndex ) {
			return null;
		}


		@Override
		public boolean isJobClosed( String jobName, DateTime periodDay ) {
			return true;
		}
	}


	/**
	 * Builds an AbsenceApplicationRequest from the entity and runs either the two-step removal or
	 * the two-step application through AbsenceApplicationManager; step 2 runs only when step 1
	 * succeeded. The reply gets SYSTEM_ERROR when the final manager reply failed, plus its message
	 * and its log lines joined by newlines.
	 */
	@Override
	public Reply<AbsenceApplication> createAbsenceApplication( AbsenceApplication absenceApplication ) {
		Application application = projectile.getApplication();

		AbsenceApplicationRequest request = new AbsenceApplicationRequest();

		try {
			// forName throws ClassNotFoundException for an unknown absence type, answered as
			// INVALID_PARAMETERS with its message.
			request.absenceType = WorkingTimeType.forName( absenceApplication.getAbsenceType() );
			request.comment = absenceApplication.getComment();

			Document employeeDocument = null;
			// Without an employee id, the current user's document is used.
			if( J.isNull( absenceApplication.getEmployee() ) ) {
				employeeDocument = projectile.getUser();
			} else {
				employeeDocument
					= application.load( new DocumentLink( "Default", "Employee", new Value( absenceApplication.getEmployee() ) ) );
			}

			request.employee = new EmployeeDocument( employeeDocument );

			PureDate start = absenceApplication.getStartDate();
			if( J.notNull( start ) ) {
				request.start = new DateTime( start );
			}
			PureDate end = absenceApplication.getEndDate();
			if( J.notNull( end ) ) {
				request.end = new DateTime( end );
			}

			request.jobAccessProvider = new JobAccessProviderDummy();
			request.presenceAccessProvider = new PresenceAccessProviderDummy();

			// Both callbacks are empty, so a started or cancelled workflow triggers nothing
			// further here.
			request.afterStart = new AfterWorkflowStart() {
				@Override
				public void wasStarted() {
				}


				public void wasCancelled() {
				}
			};
		} catch( ClassNotFoundException ex ) {
			return new Reply<>( StatusCode.INVALID_PARAMETERS, ex.getMessage() );
		} catch( DataNotFoundException ex ) {
			return Reply.notFound( "Employee " + absenceApplication.getEmployee() );
		}

		AbsenceApplicationReply absenceApplicationReply = null;
		// Removal: step 1's workflow flag chooses between the workflow and the non-workflow step
		// 2, and step 1's reply is the one that fills the response.
		if( absenceApplication.getIsDeleteRequest() ) {
			absenceApplicationReply = AbsenceApplicationManager.removeAbsenceStep1( request, projectile );
			if( absenceApplicationReply.ok ) {
				if( absenceApplicationReply.workflow ) {
					AbsenceApplicationManager.removeAbsenceStep2_withWorkflow( request, projectile );
				} else {
					AbsenceApplicationManager.removeAbsenceStep2_noWorkflow( request, projectile );
				}
			}
		}

		else {
			// Application: step 2's reply replaces step 1's and fills the response.
			absenceApplicationReply = AbsenceApplicationManager.applyForAbsenceStep1( request, projectile );
			if( absenceApplicationReply.ok ) {
				absenceApplicationReply = AbsenceApplicationManager.applyForAbsenceStep2( request, projectile );
			}
		}

		Reply<AbsenceApplication> reply = new Reply<>( AbsenceApplication.class, Integer.valueOf( -1 ) );
		if( !absenceApplicationReply.ok ) {
			reply.setStatusCode( StatusCode.SYSTEM_ERROR );
		}

		if( absenceApplicationReply.message != null ) {
			reply.setMessage( absenceApplicationReply.message.toString( application ) );
		}

		if( absenceApplicationReply.getLog() != null ) {
			StringList longMessage = new StringList( "\n" );
			for( LogMessage message : absenceApplicationReply.getLog() ) {
				longMessage.add( message.toString( application ) );
			}

			reply.setLongMessage( longMessage.toString() );
		}

		return reply;
	}


    /**
     * Checks project and state, then checks that the state is among the transitions allowed from
     * the project's current Active value. It then fills a ProjectStateChangeRequest and runs
     * ProjectStateChangeManager.changeState. A refused transition lists the allowed ones in the
     * long message.
     */
    @Override
    public Reply<ProjectStateChange> createProjectStateChange(ProjectStateChange projectStateChange) {

        Application app = projectile.getApplication();

        ProjectStateChangeRequest request = new ProjectStateChangeRequest();
        request.application = app;

        if (J.isNull(projectStateChange.getProject())) {
            return new Reply<ProjectStateChange>(StatusCode.INVALID_PARAMETERS,
                    Phrase.mustNotBeEmpty("'project'").toString(app)
            );
        }

        try {
            // A missing project gives not-found and an unreadable one ACCESS_DENIED, before the
            // state is even checked.
            request.projectDocument = app.getDocument(new DocumentLink("Default", "Project", new Value(projectStateChange.getProject())));
        }
        catch (DataNotFoundException ex) {
            return new EntityReply<ProjectStateChange>(Reply.notFound("Project " + projectStateChange.getProject()));
        }
        catch (AccessException ex) {
            return new EntityReply<ProjectStateChange>(StatusCode.ACCESS_DENIED, ex.toString(app));
        }

        if (J.isNull(projectStateChange.getState())) {
            return new Reply<ProjectStateChange>(StatusCode.INVALID_PARAMETERS,
                    Phrase.mustNotBeEmpty("'state'").toString(app)
            );
        }
        request.newState = projectStateChange.getState();
        // The current state is read from the Active field of the project.
        request.sourceState = request.projectDocument.getValue("Active");

        Collection<Value> allowedTransitions = ProjectStateChangeManager.getAllowedTransitions(
                app, request.projectDocument, request.sourceState
        );
        // For example, with two allowed transitions the long message names both, joined by ", ".
        if (!allowedTransitions.contains(new Value(request.newState))) {
            String message = Phrase.notAllowed("state: " + request.newState).toString(app);
            StringList list = new StringList(allowedTransitions, ", ");
            String longMessage = Phrase.onlyAllowed(list.size(), list.toString()).toString(app);
            return new Reply<ProjectStateChange>(
                    StatusCode.INVALID_PARAMETERS, message, longMessage);
        }

        request.comment = new Value(projectStateChange.getComment());
        if (projectStateChange.getDueDate() != null) {
            request.dueDate = new Value(projectStateChange.getDueDate());
        }
        request.hierarchy = projectStateChange.getHierarchy();
        // Sub-projects and source projects are set only when the lists are not empty.
        if (J.notEmpty(projectStateChange.getSubProjects())) {
            request.subProjects = projectStateChange.getSubProjects();
        }

        if (J.notEmpty(projectStateChange.getSourceProjects())) {
            // Every source project must load; the first missing or unreadable one stops the
            // request.
            request.sourceProjects = new CollectionDocument(app);
            for (String id : projectStateChange.getSourceProjects()) {
                try {
                    Document sourceProject = app.getDocument(new DocumentLink("Default", "Project", new Value(id)));
                    request.sourceProjects.addDocument(sourceProject);
                }
                catch (DataNotFoundException ex) {
                    return new EntityReply<ProjectStateChange>(Reply.notFound("Project " + id));
                }
                catch (AccessException ex) {
                    return new EntityReply<ProjectStateChange>(StatusCode.ACCESS_DENIED, ex.toString(app));
                }
            }
        }

        Reply<ProjectStateChange> reply = new Reply<ProjectStateChange>(ProjectStateChange.class, -1);

        try {

            ProjectStateChangeReply projectStateChangeReply = ProjectStateChangeManager.changeState(request);
            // A failed change only sets APPLICATION_ERROR; the log lines go to the long message
            // either way.
            if (!projectStateChangeReply.ok) {
                reply.setStatusCode(StatusCode.APPLICATION_ERROR);
            }

            if (!projectStateChangeReply.getLog().isEmpty()) {
                StringList longMessage = new StringList("\n");
                for (LogMessage message : projectStateChangeReply.getLog()) {
                    longMessage.add(message.toString(app));
                }
                reply.setLongMessage(longMessage.toString());
            }

        }
        catch (DatastoreException ex) {
            // Datastore and access failures during the change keep the reply but set their status
            // and message.
            reply.setStatusCode(StatusCode.SYSTEM_ERROR);
            reply.setMessage(ex.toString(app));
        }
        catch (AccessException ex) {
            reply.setStatusCode(StatusCode.ACCESS_DENIED);
            reply.setMessage(ex.toString(app));
        }

        return reply;

    }

    /**
     * activeOnly keeps units whose ActiveUnit field equals true.
     */
    @Override
    public Reply<Unit> listUnits(UnitFilter filter,
                                 List<String> bsmExtraFields) {

        Query query =
                Query.create(true, "Unit");
        if (filter.getActiveOnly()) {
            query.add(Query.exp("ActiveUnit", Type.Equal, new Value(true)));
        }

        Reply<Unit> result =
                new Reply<Unit>(Unit.class, filter.getMaxEntryCount());

        Application app =
                projectile.getApplication();

        for (Document document : app.perform(query)) {

            UnitBean entity =
                    new UnitBean();

            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            entity.fromDocument(document, bsmExtraFields, myAccess);

            result.add(entity);

        }

        return result;

    }

    @Override
    public EntityReply<Unit> getUnit(String id, List<String> bsmExtraFields
    ) {
        // Reads one Unit by key.
        return read("Unit", id, new UnitBean(), Unit.class, bsmExtraFields);
    }

    /**
     * Companies are stored as Customer documents. The name filter matches the Customer1 field as
     * text, the category filter the Category field.
     */
    @Override
    public Reply<Company> listCompanies(CompanyFilter filter,
                                        List<String> bsmExtraFields) {

        Query query = Query.create(true, "Customer");
        if (J.notEmpty(filter.getName())) {
            query.add(Query.exp("Customer1", Type.ContainsText, new Value(filter.getName())));
        }
        if (J.notEmpty(filter.getCategory())) {
            query.add(Query.exp("Category", Type.ContainsText, new Value(filter.getCategory())));
        }

        Reply<Company> result = new Reply<Company>(Company.class, filter.getMaxEntryCount());
        Application app = projectile.getApplication();

        for (Document document : app.perform(query)) {

            CompanyBean company = new CompanyBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            company.fromDocument(document, bsmExtraFields, myAccess);
            result.add(company);

        }

        return result;

    }

    @Override
    public EntityReply<Company> getCompany(String id, List<String> bsmExtraFields
    ) {
        // Reads a Customer document as Company.
        return read("Customer", id, new CompanyBean(), Company.class, bsmExtraFields);
    }

    @Override
    public EntityReply<Company> createCompany(Company entity) {
        // Creates a Customer document, with a create-rights check.
        return createAndSave("Customer", entity, Company.class, new CompanyBean(), new CompanyBean(), true);
    }

    @Override
    public EntityReply<Company> updateCompany(String id, Company entity) {
        // Updates the Customer document with that key.
        return updateAndSave("Customer", id, entity, Company.class, new CompanyBean(), new CompanyBean());
    }


    @Override
    public Reply<?> deleteCompany(String id) {
        // Deletes the Customer document with that key.
        return delete("Customer", id);
    }

    /**
     * Name filters match as text; the company filter compares the Customer link exactly.
     */
    @Override
    public Reply<Contact> listContacts(ContactFilter filter, List<String> bsmExtraFields) {

        Query query = Query.create(true, "Contact");
        if (J.notEmpty(filter.getContactLastName())) {
            query.add(Query.exp("ContactName", Type.ContainsText, new Value(filter.getContactLastName())));
        }
        if (J.notEmpty(filter.getContactFirstName())) {
            query.add(Query.exp("ContactFirstName", Type.ContainsText, new Value(filter.getContactFirstName())));
        }
        if (J.notEmpty(filter.getCompany())) {
            query.add(Query.exp("Customer", Type.Equal, new Value(new DocumentLink("Default", "Customer", new Value(filter.getCompany())))));
        }

        Reply<Contact> result = new Reply<Contact>(Contact.class, filter.getMaxEntryCount());
        Application app = projectile.getApplication();

        for (Document document : app.perform(query)) {

            ContactBean contact = new ContactBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            contact.fromDocument(document, bsmExtraFields, myAccess);
            result.add(contact);

        }

        return result;

    }

    @Override
    public EntityReply<Contact> getContact(String id, List<String> bsmExtraFields
    ) {
        // Reads one Contact by key.
        return read("Contact", id, new ContactBean(), Contact.class, bsmExtraFields);
    }

    /**
     * With a company id, the contact is created as a child in the company's Contacts field, which
     * skips the creatable check in create. Without one it becomes a top-level Contact. The company
     * must load and be readable first.
     */
    @Override
    public EntityReply<Contact> createContact(Contact entity) {

        String companyId = entity.getCompany();
        Document companyDocument = null;
        if (companyId != null) {

            Application app = projectile.getApplication();
            DocumentLink companyLink = new DocumentLink("Default", "Customer", new Value(companyId));
            try {
                companyDocument = app.getDocument(companyLink);
            }
            catch (DataNotFoundException ex) {
                return new EntityReply<Contact>(Reply.notFound("Company: " + companyId));
            }
            catch (AccessException ex) {
                return new EntityReply<Contact>(StatusCode.ACCESS_DENIED,
                        "No access to company: " + companyId + ": " + ex.toString(app));
            }

        }

        return createAndSave("Default", "Contact", entity, Contact.class, new ContactBean(), new ContactBean(),
                companyDocument, "Contacts", true);

    }

    @Override
    public EntityReply<Contact> updateContact(String id, Contact entity) {
        // Updates the Contact with that key.
        return updateAndSave("Contact", id, entity, Contact.class, new ContactBean(), new ContactBean());
    }

    @Override
    public Reply<?> deleteContact(String id) {
        // Deletes the Contact with that key.
        return delete("Contact", id);
    }

    /**
     * Same employee filtering as the other expense lists: showMine, then employee id, then no
     * condition.
     */
    @Override
    public Reply<TravelHeader> listTravelHeaders(TravelHeaderFilter filter, List<String> bsmExtraFields) {

        Reply<TravelHeader> result = new Reply<TravelHeader>(TravelHeader.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "TravelHeader");

        if (filter.getShowMine()) {
            query.add(Query.exp("Employee", Type.Equal, new Value(projectile.getUser())));
        }
        else if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp(
                    "Employee",
                    Type.Equal,
                    new Value(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())))
            ));
        }

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {
            TravelHeaderBean travelHeader = new TravelHeaderBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            travelHeader.fromDocument(document, bsmExtraFields, myAccess);
            result.add(travelHeader);
        }

        return result;

    }

    @Override
    public EntityReply<TravelHeader> createTravelHeader(TravelHeader entity) {
        // Creates a TravelHeader with a create-rights check.
        return createAndSave("TravelHeader", entity, TravelHeader.class, new TravelHeaderBean(), new TravelHeaderBean(), true);
    }

    @Override
    public EntityReply<TravelHeader> getTravelHeader(String id, List<String> bsmExtraFields) {
        // Reads one TravelHeader by key.
        return read("TravelHeader", id, new TravelHeaderBean(), TravelHeader.class, bsmExtraFields);
    }

    /**
     * Starts the header workflow whenever the new status is APPLIED_FOR_CLEARANCE, without
     * comparing with the old status. After the other fields are saved, it loads the header's time
     * frame, adjusts it unless UseOnlyDateInBallot is false, starts the workflow, sets
     * TravelChecked to CHECKING and saves again.
     */
    @Override
    public EntityReply<TravelHeader> updateTravelHeader(String id, TravelHeader entity) {

        String newStatus = entity.getTravelChecked();
        boolean startWorkflow = J.equal(newStatus, TravelStatus.APPLIED_FOR_CLEARANCE.getName());

        // The status is cleared so the normal update does not write it; it is set to CHECKING
        // further down.
        entity.setTravelChecked(null);
        EntityReply<TravelHeader> reply =
                updateAndSave("TravelHeader", id, entity, TravelHeader.class, new TravelHeaderBean(), new TravelHeaderBean());
        if (!reply.isOk()) {
            return reply;
        }

        if (startWorkflow) {

            Application app = projectile.getApplication();

            try {

                Document travelHeaderDocument = app.load(new DocumentLink("Default", "TravelHeader", new Value(id)));

                DateTime begin = travelHeaderDocument.dateTimeValue("TimeBegin");
                DateTime end = travelHeaderDocument.dateTimeValue("TimeEnd");

                // The adjustment applies when the property is missing or true. Both bounds are set
                // to midnight (false for begin, true for end) and then moved back one second.
                if (J.isNull(travelHeaderDocument.getProperty("UseOnlyDateInBallot")) || travelHeaderDocument.getProperty("UseOnlyDateInBallot").booleanValue()) {
                    if (begin != null) {
                        begin.setMidnight(false);
                        begin.add(Calendar.SECOND, -1);
                    }
                    if (end != null) {
                        end.setMidnight(true);
                        end.add(Calendar.SECOND, -1);
                    }
                }

                // At least one bound is needed. With neither, the update stays saved but the reply
                // becomes INVALID_PARAMETERS asking for the date frame.
                if ((begin != null) || (end != null)) {
                    TravelManager.startTravelHeaderWorkflow(app, travelHeaderDocument, begin, end);
                    travelHeaderDocument.setValue("TravelChecked", TravelStatus.CHECKING.toString());
                    travelHeaderDocument.save(true);
                    travelHeaderDocument.rightsChanged();
                    reply.setEntity(getTravelHeader(id, null).getEntity());
                    return reply;
                }

                else {
                    reply.setStatusCode(StatusCode.INVALID_PARAMETERS);
                    reply.setMessage(new LocalizedString("Application", "Please set the date frame of travels to be confirmed").toString(app));
                    return reply;
                }

            }
            catch (Exception ex) {
                return new EntityReply<TravelHeader>(ex, app);
            }

        }

        else {
            return reply;
        }

    }

    @Override
    public Reply<?> deleteTravelHeader(String id) {
        return delete("TravelHeader", id);
    }

    /**
     * Same employee filtering as the other expense lists.
     */
    @Override
    public Reply<Receipt> listReceipts(ReceiptFilter filter, List<String> bsmExtraFields) {

        Reply<Receipt> result = new Reply<Receipt>(Receipt.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "Receipt");

        if (filter.getShowMine()) {
            query.add(Query.exp("Employee", Type.Equal, new Value(projectile.getUser())));
        }
        else if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp(
                    "Employee",
                    Type.Equal,
                    new Value(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())))
            ));
        }

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {
            ReceiptBean entity = new ReceiptBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            entity.fromDocument(document, bsmExtraFields, myAccess);
            result.add(entity);
        }

        return result;

    }

    @Override
    public EntityReply<Receipt> createReceipt(Receipt entity) {
        // Creates a Receipt with a create-rights check.
        return createAndSave("Receipt", entity, Receipt.class, new ReceiptBean(), new ReceiptBean(), true);
    }

    @Override
    public EntityReply<Receipt> getReceipt(String id, List<String> bsmExtraFields) {
        // Reads one Receipt by key.
        return read("Receipt", id, new ReceiptBean(), Receipt.class, bsmExtraFields);
    }

    @Override
    public EntityReply<Receipt> updateReceipt(String id, Receipt entity) {
        // Updates the Receipt with that key.
        return updateAndSave("Receipt", id, entity, Receipt.class, new ReceiptBean(), new ReceiptBean());
    }

    @Override
    public Reply<?> deleteReceipt(String id) {
        // Deletes the Receipt with that key.
        return delete("Receipt", id);
    }

    /**
     * Same employee filtering as the other expense lists.
     */
    @Override
    public Reply<Food> listFoods(FoodFilter filter, List<String> bsmExtraFields) {

        Reply<Food> result = new Reply<Food>(Food.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "Food");

        if (filter.getShowMine()) {
            query.add(Query.exp("Employee", Type.Equal, new Value(projectile.getUser())));
        }
        else if (J.notNull(filter.getEmployeeId())) {
            query.add(Query.exp(
                    "Employee",
                    Type.Equal,
                    new Value(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())))
            ));
        }

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {
            FoodBean entity = new FoodBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            entity.fromDocument(document, bsmExtraFields, myAccess);
            result.add(entity);
        }

        return result;

    }

    @Override
    public EntityReply<Food> createFood(Food entity) {
        // Creates a Food entry with a create-rights check.
        return createAndSave("Food", entity, Food.class, new FoodBean(), new FoodBean(), true);
    }

    @Override
    public EntityReply<Food> getFood(String id, List<String> bsmExtraFields) {
        // Reads one Food entry by key.
        return read("Food", id, new FoodBean(), Food.class, bsmExtraFields);
    }

    @Override
    public EntityReply<Food> updateFood(String id, Food entity) {
        // Updates the Food entry with that key.
        return updateAndSave("Food", id, entity, Food.class, new FoodBean(), new FoodBean());
    }

    @Override
    public Reply<?> deleteFood(String id) {
        // Deletes the Food entry with that key.
        return delete("Food", id);
    }

    /**
     * No filter fields are applied; all Cost documents are listed up to the maximum.
     */
    @Override
    public Reply<Cost> listCosts(CostFilter filter, List<String> bsmExtraFields) {

        Reply<Cost> result = new Reply<Cost>(Cost.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "Cost");

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {

            CostBean cost = new CostBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            cost.fromDocument(document, bsmExtraFields, myAccess);
            result.add(cost);

        }

        return result;

    }

    @Override
    public EntityReply<Cost> getCost(String id, List<String> bsmExtraFields) {
        // Reads one Cost by key.
        return read("Cost", id, new CostBean(), Cost.class, bsmExtraFields);
    }

    /**
     * No filter fields are applied; all Currency documents are listed up to the maximum.
     */
    @Override
    public Reply<Currency> listCurrencies(CurrencyFilter filter, List<String> bsmExtraFields) {

        Reply<Currency> result = new Reply<Currency>(Currency.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "Currency");

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {

            CurrencyBean currency = new CurrencyBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            currency.fromDocument(document, bsmExtraFields, myAccess);
            result.add(currency);

        }

        return result;

    }

    @Override
    public EntityReply<Currency> getCurrency(String id, List<String> bsmExtraFields) {
        // Reads one Currency by key.
        return read("Currency", id, new CurrencyBean(), Currency.class, bsmExtraFields);
    }

    /**
     * Each id is replaced by the formatted DocumentId of the document link; getValueAddedTax
     * accepts that same form.
     */
    @Override
    public Reply<ValueAddedTax> listValueAddedTaxes(ValueAddedTaxFilter filter, List<String> bsmExtraFields) {

        Reply<ValueAddedTax> result = new Reply<ValueAddedTax>(ValueAddedTax.class, filter.getMaxEntryCount());
        Query query = Query.create(true, "ValueAddedTax");

        Application app = projectile.getApplication();
        for (Document document : app.perform(query)) {

            ValueAddedTaxBean valueAddedTax = new ValueAddedTaxBean();
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            valueAddedTax.fromDocument(document, bsmExtraFields, myAccess);
            valueAddedTax.setId((new DocumentId(document.createDocumentLink())).format());
            result.add(valueAddedTax);

        }

        return result;

    }

    @Override
    public EntityReply<ValueAddedTax> getValueAddedTax(String id, List<String> bsmExtraFields) {

        // Parses the id with DocumentId, so it accepts the ids the list returns, and sets the id
        // back in formatted form.
        ValueAddedTaxBean valueAddedTax = new ValueAddedTaxBean();

        DocumentId valueAddedTaxId = new DocumentId(id);
        DocumentLink valueAddedTaxLink = new DocumentLink("Default", "ValueAddedTax", valueAddedTaxId);

        try {

            Document document = projectile.getApplication().getDocument(valueAddedTaxLink);
            DocumentBeanAccess myAccess = new DocumentBeanAccess(document, false);
            valueAddedTax.fromDocument(document, bsmExtraFields, myAccess);
            valueAddedTax.setId(valueAddedTaxId.format());
            return new EntityReply<ValueAddedTax>(ValueAddedTax.class, valueAddedTax);

        }
        catch (Exception ex) {
            return new EntityReply<ValueAddedTax>(ex, projectile.getApplication());
        }

    }


    //=========================================================================
    // Travel Applications
    //=========================================================================
    
    
    @Override
    public Reply<TravelApplication> listTravelApplications( 
        TravelApplicationFilter filter,
        List<String> bsmExtraFields ) {
        
        // Lists travel applications by current user or employee id, in the same way as the other
        // travel lists.
        Reply<TravelApplication> result = 
            new Reply<TravelApplication>(
                TravelApplication.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "TravelApplication" );
        if( filter.getShowMine() ) {
        
            query.add( 
                Query.exp( "Employee", 
                Comparator.Type.Equal, new Value( projectile.getUser() ) ) );            
       
        } else
        
        if( J.notNull( filter.getEmployeeId() ) ) {
            
            query.add(
                Query.exp( "Employee", Comparator.Type.Equal, 
                    new Value( new DocumentLink( 
                        "Default", "Employee", new Value( filter.getEmployeeId() ) ) ) ) );
            
        }
        

        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            TravelApplicationBean bean = new TravelApplicationBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }        
        
        return result;
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelApplication> createTravelApplication( 
        TravelApplication entity ) {
        
        // Creates a TravelApplication with a create-rights check.
        return createAndSave( "TravelApplication", entity, 
            TravelApplication.class, 
            new TravelApplicationBean(), 
            new TravelApplicationBean(), true );
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelApplication> getTravelApplication( 
        String id, List<String> bsmExtraFields ) {
        
        // Reads one TravelApplication by key.
        return read( "TravelApplication", id, 
            new TravelApplicationBean(), TravelApplication.class, bsmExtraFields );
        
    }
            
    
    
    
    @Override
    public EntityReply<TravelApplication> updateTravelApplication( 
        String id, TravelApplication entity ) {
        
        // Starts the application workflow only when the status changes to APPLIED_FOR_CLEARANCE.
        // The request receives the old status, the employee, the document, a linked foreign
        // invoice if any, and the travel begin date.
        TravelApplication oldTravelApplication = getTravelApplication( id, null ).getEntity();
        String oldStatus = oldTravelApplication == null ? null : oldTravelApplication.getTravelApplicationChecked();
        String newStatus = entity.getTravelApplicationChecked();
        
        boolean startWorkflow = ( ! J.equal( oldStatus, newStatus ) ) &&
            J.equal( newStatus, TravelApplicationStatus.APPLIED_FOR_CLEARANCE.getName() );
        
        entity.setTravelApplicationChecked( null );
        EntityReply<TravelApplication> reply = updateAndSave(
            "TravelApplication", id, entity, TravelApplication.class, 
            new TravelApplicationBean(),
            new TravelApplicationBean() );
        
        if( ! reply.isOk() ) {
            return reply;
        }
        
        entity = reply.getEntity();
        
        if( startWorkflow ) {

            Application application = projectile.getApplication();
            
            TravelApplicationRequest request = new TravelApplicationRequest();
            
            try {
                // An old status that forName does not know leaves currentStatus unset.
                request.currentStatus = TravelApplicationStatus.forName( oldStatus );
            } catch( ClassNotFoundException ex ) {
            }
            
            try {
                // The employee id is taken from the saved entity returned by updateAndSave.
                request.employee = application.load( 
                    new DocumentLink( "Default", "Employee", new Value( entity.getEmployee() ) ) );
            } catch( DataNotFoundException ex ) {
                return new EntityReply<TravelApplication>(
                    Reply.notFound( 
                        Loc.name( "Employee" ).append( entity.getEmployee() ).toString( application ) ) );
            }

            try {
                request.travelApplicationDoc = application.load( 
                    new DocumentLink( "Default", "TravelApplication", new Value( id ) ) );
                Document travelApplication = request.travelApplicationDoc;
                // The foreign invoice is followed only when the field exists and is not null; a
                // failure to follow it ends with an error reply, although the update is already
                // saved.
                if( travelApplication.has( "ForeignInvoice" ) && ( ! travelApplication.get( "ForeignInvoice" ).isNull() ) ) {
                    try {
                        request.foreignInvoice = travelApplication.followLink( "ForeignInvoice" );
                    } catch( Exception ex ) {
                        return new EntityReply<TravelApplication>( ex, projectile.getApplication() );
                    }
                }
            } catch( DataNotFoundException ex ) {
                return new EntityReply<TravelApplication>(
                    Reply.notFound( 
                        Loc.name( "TravelApplication" ).append( id ).toString( application ) ) );
            }
            
            request.travelBeginDate = new DateTime( entity.getTravelBeginDate() );
            
            // A failing workflow start only sets APPLICATION_ERROR and the manager's message; the
            // reply still carries the re-read application.
            TravelApplicationReply applicationReply = TravelApplicationManager.startTravelApplication( application, request );
            
            if( applicationReply.message != null ) {
                reply.setMessage( applicationReply.message.toString( application ) );
            }
            if( ! applicationReply.ok ) {
                reply.setStatusCode( StatusCode.APPLICATION_ERROR );
            }

            reply.setEntity( getTravelApplication( id, null ).getEntity() );
            
        }
        
        return reply;
        
    }
    
    
    
    
    @Override
    public Reply<?> deleteTravelApplication( String id ) {
        
        // Deletes the TravelApplication with that key.
        return delete( "TravelApplication", id );
        
    }
    

    
    
    //=========================================================================
    // Travel Details
    //=========================================================================
    
    
    @Override
    public Reply<TravelDetail> listTravelDetails( TravelDetailFilter filter,
            List<String> bsmExtraFields ) {
        
        // Optionally limited to the details that link to one travel application.
        Reply<TravelDetail> result = 
            new Reply<TravelDetail>(
                TravelDetail.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "TravelDetail" );    
        if( filter.getTravelApplicationId() != null ) {

            query.add( Query.exp( "TravelApplication", 
                Comparator.Type.Equal, new Value( new DocumentLink( 
                    "Default", "TravelApplication", 
                        new Value( filter.getTravelApplicationId() ) ) ) ) );
            
        }
       
        
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            TravelDetailBean bean = new TravelDetailBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }        
        
        return result;
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelDetail> createTravelDetail( TravelDetail entity ) {
        
        // Creates a TravelDetail with a create-rights check.
        return createAndSave( "TravelDetail", entity, 
            TravelDetail.class, 
            new TravelDetailBean(), 
            new TravelDetailBean(), true );
        
    }
    
    
    
    
    @Override
    public EntityReply<TravelDetail> getTravelDetail( 
        String id, List<String> bsmExtraFields ) {
        
        // Reads one TravelDetail by key.
        return read( "TravelDetail", id, 
            new TravelDetailBean(), TravelDetail.class, bsmExtraFields );
        
    }
            
    
    
    
    @Override
    public EntityReply<TravelDetail> updateTravelDetail( 
        String id, TravelDetail entity ) {
        
        // Updates the TravelDetail with that key.
        return updateAndSave(
            "TravelDetail", id, entity, TravelDetail.class, 
            new TravelDetailBean(),
            new TravelDetailBean() );
        
    }
    
    
    
    
    @Override
    public Reply<?> deleteTravelDetail( String id ) {
        
        // Deletes the TravelDetail with that key.
        return delete( "TravelDetail", id );
        
    } 
    
    
    //=========================================================================
    // FlatRates
    //=========================================================================
    
    
    @Override
    public Reply<FlatRate> listFlatRates( 
        FlatRateFilter filter, List<String> bsmExtraFields ) {
        
        // No filter fields are applied; all FlatRate documents are listed up to the maximum.
        Reply<FlatRate> result = new Reply<FlatRate>( 
            FlatRate.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "FlatRate" );        
        
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            FlatRateBean bean = new FlatRateBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }
        
        return result;
        
    }
    
    
    
    
    @Override
    public EntityReply<FlatRate> getFlatRate( String id, List<String> bsmExtraFields ) {
        
        // Reads one FlatRate by key.
        return read( "FlatRate", id, new FlatRateBean(), FlatRate.class, bsmExtraFields );
        
    }
    

    
    //=========================================================================
    // Team Ballots 
    //=========================================================================
    
    
    @Override
    public Reply<Ballot> listBallots( BallotFilter filter, List<String> bsmExtraFields ) {
        
        // Collects the current user's open ballots and, for every user who has delegated to the
        // current user for today, that user's open ballots, each tagged with the delegator id. A
        // ballot that fails to load is logged and skipped.
        Application application = projectile.getApplication();
        BallotManager ballotManager =
            application.getComponentOfType( BallotManager.class );        
        
        Reply<Ballot> reply = new Reply<Ballot>( Ballot.class, filter.getMaxEntryCount() );
        
        WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
        DirectoryService directoryService =
            application.getComponentOfType( DirectoryService.class );
                
        //
        // Fetch my own ballots...
        //
        for( String id : ballotManager.getOpenBallots() ) {

            try {

                com.cyteto.v20.workflow.Ballot ballot = 
                    ballotManager.getBallot( id );
                
                Ballot bean = createBallotBean( application, ballot, null, 
                    workflowContainer, directoryService );
                
                reply.add( bean );
                
            } catch( WorkflowException ex ) {
                application.log( ex );
            }
            
        }       

        
        //
        // Fetch ballots of others, if I am a deputy for them...
        //
        DelegationManager delegationManager = DelegationManager.getInstance();
        // Delegators valid on today's local date; the raw cast takes the manager's result as a
        // collection of User.
        Collection<User> delegators = (Collection<User>) (Collection) delegationManager.getDelegators( application.getUser(), new PureDate( application.getLocalTime().today() ) );
        for( User delegator : delegators ) {

            for( String id : ballotManager.getOpenBallots( delegator ) ) {

                try {

                    com.cyteto.v20.workflow.Ballot ballot = 
                        ballotManager.getBallot( id );

                    Ballot bean = createBallotBean( application, ballot, 
                        delegator.getId(), workflowContainer, directoryService );
                    
                    reply.add( bean );

                } catch( WorkflowException ex ) {
                    application.log( ex );
                }

            }

        }
        
        return reply;
        
    }

    
    
    
    /**
     * The id is the ballot id, followed by _DELEGATOR_<user id> when voting on someone's behalf,
     * for example 42_DELEGATOR_7; getBallot and updateBallot split it again. The description joins
     * the workflow description, the ballot description and "caption: value" for each workflow
     * field shown in the ballot view, separated by <br>.
     */
    private BallotBean createBallotBean(
        Application application,
            com.cyteto.v20.workflow.Ballot ballot,
            Integer delegator, WorkflowContainer workflowContainer, 
            DirectoryService directoryService ) {
        
        BallotBean bean = new BallotBean();

        String id = ballot.getId();
        if( delegator != null ) {
            id += ( "_DELEGATOR_" + delegator );
        }

        bean.setId( id );
        if( delegator != null ) {
            bean.setDelegator( "" + delegator );
        }
        bean.setName( ballot.getName() );

        StringList desc = new StringList( " <br> " );
        
        BallotStatus ballotStatus = new BallotStatus( 
            application, directoryService, ballot, workflowContainer );
        
        desc.add( ballotStatus.getWorkflowDescription() );

        desc.add( ballot.getDescription() );
        
        // Add the workflow fields shown in the ballot view
        try {

            // Field values come from the workflow's property set; only fields marked for the
            // ballot view and present among its keys are added.
            PropertySet props = 
                workflowContainer.getPropertySet( ballot.getWorkflowId() );
            
            WorkflowClass workflowClass = 
                workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );
            
            Collection<?> availableValues = props.getKeys();

            workflowClass.reloadActionsAndFields( application, null );
            WorkflowProperties properties = workflowClass.getWorkflowProperties();
                            
            if( properties != null ) {

                for( int i = 0; i < properties.size(); i++ ) {

                    WorkflowField field = properties.get( i );

                    if( field.getShowInBallotView() ) {

                        Value value = null;
                        if( availableValues.contains( field.getPropertyName() ) ) {

                            try {

                                // The stored string is mapped back to an object and turned into a
                                // Value of the field's type; an unknown object kind uses its text
                                // form, and null gives an empty value of that type.
                                Object object = 
                                    OsWorkflowUtils.mapStringToObject( 
                                        props.getString( field.getPropertyName() ) );
                                
                                if( object instanceof String ) {
                                    value = new Value( (String) object, field.getDocumentField().getType() );
                                } else
                                if( object instanceof Value ) {
                                    value = (Value) object;
                                } else
                                if( object instanceof DocumentLink ) {
                                    value = new Value( (DocumentLink) object );
                                } else
                                if( object instanceof Date ) {
                                    value = new Value( new DateTime( (Date) object ), 
                                        field.getDocumentField().getType() );
                                } else
                                if( object instanceof DateTime ) {
                                    value = new Value( (DateTime) object, field.getDocumentField().getType() );
                                } else
                                if( object instanceof Double ) {
                                    value = new Value( ( (Double) object ).doubleValue(), field.getDocumentField().getType() );
                                } else
                                if( object == null ) {
                                    value = new Value( field.getDocumentField().getType() );
                                } else {
                                    value = new Value( "" + object, field.getDocumentField().getType() );
                                }
                                
                                String caption = field.getDocumentField().getCaption().toString( application );
                                desc.add( caption + ": " + value );
                                
                            } catch( Exception ex ) {
                                
                                // A field that fails to convert is logged and left out; the other
                                // fields continue.
                                application.log( ex );
                                
                            }

                        }

                    }

                }

            }
            
        } catch( Exception ex ) {
            // Any failure while reading the workflow keeps the description collected up to that
            // point.
            application.log( ex );
        }

        bean.setDescription( desc.toString() );    
        
        return bean;
        
    }
    
    
    
    
    @Override
    public EntityReply<Ballot> getBallot( String id, List<String> bsmExtraFields ) {
        
        Integer delegator = null;
        if( id.indexOf( "_DELEGATOR_" ) != -1 ) {
            // Value.toInt reads the text after the marker; the id passed on is the part before it.
            delegator = Value.toInt( J.afterFirst( id, "_DELEGATOR_" ) );
            id = J.beforeFirst( id, "_DELEGATOR_" );
        }
        
        Application application = projectile.getApplication();
        BallotManager ballotManager =
            application.getComponentOfType( BallotManager.class );
        
        try {
        
            com.cyteto.v20.workflow.Ballot ballot = 
                ballotManager.getBallot( id );
        
            WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
            DirectoryService directoryService =
                application.getComponentOfType( DirectoryService.class );
        
            BallotBean bean = createBallotBean( application, ballot, 
                delegator, workflowContainer, directoryService );
        
            return new EntityReply<Ballot>( Ballot.class, bean  );
        
        } catch( Exception ex ) {
            return new EntityReply<Ballot>( ex, projectile.getApplication() );
        }
        
    }
    
    
    
    
    /**
     * Casts a vote. It refuses unknown ballots, delegators the user does not stand in for, and
     * ballots that already have a result, then requires exactly one of accepted or rejected. The
     * comment, headed by the user's display name and the current time, is stored in the workflow's
     * comments property before voting, and a delegator's vote is cast as that user.
     */
    @Override
    public EntityReply<Ballot> updateBallot(String id, Ballot entity) {

        Integer delegator = null;
        if( id.indexOf( "_DELEGATOR_" ) != -1 ) {
            delegator = ( Integer ) Value.toInt( J.afterFirst( id, "_DELEGATOR_" ) );
            id = J.beforeFirst( id, "_DELEGATOR_" );
        }
        
        Application application = projectile.getApplication();

        try {
            
            BallotManager ballotManager =
                application.getComponentOfType( BallotManager.class );
            
            com.cyteto.v20.workflow.Ballot ballot = 
                ballotManager.getBallot( id );
            if( ballot == null ) {
                return new EntityReply<>( Reply.notFound( Loc.name( "Ballot" ).append( id ).toString( application ) ) );
            }
            
            // A delegator the current user does not stand in for gets not-found, the same as a
            // missing ballot.
            if( delegator != null && ! isDelegator( application, delegator ) ) {
                return new EntityReply<>( Reply.notFound( Loc.name( "Ballot" ).append( id ).toString( application ) ) );
            }

            // A ballot with a result returns a validity warning with the caption "Already
            // Completed".
            if( ballot.hasResult() ) {
                
                //Instant-Fehlermeldung, falls bereits abgestimmt wurde
                return new EntityReply<>( StatusCode.VALIDITY_WARNINGS, 
                    application.getCaption( "Error", "Already Completed" ) );
                
            }
            
            //
            // Make sure the entity is filled properly
            //
            if( bool( entity.getAccepted() ) || bool( entity.getRejected() ) ) {
                
                //
                // Make sure this is an accepted XOR rejected opinion. 
                // Catch invalid call in order to return an expressive message.
                //
                if( bool( entity.getAccepted() ) && bool( entity.getRejected() ) ) {
                    // Both flags true is refused here; both false or null reaches the same message
                    // at the end of the try block.
                    return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                        Phrase.select( "Acceped, Rejected" ).toString( application ) );
                }
                
                String comment = entity.getComment();
                
                
                //
                // Make sure a comment is filled, if required.
                //
                WorkflowContainer workflowContainer = WorkflowContainer.getInstance();
                String workflowName = 
                    workflowContainer.getWorkflowName( ballot.getWorkflowId() );
                
                WorkflowConfig config = workflowContainer
                    .getWorkflowConfig( application.getClientId(), workflowName );
                
                // A given comment gets a trailing newline; a missing one is allowed only when the
                // workflow config does not require a comment, and then counts as empty.
                if( J.notNull( comment ) ) {
                    
                    comment = 
                        comment 
                        + "\n";
                    
                } else {
                                        
                    if( config.getCommentRequired() ) {
                    
                        return new EntityReply<>( 
                            StatusCode.VALIDITY_ERROR, 
                            Phrase.mustNotBeEmpty( Loc.name( "Comment" ) )
                                .toString( application ) );
                        
                    }
                    
                    comment = "";
                    
                }
                
                // The final text is a newline, "<display name> (<now>):", another newline, then
                // the comment.
                comment = "\n" + application.getUserDisplayName( false ) + 
                    " (" + application.now() + "):\n" 
                    + 
                    comment;
                
                //
                // Store the comment in the workflow properties before voting
                //

                PropertySet props = 
                    workflowContainer.getPropertySet( ballot.getWorkflowId() );
                // setString replaces the comments property with this single entry.
                props.setString( "comments", comment );

                WorkflowClass workflowClass = 
                    workflowContainer.getWorkflowClassById( ballot.getWorkflowId() );

                ActionContext actionContext =
                    application.getComponentOfType( ActionContext.class );

                //
                // Are we voting for someone else?
                //
                WorkflowUser delegateUser = null;
                if( delegator != null ) {
                    
                    User user = application.getAccessManager()
                        .getUserById( application.getClientId(), delegator );
                    
                    delegateUser = new BsmWorkflowUser( user );
                    
                }

                // Votes with accepted as the decision. The workflow class supplies the properties,
                // and delegateUser is null unless voting on behalf of a delegator.
                ballotManager.vote( 
                    comment, bool( entity.getAccepted() ), 
                    ballot.getId(), actionContext, 
                    workflowClass.getWorkflowProperties(), null, delegateUser );
            
                // A successful vote returns OK without an entity.
                return new EntityReply<Ballot>( StatusCode.OK, null );
                
            }
            
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                Phrase.select( "Acceped, Rejected" ).toString( application ) );
        
        } catch( WorkflowHasEndedException ex ) {
            
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                WorkflowHasEndedException.MESSAGE.toString( application ) );
            
        } catch( UnregisteredVoterException ex ) {
            
            // An unregistered voter gets the same "workflow has ended" message as an ended
            // workflow.
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                WorkflowHasEndedException.MESSAGE.toString( application ) );
        
        } catch( VoteInvalidException ex ) {
            
            return new EntityReply<>( StatusCode.VALIDITY_ERROR, 
                ex.getLocalizedMessage( application ) );
            
        } catch( WorkflowException ex ) {

            return new EntityReply<>( ex, application );
        
        } catch( NumberFormatException ex ) {
        
            return new EntityReply<>( ex, application );
        
        } catch( PropertyException ex ) {
        
            return new EntityReply<>( ex, application );
        
        } catch( StoreException ex ) {
        
            return new EntityReply<>( ex, application );
        
        } catch( com.opensymphony.workflow.WorkflowException ex ) {
            
            return new EntityReply<>( ex, application );
        
        }
        
    }
    
    
    private boolean bool( Boolean flag ) {
        // Null-safe unboxing: null counts as false.
        return ( flag == null ) ? false : flag;
    }
    
    
    /**
     * True when the given id belongs to one of the users who delegated to the current user for
     * today.
     */
    private boolean isDelegator( Application application, Integer delegator ) {
        DelegationManager delegationManager = DelegationManager.getInstance();
        Collection<User> delegators = (Collection<User>) (Collection) delegationManager.getDelegators( application.getUser(), new PureDate( application.getLocalTime().today() ) );
        for( User user : delegators ) {
            if( delegator.intValue() == user.getId() ) {
                return true;
            }
        }
        return false;
    }
    

    
    
    //=========================================================================
    // Company Vehicles
    //=========================================================================
    
    
    @Override
    public Reply<Vehicle> listVehicles( VehicleFilter filter, List<String> bsmExtraFields ) {

        // No filter fields are applied; all Vehicle documents are listed up to the maximum.
        Reply<Vehicle> result = new Reply<Vehicle>( Vehicle.class, filter.getMaxEntryCount() );
        
        Query query = Query.create( true, "Vehicle" );        
        
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {

            VehicleBean bean = new VehicleBean();
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }
        
        return result;
        
    }

    
    
    
    @Override
    public EntityReply<Vehicle> getVehicle( String id, List<String> bsmExtraFields ) {
        
        // Reads one Vehicle by key.
        return read( "Vehicle", id, 
            new VehicleBean(), Vehicle.class, bsmExtraFields );
        
    }
    

    
    
    //=========================================================================
    // Time Management
    //=========================================================================
    
    
    @Override
    public Reply<FreeJob> listFreeJobs( 
        FreeJobFilter filter, List<String> bsmExtraFields ) {

        // Uses the current user's tracker for today and asks it for free jobs with every filter
        // flag off. Each link is loaded when needed and mapped to a FreeJobBean.
        Application application = projectile.getApplication();
        
        PureDate today = new PureDate( application.getLocalTime().today() );
        TimeTrackerBaseHelper<?> helper = getTimeTracker( 
            application, true, null, today, today, 1 );
        
        boolean filterOccupation = false;
        boolean filterUnit = false;
        boolean filterProject = false;
        boolean filterAbstract = false;
        boolean filterLimited = false;
        ValueList freeJobs = helper.base.getFreeJobs( 
            filterOccupation, filterUnit, filterProject, 
            filterAbstract, filterLimited, null );
        
        Reply<FreeJob> result = new Reply<>( FreeJob.class, filter.getMaxEntryCount() );
        for( Value value : freeJobs ) {            
            
            FreeJobBean bean = new FreeJobBean();
            DocumentLink link = value.documentLinkValue();
            // checkDocument may return null; the link is then loaded, and a missing document is
            // ignored.
            Document document = link.checkDocument();
            if( document == null ) {
                try {
                    document = application.load( link );
                } catch( DataNotFoundException ex ) {
                }
            }
            DocumentBeanAccess bacc = new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, bacc );
            result.add( bean );
            
        }
        
        return result;
        
    }

    
    
    
    @Override
    public EntityReply<FreeJob> getFreeJob( String id, List<String> bsmExtraFields ) {
        
        // A free job is read as a Job document.
        return read( "Job", id, new FreeJobBean(), FreeJob.class, bsmExtraFields );
        
    }


    @Override
    public EntityReply< FreeJob > updateFreeJob(
        String id,
        FreeJob entity ) {

        // Only free = false is accepted, which claims the job. copy must be given, and
        // FreeJobsManager.claimJob runs against the current user's tracker for today. The reply
        // carries the manager's message, OK on success and APPLICATION_ERROR otherwise, and no
        // entity.
        Application application = projectile.getApplication();

        if ( ! entity.getFree() ) {

            // The copy setting is required
            if ( entity.getCopy() == null ) {

                return new EntityReply< FreeJob >(
                    StatusCode.INVALID_PARAMETERS,
                    Phrase.notFound( "Parameter: 'copy'" )
                        .toString( application ) );

            }

            // Time tracker of the current user, limited to today
            PureDate today = new PureDate( application.getLocalTime().today() );
            TimeTrackerBaseHelper< ? > helper
                = getTimeTracker(
                    application,
                    true,
                    null,
                    today,
                    today,
                    1 );

            try {

                // Claim given free job
                boolean copy = entity.getCopy().booleanValue();
                FreeJobsReply claimJobReply
                    = FreeJobsManager.claimJob(
                        application,
                        helper.base,
                        id,
                        false,
                        copy );

                // Prepare response
                EntityReply< FreeJob > reply = new EntityReply< FreeJob >( FreeJob.class );
                if ( claimJobReply.message != null ) {

                    reply.setMessage( claimJobReply.message.toString( application ) );

                }
                if ( claimJobReply.ok ) {

                    reply.setStatusCode( StatusCode.OK );

                }
                else {

                    // The free job logic refused the claim; the message tells why
                    reply.setStatusCode( StatusCode.APPLICATION_ERROR );

                }
                return reply;

            }
            catch ( Exception ex ) {

                return new EntityReply< FreeJob >( ex, application );

            }

        }

        // Reached when free is true: claiming is the only change handled.
        return new EntityReply< FreeJob >(
            StatusCode.INVALID_PARAMETERS,
            Phrase.notFound( "Parameter: free = false" )
                .toString( application ) );

    }



    @Override
    public MetaReply metaEmployee(
        String id,
        String field ) {

        // Meta for Employee documents in the Default datastore; "*" as id describes the template.
        return meta( "Employee", id, field, new EmployeeBean() );

    }



    @Override
    public MetaReply metaProject(
        String id,
        String field ) {

        // Besides the usual meta, for a concrete project and its Active field the available values
        // are replaced by the transitions allowed from the current state, keyed by raw value and
        // labelled with the localized text.
        ProjectBean bean = new ProjectBean();
        MetaReply reply = meta( "Project", id, field, bean );

        // J.capital upper-cases the first letter, matching document field names such as Active.
        String fieldName = J.capital( bean.getInternalName( field ) );
        if ( ! id.equals( "*" ) && fieldName.equals( "Active" ) ) {

            DocumentLink link = new DocumentLink(
                "Default",
                "Project",
                new Value( id ) );

            try {

                Application application = projectile.getApplication();
                Document document = application.load( link );
                DocumentField documentField = document.getField( fieldName );

                Collection< Value > availableValues
                    = ProjectStateChangeManager.getAllowedTransitions(
                        application,
                        document,
                        document.getValue( "Active" ) );

                Map< String, String > values = new HashMap< String, String >();
                for ( Value value : J.iterable( availableValues ) ) {

                    String translated
                        = DocumentUtils.formatAndLocalize(
                            application,
                            value,
                            documentField );
                    String textValue = value.stringValue();
                    values.put( textValue, translated );

                }
                reply.setAvailableValues( values );

            }
            catch ( DataNotFoundException ex ) {
                return new MetaReply( Reply.notFound( "" + link ) );
            }

        }

        return reply;

    }



    @Override
    public MetaReply metaJob(
        String id,
        String field ) {

        // For whole-entity meta (no field) it also lists customer and customer_caption, which
        // listJobs and getJob can fill.
        MetaReply reply = meta( "Job", id, field, new JobBean() );
        if ( field == null ) {

            reply.getBsmExtraFields().add( "customer" );
            reply.getBsmExtraFields().add( "customer_caption" );

        }

        return reply;

    }



    @Override
    public MetaReply metaTodo(
        String id,
        String field ) {

        return new MetaReply();

    }



    @Override
    public MetaReply metaTimeBit(
        String id,
        String field ) {

        // Meta for the TimeBit document type, described by the TimeBitBean properties.
        return meta( "TimeBit", id, field, new TimeBitBean() );

    }



    @Override
    public MetaReply metaTravel(
        String id,
        String field ) {

        // Meta for Travel documents.
        return meta( "Travel", id, field, new TravelBean() );

    }



    @Override
    public MetaReply metaDrive(
        String id,
        String field ) {

        // Meta for Drive documents.
        return meta( "Drive", id, field, new DriveBean() );

    }



    @Override
    public MetaReply metaOccupation(
        String id,
        String field ) {

        // Meta for Occupation documents.
        return meta( "Occupation", id, field, new OccupationBean() );

    }



    @Override
    public MetaReply metaAbsence(
        String id,
        String field ) {

        // Meta for the Absence document type, described by the AbsenceBean properties.
        return meta( "Absence", id, field, new AbsenceBean() );

    }



    @Override
    public MetaReply metaUnit(
        String id,
        String field ) {

        // Meta for Unit documents.
        return meta( "Unit", id, field, new UnitBean() );

    }



    @Override
    public MetaReply metaCompany(
        String id,
        String field ) {

        // Companies are described through their Customer documents.
        return meta( "Customer", id, field, new CompanyBean() );

    }



    @Override
    public MetaReply metaContact(
        String id,
        String field ) {

        // Meta for Contact documents.
        return meta( "Contact", id, field, new ContactBean() );

    }



    @Override
    public MetaReply metaTravelHeader(
        String id,
        String field ) {

        // Meta for TravelHeader documents.
        return meta( "TravelHeader", id, field, new TravelHeaderBean() );

    }



    @Override
    public MetaReply metaReceipt(
        String id,
        String field ) {

        // Meta for Receipt documents.
        return meta( "Receipt", id, field, new ReceiptBean() );

    }



    @Override
    public MetaReply metaFood(
        String id,
        String field ) {

        // Meta for Food documents.
        return meta( "Food", id, field, new FoodBean() );

    }



    @Override
    public MetaReply metaCost(
        String id,
        String field ) {

        // Meta for Cost documents.
        return meta( "Cost", id, field, new CostBean() );

    }



    @Override
    public MetaReply metaCurrency(
        String id,
        String field ) {

        // Meta for Currency documents.
        return meta( "Currency", id, field, new CurrencyBean() );

    }



    @Override
    public MetaReply metaValueAddedTax(
        String id,
        String field ) {

        // The id is used as a single key here, not parsed as DocumentId as in getValueAddedTax.
        return meta( "ValueAddedTax", id, field, new ValueAddedTaxBean() );

    }



    @Override
    public MetaReply metaTravelApplication(
        String id,
        String field ) {

        // Meta for TravelApplication documents.
        return meta( "TravelApplication", id, field, new TravelApplicationBean() );

    }



    @Override
    public MetaReply metaTravelDetail(
        String id,
        String field ) {

        // Meta for TravelDetail documents.
        return meta( "TravelDetail", id, field, new TravelDetailBean() );

    }



    @Override
    public MetaReply metaFlatRate(
        String id,
        String field ) {

        // Meta for FlatRate documents.
        return meta( "FlatRate", id, field, new FlatRateBean() );

    }



    @Override
    public MetaReply metaBallot(
        String id,
        String field ) {

        // Meta for the Ballot document type, described by the BallotBean properties.
        return meta( "Ballot", id, field, new BallotBean() );

    }



    @Override
    public MetaReply metaVehicle(
        String id,
        String field ) {

        // Meta for Vehicle documents.
        return meta( "Vehicle", id, field, new VehicleBean() );

    }



    @Override
    public MetaReply metaFreeJob(
        String id,
        String field ) {

        // No meta is built for free jobs; an empty MetaReply is returned.
        return new MetaReply();

    }



    private MetaReply meta(
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        // Defaults the datastore to Default.
        return meta( "Default", documentType, id, field, entityBean );

    }



    private MetaReply meta(
        String datastoreName,
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        // Builds a single-key link from the id; an id of "*" stays a key that the next overload
        // checks for.
        return
            meta(
                new DocumentLink(
                    datastoreName,
                    documentType,
                    new Value( id ) ),
                field,
                entityBean );

    }



    private MetaReply meta(
        DocumentLink link,
        String field,
        EntityBean< ? > entityBean ) {

        // The id "*" asks for template meta instead of a document: the whole template when no
        // field is given, else one field. Any other id loads the document. The API field name is
        // mapped through the bean and capitalized.
        String fieldName = J.capital( entityBean.getInternalName( field ) );
        Application application = projectile.getApplication();

        try {

            if ( link.getKey( 0 ).equals( "*" ) ) {

                DocumentTemplate template
                    = application.getTemplate(
                        link.getDatastore(),
                        link.getType() );

                // A type with no template gives not-found naming datastore and type.
                if ( template == null ) {

                    return new MetaReply( Reply.notFound(
                        template
                        + " Template: "
                        + link.getDatastore() + "." + link.getType() ) );

                }

                if ( J.isEmpty( field ) ) {

                    return metaForTemplate(
                        application,
                        template,
                        entityBean.getDynaClass() );

                }
                else {

                    return metaForTemplateField(
                        application, template, fieldName );

                }

            }

            // A missing document falls to the catch below and gives not-found with the link.
            Document document = application.load( link );

            if ( J.isEmpty( field ) ) {

                return metaForDocument(
                    application,
                    document,
                    entityBean.getDynaClass() );

            }
            else {
                return metaForDocumentField( application, document, fieldName );
            }

        }
        catch ( DataNotFoundException ex ) {
            return new MetaReply( Reply.notFound( "" + link ) );
        }

    }



    /**
     * Caption from the localized type name, creatable from the access check, then the bean's
     * fields and the template's remaining fields as extras.
     */
    private MetaReply metaForTemplate(
        Application application,
        DocumentTemplate template,
        DynaClass entityClass ) {

        MetaReply reply = new MetaReply();

        reply.setCaption(
            Loc.name( template.getType() ).toString( application ) );

        reply.setCreatable(
            AccessUtils.isCreatable(
                application,
                template.getDatastore(),
                template.getType() ) );

        addFields( reply, template, entityClass );
        addExtraFields( reply, template, entityClass );

        return reply;

    }



    private void addFields(
        MetaReply reply,
        DocumentTemplate template,
        DynaClass entityClass ) {

        // Lists the template field names, lower-cased at the first letter, that the entity class
        // also has as properties; bsmExtraFields itself is left out. For example, a template field
        // Name becomes name if the bean has a name property.
        List< String > fields = new ArrayList< String >();
        Iterator< String > i = template.getNames();
        while ( i.hasNext() ) {

            String name = J.uncapital( i.next() );
            if ( ! name.equals( "bsmExtraFields" ) ) {

                if ( entityClass.getDynaProperty( name ) != null ) {

                    fields.add( name );

                }

            }

        }
        reply.setFields( fields );

    }



    private void addExtraFields(
        MetaReply reply,
        DocumentTemplate template,
        DynaClass entityClass ) {

        // Complements addFields: template fields with no bean property become extra fields. In
        // addition, every link or collection field (types 8 and 7) gets a name_caption entry
        // whether or not the bean has it; for example a link field Customer yields
        // customer_caption.
        List< String > extraFields = new ArrayList< String >();
        Iterator< String > i = template.getNames();
        while ( i.hasNext() ) {

            String fieldName = i.next();
            String name = J.uncapital( fieldName );

            if ( ! name.equals( "bsmExtraFields" ) ) {

                if ( entityClass.getDynaProperty( name ) == null ) {

                    extraFields.add( name );

                }

                // Link and reference fields also get a caption field
                if ( template.has( fieldName )
                    && ( template.getType( fieldName ) == 8
                        || template.getType( fieldName ) == 7 ) ) {

                    extraFields.add( name + "_caption" );

                }

            }

        }
        reply.setBsmExtraFields( extraFields );

    }



    private MetaReply metaForTemplateField(
        Application application,
        DocumentTemplate template,
        String fieldName ) {

        // Describes one template field: its type, visible as readable, enabled as writable,
        // caption, maximum length for strings, and available values keyed by raw text and mapped
        // to localized labels.
        if ( template.has( fieldName ) ) {

            DocumentField documentField = template.getField( fieldName );
            MetaReply reply = new MetaReply();

            ValueType type = documentField.getValueType();
            reply.setType( type );
            reply.setReadable( documentField.isVisible() );
            reply.setWriteable( documentField.isEnabled() );
            reply.setCaption( documentField.getCaption().toString( application ) );

            if ( type == ValueType.STRING ) {

                reply.setMaxLength( documentField.getSize() );

            }

            ValueList availableValues = documentField.getAvailableValues( application );
            Map< String, String > values = new HashMap< String, String >();

            for ( Value value : J.iterable( availableValues ) ) {

                String translated
                    = DocumentUtils.formatAndLocalize(
                        application,
                        value,
                        documentField );
                String textValue = value.stringValue();

                // Link values are keyed by id: a link with several keys by its composite id, a
                // single-key link by its first key. If that lookup fails, the plain string value
                // stays as key and the error is logged.
                if ( value.getType() == 8 ) {

                    DocumentLink currentLink = value.documentLinkValue();
                    if ( currentLink.getKeyCount() > 1 ) {

                        // Add two keys (or more) list
                        textValue = currentLink.getId().toString();

                    }
                    else {

                        // Add only one (first) key of link
                        try {

                            textValue = Links.getFirstKey( application, currentLink );

                        }
                        catch ( Exception ex ) {

                            application.log( ex );

                        }

                    }

                }

                values.put( textValue, translated );

            }
            reply.setAvailableValues( values );

            return reply;

        }

        return new MetaReply( Reply.notFound( template + " Field: " + fieldName ) );

    }



    private MetaReply metaForDocument(
        Application application,
        Document document,
        DynaClass entityClass ) {

        // The access level decides: 2 or more is readable and 3 or more writable, the same
        // threshold read uses.
        MetaReply reply = new MetaReply();

        byte access = document.getAccess();
        reply.setAccessLevel( access );
        reply.setReadable( access >= 2 );
        reply.setWriteable( access >= 3 );

        reply.setCaption( document.getDisplayName( false ) );

        addFields( reply, document.getTemplate(), entityClass );
        addExtraFields( reply, document.getTemplate(), entityClass );

        return reply;

    }



    private MetaReply metaForDocumentField(
        Application application,
        Document document,
        String fieldName ) {

        // Same as the template variant, but visibility, enabled state, caption and localized
        // values come from the document, and the available values may depend on it.
        if ( document.has( fieldName ) ) {

            DocumentField documentField = document.getField( fieldName ) ;
            MetaReply reply = new MetaReply();

            ValueType type = documentField.getValueType();
            reply.setType( type );
            reply.setReadable( document.isVisible( fieldName ) );
            reply.setWriteable( document.isEnabled( fieldName ) );
            reply.setCaption( document.getCaption( fieldName ) );

            if ( type == ValueType.STRING ) {

                reply.setMaxLength( documentField.getSize() );

            }

            ValueList availableValues
                = documentField.getAvailableValues(
                    application, document, null );

            Map< String, String > values = new HashMap< String, String >();
            for ( Value value : J.iterable( availableValues ) ) {

                String translated = document.getLocalizedValue( fieldName, value );
                String textValue = value.stringValue();

                if ( value.getType() == 8 ) {

                    DocumentLink currentLink = value.documentLinkValue();
                    if ( currentLink.getKeyCount() > 1 ) {

                        // Add two keys (or more) list
                        textValue = currentLink.getId().toString();

                    }
                    else {

                        // Add only one (first) key of link
                        try {

                            textValue = Links.getFirstKey( application, currentLink );

                        }
                        catch ( Exception ex ) {

                            application.log( ex );

                        }

                    }

                }

                values.put( textValue, translated );

            }
            reply.setAvailableValues( values );

            return reply;

        }

        return new MetaReply( Reply.notFound( document + " Field: " + fieldName ) );

    }





    @Override
    public LocalReply localEmployee(
        String id,
        String field ) {

        // Localized text of one Employee field.
        return local( "Employee", id, field, new EmployeeBean() );

    }



    @Override
    public LocalReply localProject(
        String id,
        String field ) {

        // Localized text of one Project field.
        return local( "Project", id, field, new ProjectBean() );

    }



    @Override
    public LocalReply localJob(
        String id,
        String field ) {

        // Localized text of one Job field.
        return local( "Job", id, field, new JobBean() );

    }



    @Override
    public LocalReply localTodo(
        String id,
        String field ) {

        return local( "Todo", id, field, new TodoBean() );

    }



    @Override
    public LocalReply localTimeBit(
        String id,
        String field ) {

        // Looks the id up as a TimeBit document type in the Default datastore.
        return local( "TimeBit", id, field, new TimeBitBean() );

    }



    @Override
    public LocalReply localTravel(
        String id,
        String field ) {

        return local( "Travel", id, field, new TravelBean() );

    }



    @Override
    public LocalReply localDrive(
        String id,
        String field ) {

        return local( "Drive", id, field, new DriveBean() );

    }



    @Override
    public LocalReply localOccupation(
        String id,
        String field ) {

        return local( "Occupation", id, field, new OccupationBean() );

    }



    @Override
    public LocalReply localAbsence(
        String id,
        String field ) {

        return local( "Absence", id, field, new AbsenceBean() );

    }



    @Override
    public LocalReply localUnit(
        String id,
        String field ) {

        return local( "Unit", id, field, new UnitBean() );

    }



    @Override
    public LocalReply localCompany(
        String id,
        String field ) {

        // Companies are read from their Customer documents.
        return local( "Customer", id, field, new CompanyBean() );

    }



    @Override
    public LocalReply localContact(
        String id,
        String field ) {

        return local( "Contact", id, field, new ContactBean() );

    }



    @Override
    public LocalReply localTravelHeader(
        String id,
        String field ) {

        return local( "TravelHeader", id, field, new TravelHeaderBean() );

    }



    @Override
    public LocalReply localReceipt(
        String id,
        String field ) {

        return local( "Receipt", id, field, new ReceiptBean() );

    }



    @Override
    public LocalReply localFood(
        String id,
        String field ) {

        return local( "Food", id, field, new FoodBean() );

    }



    @Override
    public LocalReply localCost(
        String id,
        String field ) {

        return local( "Cost", id, field, new CostBean() );

    }



    @Override
    public LocalReply localCurrency(
        String id,
        String field ) {

        return local( "Currency", id, field, new CurrencyBean() );

    }



    @Override
    public LocalReply localValueAddedTax(
        String id,
        String field ) {

        return local( "ValueAddedTax", id, field, new ValueAddedTaxBean() );

    }



    @Override
    public LocalReply localTravelApplication(
        String id,
        String field ) {

        return local( "TravelApplication", id, field, new TravelApplicationBean() );

    }



    @Override
    public LocalReply localTravelDetail(
        String id,
        String field ) {

        return local( "TravelDetail", id, field, new TravelDetailBean() );

    }



    @Override
    public LocalReply localFlatRate(
        String id,
        String field ) {

        return local( "FlatRate", id, field, new FlatRateBean() );

    }



    @Override
    public LocalReply localBallot(
        String id,
        String field ) {

        return local( "Ballot", id, field, new BallotBean() );

    }



    @Override
    public LocalReply localVehicle(
        String id,
        String field ) {

        return local( "Vehicle", id, field, new VehicleBean() );

    }



    @Override
    public LocalReply localFreeJob(
        String id,
        String field ) {

        // Looks the id up as a FreeJob document type, unlike getFreeJob, which reads Job.
        return local( "FreeJob", id, field, new FreeJobBean() );

    }



    private LocalReply local(
        String datastoreName,
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        // Builds a single-key link from the id.
        return
            local(
                new DocumentLink(
                    datastoreName,
                    documentType,
                    new Value( id ) ),
                field,
                entityBean );

    }



    private LocalReply local(
        String documentType,
        String id,
        String field,
        EntityBean< ? > entityBean ) {

        // Defaults the datastore to Default.
        return local( "Default", documentType, id, field, entityBean );

    }



    private LocalReply local(
        DocumentLink link,
        String field,
        EntityBean< ? > entityBean ) {

        // Returns the localized display text of one field under the caller's API field name. An
        // unknown field or a missing document gives not-found.
        LocalReply reply = new LocalReply();
        String fieldName = J.capital( entityBean.getInternalName( field ) );
        Application application = projectile.getApplication();

        try {
            Document document = application.load( link );

            if ( document.has( fieldName ) ) {

                String value = document.getLocalizedValue( fieldName );
                reply.setLocal( field, value );

                return reply;

            }

            return new LocalReply( Reply.notFound( document + " Field: " + fieldName ) );

        }
        catch ( DataNotFoundException ex ) {
            return new LocalReply( Reply.notFound( "" + link ) );
        }

    }



    @Override
    public Reply< Ticket > listTickets(
        TicketFilter filter,
        List< String > bsmExtraFields ) {

        // Combines customer, status, StandardNew text and a fixed-version range. The range follows
        // the order of the ModuleVersions query-cache collection: versions after versionFrom, up
        // to and including versionTo.
        Reply< Ticket > result = new Reply< Ticket >( Ticket.class, filter.getMaxEntryCount() );

        Query query = Query.create( true, "Ticket" );
        SQLDatastore.loadAll( query );
        if ( J.notNull( filter.getCustomerId() ) ) {

            // The customer filter compares against the link to the customer of the given id.
            query.add(
                Query.exp(
                    "Customer",
                    Comparator.Type.Equal,
                    new Value(
                        new DocumentLink(
                            "Default",
                            "Customer",
                            new Value( filter.getCustomerId() ) ) ) ) );

        }

        List<String> statuses = filter.getStatuses();
        if ( J.notNull( statuses ) ) {

            // One status becomes a plain equality; several become an OR of equalities.
            if ( statuses.size() == 1 ) {

                // Optimized to single status search only
                query.add(
                    Query.exp(
                        "Status",
                        Comparator.Type.Equal,
                        new Value( statuses.get( 0 ) ) ) );

            }
            else {

                List< QueryExpression > expressions = new ArrayList< QueryExpression >();

                for ( String status : statuses ) {

                    expressions.add(
                        Query.exp(
                            "Status",
                            Comparator.Type.Equal,
                            new Value( status ) ) );

                }

                query.add( Query.or( expressions ) );

            }

        }

        if ( J.notNull( filter.getStandardNew() ) ) {

            query.add(
                Query.exp(
                    "StandardNew",
                    Comparator.Type.ContainsText,
                    new Value( filter.getStandardNew() ) ) );

        }

        Application application = projectile.getApplication();
        int indexFrom = -1;
        int indexTo   = -1;
        ValueList versions = null;
        if ( J.notNull( filter.getVersionFrom() )
            || J.notNull( filter.getVersionTo() ) ) {

            versions = application
                .getQueryCache()
                .get( "ModuleVersions", false, null )
                .getCollection();
            if ( J.notNull( filter.getVersionFrom() ) ) {

                // find returns -1 for a version not in the collection, which then counts as no
                // bound.
                indexFrom
                    = versions.find(
                        new Value(
                            new DocumentLink(
                                "Default",
                                "ModuleVersion",
                                new Value( filter.getVersionFrom() ) ) ) );

            }
            if ( J.notNull( filter.getVersionTo() ) ) {

                indexTo
                    = versions.find(
                        new Value(
                            new DocumentLink(
                                "Default",
                                "ModuleVersion",
                                new Value( filter.getVersionTo() ) ) ) );

            }

        }

        // Ignore an inverted version range
        if ( indexFrom != -1 && indexTo != -1 && indexFrom > indexTo ) {

            // Both bounds are cleared, so no version condition is added at all.
            indexFrom = -1;
            indexTo   = -1;

        }

        // Define version range
        if (  indexFrom != -1 || indexTo != -1 ) {

            List< QueryExpression > expressions = new ArrayList< QueryExpression >();
            // Example with versions v0 to v4: from v1 and to v3 select indices 2 and 3; only to v3
            // selects 0 to 3; only from v1 selects 2 to 4. The from version itself is never
            // included.
            for ( int i = 0; i < versions.size(); i++ ) {

                // Fixed(from, to) or Fixed(to) or Fixed(from)
                if ( ( indexFrom == -1 && i <= indexTo ) ||
                     ( indexTo   == -1 && i > indexFrom ) ||
                     ( i > indexFrom && i <= indexTo ) ) {

                    expressions.add(
                        Query.exp(
                            "FixedVersion",
                            Comparator.Type.Equal,
                            new Value( versions.get( i ) ) ) );

                }

            }

            // A range with no matching index adds no condition.
            if ( expressions.size() == 1 ) {

                // Optimized to single version search only
                query.add( expressions.get( 0 ) );

            }
            else if ( expressions.size() > 1 ) {

                query.add( Query.or( expressions ) );

            }

        }

        for (
            Document document : application.perform( query ) ) {

            TicketBean entity = new TicketBean();
            DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
            entity.fromDocument( document, bsmExtraFields, accessControl );
            result.add( entity );

        }

        return result;

    }


@SuppressWarnings("unchecked")
	@Override
	public EntityReply<Ticket> createTicket(final Ticket entity) {
		// Creates a Ticket with a create-rights check.
		return createAndSave("Ticket", entity, Ticket.class, new TicketBean(), new TicketBean(), true);
	}

	@Override
	public EntityReply<Ticket> getTicket(String id, List<String> bsmExtraFields) {
		// Reads one Ticket by key.
		return read("Ticket", id, new TicketBean(), Ticket.class, bsmExtraFields);
	}

	@Override
	public EntityReply<Ticket> updateTicket(String id, Ticket entity) {
		// Updates the Ticket with that key.
		return updateAndSave("Ticket", id, entity, Ticket.class, new TicketBean(), new TicketBean());
	}

	@Override
	public Reply<?> deleteTicket(String id) {
		// Deletes the Ticket with that key.
		return delete("Ticket", id);
	}

	@Override
	public Reply<?> metaTicket(String id, String field) {
		return meta("Ticket", id, field, new TicketBean());
	}

	@Override
	public Reply<?> localTicket(String id, String field) {
		return local("Ticket", id, field, new TicketBean());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Reply<Comment> listComments(CommentFilter filter,
			List<String> bsmExtraFields) {

		// Lists comments attached to tickets: those of one ticket, or any whose Document value
		// starts with the Default Ticket link prefix. Each id becomes <number>|<ticket key>, and
		// the text is joined from its stored parts.
		Reply<Comment> result = new Reply<Comment>(Comment.class, filter.getMaxEntryCount());

		Query query = Query.create(true, "Comment");
		SQLDatastore.loadAll(query);

		if (J.notNull(filter.getTicketId())) {
			query.add(Query.exp("Document", Comparator.Type.Equal,
					new Value(
						new DocumentLink("Default", "Ticket",
							new Value(filter.getTicketId())))));
		} else {
			// Prefix match on the stored text of a Ticket link, so only ticket comments are
			// returned.
			query.add(Query.exp("Document", Comparator.Type.StartsWith,
					new Value("^.|Default|Ticket|")));
		}

		if (J.notNull(filter.getType())) {
			query.add(Query.exp("Type", Comparator.Type.Equal, new Value(filter.getType())));
		}

		if (J.notNull(filter.getTitle())) {
			query.add(Query.exp("Title", Comparator.Type.ContainsText,
					new Value(filter.getTitle())));
		}

		if (J.notNull(filter.getText())) {
			// the comment text is spread over the fields Text1 to Text10
			List<QueryExpression> expressions = new ArrayList<QueryExpression>();
			// Ten ContainsText conditions joined by OR, one per text part.
			for (int i = 1; i <= 10; i++) {
				expressions.add(Query.exp("Text" + i,
						Comparator.Type.ContainsText, new Value(filter.getText())));
			}
			query.add(Query.or(expressions));
		}

		Application application = projectile.getApplication();
		
		for (Document document : application.perform(query)) {
			CommentBean entity = new CommentBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			entity.fromDocument(document, bsmExtraFields, accessControl);
			DocumentLink link = document.documentLinkValue("Document");
			// A comment without a Document link gets an empty ticket part, for example "12|".
			String ticketId = link == null ? "" : link.getKey(0);
			entity.setId(entity.getNumber() + "|" + ticketId);

			entity.setText(CommentView.concatenateTexts(document));
			result.add(entity);
		}

		return result;
	}

	
	
	
	@Override
	public EntityReply<Comment> createComment(Comment entity) {
		// Creates the comment without a creatable check, links it to the ticket, which must be
		// readable, splits the text into the text fields and, when a type is given, sets the
		// ticket's Status to it after checking it against the allowed statuses. The comment is
		// inserted last and its id set to <number>|<ticket>.
		Application application = projectile.getApplication();
		
		Document document = null;
		
		try {
			document = createAndCopy(application, "Default", "Comment", entity, Comment.class, new CommentBean(), false, null, null);
		}
		catch(IllegalAccessException ex) {
			return new EntityReply<Comment>(ex, application);
		}
		catch (InvocationTargetException ex) {
			return new EntityReply<Comment>(ex, application);
		}
		
		Ticket ticket = null;
		
		
		// The ticket must exist and pass the read check; its error reply is passed on as is.
		EntityReply<Ticket> ticketReply = getTicket(entity.getTicket(), null);
		
		if (ticketReply.getEntity() == null) {
			return new EntityReply<Comment>(ticketReply);
		}
		else {
			ticket = ticketReply.getEntity();
		}
		
		// relation to ticket. contains ticket number:
		document.setValue("Document", new DocumentLink("Default", "Ticket", new Value(ticket.getId())));
		
		CommentView.splitTexts(entity.getText(), document);

		if (J.notEmpty(entity.getType())) {

			try {
				// Loads the ticket through update, with an empty TicketBean as the entity, and
				// then sets Status.
				Document ticketDocument = update(application, "Ticket", ticket.getId(), new TicketBean(), Ticket.class, new TicketBean());
							
				ValueList allowedStates = ticketDocument.getField("Status").getAvailableValues(application);
				
				// A null list of allowed states skips the check.
				if (J.notNull(allowedStates)) {
					if (!allowedStates.contains(new Value(entity.getType()))) {
						return new EntityReply<Comment>(StatusCode.VALIDITY_ERROR, Phrase.notAllowed(
								Loc.name("Status").append(entity.getType())).toString(application));
					}
				}
				
				ticketDocument.setValue("Status", entity.getType());
				// The ticket is saved before the comment; a failing ticket save stops the comment
				// insert.
				EntityReply<Ticket> updateTicket = save(application, ticketDocument, ticket, Ticket.class, new TicketBean(), new TicketBean());
				if (updateTicket.isError()) {
					return new EntityReply<Comment>(updateTicket);
				}
			} catch (DataNotFoundException ex) {
				return new EntityReply<Comment>(Reply.notFound("Ticket: " + ticket.getId()));
			} catch (Exception ex) {
				
				return new EntityReply<Comment>(ex, application);			
			}
		}
		
		/* insert comment to db: */
				
		EntityReply<Comment> reply = insert(application, document, entity, Comment.class, new CommentBean(), new CommentBean());
		// The id form matches the one the list and get methods use.
		if (reply.getSize() > 0) {
			Comment newComment = reply.get(0);
			if (newComment != null) {
				newComment.setId(newComment.getNumber() + "|" + newComment.getTicket());
			}
		}
				
		return reply;
	}

	@Override
	public EntityReply<Comment> getComment(String id, List<String> bsmExtraFields) {
		// Accepts both forms createCommentLink knows; the reply id is rebuilt as <number>|<ticket
		// key>.
		DocumentLink link = createCommentLink(id);

		try {
			Document document = projectile.getApplication().getDocument(link);
			CommentBean entityBean = new CommentBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			entityBean.fromDocument(document, bsmExtraFields, accessControl);
			DocumentLink ticketLink = document.documentLinkValue("Document");
			String ticketId = ticketLink == null ? "" : ticketLink.getKey(0);
			entityBean.setId(entityBean.getNumber() + "|" + ticketId);
			entityBean.setText(CommentView.concatenateTexts(document));

			return new EntityReply<Comment>(Comment.class, entityBean);
		} catch (DataNotFoundException ex) {
			return new EntityReply<Comment>(Reply.notFound("Comment: " + id));
		} catch (Exception ex) {
			return new EntityReply<Comment>(ex, projectile.getApplication());
		}
	}

	// comment ids have the form "<number>|<ticket id>"
	private DocumentLink createCommentLink(String id) {
		// Two parts give a two-key link: the Ticket link from the second part, then the number
		// from the first; any other count uses the whole id as a single key. For example "12|T5"
		// gives the keys (Ticket link T5, 12).
		String[] ids = id.split("\\|");
		if (ids.length != 2) {
			return new DocumentLink("Default", "Comment", new Value(id));
		} else {
			return new DocumentLink("Default", "Comment", new Value[] { new Value(
					new DocumentLink("Default", "Ticket", new Value(ids[1]))),
					new Value(ids[0]) });
		}
	}

	@Override
	public EntityReply<Comment> updateComment(String id, Comment entity) {
		// Writes the entity into the comment, then refuses ticket or type changes; only after
		// these checks are the text fields set and the document saved through insert, which checks
		// every link.
		Application application = projectile.getApplication();

		Document document = null;

		try {
			document = update(application, createCommentLink(id), entity,
					Comment.class, new CommentBean());
		} catch (IllegalAccessException ex) {
			return new EntityReply<Comment>(ex, application);
		} catch (InvocationTargetException ex) {
			return new EntityReply<Comment>(ex, application);
		} catch (DataNotFoundException ex) {
			return Reply.notFound("Comment: " + id);
		} catch (AccessException ex) {
			return new EntityReply<Comment>(StatusCode.ACCESS_DENIED, ex.toString(application));
		}
		
		// A ticket value in the request is refused, and the write above is not saved in that case.
		if (J.notEmpty(entity.getTicket())) {
			return new EntityReply<Comment>(StatusCode.VALIDITY_ERROR,
					Phrase.notAllowed(Phrase.change(Loc.name("Ticket"))).
					toString(application));
		}
		
		if (J.notEmpty(entity.getType())) {
			return new EntityReply<Comment>(StatusCode.VALIDITY_ERROR,
					application.getCaption("ProductManagement", "Create new ticket to change ticket state"));
		}
		
		CommentView.splitTexts(entity.getText(), document);

		EntityReply<Comment> reply = insert(application, document, entity, Comment.class, new CommentBean(), new CommentBean());
		// The reply id has the "<number>|<ticket id>" form of createComment.
		if (reply.getSize() > 0 && reply.get(0) != null) {
			reply.get(0).setId(reply.get(0).getNumber() + "|" + reply.get(0).getTicket());
		}
		return reply;
	}

	@Override
	public Reply<?> deleteComment(String id) {
		// Resolves the id with createCommentLink before deleting.
		return delete(createCommentLink(id));
	}

	@Override
	public Reply<?> metaComment(String id, String field) {
		// Resolves the id with createCommentLink, so "*" only works as a single-part id.
		return meta(createCommentLink(id), field, new CommentBean());
	}

	@Override
	public Reply<?> localComment(String id, String field) {
		return local(createCommentLink(id), field, new CommentBean());
	}

	@Override
	public Reply<ModuleVersion> listModuleVersions(ModuleVersionFilter filter,
			List<String> bsmExtraFields) {
		// No filter fields are applied; all ModuleVersion documents are listed up to the maximum.
		Query query = Query.create(true, "ModuleVersion");

		Reply<ModuleVersion> result = new Reply<ModuleVersion>(
				ModuleVersion.class, filter.getMaxEntryCount());

		Application application = projectile.getApplication();
		
		for (Document document : application.perform(query)) {
			ModuleVersionBean bean = new ModuleVersionBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			bean.fromDocument(document, bsmExtraFields, accessControl);
			result.add(bean);
		}

		return result;
	}

	@Override
	public EntityReply<ModuleVersion> getModuleVersion(String id,
			List<String> bsmExtraFields) {
		// Reads one ModuleVersion by key.
		return read("ModuleVersion", id, new ModuleVersionBean(), 
				ModuleVersion.class, bsmExtraFields);
	}

	@Override
	public Reply<?> metaModuleVersion(String id, String field) {
		return meta("ModuleVersion", id, field, new ModuleVersionBean());
	}

	@Override
	public Reply<?> localModuleVersion(String id, String field) {
		return local("ModuleVersion", id, field, new ModuleVersionBean());
	}

	@Override
	public Reply<ModuleHead> listModuleHeads(ModuleHeadFilter filter,
			List<String> bsmExtraFields) {
		// The name filter matches as text.
		Query query = Query.create(true, "ModuleHead");
		
		if (J.notNull(filter.getName())) {
			query.add(Query.exp("Name", Comparator.Type.ContainsText, new Value(filter.getName())));
		}

		Reply<ModuleHead> result = new Reply<ModuleHead>(
				ModuleHead.class, filter.getMaxEntryCount());

		Application application = projectile.getApplication();
		
		for (Document document : application.perform(query)) {
			ModuleHeadBean bean = new ModuleHeadBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess(document, false);
			bean.fromDocument(document, bsmExtraFields, accessControl);
			result.add(bean);
		}

		return result;
	}

	@Override
	public EntityReply<ModuleHead> getModuleHead(String id,
			List<String> bsmExtraFields) {
		// Reads one ModuleHead by key.
		return read("ModuleHead", id, new ModuleHeadBean(), 
				ModuleHead.class, bsmExtraFields);
	}

	@Override
	public Reply<?> metaModuleHead(String id, String field) {
		return meta("ModuleHead", id, field, new ModuleHeadBean());
	}

	@Override
	public Reply<?> localModuleHead(String id, String field) {
		return local("ModuleHead", id, field, new ModuleHeadBean());
	}
	

	@Override
	public Reply<TrackingRestriction> listTrackingRestrictions(
			TrackingRestrictionFilter filter, List<String> bsmExtraFields) {
		
		// Returns at most one entry, the employee's TrackingRestriction date. An employee id equal
		// to the current user's counts as showMine, which reloads the user's document and skips
		// the tracking-access check; other employees need ProjectileAccessLogic.hasTrackingAccess.
		// With neither flag nor id the list is empty.
		Reply<TrackingRestriction> result = new Reply<TrackingRestriction>(
				TrackingRestriction.class, filter.getMaxEntryCount());
		
		Document employee = null;
		
		Application application = projectile.getApplication();
		
		boolean showMine = filter.getShowMine();
		
		// use one flag only:
		if (!showMine && J.notNull(filter.getEmployeeId())) {
			showMine = projectile.getUser().stringValue("Employee").equals(filter.getEmployeeId());
		}
		
		if (showMine) {
			employee = projectile.getUser();
			try {
				// Reloaded so the date reflects the stored document, not an older copy held by the
				// session.
				employee.reload();
			} catch (DatastoreException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.SYSTEM_ERROR, ex.toString(application));
			}
		}
		else if (J.notNull(filter.getEmployeeId())) {
			try {
				employee = application.getDocument(new DocumentLink("Default", "Employee", new Value(filter.getEmployeeId())));
				if (!ProjectileAccessLogic.hasTrackingAccess(application, employee)) {
			        return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, "No access to read tracking restriction of employee '" + filter.getEmployeeId() + "'");
				}
			}
			catch (DataNotFoundException ex) {
				return new EntityReply<TrackingRestriction>(Reply.notFound("Employee " + filter.getEmployeeId()));
			}
			catch (AccessException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, ex.toString(application));
			} 
		}
		
		if (employee != null) {
			// only one document may be relevant!
			TrackingRestrictionBean bean = new TrackingRestrictionBean();
			bean.setEmployee(employee.stringValue("Employee"));
			bean.setDate(new PureDate(employee.dateValue("TrackingRestriction")));
			
			result.add(bean);
		}
		
		return result;
	}

	@Override
	public Reply<TrackingRestriction> createTrackingRestriction(
			TrackingRestriction trackingRestriction) {
		
		// Extends the tracking restriction from the last restriction date, set to midnight, up to
		// the given date through RestrictionInterval.perform. Restricting another employee needs
		// tracking access and resolves that employee's user; in the own case the user's document
		// is reloaded and user stays null when passed to perform. The returned reply is empty.
		Application application = projectile.getApplication();
		Document employee = null;
		User user = null;
		
		if (J.isNull(trackingRestriction.getDate())) {
			return new Reply<TrackingRestriction>(StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty("'date'").toString(application));
		}
		
		Reply<TrackingRestriction> reply = new Reply<TrackingRestriction>(TrackingRestriction.class, -1);
		
		// The own case applies when no employee is given or it equals the current user's employee
		// key.
		boolean createMine = J.isNull(trackingRestriction.getEmployee()) || projectile.getUser().stringValue("Employee").equals(
						trackingRestriction.getEmployee());
		if(!createMine) {
			try {
				
				DocumentLink link = new DocumentLink("Default", "Employee", new Value(trackingRestriction.getEmployee()));
				employee = application.getDocument(link);
				if (!ProjectileAccessLogic.hasTrackingAccess(application, employee)) {
				        return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, 
				        		"No access to create tracking restriction for employee '" + trackingRestriction.getEmployee() + "'");
				}
				
				DirectoryService directoryService = application.getComponentOfType(DirectoryService.class);
				user = directoryService.getUser(application.getClientId(), employee);

			}
			catch (DataNotFoundException ex) {
				return new EntityReply<TrackingRestriction>(Reply.notFound("Employee " + trackingRestriction.getEmployee()));
			}
			catch (AccessException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.ACCESS_DENIED, ex.toString(application));
			}
		}
		else {
			employee = projectile.getUser();
			try {
				employee.reload();
			} catch (DatastoreException ex) {
				return new EntityReply<TrackingRestriction>(StatusCode.SYSTEM_ERROR, ex.toString(application));
			}
		}
		
		DateTime start = TimetrackingConfirmation.getLastTrackingRestriction(employee);
		start.setMidnight(true);

		DateTime end = new DateTime(trackingRestriction.getDate());
		
		RestrictionInterval ri = new RestrictionInterval();
		ri.perform(user, application, start, end);
				
		return reply;
	}

	@Override
	public com.cyteto.v20.locale.Translator getTranslator() {
		// The application serves as translator for localized messages, as insert and save use it.
		return projectile.getApplication();
	}

	
	@Override
	public Reply<Keyword> listKeywords(KeywordFilter filter,
			List<String> bsmExtraFields) {
		
		// Searches the info market by content with the filter's text, target and mode, and copies
		// each found keyword's id, text, times, visit count and stars.
		Application application = projectile.getApplication();
		
		InfoMarketClient client = InfoMarketClient.getInstance(application);
		
		Reply<Keyword> result = new Reply<Keyword>(Keyword.class, filter.getMaxEntryCount());
		
		SortedSet<KeyWord> found = client.findByContent(filter.getSearchText(), filter.getSearchTarget(), filter.getSearchMode());
		for (KeyWord keyWord : found) {
			Keyword keyword = new Keyword();
			
			keyword.setId(keyWord.getId());
			keyword.setKeyword(keyWord.getKeyWord());
			keyword.setLastModified(keyWord.getLastModifiedTime());
			keyword.setTimeCreated(keyWord.getTimeCreated());
			keyword.setVisitCount(keyWord.getVisitCount());
			keyword.setStars(keyWord.getStars());
			
			result.add(keyword);
		}
		
		return result;
	}

	@Override
	public EntityReply<Keyword> getKeyword(String id, List<String> bsmExtraFields) {
		
		Application application = projectile.getApplication();
		InfoMarketClient client = InfoMarketClient.getInstance(application);
		// Anything loaded by id that is not a KeyWord counts as not found.
		com.cyteto.v20.infomarket.Visitable visitable = client.loadById(id);
		
		if (visitable == null || !(visitable instanceof KeyWord)) {
			return new EntityReply<Keyword>(Reply.notFound("Keyword: " + id));
		}
		else {
			KeyWord keyWord = (KeyWord) visitable;
			
			Keyword keyword = new Keyword();
			
			keyword.setId(keyWord.getId());
			keyword.setKeyword(keyWord.getKeyWord());
			keyword.setLastModified(keyWord.getLastModifiedTime());
			keyword.setTimeCreated(keyWord.getTimeCreated());
			keyword.setVisitCount(keyWord.getVisitCount());
			keyword.setStars(keyWord.getStars());
			
			return new EntityReply<Keyword>(Keyword.class, keyword);
		}
	}

	@Override
	public Reply<?> metaKeyword(String id, String field) {
		// Meta is not supported for keywords.
		return new EntityReply<InfoNode>(Reply.unsupported());
	}

	@Override
	public Reply<?> localKeyword(String id, String field) {
		return new EntityReply<InfoNode>(Reply.unsupported());
	}


	@Override
	public Reply<InfoNode> listInfoNodes(InfoNodeFilter filter,
			List<String> bsmExtraFields) {

		// With a keyword id it lists that keyword's info nodes, optionally of one category only.
		// Without a keyword but with a category it asks the client for nodes of that category with
		// the filter's maximum and sorting. With neither it answers not-found.
		Application application = projectile.getApplication();

		InfoMarketClient client = InfoMarketClient.getInstance(application);
		DirectoryService directoryService = Directories.getInstance(application);
		AccessManager accessManager = AccessManager.getInstance();
		String clientId = application.getClientId();
		
		String keyWordId = filter.getKeyword();
		
		Reply<InfoNode> result = new Reply<InfoNode>(InfoNode.class,
				filter.getMaxEntryCount());

		String category = filter.getCategory();
		
		if (J.notNull(keyWordId)) {
			com.cyteto.v20.infomarket.Visitable visitable = client.loadById(filter.getKeyword());
			
			if (visitable == null || !(visitable instanceof com.cyteto.v20.infomarket.KeyWord)) {
				return new EntityReply<InfoNode>(Reply.notFound("Keyword: " + keyWordId));
			}
			
			com.cyteto.v20.infomarket.KeyWord keyWord = (com.cyteto.v20.infomarket.KeyWord) visitable;
			
			for (com.cyteto.v20.infomarket.InfoNode infoNode : keyWord.getInfoNodes(true)) {
				if (J.isNull(category) || J.equal(category, infoNode.getCategory())) {
					result.add(InfoMarketApiUtils.createInfoNode(
							infoNode, application, directoryService, accessManager, 
							clientId, false));
				}
			}
		} else if (J.notEmpty(category)) {
			for (com.cyteto.v20.infomarket.InfoNode infoNode : client.findInfoNodes(category,
					filter.getMaxEntryCount(), filter.getSorting())) {
				result.add(InfoMarketApiUtils.createInfoNode(
						infoNode, application, directoryService, accessManager, 
						clientId, false));
			}
			
		}
		else {
			return new EntityReply<InfoNode>(Reply.notFound("Keyword: " + keyWordId));
		}

		return result;
	}

	@Override
	public EntityReply<InfoNode> getInfoNode(String id,
			List<String> bsmExtraFields) {
		
		// Builds the node with the last flag true, unlike the list, which passes false.
		Application application = projectile.getApplication();

		InfoMarketClient client = InfoMarketClient.getInstance(application);
		DirectoryService directoryService = Directories.getInstance(application);
		AccessManager accessManager = AccessManager.getInstance();
		String clientId = application.getClientId();
		
		try {
			com.cyteto.v20.infomarket.InfoNode infonode = client.loadInfoNode(id);
			InfoNode entity = InfoMarketApiUtils.createInfoNode(
					infonode, application, directoryService, accessManager, 
					clientId, true);
			return new EntityReply<InfoNode>(InfoNode.class, entity);
		} catch (DataNotFoundException ex) {
			return new EntityReply<InfoNode>(Reply.notFound("InfoNode: " + id));
		} catch (Exception ex) {
			return new EntityReply<InfoNode>(ex, projectile.getApplication());
		}
	}

	@Override
	public Reply<?> metaInfoNode(String id, String field) {
		return new EntityReply<InfoNode>(Reply.unsupported());
	}

	@Override
	public Reply<?> localInfoNode(String id, String field) {
		return new EntityReply<InfoNode>(Reply.unsupported());
	}


    /**
     * Creates a new info node and returns a reply.
     */
    @Override
    public EntityReply<InfoNode> createInfoNode( InfoNode infoNode ) {

        // Uses the existing keyword when an id is given, else creates a DocumentBasedKeyWord from
        // the text. The node is created, filled from the entity by updateInfoNode, where a
        // non-null reply means the input was refused, then linked to the keyword and inserted.
        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        KeyWord keyWord = null;
        String keyWordId = infoNode.getKeyword();
        if( J.notEmpty( keyWordId ) ) {

            // Keyword already exists in the information market

            Visitable visitable = client.loadById( keyWordId );
            if( visitable == null  || !( visitable instanceof KeyWord ) ) {
                return new EntityReply<InfoNode>( Reply.notFound( "KeyWord: " + keyWordId ) );
            }

            keyWord = ( KeyWord ) visitable;

        }
        else {

            // Need to create a new keyword first

            String keywordText = infoNode.getKeywordText();
            keyWord = new DocumentBasedKeyWord( application, keywordText, true );

        }

        Factory factory = application.getComponentOfType( Factory.class );

        // createNode receives the keyword id from the entity, which is empty when a new keyword
        // was made.
        com.cyteto.v20.infomarket.InfoNode node = (com.cyteto.v20.infomarket.InfoNode) client.createNode(
            infoNode.getKeyword(), application, factory );

        String clientId = application.getClientId();
        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
        AccessManager accessManager = application.getAccessManager();

        EntityReply<InfoNode> reply = InfoMarketApiUtils.updateInfoNode(
            node, infoNode, application, directoryService, true );

        if( reply != null ) {
            return reply;
        }

        node.setKeyWord( keyWord );

        try {
            client.insert( node );
            infoNode = InfoMarketApiUtils.createInfoNode( node, application,
                directoryService, accessManager, clientId, false );
            return new EntityReply<InfoNode>( InfoNode.class, infoNode );
        }
        catch( DuplicateKeyException ex ) {
            return new EntityReply<InfoNode>( ex, application );
        }
        catch (TimeoutException ex) {
            return new EntityReply<InfoNode>( ex, application );
        }
    }

    /**
     * Updates an information node.
     */
    @Override
    public EntityReply<InfoNode> updateInfoNode( String id, InfoNode infoNode ) {

        // Needs node access 3 or more; fills the node from the entity, saves it with
        // client.update, and returns it re-read by id.
        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );

        try {
            com.cyteto.v20.infomarket.InfoNode node = client.loadInfoNode( id );

            int access = node.getAccess();
            if( access < 3 ) {
                return new EntityReply<InfoNode>( StatusCode.ACCESS_DENIED,
                    Loc.system( "AccessDenied" ).toString( application ) );
            }

            EntityReply<InfoNode> reply = InfoMarketApiUtils.updateInfoNode( node, infoNode,
                application, directoryService, false );

            if( reply != null ) {
                return reply;
            }
            else {
                client.update( node, true );
            }

        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<InfoNode>( Reply.notFound( "InfoNode: " + id ) );
        }
        catch( AccessException ex ) {
            return new EntityReply<InfoNode>( StatusCode.ACCESS_DENIED, ex.toString( application ) );
        }

        return getInfoNode( id, null );
    }

    /**
     * Deletes the given information node.
     */
    @Override
    public Reply<?> deleteInfoNode( String id ) {

        // Loads the node by id and deletes it through the client; a missing node gives not-found.
        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        try {

            com.cyteto.v20.infomarket.InfoNode infonode = client.loadInfoNode( id );
            client.delete( infonode );

            return new Reply<Object>( StatusCode.OK, "Document was deleted" );

        }
        catch (DataNotFoundException ex) {
            return new EntityReply<InfoNode>( Reply.notFound( "InfoNode: " + id ) );
        }
        catch( Exception ex ) {
            return new EntityReply<>( ex, projectile.getApplication() );
        }
    }

    /**
     * Updates a keyword (only the name can be changed)
     */
    @Override
    public EntityReply<Keyword> updateKeyword( String id, Keyword keyword ) {

        // Only the name changes, through client.rename. Access below 3 is refused, and a duplicate
        // name gives an error reply.
        Application application = projectile.getApplication();

        InfoMarketClient client = InfoMarketClient.getInstance( application );

        Visitable vis = client.loadById( id );
        if( vis == null || ! ( vis instanceof KeyWord ) ) {
            return new EntityReply<Keyword>( Reply.notFound( "KeyWord: " + id ) );
        }

        KeyWord keyWord = ( KeyWord ) vis;

        if( keyWord.getAccess() < 3 ) {
            return new EntityReply<Keyword>( StatusCode.ACCESS_DENIED,
                Loc.system( "AccessDenied" ).toString( application ) );
        }

        try {
            client.rename( keyWord, keyword.getKeyword() );
        }
        catch( DuplicateKeyException ex ) {
            return new EntityReply<Keyword>( ex, projectile.getApplication() );
        }
        catch( TimeoutException ex ) {
            return new EntityReply<Keyword>( ex, projectile.getApplication() );
        }

        return getKeyword( id, null );
    }

    /**
     * Lists the soft links of a keyword, merged by target keyword and sorted by strength.
     */
    @Override
    public Reply<SoftLink> listSoftLinks( SoftLinkFilter filter, List<String> loadFields ) {

        // Loads up to max soft links, 10 when max is missing or not positive, merges links to the
        // same target keyword by adding their strengths, and returns them strongest first. For
        // example, two links to K with 0.3 and 0.5 become one with 0.8.
        String keyWordId = filter.getKeyword();
        Reply<SoftLink> result = new Reply<SoftLink>( SoftLink.class, filter.getMaxEntryCount() );
        if( J.notNull( keyWordId ) ) {

            Application application = projectile.getApplication();
            InfoMarketClient client = InfoMarketClient.getInstance( application );

            Visitable visitable = client.loadById( filter.getKeyword() );

            if( visitable != null && visitable instanceof KeyWord ) {

                KeyWord keyWord = ( KeyWord ) visitable;

                Integer max = filter.getMaxEntryCount();
                if( max == null || max <= 0) max = 10;

                // The current time and an empty memory model feed the strength computation in
                // createSoftLink.
                long now = application.getLocalTime().now().getTimeMillis();
                VerySimpleMemoryModel memoryModel = new VerySimpleMemoryModel();

                HashMap<String,SoftLink> map = new HashMap<String, SoftLink>();

                for( com.cyteto.v20.infomarket.SoftLink spl : client.getSoftLinks( keyWord, max ) ) {
                    SoftLink softLink = InfoMarketApiUtils.createSoftLink(
                        keyWord, spl, ( MemoryModel ) memoryModel, now );
                    SoftLink existingSoftLink = map.get( softLink.getTargetKeyword() );
                    if( existingSoftLink != null ) {
                        existingSoftLink.setStrength( existingSoftLink.getStrength() + softLink.getStrength() );
                        continue;
                    }
                    map.put( softLink.getTargetKeyword(), softLink );
                }

                // Reverse order puts the strongest first; equal strengths fall back to hash codes,
                // so distinct links with the same strength both stay in the set.
                SortedSet<SoftLink> sorted = new TreeSet<SoftLink>( Collections.reverseOrder( new java.util.Comparator<SoftLink>() {
                    @Override
                    public int compare( SoftLink arg0, SoftLink arg1 ) {
                        double dif = arg0.getStrength() - arg1.getStrength();
                        if( dif < 0 ) return -1;
                        else if( dif > 0 ) return 1;
                        else return arg0.hashCode() - arg1.hashCode();
                    }
                }));
                sorted.addAll( map.values() );

                for( SoftLink softLink : sorted ) {
                    result.add( softLink );
                }

                return result;
            }
            else {
                return new EntityReply<SoftLink>( Reply.notFound( "Keyword: " + keyWordId ) );
            }
        }
        else {
            return new EntityReply<SoftLink>( Reply.notFound( "Keyword: " + keyWordId ) );
        }
    }

    /**
     * Loading a single soft link is not supported; always returns null.
     */
    @Override
    public Reply<SoftLink> getSoftLink( String id, List<String> loadFields ) {
        return null;
    }

    /**
     * Meta data is not supported for soft links.
     */
    @Override
    public Reply<?> metaSoftLink( String id, String field ) {
        // Meta is not supported for soft links.
        return new EntityReply<Object>( Reply.unsupported() );
    }

    /**
     * Local meta data is not supported for soft links.
     */
    @Override
    public Reply<?> localSoftLink( String id, String field ) {
        return new EntityReply<Object>( Reply.unsupported() );
    }

    /**
     * Lists calendar entries.
     */
    @Override
    public Reply<CalendarEntry> listCalendarEntries( CalendarEntryFilter filter, List<String> bsmExtraFields ) {

        // Queries Entry documents in the team calendar with start, end and employee conditions.
        // The iterator then drops entries whose LastModified lies outside the filter's window and
        // stops once the maximum is reached.
        Application app = projectile.getApplication();

        Query query = Query.create( true, "Entry" );

        // Date filters...

        if( J.notNull( filter.getStartDate() ) )
            query.add( "Start", ">=", new Value( filter.getStartDate() ) );

        // The end bound is the following day, exclusive, so the whole end date is included: an end
        // date of the 10th gives End before the 11th.
        if( J.notNull( filter.getEndDate() ) )
            query.add( "End", "<", new Value( filter.getEndDate().addDays( 1 ) ) );

        if( filter.getShowMine() )
            query.add( "Employee", "=", new Value( projectile.getUser() ) );
        else if( J.notNull( filter.getEmployeeId() ) )
            query.add( "Employee", "=", new Value( new DocumentLink(
                "Default",
                "Employee",
                new Value( filter.getEmployeeId() ) )
            ) );

        Reply<CalendarEntry> result = new Reply<CalendarEntry>( CalendarEntry.class, filter.getMaxEntryCount() );

        // Collects matching entries into the shared reply; iterate returns false to stop the query
        // once maxEntryCount entries are in, and -1 means no limit.
        class EntryIterator implements QueryIterator {

            private Reply<CalendarEntry> result;
            private int maxEntryCount = -1;
            private List<String> bsmExtraFields;
            private CalendarEntryFilter filter;

            public EntryIterator( Reply<CalendarEntry> result, Integer maxEntryCount, List<String> bsmExtraFields, CalendarEntryFilter filter ) {
                this.result = result;
                this.bsmExtraFields = bsmExtraFields;
                // A null or non-positive maximum means no limit.
                if( maxEntryCount != null && maxEntryCount > 0 ) {
                    this.maxEntryCount = maxEntryCount;
                }
                this.filter = filter;
            }

            @Override
            public boolean iterate( Document doc, boolean useAccessControl ) {

                DateTime lastModified = J.isNull( doc.getValue( "LastModified" ) ) ?
                    null : doc.dateTimeValue( "LastModified" );

                // test true means the entry is excluded: modified before the window start or after
                // its end. An entry without LastModified is always kept.
                boolean test = false;

                if( lastModified != null ) {
                    if( J.notNull( filter.getLastModifiedStart() )
                        && lastModified.getTime().before( filter.getLastModifiedStart() ) ) {
                        test = true;
                    }
                    else if( J.notNull( filter.getLastModifiedEnd() )
                        && lastModified.getTime().after( filter.getLastModifiedEnd() ) ) {
                        test = true;
                    }
                }

                if( !test ) {
                    CalendarEntryBean entity = new CalendarEntryBean();

                    DocumentBeanAccess access = new DocumentBeanAccess( doc, false );

                    entity.fromDocument( doc, bsmExtraFields, access );
                    // Calendar entry ids are the full document link string, which get, update and
                    // delete turn back into a link with new DocumentLink(id).
                    entity.setId( "" + doc.createDocumentLink() );

                    result.add( entity );
                }

                // The entry just added counts, so exactly maxEntryCount entries are collected.
                return maxEntryCount == -1 || result.size() < maxEntryCount;
            }
        };

        EntryIterator iterator = new EntryIterator(
            result, filter.getMaxEntryCount(), bsmExtraFields, filter );

        TeamCalendarDatastore dataStore = TeamCalendarDatastore.getInstance( app );

        dataStore.query( query, iterator );

        return result;

    }

    /**
     * Loads a single calendar entry.
     */
    @Override
    public EntityReply<CalendarEntry> getCalendarEntry( String id, List<String> bsmExtraFields ) {
        try {
            CalendarEntry entity = new CalendarEntryBean();
            // The id is a full document link string; a malformed one is caught and becomes an
            // error reply.
            return read( new DocumentLink( id ), entity, CalendarEntry.class, bsmExtraFields );
        }
        catch( Exception ex ) {
            return new EntityReply<CalendarEntry>( ex, projectile.getApplication() );
        }
    }

    /**
     * Creates a new calendar entry.
     */
    @Override
    public EntityReply<CalendarEntry> createCalendarEntry( CalendarEntry entry ) {

        // Creates in the TeamCalendar datastore with a create-rights check, sets Type directly on
        // the document before the bean copy, then inserts.
        String datastore = "TeamCalendar";
        String type = "Entry";
        Class<?> entityClass = CalendarEntry.class;
        EntityBean<CalendarEntry> bean = new CalendarEntryBean();
        EntityBean<CalendarEntry> updateBean = new CalendarEntryBean();
        boolean checkCreatable = true;

        Application app = projectile.getApplication();
        // called only for its side effect, the instance itself is not needed here
        TeamCalendarDatastore.getInstance( app );

        try {
            Document document = create( app, datastore, type, checkCreatable, null, null );
            document.setValue( "Type", entry.getType() );
            copy( document, entry, bean );
            return insert( app, document, entry, entityClass, bean, updateBean );
        }
        catch( Exception ex ) {
            return new EntityReply<CalendarEntry>( ex, app );
        }
    }

    /**
     * Updates a calendar entry.
     */
    @Override
    public EntityReply<CalendarEntry> updateCalendarEntry( String id, CalendarEntry entity ) {

        // The id is a full document link string; a missing entry gives not-found with the raw id.
        Application app = projectile.getApplication();

        try {

            DocumentLink link = new DocumentLink( id );
            Class<?> entityClass = CalendarEntry.class;
            EntityBean<CalendarEntry> bean = new CalendarEntryBean();
            EntityBean<CalendarEntry> updateBean = new CalendarEntryBean();

            Document document = update( app, link, entity, entityClass, bean );

            return save( app, document, entity, entityClass, bean, updateBean );

        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<CalendarEntry>( Reply.notFound( id ) );
        }
        catch( BeanAccessException ex ) {
            return new EntityReply<CalendarEntry>( ex, app );
        }
        catch( Exception ex ) {
            return new EntityReply<CalendarEntry>( ex, app );
        }
    }

    /**
     * Deletes a calendar entry.
     */
    @Override
    public Reply<?> deleteCalendarEntry( String id ) {
        try {
            // A malformed link string gives INVALID_PARAMETERS.
            return delete( new DocumentLink( id ) );
        }
        catch( MalformedDocumentLinkException ex ) {
            return new EntityReply<CalendarEntry>(
                StatusCode.INVALID_PARAMETERS, "Invalid document link '" + id + "'" );
        }
    }

    /**
     * Fetches meta data about a calendar entry.
     */
    @Override
    public Reply<?> metaCalendarEntry( String id, String field ) {
        // Goes through the TeamCalendar datastore with the id as a key, not as the full link
        // string the get, update and delete methods expect.
        return ( Reply<?> ) meta( "TeamCalendar",
            "Entry", id, field, new CalendarEntryBean() );
    }

    /**
     * Fetches local meta data about a calendar entry.
     */
    @Override
    public Reply<?> localCalendarEntry( String id, String field ) {
        // Same key-based lookup as metaCalendarEntry.
        return ( Reply<?> ) local( "TeamCalendar",
            "Entry", id, field, new CalendarEntryBean() );
    }

    /**
     * Lists all keyword categories.
     */
    @Override
    public Reply<KeywordCategory> listKeywordCategories( KeywordCategoryFilter filter, List<String> bsmExtraFields ) {

        // Categories are the plain values of the InfoMarket_Categories collection; each value
        // serves as both id and name.
        Application app = projectile.getApplication();

        ValueList categories = app.getCollectionManager().get( "InfoMarket_Categories" );

        Reply<KeywordCategory> result = new Reply<KeywordCategory>( KeywordCategory.class, filter.getMaxEntryCount() );

        for( Value value : categories ) {
            KeywordCategory entity = new KeywordCategory();
            entity.setId( value.stringValue() );
            entity.setName( value.stringValue() );

            result.add( entity );
        }

        return result;
    }

    /**
     * Loads a keyword category by id.
     * Since keyword categories do not have their own id, their name is used instead.
     */
    @Override
    public Reply<KeywordCategory> getKeywordCategory( String id, List<String> bsmExtraFields ) {

        Application app = projectile.getApplication();

        // Linear scan for an exact match of the value text.
        ValueList categories = app.getCollectionManager().get( "InfoMarket_Categories" );

        for( Value value : categories ) {
            if( J.equal( id, value.stringValue() ) ) {
                KeywordCategory entity = new KeywordCategory();
                entity.setId( value.stringValue() );
                entity.setName( value.stringValue() );
                return new EntityReply<KeywordCategory>( KeywordCategory.class, entity );
            }
        }

        return new EntityReply<KeywordCategory>( Reply.notFound( "KeywordCategory: " + id ) );
    }

    /**
     * Local meta data is not supported for keyword categories.
     */
    @Override
    public Reply<?> localKeywordCategory( String id, String field ) {
        // Local meta is not supported for keyword categories.
        return new EntityReply<Object>( Reply.unsupported() );
    }

    /**
     * Creates a new star.
     */
    @Override
    public Reply<Star> createStar( Star star ) {

        // Adds a star to the info node. A duplicate star gives DUPLICATE_KEY, and on success the
        // entity is echoed back unchanged.
        Application application = projectile.getApplication();
        InfoMarketClient client = InfoMarketClient.getInstance( application );
        String infoNodeId = star.getInfoNode();
        try {
            com.cyteto.v20.infomarket.InfoNode node = client.loadInfoNode( infoNodeId );
            client.addStar( node );
        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<Star>( Reply.notFound( "InfoNode: " + infoNodeId ) );
        }
        catch( DuplicateKeyException ex ) {
            return new EntityReply<Star>( StatusCode.DUPLICATE_KEY, ex.toString( application ) );
        }
        catch( AccessException ex ) {
            return new EntityReply<Star>( StatusCode.ACCESS_DENIED, ex.toString( application ) );
        }
        catch( TimeoutException ex ) {
            return new EntityReply<Star>( ex, application );
        }

        return new EntityReply<Star>( Star.class, star );
    }

    /**
     * Creates a new visit.
     */
    @Override
    public Reply<Visit> createVisit( Visit visit ) {

        // Records a visit by the current user id at the current time through the info market
        // server and its LastVisitTracker. Any object found by the id is accepted; an unknown id
        // gives not-found.
        Application application = projectile.getApplication();
        InfoMarketClient client = InfoMarketClient.getInstance( application );
        InfoMarket infomarketServer = client.getServer();
        Integer userId = application.getUserId();
        String keywordId = visit.getKeyword();
        Visitable vis = client.loadById( keywordId );
        if( vis != null ) {
            LastVisitTracker lastVisitTracker = application.getComponentOfType( LastVisitTracker.class );
            infomarketServer.trackVisit( userId, vis, application.now().getTime(), lastVisitTracker );
            return new EntityReply<Visit>( Visit.class, visit );
        }
        else {
            return new EntityReply<Visit>( Reply.notFound( "KeyWord: " + keywordId ) );
        }
    }

    /**
     * Lists groups that match the filter criteria.
     */
    @Override
    public Reply<Group> listGroups( GroupFilter filter, List<String> bsmExtraFields ) {

        // Groups live in the Rights datastore; rolesOnly keeps those with IsRole true.
        Query query = Query.create( true, "Group" );
        if( filter.getRolesOnly() ) {
            query.add( Query.exp( "IsRole", Comparator.Type.Equal,
                new Value( true ) ) );
        }

        Reply<Group> result = new Reply<Group>( Group.class, filter.getMaxEntryCount() );

        Application application = projectile.getApplication();
        for( Document document : application.perform( query, "Rights" ) ) {
            GroupBean groupBean = new GroupBean();
            DocumentBeanAccess access = new DocumentBeanAccess( document, false );
            groupBean.fromDocument( document, bsmExtraFields, access );
            result.add( groupBean );
        }

        return result;
    }

    /**
     * Loads a single group by id.
     */
    @Override
    public EntityReply<Group> getGroup( String id, List<String> bsmExtraFields ) {
        // Reads one Group from the Rights datastore.
        return read( "Rights", "Group",
            id, new GroupBean(), Group.class, bsmExtraFields );
    }

    /**
     * Fetches meta data about a group.
     */
    @Override
    public Reply<?> metaGroup( String id, String field ) {
        // Meta for Group documents in the Rights datastore.
        return ( Reply<?> ) meta( "Rights", "Group",
            id, field, new GroupBean() );
    }

    /**
     * Fetches local meta data about a group.
     */
    @Override
    public Reply<?> localGroup( String id, String field ) {
        // Localized field text for Group documents in the Rights datastore.
        return ( Reply<?> ) local( "Rights", "Group",
            id, field, new GroupBean() );
    }

    /**
     * Creates a new sync info.
     */
    @Override
    public EntityReply<SyncInfo> createSyncInfo( SyncInfo entity ) {
        // Creates in the Sync datastore without a create-rights check (false).
        return createAndSave( "Sync", "SyncInfo", entity, SyncInfo.class, new SyncInfoBean(), new SyncInfoBean(), false );
    }

    /**
     * Loads a single sync info.
     */
    @Override
    public EntityReply<SyncInfo> getSyncInfo( String id, List<String> bsmExtraFields ) {
        // Reads one SyncInfo from the Sync datastore.
        return read( "Sync", "SyncInfo", id, new SyncInfoBean(), SyncInfo.class, bsmExtraFields );
    }

    /**
     * Updates a sync info.
     */
    @Override
    public EntityReply<SyncInfo> updateSyncInfo( String id, SyncInfo entity ) {
        // Updates the SyncInfo with that key in the Sync datastore.
        return updateAndSave( "Sync", "SyncInfo", id, entity, SyncInfo.class, new SyncInfoBean(), new SyncInfoBean() );
    }

    /**
     * Deletes a sync info.
     */
    @Override
    public Reply<?> deleteSyncInfo( String id ) {
        // Deletes the SyncInfo with that key from the Sync datastore.
        return delete( "Sync", "SyncInfo", id );
    }

    /**
     * Local meta data about a sync info.
     */
    @Override
    public LocalReply localSyncInfo( String id, String field ) {
        return local( "Sync", "SyncInfo", id, field, new SyncInfoBean() );
    }

    /**
     * Meta data about a sync info.
     */
    @Override
    public MetaReply metaSyncInfo( String id, String field ) {
        return meta( "Sync", "SyncInfo", id, field, new SyncInfoBean() );
    }


	@Override
	public Reply<SyncInfo> listSyncInfos(
			SyncInfoFilter filter,
			List<String> bsmExtraFields ) {

		// Each non-null filter field adds one condition: the time fields as inclusive ranges, the
		// others as equality. Results are sorted by Created, with false as the sort flag.
		Reply<SyncInfo> result =
				new Reply<>(
						SyncInfo.class,
						filter.getMaxEntryCount() );

		Query query = Query.create( true, "SyncInfo" );

		if( filter.getTransactionTimeStart() != null ) {
			query.add(
					Query.exp(
							"TransactionTime",
							Comparator.Type.GreaterOrEqual,
							new Value( filter.getTransactionTimeStart() ) ) );
		}
		if( filter.getTransactionTimeEnd() != null ) {
			query.add(
					Query.exp(
							"TransactionTime",
							Comparator.Type.LessOrEqual,
							new Value( filter.getTransactionTimeEnd() ) ) );
		}
		if( filter.getCreatedStart() != null ) {
			query.add(
					Query.exp(
							"Created",
							Comparator.Type.GreaterOrEqual,
							new Value( filter.getCreatedStart() ) ) );
		}
		if( filter.getCreatedEnd() != null ) {
			query.add(
					Query.exp(
							"Created",
							Comparator.Type.LessOrEqual,
							new Value( filter.getCreatedEnd() ) ) );
		}
		if( filter.getLastModifiedStart() != null ) {
			query.add(
					Query.exp(
							"LastModified",
							Comparator.Type.GreaterOrEqual,
							new Value( filter.getLastModifiedStart() ) ) );
		}
		if( filter.getLastModifiedEnd() != null ) {
			query.add(
					Query.exp(
							"LastModified",
							Comparator.Type.LessOrEqual,
							new Value( filter.getLastModifiedEnd() ) ) );
		}
		if( filter.getTransactionId() != null ) {
			query.add(
					Query.exp(
							"TransactionId",
							Comparator.Type.Equal,
							new Value( filter.getTransactionId() ) ) );
		}
		if( filter.getInterfaceClass() != null ) {
			query.add(
					Query.exp(
							"InterfaceClass",
							Comparator.Type.Equal,
							new Value( filter.getInterfaceClass() ) ) );
		}
		if( filter.getInterfaceInstance() != null ) {
			query.add(
					Query.exp(
							"InterfaceInstance",
							Comparator.Type.Equal,
							new Value( filter.getInterfaceInstance() ) ) );
		}
		if( filter.getInternalEntityClass() != null ) {
			query.add(
					Query.exp(
							"InternalEntityClass",
							Comparator.Type.Equal,
							new Value( filter.getInternalEntityClass() ) ) );
		}
		if( filter.getInternalEntityId() != null ) {
			query.add(
					Query.exp(
							"InternalEntityId",
							Comparator.Type.Equal,
							new Value( filter.getInternalEntityId() ) ) );
		}
		if( filter.getInternalEntityField() != null ) {
			query.add(
					Query.exp(
							"InternalEntityField",
							Comparator.Type.Equal,
							new Value( filter.getInternalEntityField() ) ) );
		}
		if( filter.getExternalEntityClass() != null ) {
			query.add(
					Query.exp(
							"ExternalEntityClass",
							Comparator.Type.Equal,
							new Value( filter.getExternalEntityClass() ) ) );
		}
		if( filter.getExternalEntityId() != null ) {
			query.add(
					Query.exp(
							"ExternalEntityId",
							Comparator.Type.Equal,
							new Value( filter.getExternalEntityId() ) ) );
		}
		if( filter.getExternalEntityField() != null ) {
			query.add(
					Query.exp(
							"ExternalEntityField",
							Comparator.Type.Equal,
							new Value( filter.getExternalEntityField() ) ) );
		}
		if( filter.getMessageClass() != null ) {
			query.add(
					Query.exp(
							"MessageClass",
							Comparator.Type.Equal,
							new Value( filter.getMessageClass() ) ) );
		}
		if( filter.getMessageCode() != null ) {
			query.add(
					Query.exp(
							"MessageCode",
							Comparator.Type.Equal,
							new Value( filter.getMessageCode() ) ) );
		}
		if( filter.getReplyCode() != null ) {
			query.add(
					Query.exp(
							"ReplyCode",
							Comparator.Type.Equal,
							new Value( filter.getReplyCode() ) ) );
		}

		// Keeps entries matching the first expression, or whose MessageClass differs from every
		// excluded class (an AND of NotEqual conditions).
		if( !filter.getExcludeMessageClasses().isEmpty() ) {
			List<QueryExpression> excludes = new ArrayList<>();
			for( String exclude : filter.getExcludeMessageClasses() ) {
				excludes.add(
					Query.exp(
						"MessageClass",
						Comparator.Type.NotEqual,
						new Value( exclude ) ) );
			}
			query.add(
					Query.or(
						Query.exp(
							"MessageClass",
							Comparator.Type.Equal,
							new Value( Value.TYPE_STRING ) ),
						Query.and( excludes ) ) );
		}

		query.sort( "Created", false );

		Application application = projectile.getApplication();

		for( Document document : application.perform( query, "Sync" ) ) {

			SyncInfoBean job = new SyncInfoBean();

			DocumentBeanAccess accessControl =
					new DocumentBeanAccess( document, false );

			job.fromDocument(
					document,
					bsmExtraFields,
					accessControl );

			result.add( job );
		}

		return result;
	}

	@Override
	public Reply<InfomarketStatistics> getInfomarketStatistics(
			String id,
			List<String> bsmExtraFields ) {

		// The id and extra fields are ignored; the counts come from the server's statistics for
		// this client.
		Application application = projectile.getApplication();

		InfoMarketClient client = InfoMarketClient.getInstance( application );

		Statistics statistics =
				client.getServer().getStatistics(
						application.getClientId(), false );

		InfomarketStatistics infomarketStatistics = new InfomarketStatistics();
		infomarketStatistics.setCreated( statistics.getCreatedTime() );
		infomarketStatistics.setKeywords( statistics.getKeyWordCount() );
		infomarketStatistics.setInfonodes( statistics.getInfoNodeCount() );
		infomarketStatistics.setSoftlinks( statistics.getSoftLinkCount() );

		return new EntityReply<>(
				InfomarketStatistics.class,
				infomarketStatistics );
	}

	@Override
	public Reply<InfomarketTopEntry> listTopEntries(
			InfomarketTopEntryFilter filter,
			List<String> bsmExtraFields ) {

		// A null topList returns both lists, categories first; CATEGORY or AUTHOR returns only
		// that one.
		Application application = projectile.getApplication();
		String clientId = application.getClientId();
		InfoMarketClient client = InfoMarketClient.getInstance( application );
		DetailedStatistics detailedStatistics =
				client.getServer().getDetailedStatistics( clientId );

		DirectoryService directoryService =
				application.getComponentOfType(
						DirectoryService.class );

		AccessManager accessManager = application.getAccessManager();

		Reply<InfomarketTopEntry> result =
				new Reply<>(
					InfomarketTopEntry.class,
					filter.getMaxEntryCount() );

		TopList topList = filter.getTopList();

		Collection<String> categories = Collections.emptyList();
		Collection<Integer> authors = Collections.emptyList();

		if( topList == null || topList == TopList.CATEGORY ) {
			categories = detailedStatistics.getCategoryTopList();
		}
		if( topList == null || topList == TopList.AUTHOR ) {
			authors = detailedStatistics.getUserTopList();
		}

		for( String category : categories ) {
			InfomarketTopEntry entry = new InfomarketTopEntry();
			entry.setTopList( TopList.CATEGORY.name() );
			entry.setCategory( category );
			entry.setCount( detailedStatistics.getNodeCountForCategory( category ) );
			result.add( entry );
		}

		// Authors are mapped to their employee documents; a missing user or employee document is
		// skipped.
		for( Integer userId : authors ) {
			User user = accessManager.getUserById( clientId, userId );
			if( user != null ) {
				Document document =
						directoryService.remapUser( user );
				if( document != null ) {
					InfomarketTopEntry entry = new InfomarketTopEntry();
					entry.setTopList( TopList.AUTHOR.name() );
					String employeeId = document.stringValue( "Employee" );
					entry.setAuthor( employeeId );
					entry.setAuthorName( document.getDisplayName( false ) );
					entry.setCount( detailedStatistics.getNodeCountForUser( userId ) );
					result.add( entry );
				}
			}
		}

		return result;
	}

	@Override
	public Reply<Folder> listFolders(
			FolderFilter filter,
			List<String> bsmExtraFields ) {

		// The name is required; folders with exactly that name are returned, with true passed to
		// getFoldersForName.
		Reply<Folder> result =
				new Reply<>(
						Folder.class,
						filter.getMaxEntryCount() );

		if( filter.getName() == null ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					"Name must not be empty" );
		}

		Application application = projectile.getApplication();

		Flyer flyer = Flyer.getInstance( application );

		for( com.cyteto.v20.flyer.Folder flyerFolder :
			flyer.getFoldersForName( filter.getName(), Comparator.Type.Equal, true ) ) {

			Folder folder = FlyerApiUtils.createFolder( application, flyerFolder );
			result.add( folder );
		}

		return result;
	}

	@Override
	public Reply<Folder> createFolder(
			Folder entity ) {

		// Two ways: with a link, it creates the folder attached to that document unless one exists
		// (DUPLICATE_KEY); otherwise it creates a subfolder with the given name under the parent
		// folder id. When both are set, the link way is used.
		Application application = projectile.getApplication();

		Flyer flyer = Flyer.getInstance( application );

		if( J.isEmpty( entity.getName() ) && J.isEmpty( entity.getLink() ) ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					"Link or Name must not be empty" );
		}

		if( J.notEmpty( entity.getLink() ) ) {

			try {
				DocumentLink link = new DocumentLink( entity.getLink() );

				Document document = application.getDocument( link );

				// With false the call is a lookup: a non-null result means the document already
				// has a folder.
				com.cyteto.v20.flyer.Folder newFolder =
						flyer.getFolder( document, false );

				if( newFolder != null ) {
					String message = Phrase.alreadyExists(
							Loc.name( "Folder" ).append( newFolder ) ).
							toString( application );
					return new EntityReply<>( StatusCode.DUPLICATE_KEY, message );
				}

				newFolder = flyer.getFolder( document );

				Folder folder =
						FlyerApiUtils.createFolder( application, newFolder );

				return new EntityReply<>( Folder.class, folder );

			} catch( MalformedDocumentLinkException ex ) {
				return new EntityReply<>(
						StatusCode.INVALID_PARAMETERS,
						"Invalid document link '" + entity.getLink() + "'" );
			} catch( DataNotFoundException  ex ) {
				return new EntityReply<>(
						StatusCode.DATA_NOT_FOUND, ex.toString( application ) );
			} catch( ApplicationException ex ) {
				return new EntityReply<>(
						StatusCode.APPLICATION_ERROR,
						ex.toString( application ) );
			} catch( DatastoreException ex ) {
				return new EntityReply<>(
						StatusCode.SYSTEM_ERROR,
						ex.toString( application ) );
			} catch( QuotaException ex ) {
				return new EntityReply<>(
						StatusCode.APPLICATION_ERROR,
						"Quota exceeded" );
			} catch( AccessException ex ) {
				return new EntityReply<>(
						StatusCode.ACCESS_DENIED,
						ex.toString( application ) );
			}
		}

		// parent

		if( J.isEmpty( entity.getParent() ) ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					"Parent must not be empty" );
		}

		// The parent id is converted with Value.toInt; a null folder is reported as no access.
		com.cyteto.v20.flyer.Folder parentFolder =
				flyer.getFolder( Value.toInt( entity.getParent() ) );

		if( parentFolder == null ) {
			String message =
					Phrase.noAccessTo(
							Loc.name( "Folder" ).append( entity.getParent() ) ).
									toString( application );
			return new EntityReply<>(
					StatusCode.ACCESS_DENIED,
					message );
		}

		try {
			// Same lookup-then-create pattern, with false and then true.
			com.cyteto.v20.flyer.Folder newFolder =
					parentFolder.getFolder(
							entity.getName(),
							false );

			if( newFolder != null ) {
				String message = Phrase.alreadyExists(
						Loc.name( "Folder" ).append( entity.getName() ) ).
						toString( application );
				return new EntityReply<>( StatusCode.DUPLICATE_KEY, message );
			}

			newFolder =
					parentFolder.getFolder(
						entity.getName(),
						true );

			Folder folder =
					FlyerApiUtils.createFolder( application, newFolder );

			return new EntityReply<>( Folder.class, folder );

		} catch( QuotaException ex ) {
			return new EntityReply<>(
					StatusCode.APPLICATION_ERROR,
					"Quota exceeded" );
		}
	}

	@Override
	public Reply<Folder> getFolder(
			String id,
			List<String> bsmExtraFields ) {

		// FlyerUtils.getFolder is called with level 2 here, 3 in updateFolder and 4 in the delete
		// methods; a failed reply is turned into a reply by FlyerApiUtils.createErrorReply.
		Application application = projectile.getApplication();
		FlyerReply reply = FlyerUtils.getFolder(
				application,
				id,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application,
					reply,
					"Folder",
					id );
		}

		Folder folder =
				FlyerApiUtils.createFolder(
						application,
						reply.getFolder() );

		return new EntityReply<>( Folder.class, folder );
	}

	@Override
	public Reply<Folder> updateFolder(
			String id,
			Folder entity ) {

		// Only non-empty name, description and parent are changed; the folder document is saved
		// and then read again.
		Application application = projectile.getApplication();
		FlyerReply reply = FlyerUtils.getFolder(
				application,
				id,
				(byte)3 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application,
					reply,
					"Folder",
					id );
		}

		com.cyteto.v20.flyer.Folder flyerFolder = reply.getFolder();

		if( J.notEmpty( entity.getName() ) ) {
			flyerFolder.setName( entity.getName() );
		}
		if( J.notEmpty( entity.getDescription() ) ) {
			flyerFolder.setDescription( entity.getDescription() );
		}
		if( J.notEmpty( entity.getParent() ) ) {
			flyerFolder.setParent( entity.getParent() );
		}

		try {
			flyerFolder.getDocument().save( false );
		} catch( DatastoreException ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.toString( application ) );
		} catch( ApplicationException ex ) {
			return new EntityReply<>(
					StatusCode.APPLICATION_ERROR,
					ex.toString( application ) );
		}

		return getFolder( id, null );
	}

	@Override
	public Reply<Folder> deleteFolder( String id ) {
		// Deletes the folder's document into the default archive.
		Application application = projectile.getApplication();
		FlyerReply reply = FlyerUtils.getFolder(
				application,
				id,
				(byte)4 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application,
					reply,
					"Folder",
					id );
		}

		com.cyteto.v20.flyer.Folder flyerFolder = reply.getFolder();

		try {
			flyerFolder.getDocument().delete( ArchiveManagerContainer.DEFAULT );
			return new EntityReply<>( StatusCode.OK, null );
		} catch( DatastoreException ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.toString( application ) );
		} catch( ApplicationException ex ) {
			return new EntityReply<>(
					StatusCode.APPLICATION_ERROR,
					ex.toString( application ) );
		} catch( AccessException ex ) {
			return new EntityReply<>(
					StatusCode.ACCESS_DENIED,
					ex.toString( application ) );
		}
	}

	@Override
	public Reply<Folder> metaFolder(
			String id,
			String field ) {

		return new EntityReply<>( Reply.unsupported() );
	}

	@Override
	public Reply<Folder> localFolder(
			String id,
			String field ) {

		return new EntityReply<>( Reply.unsupported() );
	}

	@Override
	public Reply<FileHistory> listFileHistories(
			FileHistoryFilter filter,
			List<String> bsmExtraFields ) {

		// Lists the file histories of one folder; a file name filter keeps those whose relative
		// path contains it. A folder without a file system gives an empty list.
		Application application = projectile.getApplication();

		String folderId = filter.getFolder();
		if( J.isNull( folderId ) ) {
			return new EntityReply<>(
					StatusCode.INVALID_PARAMETERS,
					Phrase.mustNotBeEmpty( "Folder" ).toString( application ) );
		}

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		com.cyteto.v20.flyer.Folder flyerFolder = reply.getFolder();

		Reply<FileHistory> result =
				new Reply<>(
						FileHistory.class,
						filter.getMaxEntryCount() );

		try {
			FileSystem fileSystem = flyerFolder.getFileSystem( false );

			if( fileSystem == null ) {
				// empty file system
			} else {

				for( com.cyteto.v20.flyer2.FileHistory fileHistory
						: fileSystem ) {

					String fileName =
							fileHistory.getRelativeFile().toString();

					if( J.isEmpty( filter.getFileName() ) ||
							fileName.indexOf( filter.getFileName() ) > -1 ) {

						FileHistory entity =
								FlyerApiUtils.createFileHistory(
										application,
										folderId,
										fileHistory );

						result.add( entity );
					}
				}
			}
			return result;
		} catch( QuotaException ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.getLocalizedMessage( application ) );
		} catch( BackendProblem ex ) {
			return new EntityReply<>(
					StatusCode.SYSTEM_ERROR,
					ex.getMessage() );
		}
	}

	@Override
	public Reply<FileHistory> getFileHistory(
			String id,
			List<String> bsmExtraFields ) {

		// The id is parsed into folder id and file name; the folder and then the file history are
		// resolved, each failure with its own error reply.
		Application application = projectile.getApplication();

		FileHistoryId fileHistoreId = FileHistoryId.parse( id );
		String folderId = fileHistoreId.getFolderId();
		String fileId = fileHistoreId.getFileName();

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		reply = FlyerUtils.getFileHistory(
				application,
				reply.getFolder(),
				fileId );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "File", fileId );
		}

		com.cyteto.v20.flyer2.FileHistory fileHistory =
				reply.getFileHistory();

		FileHistory entity =
				FlyerApiUtils.createFileHistory(
						application,
						folderId,
						fileHistory );

		return new EntityReply<>( FileHistory.class, entity );
	}

	@Override
	public Reply<FileHistory> updateFileHistory(
			String id,
			FileHistory entity ) {

		// Only the lock state can change: unlock, or lock under the current user's id, where a
		// lock needs a comment. Holders of the FlyerAdmin credential may override other users'
		// locks. The history is returned re-read.
		Application application = projectile.getApplication();

		FileHistoryId fileHistoreId = FileHistoryId.parse( id );
		String folderId = fileHistoreId.getFolderId();
		String fileId = fileHistoreId.getFileName();

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)2 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		reply = FlyerUtils.getFileHistory(
				application,
				reply.getFolder(),
				fileId );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "File", fileId );
		}

		com.cyteto.v20.flyer2.FileHistory fileHistory =
				reply.getFileHistory();

		boolean locked = fileHistory.getLock() != null;
		// Acts only when a lock state is sent and it differs from the current one.
		if( entity.getLocked() != null && locked != entity.getLocked() ) {
			String clientId = application.getClientId();

			User lockingUser =
					ProjectileDirectoryService.getUserIdForEmployee(
							projectile.getUser() );
			if( lockingUser == null ) {
				return new EntityReply<>(
						Reply.notFound( "User for employee: " + projectile.getUser() ) );
			}
			String lockingUserId = "" + lockingUser.getId();

			Credential flyerAdmin = new Credential(
					"FlyerAdmin",
					new LocalizedString( "Flyer", "FlyerAdmin" ) );
			boolean overrideLocks =
					application.getAcl().enabled( flyerAdmin, false );

			if( locked && !entity.getLocked() ) {
				fileHistory.unlock( clientId, lockingUserId, overrideLocks );
			} else if( !locked && entity.getLocked() ) {
				if( J.isEmpty( entity.getLockComment() ) ) {
					return new EntityReply<>(
							StatusCode.VALIDITY_ERROR,
							Phrase.mustNotBeEmpty( Loc.name( "Comment" ) ).
									toString( application ) );
				}
				Date now = application.now().getTime();
				String comment = entity.getLockComment();
				fileHistory.lock(
						clientId, lockingUserId, comment, now, overrideLocks );
			}
		}

		return getFileHistory( id, null );
	}

	@Override
	public Reply<FileHistory> deleteFileHistory(
			String id ) {

		// Needs folder level 4 and deletes the history under the current user's id.
		Application application = projectile.getApplication();

		FileHistoryId fileHistoreId = FileHistoryId.parse( id );
		String folderId = fileHistoreId.getFolderId();
		String fileId = fileHistoreId.getFileName();

		FlyerReply reply = FlyerUtils.getFolder(
				application,
				folderId,
				(byte)4 );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "Folder", folderId );
		}

		reply = FlyerUtils.getFileHistory(
				application,
				reply.getFolder(),
				fileId );

		if( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply(
					application, reply, "File", fileId );
		}

		com.cyteto.v20.flyer2.FileHistory fileHistory =
				reply.getFileHistory();

		String clientId = application.getClientId();
		String userId = "" + application.getUserId();
		fileHistory.delete( clientId, userId );

		return new Reply<>(
				StatusCode.OK,
				Phrase.wasDeleted( Loc.name( "FileHistory" ) ).
						toString( application ) );
	}

	@Override
	public Reply<FileHistory> metaFileHistory(
			String id,
			String field ) {

		return new EntityReply<>( Reply.unsupported() );
	}


	@Override
	public Reply<FileHistory> localFileHistory(String id, String field) {
		return new EntityReply( Reply.unsupported() );
	}

	@Override
	public Reply<FileRevision> listFileRevisions( FileRevisionFilter filter, List<String> bsmExtraFields ) {

		// A file history id is required; each revision becomes an entity whose id is built from
		// the folder and the history.
		Application application = projectile.getApplication();

		if ( J.isNull( filter.getFileHistory() ) ) {
			return new EntityReply( StatusCode.INVALID_PARAMETERS, Phrase.mustNotBeEmpty( "FileHistory" ).toString( application ) );
		}

		FileHistoryId historyId = FileHistoryId.parse( filter.getFileHistory() );

		FlyerReply reply = FlyerUtils.getFolder( application, historyId.getFolderId(), (byte) 2 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", historyId.getFolderId() );
		}

		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), historyId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", historyId.getFileName() );
		}

		EntityReply<FileRevision> entityReply = new EntityReply<>( FileRevision.class );

		com.cyteto.v20.flyer2.FileHistory fileHistory = reply.getFileHistory();
		FileHistoryId fileHistoryId = FlyerApiUtils.createFileHistoryId( historyId.getFolderId(), fileHistory );
		for ( com.cyteto.v20.flyer2.FileRevision revision : fileHistory ) {
			FileRevision entity = FlyerApiUtils.createFileRevision( application, fileHistoryId, revision );
			entityReply.add( entity );
		}

		return entityReply;

	}

	@Override
	public Reply<FileRevision> getFileRevision( String id, List<String> bsmExtraFields ) {
		// The revision id is parsed into folder, file name and version; a version not found in the
		// history gives not-found.
		Application application = projectile.getApplication();
		FileRevisionId revisionId = FileRevisionId.parse( id );
		FlyerReply reply = FlyerUtils.getFolder( application, revisionId.getFolderId(), (byte) 2 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", revisionId.getFolderId() );
		}
		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), revisionId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", revisionId.getFileName() );
		}
		com.cyteto.v20.flyer2.FileRevision revision = reply.getFileHistory().getRevision( revisionId.getVersion() );
		if ( revision == null ) {
			return new EntityReply<>( Reply.notFound( "FileRevision: " + revisionId.getVersion() ) );
		}
		return new EntityReply<>( FileRevision.class, FlyerApiUtils.createFileRevision( application, revisionId.getHistoryId(), revision ) );
	}

	@Override
	public Reply<FileRevision> updateFileRevision( String id, FileRevision entity ) {

		// Changes only the comment. A lock held by another user blocks it unless the user has
		// FlyerAdmin; the user's own lock does not block.
		Application application = projectile.getApplication();
		FileRevisionId revisionId = FileRevisionId.parse( id );

		FlyerReply reply = FlyerUtils.getFolder( application, revisionId.getFolderId(), (byte) 2 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", revisionId.getFolderId() );
		}
		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), revisionId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", revisionId.getFileName() );
		}

		Lock lock = reply.getFileHistory().getLock();
		boolean locked = ( lock != null ) && !lock.getUser().equals( "" + application.getUserId() );
		if ( locked ) {
			Credential flyerAdmin = new Credential( "FlyerAdmin", new LocalizedString( "Flyer", "FlyerAdmin" ) );
			boolean overrideLocks = application.getAcl().enabled( flyerAdmin, false );
			if ( !overrideLocks ) {
				String message = Phrase.noAccessTo( Loc.name( "FileRevision" ).append( id ) ).toString( application );
				return new EntityReply<>( StatusCode.ACCESS_DENIED, message );
			}
		}

		com.cyteto.v20.flyer2.FileRevision revision = reply.getFileHistory().getRevision( revisionId.getVersion() );
		if ( revision == null ) {
			return new EntityReply<>( Reply.notFound( "FileRevision: " + revisionId.getVersion() ) );
		}
		try {
			revision.changeComment( entity.getComment() );
		} catch ( BackendProblem ex ) {
			return new EntityReply<>( StatusCode.SYSTEM_ERROR, ex.getMessage() );
		}

		return new EntityReply<>( FileRevision.class, FlyerApiUtils.createFileRevision( application, revisionId.getHistoryId(), revision ) );

	}

	@Override
	public Reply<FileRevision> deleteFileRevision( String id ) {
		// Needs folder level 4; a false result from deleteRevision gives SYSTEM_ERROR.
		Application application = projectile.getApplication();
		FileRevisionId revisionId = FileRevisionId.parse( id );
		FlyerReply reply = FlyerUtils.getFolder( application, revisionId.getFolderId(), (byte) 4 );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "Folder", revisionId.getFolderId() );
		}
		reply = FlyerUtils.getFileHistory( application, reply.getFolder(), revisionId.getFileName() );
		if ( !reply.isOk() ) {
			return FlyerApiUtils.createErrorReply( application, reply, "FileHistory", revisionId.getFileName() );
		}
		com.cyteto.v20.flyer2.FileRevision revision = reply.getFileHistory().getRevision( revisionId.getVersion() );
		if ( revision == null ) {
			return new EntityReply<>( Reply.notFound( "FileRevision: " + revisionId.getVersion() ) );
		}
		String clientId = application.getClientId();
		String userId = NumberUtils.formatInt( application.getUserId() );
		if ( reply.getFileHistory().deleteRevision( clientId, userId, revision.getVersion() ) ) {
			return new Reply<>( StatusCode.OK, "Document was deleted" );
		} else {
			return new Reply<>( StatusCode.SYSTEM_ERROR, "Document cannot be deleted" );
		}
	}

	@Override
	public Reply<FileRevision> metaFileRevision( String id, String field ) {
		return new EntityReply( Reply.unsupported() );
	}

	@Override
	public Reply<FileRevision> localFileRevision( String id, String field ) {
		return new EntityReply( Reply.unsupported() );
	}

	@Override
	public Projectile getProjectile() {
		return projectile;
	}

	@Override
	public Reply<ForumEntry> listForumEntries( ForumEntryFilter filter, List<String> bsmExtraFields ) {
		// Reads from the Forum datastore; each filter field narrows the query, and the profile
		// images of the last modifiers are added afterwards.
		Reply<ForumEntry> result = new Reply<>( ForumEntry.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "ForumEntry" );

		if ( !J.isEmpty(filter.getTopic() )) {
			query.add( Query.exp( "Topic", Comparator.Type.Equal, new Value( filter.getTopic() ) ) );
		}
		if ( !J.isEmpty(filter.getText() )) {
			query.add( Query.exp( "Text", Comparator.Type.ContainsText, new Value( filter.getText() ) ) );
		}
		if ( !J.isEmpty(filter.getInReplyTo() )) {
			query.add( Query.exp( "InReplyTo", Comparator.Type.Equal, new Value( filter.getInReplyTo() ) ) );
		}
		if ( !J.isEmpty(filter.getLink() )) {
			query.add( Query.exp( "Links", Comparator.Type.ContainsElement, new Value( filter.getLink() ) ) );
		}

		Application application = projectile.getApplication();

		for ( Document document : application.perform( query, "Forum" )) {
			ForumEntryBean bean = new ForumEntryBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			result.add( bean );
		}

		addProfileImages( result );

		return result;
	}

	@Override
	public Reply<ForumEntry> createForumEntry( ForumEntry entity ) {
		// Creates in the Forum datastore without a create-rights check (false).
		EntityReply<ForumEntry> result = createAndSave( "Forum", "ForumEntry", entity, ForumEntry.class,
				new ForumEntryBean(), new ForumEntryBean(), false );
		addProfileImages( result );
		return result;
	}

	@Override
	public EntityReply<ForumEntry> getForumEntry( String id, List<String> bsmExtraFields ) {
		EntityReply<ForumEntry> result = read( "Forum", "ForumEntry", id, new ForumEntryBean(), ForumEntry.class, bsmExtraFields);
		addProfileImages( result );
		return result;
	}

	@Override
	public Reply<ForumEntry> updateForumEntry( String id, ForumEntry entity ) {
		EntityReply<ForumEntry> result = updateAndSave( "Forum", "ForumEntry", id, entity, ForumEntry.class, new ForumEntryBean(), new ForumEntryBean() );
		addProfileImages( result );
		return result;
	}

	/**
	 * For each entry, maps the LastModifiedBy employee id to a user and sets that user's profile
	 * image URL. Entries without a user or profile stay unchanged, and a reply with no entries is
	 * left as it is.
	 */
	private void addProfileImages( Reply<ForumEntry> result ) {

		// Profile images:
		Application application = projectile.getApplication();
		DirectoryService directoryService = application.getComponentOfType( DirectoryService.class );
		String clientId = application.getClientId();
		ProfileManager profileManager = ProfileManager.getInstance( application );
		for ( int i = 0; i < result.size(); i++ ) {
			ForumEntry entry = result.get( i );
			String employeeId = entry.getLastModifiedBy();
			UserId userId = directoryService.getUserIdForExternalId( clientId, employeeId );
			if ( userId != null ) {
				UserProfile profile = profileManager.getProfile( userId );
				if ( profile != null ) {
					entry.setLastModifiedByImageURL( profile.getImage() );
				}
			}
		}

	}

	@Override
	public Reply<?> deleteForumEntry( String id ) {

		// Deletes the child entries first, ignoring their results, then the entry itself; only the
		// final delete's reply is returned.
		Application application = projectile.getApplication();
		for ( String childId : ForumUtils.findChildEntries( application, id )) {
			delete( "Forum", "ForumEntry", childId );
		}

		return delete( "Forum", "ForumEntry", id );
	}

	@Override
	public MetaReply metaForumEntry( String id, String field ) {
		return meta( "Forum", "ForumEntry", id, field, new ForumEntryBean() );
	}

	@Override
	public LocalReply localForumEntry( String id, String field ) {
		return local( "Forum", "ForumEntry", id, field, new ForumEntryBean() );
	}

	@Override
	public Reply<Topic> listTopics( TopicFilter filter, List<String> bsmExtraFields ) {
		// With a link filter, keeps only topics whose title is the Topic value of a forum entry
		// carrying that link. Topics are matched by title, and a topic appears once per matching
		// entry.
		Reply<Topic> result = new Reply<>( Topic.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "Topic" );

		if ( !J.isEmpty( filter.getTitle() ) ) {
			query.add( Query.exp( "Title", Comparator.Type.ContainsText, new Value( filter.getTitle() ) ) );
		}

		Application application = projectile.getApplication();

		CollectionDocument topics = application.perform( query, "Forum" );

		if ( !J.isEmpty( filter.getLink() ) ) {
			Query entryQuery = Query.create( true, "ForumEntry" );
			entryQuery.add( Query.exp( "Links", Comparator.Type.ContainsElement, new Value( filter.getLink() ) ) );
			CollectionDocument entries = application.perform( entryQuery, "Forum" );
			CollectionDocument filtered = new CollectionDocument( application );
			if ( entries.getDocumentCount() > 0 ) {
				Map<String,Document> topicsByTitle = new HashMap<>();
				for ( Document topic : topics ) {
					topicsByTitle.put( topic.stringValue( "Title" ), topic );
				}
				for ( Document entry : entries ) {
					Document topic = topicsByTitle.get( entry.stringValue( "Topic" ) );
					if ( topic != null ) {
						filtered.addDocument( topic );
					}
				}
			}
			topics = filtered;
		}

		for ( Document document : topics ) {
			TopicBean bean = new TopicBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			result.add( bean );
		}

		return result;
	}

	@Override
	public Reply<Topic> getTopic( String id, List<String> bsmExtraFields ) {
		return read("Forum", "Topic", id, new TopicBean(), Topic.class, bsmExtraFields);
	}

	@Override
	public Reply<Conversation> getConversation( String id, List<String> bsmExtraFields ) {
		// Collects the chain of entries the given one replies to, not counting the entry itself.
		// An empty chain, including a missing entry, gives not-found.
		Application application = projectile.getApplication();
		Stack<String> entries = new Stack<>();
		followUp( application, entries, id, false );
		if ( entries.isEmpty() ) {
			return Reply.notFound( "Conversation " + id );
		}
		Conversation conversation = new Conversation();
		conversation.setId( id );
		conversation.setEntries( new ArrayList<>( entries ) );
		return new EntityReply<>( Conversation.class, conversation );
	}

	/**
	 * Recursive walk along InReplyTo; each entry's key is added after its child's, so the list
	 * runs from the direct parent to the root. A missing document ends the walk quietly. Example:
	 * C replies to B and B to A, so getConversation for C yields [B, A].
	 */
	private void followUp( Application application, Stack<String> entries, String id, boolean addThis ) {
		DocumentLink link = new DocumentLink( "Forum", "ForumEntry", new Value( id ) );
		try {
			Document document = application.load( link );
			if ( addThis ) {
				entries.add( document.getKeyValue().stringValue() );
			}
			String inReplyTo = document.stringValue( "InReplyTo" );
			if ( J.notNull( inReplyTo )) {
				followUp( application, entries, inReplyTo, true );
			}
		} catch ( DataNotFoundException ex ) {
			// Ignore missing documents
		}
	}

	@Override
	public Reply<OfferHeader> listOfferHeaders( OfferHeaderFilter filter, List<String> bsmExtraFields ) {
		// The customer filter joins through Project: the Project link must lead to a Project whose
		// Customer is the given one. Ids are formatted DocumentIds.
		Reply<OfferHeader> result = new Reply<>( OfferHeader.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "OfferHeader" );

		if ( J.notEmpty( filter.getProject() ) ) {
			query.add( Query.exp( "Project", Comparator.Type.Equal,
					new Value( new DocumentLink("Default", "Project", new Value(filter.getProject() ) ) ) ) );
		}

		if ( J.notNull( filter.getCustomer() ) ) {
			DocumentLink customerLink = new DocumentLink("Default", "Customer", new Value(filter.getCustomer() ));
			query.add( Query.and(
					Query.exp( "Project", Comparator.Type.LinksTo, "Project" ),
					Query.exp( "Project.Customer", Comparator.Type.Equal, new Value( customerLink ) ) ) );
		}

		Application application = projectile.getApplication();

		for ( Document document : application.perform( query )) {

			OfferHeaderBean bean = new OfferHeaderBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			bean.setId( new DocumentId( document.createDocumentLink() ).format() );
			result.add( bean );

		}

		return result;
	}

	@Override
	public EntityReply<OfferHeader> createOfferHeader( OfferHeader entity ) {
		return createAndSave( "OfferHeader", entity, OfferHeader.class, new OfferHeaderBean(), new OfferHeaderBean(), true );
	}

	@Override
	public EntityReply<OfferHeader> getOfferHeader( String id, List<String> bsmExtraFields ) {
		return read( "OfferHeader", id, new OfferHeaderBean(), OfferHeader.class, bsmExtraFields );
	}

	@Override
	public EntityReply<OfferHeader> updateOfferHeader( String id, OfferHeader entity ) {
		return updateAndSave( "OfferHeader", id, entity, OfferHeader.class, new OfferHeaderBean(), new OfferHeaderBean() );
	}

	@Override
	public Reply<?> deleteOfferHeader( String id ) {
		return delete( "OfferHeader", id );
	}

	@Override
	public Reply<?> metaOfferHeader( String id, String field ) {
		return (Reply)meta( "OfferHeader", id, field, new OfferHeaderBean() );
	}

	@Override
	public Reply<?> localOfferHeader( String id, String field ) {
		return (Reply)local( "OfferHeader", id, field, new OfferHeaderBean() );
	}

	@Override
	public Reply<OfferLine> listOfferLines( OfferLineFilter filter, List<String> bsmExtraFields ) {

		Reply<OfferLine> result = new Reply<>( OfferLine.class, filter.getMaxEntryCount() );

		Query query = Query.create( true, "OfferLine" );

		if ( J.notEmpty( filter.getProject() ) ) {
			// Joins Offer to OfferHeader to reach its Project.
			query.add( Query.and(
					Query.exp( "Offer", Comparator.Type.LinksTo, "OfferHeader" ),
					Query.exp( "OfferHeader.Project", Comparator.Type.Equal,
					new Value( new DocumentLink("Default", "Project", new Value(filter.getProject() ) ) ) ) ) );
		}

		if ( J.notNull( filter.getCustomer() ) ) {
			DocumentLink customerLink = new DocumentLink("Default", "Customer", new Value(filter.getCustomer() ));
			// Three-step join from the offer to the customer; the trailing false is passed to
			// Query.and as given.
			query.add( Query.and(
					Query.exp( "Offer", Comparator.Type.LinksTo, "OfferHeader" ),
					Query.exp( "OfferHeader.Project", Comparator.Type.LinksTo, "Project" ),
					Query.exp( "Project.Customer", Comparator.Type.Equal, new Value( customerLink ) ),
					false ) );
		}

		if ( J.notNull( filter.getOfferHeader() ) ) {
			DocumentLink offerLink = new DocumentLink( "Default", "OfferHeader", new Value( filter.getOfferHeader() ) );
			query.add( Query.exp( "Offer", Comparator.Type.Equal, new Value( offerLink ) ) );
		}

		Application application = projectile.getApplication();

		for ( Document document : application.perform( query )) {
			OfferLineBean bean = new OfferLineBean();
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			bean.fromDocument( document, bsmExtraFields, accessControl );
			bean.setId( new DocumentId( document.createDocumentLink() ).format() );
			result.add( bean );
		}

		return result;

	}

	@Override
	public EntityReply<OfferLine> createOfferLine( OfferLine entity ) {
		// With an offer id, the line is created as a child in the header's OfferLines field, which
		// skips the creatable check; the header must load and be readable first.
		String offerId = entity.getOffer();
		Document offerHeaderDocument = null;
		if ( offerId != null ) {
			Application application = projectile.getApplication();
			DocumentLink link = new DocumentLink( "Default", "OfferHeader", new Value( offerId ) );
			try {
				offerHeaderDocument = application.getDocument( link );
			} catch ( DataNotFoundException ex ) {
				return new EntityReply<>( Reply.notFound( "OfferHeader: " + offerId ) );
			} catch ( AccessException ex ) {
				return new EntityReply<>( StatusCode.ACCESS_DENIED, "No access to offer header: " + offerId + ": " + ex.toString( application ) );
			}
		}
		return createAndSave( "Default", "OfferLine", entity, OfferLine.class, new OfferLineBean(), new OfferLineBean(), offerHeaderDocument, "OfferLines", true );
	}

	@Override
	public EntityReply<OfferLine> getOfferLine( String id, List<String> bsmExtraFields ) {
		// Ids are DocumentId strings, as listOfferLines returns them.
		OfferLineBean entity = new OfferLineBean();
		DocumentId idObject = new DocumentId( id );
		DocumentLink link = new DocumentLink( "Default", "OfferLine", idObject );
		try {
			Document document = projectile.getApplication().getDocument( link );
			DocumentBeanAccess accessControl = new DocumentBeanAccess( document, false );
			entity.fromDocument( document, bsmExtraFields, accessControl );
			entity.setId( idObject.format() );
			return new EntityReply<>( OfferLine.class, entity );
		} catch ( Exception ex ) {
			return new EntityReply<>( ex, projectile.getApplication() );
		}
	}

	@Override
	public EntityReply<OfferLine> updateOfferLine( String id, OfferLine entity ) {
		// The id is parsed as DocumentId; a missing line gives not-found.
		Application application = projectile.getApplication();
		try {
			DocumentLink link = new DocumentLink( "Default", "OfferLine", new DocumentId( id ) );
			OfferLineBean bean1 = new OfferLineBean();
			OfferLineBean bean2 = new OfferLineBean();
			Document document = update( application, link, entity, OfferLine.class, bean1 );
			return save( application, document, entity, OfferLine.class, bean1, bean2 );
		} catch ( DataNotFoundException ex ) {
			return new EntityReply<>( Reply.notFound( "OfferLine: " + id ) );
		} catch ( BeanAccessException ex ) {
			return new EntityReply<>( ex, application );
		} catch ( Exception ex ) {
			return new EntityReply<>( ex, application );
		}
	}

	@Override
	public Reply<?> deleteOfferLine( String id ) {
		// The id is parsed as DocumentId before deleting.
		DocumentLink link = new DocumentLink( "Default", "OfferLine", new DocumentId( id ) );
		return delete( link );
	}


    @Override
    public Reply<?> metaOfferLine( String id, String field ) {
        DocumentLink link = new DocumentLink( "Default", "OfferLine", new DocumentId( id ) );
        return meta( link, field, new OfferLineBean() );
    }

    @Override
    public Reply<?> localOfferLine( String id, String field ) {
        DocumentId idObject = new DocumentId( id );
        DocumentLink link = new DocumentLink( "Default", "OfferLine", idObject );
        return local( link, field, new OfferLineBean() );
    }

    @Override
    public Reply<ConfirmationHeader> listConfirmationHeaders(
        ConfirmationHeaderFilter filter, List<String> bsmExtraFields ) {

        // Same project and customer filters as the offer headers; ids are formatted DocumentIds.
        Reply<ConfirmationHeader> result =
            new Reply<ConfirmationHeader>(
                ConfirmationHeader.class, filter.getMaxEntryCount() );
        Query query = Query.create( true, "ConfirmationHeader" );
        if( J.notEmpty( filter.getProject() ) ) {
            query.add(
                Query.exp(
                    "Project",
                    Comparator.Type.Equal,
                    new Value( new DocumentLink( "Default", "Project", new Value( filter.getProject() ) ) ) ) );
        }
        if( J.notNull( filter.getCustomer() ) ) {
            DocumentLink customerLink = new DocumentLink(
                "Default", "Customer", new Value( filter.getCustomer() ) );
            query.add(
                Query.and(
                    Query.exp(
                        "Project", Comparator.Type.LinksTo, "Project" ),
                    Query.exp(
                        "Project.Customer", Comparator.Type.Equal, new Value( customerLink ) ) ) );
        }
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {
            ConfirmationHeaderBean bean = new ConfirmationHeaderBean();
            DocumentBeanAccess accessControl =
                new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, accessControl );
            bean.setId(
                new DocumentId( document.createDocumentLink() ).format() );
            result.add( bean );
        }
        return result;
    }

    @Override
    public EntityReply<ConfirmationHeader> createConfirmationHeader( ConfirmationHeader entity ) {
        return createAndSave(
            "ConfirmationHeader",
            entity,
            ConfirmationHeader.class,
            new ConfirmationHeaderBean(),
            new ConfirmationHeaderBean(),
            true );
    }

    @Override
    public EntityReply<ConfirmationHeader> getConfirmationHeader( 
        String id, List<String> bsmExtraFields ) {
        return read( "ConfirmationHeader", id, new ConfirmationHeaderBean(), ConfirmationHeader.class, bsmExtraFields );
    }

    @Override
    public EntityReply<ConfirmationHeader> updateConfirmationHeader(
        String id, ConfirmationHeader entity ) {
        return updateAndSave(
            "ConfirmationHeader",
            id,
            entity,
            ConfirmationHeader.class,
            new ConfirmationHeaderBean(),
            new ConfirmationHeaderBean() );
    }

    @Override
    public Reply<?> deleteConfirmationHeader( String id ) {
        return delete("ConfirmationHeader", id );
    }

    @Override
    public Reply<?> metaConfirmationHeader(String id, String field ) {
        return meta("ConfirmationHeader", id, field, new ConfirmationHeaderBean() );
    }

    @Override
    public Reply<?> localConfirmationHeader(String id, String field ) {
        return local("ConfirmationHeader", id, field, new ConfirmationHeaderBean() );
    }
    
    @Override
    public Reply<ConfirmationLine> listConfirmationLines(
        ConfirmationLineFilter filter, List<String> bsmExtraFields ) {

        Reply<ConfirmationLine> result =
            new Reply<ConfirmationLine>(
                ConfirmationLine.class, filter.getMaxEntryCount() );
        Query query = Query.create( true, "ConfirmationLine" );
        if( J.notEmpty( filter.getProject() ) ) {
            // Joins Confirmation to ConfirmationHeader to reach its Project.
            query.add(
                Query.and(
                    Query.exp(
                        "Confirmation",
                        Comparator.Type.LinksTo,
                        "ConfirmationHeader" ),
                    Query.exp(
                        "ConfirmationHeader.Project",
                        Comparator.Type.Equal,
                        new Value( new DocumentLink( "Default", "Project", new Value( filter.getProject() ) ) ) ) ) );
        }
        if( J.notNull( filter.getCustomer() ) ) {
            DocumentLink customerLink = new DocumentLink(
                "Default", "Customer", new Value( filter.getCustomer() ) );
            // Three-step join from the confirmation to the customer; the trailing false is passed
            // to Query.and as given.
            query.add(
                Query.and(
                    Query.exp(
                        "Confirmation",
                        Comparator.Type.LinksTo,
                        "ConfirmationHeader" ),
                    Query.exp(
                        "ConfirmationHeader.Project",
                        Comparator.Type.LinksTo,
                        "Project" ),
                    Query.exp(
                        "Project.Customer",
                        Comparator.Type.Equal,
                        new Value( customerLink ) ),
                    false ) );
        }
        if( J.notNull( filter.getConfirmationHeader() ) ) {
            DocumentLink offerLink = new DocumentLink(
                "Default", "ConfirmationHeader", new Value( filter.getConfirmationHeader() ) );
            query.add(
                Query.exp(
                    "Confirmation",
                    Comparator.Type.Equal,
                    new Value( offerLink ) ) );
        }
        Application application = projectile.getApplication();
        for( Document document : application.perform( query ) ) {
            ConfirmationLineBean bean = new ConfirmationLineBean();
            DocumentBeanAccess accessControl =
                new DocumentBeanAccess( document, false );
            bean.fromDocument( document, bsmExtraFields, accessControl );
            bean.setId(
                new DocumentId( document.createDocumentLink() ).format() );
            result.add( bean );
        }
        return result;
    }

    @Override
    public EntityReply<ConfirmationLine> createConfirmationLine( ConfirmationLine entity ) {
        // With a confirmation id, the line is created as a child in the header's ConfirmationLines
        // field; the header must load and be readable first.
        String confirmationId = entity.getConfirmation();
        Document confirmationHeaderDocument = null;
        if( confirmationId != null ) {
            Application application = projectile.getApplication();
            DocumentLink link = new DocumentLink( "Default", "ConfirmationHeader", new Value( confirmationId ) );
            try {
                confirmationHeaderDocument = application.getDocument( link );
            }
            catch( DataNotFoundException ex ) {
                return new EntityReply<ConfirmationLine>(
                    Reply.notFound( "ConfirmationHeader: " + confirmationId ) );
            }
            catch( AccessException ex ) {
                return new EntityReply<ConfirmationLine>(
                    StatusCode.ACCESS_DENIED,
                    "No access to confirmation header: " + confirmationId + ": " + ex.toString( application ) );
            }
        }
        return createAndSave(
            "Default",
            "ConfirmationLine",
            entity,
            ConfirmationLine.class,
            new ConfirmationLineBean(),
            new ConfirmationLineBean(),
            confirmationHeaderDocument,
            "ConfirmationLines",
            true );
    }

    @Override
    public EntityReply<ConfirmationLine> getConfirmationLine(
        String id, List<String> bsmExtraFields ) {
        // Ids are DocumentId strings, as listConfirmationLines returns them.
        ConfirmationLineBean entity = new ConfirmationLineBean();
        DocumentId idObject = new DocumentId( id );
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", idObject );
        try {
            Document document = projectile.getApplication().getDocument( link );
            DocumentBeanAccess accessControl =
                new DocumentBeanAccess( document, false );
            entity.fromDocument( document, bsmExtraFields, accessControl );
            entity.setId( idObject.format() );
            return new EntityReply<ConfirmationLine>( ConfirmationLine.class, entity );
        }
        catch( Exception ex ) {
            return new EntityReply<ConfirmationLine>( ex, projectile.getApplication() );
        }
    }

    @Override
    public EntityReply<ConfirmationLine> updateConfirmationLine( 
        String id, ConfirmationLine entity ) {
        // The id is parsed as DocumentId; a missing line gives not-found.
        Application application = projectile.getApplication();
        try {
            DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", new DocumentId( id ) );
            ConfirmationLineBean bean1 = new ConfirmationLineBean();
            ConfirmationLineBean bean2 = new ConfirmationLineBean();
            Document document = update( application, link, entity, ConfirmationLine.class, bean1 );
            return save( application, document, entity, ConfirmationLine.class, bean1, bean2 );
        }
        catch( DataNotFoundException ex ) {
            return new EntityReply<ConfirmationLine>(
                Reply.notFound( "ConfirmationLine: " + id ) );
        }
        catch( BeanAccessException ex ) {
            return new EntityReply<ConfirmationLine>( ex, application );
        }
        catch( Exception ex ) {
            return new EntityReply<ConfirmationLine>( ex, application );
        }
    }

    @Override
    public Reply<?> deleteConfirmationLine( String id ) {
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", new DocumentId( id ) );
        return delete( link );
    }

    @Override
    public Reply<?> metaConfirmationLine( String id, String field ) {
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", new DocumentId( id ) );
        return meta( link, field, new ConfirmationLineBean() );
    }

    @Override
    public Reply<?> localConfirmationLine( String id, String field ) {
        DocumentId idObject = new DocumentId( id );
        DocumentLink link = new DocumentLink( "Default", "ConfirmationLine", idObject );
        return local( link, field, new ConfirmationLineBean() );
    }
    
    @Override
    public Reply<Profile> listProfiles( ProfileFilter filter, List<String> bsmExtraFields ) {
        // showMine returns the current profile; otherwise each filter id is mapped to a user and
        // its profile, and unknown ones are skipped.
        Application application = projectile.getApplication();
        Reply<Profile> reply = new EntityReply<Profile>( Profile.class );
        ProfileManager profileManager = ProfileManager.getInstance( application );
        if( filter.getShowMine() ) {
            reply.add( createProfileBean( profileManager.getCurrentProfile() ) );
        }
        else {
            DirectoryService directoryService =
                application.getComponentOfType( DirectoryService.class );
            String clientId = application.getClientId();
            for( String id : filter.getId() ) {
                UserId userId = directoryService.getUserIdForExternalId( clientId, id );
                if( userId != null ) {
                    UserProfile profile = profileManager.getProfile( userId );
                    if( profile != null ) {
                        reply.add( createProfileBean( profile ) );
                    }
                }
            }
        }
        return reply;
    }

    @Override
    public EntityReply<Profile> getProfile( String id, List<String> bsmExtraFields ) {
        // Maps the external id to a user and its profile; either lookup failing gives not-found.
        Application application = projectile.getApplication();
        DirectoryService directoryService =
            application.getComponentOfType( DirectoryService.class );
        String clientId = application.getClientId();
        UserId userId = directoryService.getUserIdForExternalId( clientId, id );
        if( userId != null ) {
            ProfileManager profileManager = ProfileManager.getInstance( application );
            UserProfile profile = profileManager.getProfile( userId );
            if( profile != null ) {
                return new EntityReply<Profile>( Profile.class, createProfileBean( profile ) );
            }
        }
        return Reply.notFound( "Profile " + id );
    }
    
    private Profile createProfileBean( UserProfile userProfile ) {
        Profile profile = new Profile();
        profile.setId( userProfile.getId() );
        profile.setName( userProfile.getName() );
        profile.setImage( userProfile.getImage() );
        return profile;
    }

    /**
     * Only the current user's likes; the like count is left null.
     */
    @Override
    public Reply<Like> listLikes( LikeFilter filter, List<String> bsmExtraFields ) {
        Application application = projectile.getApplication();
        MyLikes myLikes = MyLikes.getInstance( application );
        Reply<Like> reply = new EntityReply<Like>( Like.class );
        for( DocumentLink link : myLikes.getLikes() ) {
            Like like = new Like();
            like.setId( link.toString() );
            like.setLike( true );
            like.setLikes( null );
            reply.add( like );
        }
        return reply;
    }

    @Override
    public EntityReply<Like> createLike( Like entity ) {
        // The id is a document link string; isLike chooses like or unlike, and the result is read
        // back through getLike.
        Application application = projectile.getApplication();
        MyLikes myLikes = MyLikes.getInstance( application );
        try {
            DocumentLink link = new DocumentLink( entity.getId() );
            if( entity.isLike() ) {
                myLikes.like( link );
            }
            else {
                myLikes.unlike( link );
            }
            return getLike( entity.getId(), null );
        }
        catch( MalformedDocumentLinkException ex ) {
            return new EntityReply<Like>( ex, application );
        }
    }

    @Override
    public EntityReply<Like> getLike( String id, List<String> bsmExtraFields ) {
        // Combines the user's own flag with the total likes for the link within this client.
        Application application = projectile.getApplication();
        try {
            MyLikes myLikes = MyLikes.getInstance( application );
            DocumentLink link = new DocumentLink( id );
            AllLikes likesManager = AllLikes.getInstance();
            Like like = new Like();
            like.setId( id );
            like.setLike( myLikes.hasLike( link ) );
            like.setLikes( likesManager.getLikes( application.getClientId(), link ) );
            EntityReply<Like> reply = new EntityReply<Like>( Like.class );
            reply.add( like );
            return reply;
        }
        catch( MalformedDocumentLinkException ex ) {
            return new EntityReply<Like>( ex, application );
        }
    }

    @Override
    public EntityReply<Like> updateLike( String id, Like entity ) {
        // Same as createLike, but with the id taken from the path instead of the entity.
        Application application = projectile.getApplication();
        MyLikes myLikes = MyLikes.getInstance( application );
        try {
            DocumentLink link = new DocumentLink( id );
            if( entity.isLike() ) {
                myLikes.like( link );
            }
            else {
                myLikes.unlike( link );
            }
            return getLike( id, null );
        }
        catch( MalformedDocumentLinkException ex ) {
            return new EntityReply<Like>( ex, application );
        }
    }

}
