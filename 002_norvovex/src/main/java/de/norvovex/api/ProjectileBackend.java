/*
 * Declares the calls a REST layer can make, grouped by entity. List calls take a filter object and
 * a list of field names, get calls take an id and such a list, create calls an entity, update
 * calls an id and an entity, delete calls an id, and meta and local calls an id and a field name.
 * Most single-entity calls return EntityReply and lists return Reply, but several return a plain
 * Reply, Reply<?> or a differently typed Reply, so callers must read each declared type. Outside
 * the entity calls it declares destroy, getTranslator and getProjectile.
 */
package de.norvovex.api;

import com.cyteto.bsm.api.rest.EntityReply;
import com.cyteto.bsm.api.rest.LocalReply;
import com.cyteto.bsm.api.rest.MetaReply;
import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.locale.Translator;
import de.norvovex.api.accounting.ConfirmationHeader;
import de.norvovex.api.accounting.ConfirmationHeaderFilter;
import de.norvovex.api.accounting.ConfirmationLine;
import de.norvovex.api.accounting.ConfirmationLineFilter;
import de.norvovex.api.accounting.OfferHeader;
import de.norvovex.api.accounting.OfferHeaderFilter;
import de.norvovex.api.accounting.OfferLine;
import de.norvovex.api.accounting.OfferLineFilter;
import de.norvovex.api.baseData.Cost;
import de.norvovex.api.baseData.CostFilter;
import de.norvovex.api.baseData.Currency;
import de.norvovex.api.baseData.CurrencyFilter;
import de.norvovex.api.baseData.FlatRate;
import de.norvovex.api.baseData.FlatRateFilter;
import de.norvovex.api.baseData.ValueAddedTax;
import de.norvovex.api.baseData.ValueAddedTaxFilter;
import de.norvovex.api.baseData.Vehicle;
import de.norvovex.api.baseData.VehicleFilter;
import de.norvovex.api.crm.Company;
import de.norvovex.api.crm.CompanyFilter;
import de.norvovex.api.crm.Contact;
import de.norvovex.api.crm.ContactFilter;
import de.norvovex.api.flyer.FileHistory;
import de.norvovex.api.flyer.FileHistoryFilter;
import de.norvovex.api.flyer.FileRevision;
import de.norvovex.api.flyer.FileRevisionFilter;
import de.norvovex.api.flyer.Folder;
import de.norvovex.api.flyer.FolderFilter;
import de.norvovex.api.forum.Conversation;
import de.norvovex.api.forum.ForumEntry;
import de.norvovex.api.forum.ForumEntryFilter;
import de.norvovex.api.forum.Topic;
import de.norvovex.api.forum.TopicFilter;
import de.norvovex.api.hr.Employee;
import de.norvovex.api.hr.EmployeeFilter;
import de.norvovex.api.hr.Group;
import de.norvovex.api.hr.GroupFilter;
import de.norvovex.api.hr.Profile;
import de.norvovex.api.hr.ProfileFilter;
import de.norvovex.api.hr.Unit;
import de.norvovex.api.hr.UnitFilter;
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
import de.norvovex.api.infomarket.Visit;
import de.norvovex.api.productmanagement.Comment;
import de.norvovex.api.productmanagement.CommentFilter;
import de.norvovex.api.productmanagement.ModuleHead;
import de.norvovex.api.productmanagement.ModuleHeadFilter;
import de.norvovex.api.productmanagement.ModuleVersion;
import de.norvovex.api.productmanagement.ModuleVersionFilter;
import de.norvovex.api.productmanagement.Ticket;
import de.norvovex.api.productmanagement.TicketFilter;
import de.norvovex.api.project.Job;
import de.norvovex.api.project.JobFilter;
import de.norvovex.api.project.Occupation;
import de.norvovex.api.project.OccupationFilter;
import de.norvovex.api.project.ProjectFilter;
import de.norvovex.api.project.ProjectStateChange;
import de.norvovex.api.sync.SyncInfo;
import de.norvovex.api.sync.SyncInfoFilter;
import de.norvovex.api.team.Ballot;
import de.norvovex.api.team.BallotFilter;
import de.norvovex.api.team.CalendarEntry;
import de.norvovex.api.team.CalendarEntryFilter;
import de.norvovex.api.team.Like;
import de.norvovex.api.team.LikeFilter;
import de.norvovex.api.tracking.Absence;
import de.norvovex.api.tracking.AbsenceApplication;
import de.norvovex.api.tracking.AbsenceFilter;
import de.norvovex.api.tracking.Drive;
import de.norvovex.api.tracking.DriveFilter;
import de.norvovex.api.tracking.Food;
import de.norvovex.api.tracking.FoodFilter;
import de.norvovex.api.tracking.FreeJob;
import de.norvovex.api.tracking.FreeJobFilter;
import de.norvovex.api.tracking.Receipt;
import de.norvovex.api.tracking.ReceiptFilter;
import de.norvovex.api.tracking.TimeBit;
import de.norvovex.api.tracking.TimeBitFilter;
import de.norvovex.api.tracking.Todo;
import de.norvovex.api.tracking.TodoFilter;
import de.norvovex.api.tracking.TrackingRestriction;
import de.norvovex.api.tracking.TrackingRestrictionFilter;
import de.norvovex.api.tracking.Travel;
import de.norvovex.api.tracking.TravelApplication;
import de.norvovex.api.tracking.TravelApplicationFilter;
import de.norvovex.api.tracking.TravelDetail;
import de.norvovex.api.tracking.TravelDetailFilter;
import de.norvovex.api.tracking.TravelFilter;
import de.norvovex.api.tracking.TravelHeader;
import de.norvovex.api.tracking.TravelHeaderFilter;
import de.norvovex.projectile.Projectile;
import java.util.List;

/**
 * The calls of the REST API: every resource of the modules passes its list, read, create, update,
 * delete, meta and local requests here, for the user the backend was made for.
 */
public interface ProjectileBackend {

   /**
    * Employees have list, create, update, delete and get; the get is declared further down, after
    * updateProject.
    */
   Reply<Employee> listEmployees( EmployeeFilter filter, List<String> bsmExtraFields );

   EntityReply<Employee> createEmployee( Employee entity );

   /**
    * The id is passed apart from the entity, so an implementation gets two inputs that may
    * disagree.
    */
   EntityReply<Employee> updateEmployee( String id, Employee entity );

   /**
    * Deletes return Reply<?>, which carries no typed entity.
    */
   Reply<?> deleteEmployee( String id );

   /**
    * Jobs have list, get, create, update and delete.
    */
   Reply<Job> listJobs( JobFilter filter, List<String> bsmExtraFields );

   /**
    * Project is written with its full package name in every project call, because no import brings
    * it in under its simple name.
    */
   EntityReply<de.norvovex.api.project.Project> getProject( String projectId, List<String> bsmExtraFields );

   Reply<?> deleteProject( String id );

   Reply<de.norvovex.api.project.Project> listProjects( ProjectFilter filter, List<String> bsmExtraFields );

   /**
    * Takes and returns nothing and belongs to no entity.
    */
   void destroy();

   EntityReply<de.norvovex.api.project.Project> createProject( de.norvovex.api.project.Project project );

   EntityReply<de.norvovex.api.project.Project> updateProject( String id, de.norvovex.api.project.Project project );

   EntityReply<Employee> getEmployee( String id, List<String> bsmExtraFields );

   EntityReply<Job> createJob( Job entity );

   EntityReply<Job> getJob( String id, List<String> bsmExtraFields );

   EntityReply<Job> updateJob( String id, Job entity );

   Reply<?> deleteJob( String id );

   Reply<Todo> listTodos( TodoFilter filter, List<String> bsmExtraFields );

   Reply<Todo> updateTodo( String id, Todo todo );

   EntityReply<Todo> getTodo( String id, List<String> bsmExtraFields );

   /**
    * TimeBits have get, list, create, update and delete.
    */
   EntityReply<TimeBit> getTimeBit( String id, List<String> bsmExtraFields );

   Reply<TimeBit> listTimeBits( TimeBitFilter filter, List<String> bsmExtraFields );

   /**
    * Create, update and delete for TimeBit all return Reply<TimeBit> rather than EntityReply, and
    * the parameter is named timeTracking.
    */
   Reply<TimeBit> createTimeBit( TimeBit timeTracking );

   Reply<TimeBit> updateTimeBit( String id, TimeBit timeTracking );

   Reply<TimeBit> deleteTimeBit( String id );

   /**
    * Travels have delete, list, update, create and get.
    */
   Reply<?> deleteTravel( String id );

   Reply<Travel> listTravels( TravelFilter filter, List<String> bsmExtraFields );

   EntityReply<Travel> updateTravel( String id, Travel entity );

   EntityReply<Travel> createTravel( Travel travel );

   EntityReply<Travel> getTravel( String id, List<String> bsmExtraFields );

   /**
    * Drives have list, create, update, delete and get.
    */
   Reply<Drive> listDrives( DriveFilter filter, List<String> bsmExtraFields );

   EntityReply<Drive> createDrive( Drive entity );

   EntityReply<Drive> updateDrive( String id, Drive entity );

   Reply<?> deleteDrive( String id );

   EntityReply<Drive> getDrive( String id, List<String> bsmExtraFields );

   /**
    * Occupations can only be read, by get and list.
    */
   EntityReply<Occupation> getOccupation( String occupationId, List<String> bsmExtraFields );

   Reply<Occupation> listOccupations( OccupationFilter filter, List<String> bsmExtraFields );

   /**
    * Absences can only be read; the one write close by is a create of AbsenceApplication.
    */
   Reply<Absence> listAbsences( AbsenceFilter filter, List<String> bsmExtraFields );

   EntityReply<Absence> getAbsence( String id, List<String> bsmExtraFields );

   /**
    * Returns Reply<AbsenceApplication>, not EntityReply.
    */
   Reply<AbsenceApplication> createAbsenceApplication( AbsenceApplication absenceApplication );

   /**
    * A ProjectStateChange can only be created, with a Reply as result.
    */
   Reply<ProjectStateChange> createProjectStateChange( ProjectStateChange projectStateChange );

   /**
    * Units can only be read.
    */
   Reply<Unit> listUnits( UnitFilter filter, List<String> bsmExtraFields );

   EntityReply<Unit> getUnit( String id, List<String> bsmExtraFields );

   /**
    * Companies and contacts have list, get, create, update and delete.
    */
   Reply<Company> listCompanies( CompanyFilter filter, List<String> bsmExtraFields );

   EntityReply<Company> getCompany( String id, List<String> bsmExtraFields );

   EntityReply<Company> createCompany( Company entity );

   EntityReply<Company> updateCompany( String id, Company entity );

   Reply<?> deleteCompany( String id );

   Reply<Contact> listContacts( ContactFilter filter, List<String> bsmExtraFields );

   EntityReply<Contact> getContact( String id, List<String> bsmExtraFields );

   EntityReply<Contact> createContact( Contact entity );

   EntityReply<Contact> updateContact( String id, Contact entity );

   Reply<?> deleteContact( String id );

   /**
    * TravelHeaders, receipts and foods each have list, create, get, update and delete.
    */
   Reply<TravelHeader> listTravelHeaders( TravelHeaderFilter filter, List<String> bsmExtraFields );

   EntityReply<TravelHeader> createTravelHeader( TravelHeader entity );

   EntityReply<TravelHeader> getTravelHeader( String id, List<String> bsmExtraFields );

   EntityReply<TravelHeader> updateTravelHeader( String id, TravelHeader entity );

   Reply<?> deleteTravelHeader( String id );

   Reply<Receipt> listReceipts( ReceiptFilter filter, List<String> bsmExtraFields );

   EntityReply<Receipt> createReceipt( Receipt entity );

   EntityReply<Receipt> getReceipt( String id, List<String> bsmExtraFields );

   EntityReply<Receipt> updateReceipt( String id, Receipt entity );

   Reply<?> deleteReceipt( String id );

   Reply<Food> listFoods( FoodFilter filter, List<String> bsmExtraFields );

   EntityReply<Food> createFood( Food entity );

   EntityReply<Food> getFood( String id, List<String> bsmExtraFields );

   EntityReply<Food> updateFood( String id, Food entity );

   Reply<?> deleteFood( String id );

   /**
    * Costs, currencies and value added taxes can only be read, by list and get.
    */
   Reply<Cost> listCosts( CostFilter filter, List<String> bsmExtraFields );

   EntityReply<Cost> getCost( String id, List<String> bsmExtraFields );

   Reply<Currency> listCurrencies( CurrencyFilter filter, List<String> bsmExtraFields );

   EntityReply<Currency> getCurrency( String id, List<String> bsmExtraFields );

   Reply<ValueAddedTax> listValueAddedTaxes( ValueAddedTaxFilter filter, List<String> bsmExtraFields );

   EntityReply<ValueAddedTax> getValueAddedTax( String id, List<String> bsmExtraFields );

   /**
    * TravelApplications and TravelDetails each have list, create, get, update and delete.
    */
   Reply<TravelApplication> listTravelApplications( TravelApplicationFilter filter, List<String> bsmExtraFields );

   EntityReply<TravelApplication> createTravelApplication( TravelApplication entity );

   EntityReply<TravelApplication> getTravelApplication( String id, List<String> bsmExtraFields );

   EntityReply<TravelApplication> updateTravelApplication( String id, TravelApplication entity );

   Reply<?> deleteTravelApplication( String id );

   Reply<TravelDetail> listTravelDetails( TravelDetailFilter filter, List<String> bsmExtraFields );

   EntityReply<TravelDetail> createTravelDetail( TravelDetail entity );

   EntityReply<TravelDetail> getTravelDetail( String id, List<String> bsmExtraFields );

   EntityReply<TravelDetail> updateTravelDetail( String id, TravelDetail entity );

   Reply<?> deleteTravelDetail( String id );

   /**
    * FlatRates can only be read.
    */
   Reply<FlatRate> listFlatRates( FlatRateFilter filter, List<String> bsmExtraFields );

   EntityReply<FlatRate> getFlatRate( String id, List<String> bsmExtraFields );

   /**
    * Ballots have list, get and update, with no create or delete.
    */
   Reply<Ballot> listBallots( BallotFilter filter, List<String> bsmExtraFields );

   EntityReply<Ballot> getBallot( String id, List<String> bsmExtraFields );

   EntityReply<Ballot> updateBallot( String id, Ballot entity );

   /**
    * Vehicles can only be read.
    */
   Reply<Vehicle> listVehicles( VehicleFilter filter, List<String> bsmExtraFields );

   EntityReply<Vehicle> getVehicle( String id, List<String> bsmExtraFields );

   /**
    * FreeJobs have list, get and update.
    */
   Reply<FreeJob> listFreeJobs( FreeJobFilter filter, List<String> bsmExtraFields );

   EntityReply<FreeJob> getFreeJob( String id, List<String> bsmExtraFields );

   EntityReply<FreeJob> updateFreeJob( String id, FreeJob entity );

   /**
    * 24 meta calls follow, one for each entity above that has a list or get call, each taking an
    * id and a field name and returning MetaReply.
    */
   MetaReply metaEmployee( String id, String field );

   MetaReply metaProject( String id, String field );

   MetaReply metaJob( String id, String field );

   MetaReply metaTodo( String id, String field );

   MetaReply metaTimeBit( String id, String field );

   MetaReply metaTravel( String id, String field );

   MetaReply metaDrive( String id, String field );

   MetaReply metaOccupation( String id, String field );

   MetaReply metaAbsence( String id, String field );

   MetaReply metaUnit( String id, String field );

   MetaReply metaCompany( String id, String field );

   MetaReply metaContact( String id, String field );

   MetaReply metaTravelHeader( String id, String field );

   MetaReply metaReceipt( String id, String field );

   MetaReply metaFood( String id, String field );

   MetaReply metaCost( String id, String field );

   MetaReply metaCurrency( String id, String field );

   MetaReply metaValueAddedTax( String id, String field );

   MetaReply metaTravelApplication( String id, String field );

   MetaReply metaTravelDetail( String id, String field );

   MetaReply metaFlatRate( String id, String field );

   MetaReply metaBallot( String id, String field );

   MetaReply metaVehicle( String id, String field );

   MetaReply metaFreeJob( String id, String field );

   /**
    * 24 local calls follow, for the same entities as the meta calls, each returning LocalReply.
    */
   LocalReply localEmployee( String id, String field );

   LocalReply localProject( String id, String field );

   LocalReply localJob( String id, String field );

   LocalReply localTodo( String id, String field );

   LocalReply localTimeBit( String id, String field );

   LocalReply localTravel( String id, String field );

   LocalReply localDrive( String id, String field );

   LocalReply localOccupation( String id, String field );

   LocalReply localAbsence( String id, String field );

   LocalReply localUnit( String id, String field );

   LocalReply localCompany( String id, String field );

   LocalReply localContact( String id, String field );

   LocalReply localTravelHeader( String id, String field );

   LocalReply localReceipt( String id, String field );

   LocalReply localFood( String id, String field );

   LocalReply localCost( String id, String field );

   LocalReply localCurrency( String id, String field );

   LocalReply localValueAddedTax( String id, String field );

   LocalReply localTravelApplication( String id, String field );

   LocalReply localTravelDetail( String id, String field );

   LocalReply localFlatRate( String id, String field );

   LocalReply localBallot( String id, String field );

   LocalReply localVehicle( String id, String field );

   LocalReply localFreeJob( String id, String field );

   /**
    * Tickets have the full set of calls, but meta and local return Reply<?> instead of MetaReply
    * and LocalReply.
    */
   Reply<Ticket> listTickets( TicketFilter filter, List<String> bsmExtraFields );

   /**
    * A final parameter in an interface binds no implementation; it only bars reassigning the name
    * where it is written.
    */
   EntityReply<Ticket> createTicket( final Ticket entity );

   EntityReply<Ticket> getTicket( String id, List<String> bsmExtraFields );

   EntityReply<Ticket> updateTicket( String id, Ticket entity );

   Reply<?> deleteTicket( String id );

   Reply<?> metaTicket( String id, String field );

   Reply<?> localTicket( String id, String field );

   /**
    * Comments have the full set of calls, with meta and local returning Reply<?>.
    */
   Reply<Comment> listComments( CommentFilter filter, List<String> bsmExtraFields );

   EntityReply<Comment> createComment( Comment entity );

   EntityReply<Comment> getComment( String id, List<String> bsmExtraFields );

   EntityReply<Comment> updateComment( String id, Comment entity );

   Reply<?> deleteComment( String id );

   Reply<?> metaComment( String id, String field );

   Reply<?> localComment( String id, String field );

   /**
    * ModuleVersions and ModuleHeads can only be read, plus meta and local.
    */
   Reply<ModuleVersion> listModuleVersions( ModuleVersionFilter filter, List<String> bsmExtraFields );

   EntityReply<ModuleVersion> getModuleVersion( String id, List<String> bsmExtraFields );

   Reply<?> metaModuleVersion( String id, String field );

   Reply<?> localModuleVersion( String id, String field );

   Reply<ModuleHead> listModuleHeads( ModuleHeadFilter filter, List<String> bsmExtraFields );

   EntityReply<ModuleHead> getModuleHead( String id, List<String> bsmExtraFields );

   Reply<?> metaModuleHead( String id, String field );

   Reply<?> localModuleHead( String id, String field );

   /**
    * TrackingRestrictions have list and create, and the create returns Reply rather than
    * EntityReply.
    */
   Reply<TrackingRestriction> listTrackingRestrictions( TrackingRestrictionFilter filter, List<String> bsmExtraFields );

   Reply<TrackingRestriction> createTrackingRestriction( TrackingRestriction trackingRestriction );

   /**
    * Takes no arguments and is the one call here that returns a Translator.
    */
   Translator getTranslator();

   /**
    * Keywords have list, get, meta and local; their update is declared after the InfoNode calls.
    */
   Reply<Keyword> listKeywords( KeywordFilter filter, List<String> bsmExtraFields );

   EntityReply<Keyword> getKeyword( String id, List<String> bsmExtraFields );

   Reply<?> metaKeyword( String id, String field );

   Reply<?> localKeyword( String id, String field );

   /**
    * InfoNodes have list, get, meta, local, create, update and delete.
    */
   Reply<InfoNode> listInfoNodes( InfoNodeFilter filter, List<String> bsmExtraFields );

   EntityReply<InfoNode> getInfoNode( String id, List<String> bsmExtraFields );

   Reply<?> metaInfoNode( String id, String field );

   Reply<?> localInfoNode( String id, String field );

   EntityReply<InfoNode> createInfoNode( InfoNode infoNode );

   EntityReply<InfoNode> updateInfoNode( String id, InfoNode infoNode );

   Reply<?> deleteInfoNode( String id );

   EntityReply<Keyword> updateKeyword( String id, Keyword keyword );

   /**
    * SoftLinks name the field list loadFields, and their get returns Reply, not EntityReply.
    */
   Reply<SoftLink> listSoftLinks( SoftLinkFilter filter, List<String> loadFields );

   Reply<SoftLink> getSoftLink( String id, List<String> loadFields );

   Reply<?> metaSoftLink( String id, String field );

   Reply<?> localSoftLink( String id, String field );

   /**
    * CalendarEntries have the full set of calls, with meta and local returning Reply<?>.
    */
   Reply<CalendarEntry> listCalendarEntries( CalendarEntryFilter filter, List<String> bsmExtraFields );

   EntityReply<CalendarEntry> getCalendarEntry( String id, List<String> bsmExtraFields );

   EntityReply<CalendarEntry> createCalendarEntry( CalendarEntry entry );

   EntityReply<CalendarEntry> updateCalendarEntry( String id, CalendarEntry entity );

   Reply<?> deleteCalendarEntry( String id );

   Reply<?> metaCalendarEntry( String id, String field );

   Reply<?> localCalendarEntry( String id, String field );

   /**
    * KeywordCategories have list, get and local, with no meta; the get returns Reply.
    */
   Reply<KeywordCategory> listKeywordCategories( KeywordCategoryFilter filter, List<String> bsmExtraFields );

   Reply<KeywordCategory> getKeywordCategory( String id, List<String> bsmExtraFields );

   Reply<?> localKeywordCategory( String id, String field );

   /**
    * Stars and visits can only be created, each with a Reply as result.
    */
   Reply<Star> createStar( Star star );

   Reply<Visit> createVisit( Visit visit );

   /**
    * Groups can only be read, plus meta and local.
    */
   Reply<Group> listGroups( GroupFilter filter, List<String> bsmExtraFields );

   EntityReply<Group> getGroup( String id, List<String> bsmExtraFields );

   Reply<?> metaGroup( String id, String field );

   Reply<?> localGroup( String id, String field );

   /**
    * SyncInfos have the full set of calls, with local and meta typed as LocalReply and MetaReply.
    */
   EntityReply<SyncInfo> createSyncInfo( SyncInfo entity );

   EntityReply<SyncInfo> getSyncInfo( String id, List<String> bsmExtraFields );

   EntityReply<SyncInfo> updateSyncInfo( String id, SyncInfo entity );

   Reply<?> deleteSyncInfo( String id );

   LocalReply localSyncInfo( String id, String field );

   MetaReply metaSyncInfo( String id, String field );

   Reply<SyncInfo> listSyncInfos( SyncInfoFilter filter, List<String> bsmExtraFields );

   /**
    * The statistics call takes an id and a field list like a get, but returns Reply.
    */
   Reply<InfomarketStatistics> getInfomarketStatistics( String id, List<String> bsmExtraFields );

   Reply<InfomarketTopEntry> listTopEntries( InfomarketTopEntryFilter filter, List<String> bsmExtraFields );

   /**
    * Folders have the full set of calls, each returning Reply<Folder>, delete, meta and local
    * included.
    */
   Reply<Folder> listFolders( FolderFilter filter, List<String> bsmExtraFields );

   Reply<Folder> createFolder( Folder entity );

   Reply<Folder> getFolder( String id, List<String> bsmExtraFields );

   Reply<Folder> updateFolder( String id, Folder entity );

   Reply<Folder> deleteFolder( String id );

   Reply<Folder> metaFolder( String id, String field );

   Reply<Folder> localFolder( String id, String field );

   /**
    * FileHistories have no create; every other call returns Reply<FileHistory>.
    */
   Reply<FileHistory> listFileHistories( FileHistoryFilter filter, List<String> bsmExtraFields );

   Reply<FileHistory> getFileHistory( String id, List<String> bsmExtraFields );

   Reply<FileHistory> updateFileHistory( String id, FileHistory entity );

   Reply<FileHistory> deleteFileHistory( String id );

   Reply<FileHistory> metaFileHistory( String id, String field );

   Reply<FileHistory> localFileHistory( String id, String field );

   /**
    * FileRevisions have no create; every other call returns Reply<FileRevision>.
    */
   Reply<FileRevision> listFileRevisions( FileRevisionFilter filter, List<String> bsmExtraFields );

   Reply<FileRevision> getFileRevision( String id, List<String> bsmExtraFields );

   Reply<FileRevision> updateFileRevision( String id, FileRevision entity );

   Reply<FileRevision> deleteFileRevision( String id );

   Reply<FileRevision> metaFileRevision( String id, String field );

   Reply<FileRevision> localFileRevision( String id, String field );

   /**
    * Takes no arguments and returns the Projectile object.
    */
   Projectile getProjectile();

   /**
    * ForumEntries have the full set of calls; create and update return Reply, while get returns
    * EntityReply.
    */
   Reply<ForumEntry> listForumEntries( ForumEntryFilter filter, List<String> bsmExtraFields );

   Reply<ForumEntry> createForumEntry( ForumEntry entity );

   EntityReply<ForumEntry> getForumEntry( String id, List<String> bsmExtraFields );

   Reply<ForumEntry> updateForumEntry( String id, ForumEntry entity );

   Reply<?> deleteForumEntry( String id );

   MetaReply metaForumEntry( String id, String field );

   LocalReply localForumEntry( String id, String field );

   /**
    * Topics have list and get; conversations have only get, which returns Reply.
    */
   Reply<Topic> listTopics( TopicFilter filter, List<String> bsmExtraFields );

   Reply<Topic> getTopic( String id, List<String> bsmExtraFields );

   Reply<Conversation> getConversation( String id, List<String> bsmExtraFields );

   /**
    * OfferHeaders have the full set of calls, with meta and local returning Reply<?>, and so do
    * the offer line and confirmation calls below.
    */
   Reply<OfferHeader> listOfferHeaders( OfferHeaderFilter filter, List<String> bsmExtraFields );

   EntityReply<OfferHeader> createOfferHeader( OfferHeader entity );

   EntityReply<OfferHeader> getOfferHeader( String id, List<String> bsmExtraFields );

   EntityReply<OfferHeader> updateOfferHeader( String id, OfferHeader entity );

   Reply<?> deleteOfferHeader( String id );

   Reply<?> metaOfferHeader( String id, String field );

   Reply<?> localOfferHeader( String id, String field );

   Reply<OfferLine> listOfferLines( OfferLineFilter filter, List<String> bsmExtraFields );

   EntityReply<OfferLine> createOfferLine( OfferLine entity );

   EntityReply<OfferLine> getOfferLine( String id, List<String> bsmExtraFields );

   EntityReply<OfferLine> updateOfferLine( String id, OfferLine entity );

   Reply<?> deleteOfferLine( String id );

   Reply<?> metaOfferLine( String id, String field );

   Reply<?> localOfferLine( String id, String field );

   Reply<ConfirmationHeader> listConfirmationHeaders( ConfirmationHeaderFilter filter, List<String> bsmExtraFields );

   EntityReply<ConfirmationHeader> createConfirmationHeader( ConfirmationHeader entity );

   EntityReply<ConfirmationHeader> getConfirmationHeader( String id, List<String> bsmExtraFields );

   EntityReply<ConfirmationHeader> updateConfirmationHeader( String id, ConfirmationHeader entity );

   Reply<?> deleteConfirmationHeader( String id );

   Reply<?> metaConfirmationHeader( String id, String field );

   Reply<?> localConfirmationHeader( String id, String field );

   Reply<ConfirmationLine> listConfirmationLines( ConfirmationLineFilter filter, List<String> bsmExtraFields );

   EntityReply<ConfirmationLine> createConfirmationLine( ConfirmationLine entity );

   EntityReply<ConfirmationLine> getConfirmationLine( String id, List<String> bsmExtraFields );

   EntityReply<ConfirmationLine> updateConfirmationLine( String id, ConfirmationLine entity );

   Reply<?> deleteConfirmationLine( String id );

   Reply<?> metaConfirmationLine( String id, String field );

   Reply<?> localConfirmationLine( String id, String field );

   /**
    * Profiles can only be read, with no meta or local.
    */
   Reply<Profile> listProfiles( ProfileFilter filter, List<String> bsmExtraFields );

   EntityReply<Profile> getProfile( String id, List<String> bsmExtraFields );

   /**
    * Likes have list, create, get and update, with no delete.
    */
   Reply<Like> listLikes( LikeFilter filter, List<String> bsmExtraFields );

   EntityReply<Like> createLike( Like entity );

   EntityReply<Like> getLike( String id, List<String> bsmExtraFields );

   EntityReply<Like> updateLike( String id, Like entity );

}
