/*
 * Registers the component classes the application loads by adding their Class objects to the set
 * handed in by AbstractComponentRepository. ProjectileComponents exposes an instance of this
 * repository as its application repository. Most entries are compile-time class literals. Two
 * update classes are looked up by name at run time and are skipped if that lookup fails. Both
 * context checks here return false, while ProjectileClientComponents returns true for both and
 * adds nothing.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.AbstractComponentRepository;

import de.norvovex.access.acl.ExplicitProjectileMigration;
import de.norvovex.accounting.Accounting;
import de.norvovex.accounting.view.AccountingSystemManager;
import de.norvovex.area.contract.ContractArea;
import de.norvovex.area.crm.AllContactsAction;
import de.norvovex.area.crm.CrmArea;
import de.norvovex.area.crm.MailingAction;
import de.norvovex.area.employee.AllEmployeesAction;
import de.norvovex.area.employee.EmployeeArea;
import de.norvovex.area.invoice.InvoiceArea;
import de.norvovex.area.offer.OfferArea;
import de.norvovex.area.productmanagement.ProductmanagementArea;
import de.norvovex.area.project.ProjectArea;
import de.norvovex.area.project.actions.CreateProjectAction;
import de.norvovex.build.StandardProjectileBuilder;
import de.norvovex.calendar.TeamCalendar2Config;
import de.norvovex.calendar.TeamCalendarConfig;
import de.norvovex.calendar.gui5.ProjectileTeamCalendarBackend;
import de.norvovex.calendar.gui5.TeamCalendarDatastore;
import de.norvovex.controlling.drill.ProjectileDrillBackend;
import de.norvovex.delegation.CreateNewDelegation;
import de.norvovex.importer.ImportDialog;
import de.norvovex.intro.access.ClassicIntroAccessManager;
import de.norvovex.intro.consolidate.AbsencesPlugin;
import de.norvovex.intro.consolidate.ActionsPlugin;
import de.norvovex.intro.consolidate.BankHolidayPlugin;
import de.norvovex.intro.consolidate.CampaignsPlugin;
import de.norvovex.intro.consolidate.DatesPlugin;
import de.norvovex.intro.consolidate.HolidaysPlugin;
import de.norvovex.intro.consolidate.IssuesPlugin;
import de.norvovex.intro.consolidate.JobEndsPlugin;
import de.norvovex.intro.consolidate.MeetingPlugin;
import de.norvovex.intro.consolidate.MilestonesPlugin;
import de.norvovex.intro.consolidate.OpenDecisionsPlugin;
import de.norvovex.intro.consolidate.ProjectEndsPlugin;
import de.norvovex.intro.consolidate.TodosPlugin;
import de.norvovex.intro.hypergrid.ProjectileHypergridSetup;
import de.norvovex.intro.plugins.ProjectileIntroPlugins;
import de.norvovex.modules.KHK.ClearExportFile;
import de.norvovex.modules.KHK.DownloadExportFile;
import de.norvovex.modules.appointments.TeamCalendarAction;
import de.norvovex.modules.datev.ClearExportFiles;
import de.norvovex.modules.datev.DownloadExportFiles;
import de.norvovex.modules.invoiceCreation.DownloadLogFile;
import de.norvovex.modules.productManagement.ProductAccessManagement;
import de.norvovex.modules.productManagement.TopModulesMenuEntry;
import de.norvovex.modules.productManagement.ViewTicketsViewStarter;
import de.norvovex.pmkernel.cache.EntityFinderCache;
import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.projectCreation.ProjectCreationConfig;
import de.norvovex.projectCreation.templates.ProjectTemplateManager;
import de.norvovex.projectPlanning.access.ProjectPlanningAccessManager;
import de.norvovex.projectWorkflow.ProjectWorkflowConfigRealm;
import de.norvovex.projectWorkflow.ProjectWorkflowManager;
import de.norvovex.projectWorkflow.TransitionWorkflows;
import de.norvovex.projectWorkflow.access.ProjectWorkflowAccessManager;
import de.norvovex.projectWorkflow.impl.StandardProjectWorkflowConfig;
import de.norvovex.timedAction.groups.ProjectileRecipientGroups;
import de.norvovex.tracking.absence.application.AbsenceApplicationView;
import de.norvovex.tracking.access.TrackingAccessManager;
import de.norvovex.tracking.budget.BudgetMatrixDialog;
import de.norvovex.tracking_2.Come;
import de.norvovex.tracking_2.Leave;
import de.norvovex.tracking_2.TimeTrackerAction;
import de.norvovex.tracking_2.TimeTrackerScriptConfigurator;
import de.norvovex.tracking_2.config.CreateRoleBasedConfig;
import de.norvovex.tracking_2.config.RoleBasedTTConfigAdapter;
import de.norvovex.tracking_2.config.ShowMyRoleBasedConfig;
import de.norvovex.tracking_2.config.ShowRoleBasedConfigs;
import de.norvovex.tracking_2.config.ShowStandardConfig;
import de.norvovex.tracking_2.util.TimeBitUtils;
import de.norvovex.util.DurationFormat;
import de.norvovex.util.ShowPasswordDialog;
import de.norvovex.views.CalendarTriggeredActions;
import de.norvovex.workflow.access.WorkflowAccessManager;

import java.util.Set;

public class ProjectileApplicationComponents extends AbstractComponentRepository {


  /**
   * Client and Server context
   */
  protected void addClasses( Set<Class<? extends Component>> classes ) {

    // Each entry goes into a Set, so adding the same class twice has no further effect. The order
    // of the calls only matters if the Set supplied by the caller keeps insertion order.
    classes.add( ProjectileImpl.class );

    classes.add( CurrentEmployeeAdapter.class );
    classes.add( MoneyExchange.class );

    // Fully qualified, although ClassicIntroAccessManager is also imported, so either form names
    // the same class.
    classes.add( de.norvovex.intro.access.ClassicIntroAccessManager.class );

    classes.add( ExplicitProjectileMigration.class );

    classes.add( ProjectPlanningAccessManager.class );
    classes.add( TrackingAccessManager.class );
    classes.add( WorkflowAccessManager.class );
    classes.add( ProjectWorkflowAccessManager.class );

    // The realm registered here is ProjectileConfigRealm, built on the single TIME_TRACKER realm
    // type defined in ProjectileConfigRealmType.
    classes.add( ProjectileConfigRealm.class );
    classes.add( ProjectCreationConfig.class );
    classes.add( ProjectTemplateManager.class );

    classes.add( RoleBasedTTConfigAdapter.class );
    classes.add( ShowStandardConfig.class );
    classes.add( ShowRoleBasedConfigs.class );
    classes.add( ShowMyRoleBasedConfig.class );
    classes.add( CreateRoleBasedConfig.class );

    classes.add( TimeTrackerScriptConfigurator.class );
    classes.add( TimeTrackerAction.class );

    classes.add( Come.class );
    classes.add( Leave.class );
    classes.add( TimeBitUtils.class );
    classes.add( AbsenceApplicationView.class );

    classes.add( ProjectileIntroPlugins.class );
    classes.add( ProjectileHypergridSetup.class );
    classes.add( TopModulesMenuEntry.class );
    classes.add( DurationFormat.class );

    // These thirteen consolidate plugins are registered one by one. A new plugin in that package
    // is not picked up until it is added here.
    classes.add( DatesPlugin.class );
    classes.add( ActionsPlugin.class );
    classes.add( JobEndsPlugin.class );
    classes.add( IssuesPlugin.class );
    classes.add( MilestonesPlugin.class );
    classes.add( ProjectEndsPlugin.class );
    classes.add( AbsencesPlugin.class );
    classes.add( BankHolidayPlugin.class );
    classes.add( HolidaysPlugin.class );
    classes.add( TodosPlugin.class );
    classes.add( CampaignsPlugin.class );
    classes.add( OpenDecisionsPlugin.class );
    classes.add( MeetingPlugin.class );

    classes.add( BudgetMatrixDialog.class );
    
    classes.add( EntityFinderCache.class );

    classes.add( PMEntityRealm.class );
    classes.add( ProductAccessManagement.class );
    classes.add( ViewTicketsViewStarter.class );

    classes.add( ProjectWorkflowManager.class );
    classes.add( ProjectWorkflowConfigRealm.class );
    classes.add( StandardProjectWorkflowConfig.class );
    classes.add( TransitionWorkflows.class );

    
    classes.add(DownloadExportFile.class);
    // The KHK class is ClearExportFile (singular), while the datev class below is ClearExportFiles
    // (plural). Both are needed because they come from different modules.
    classes.add(de.norvovex.modules.KHK.ClearExportFile.class);    
    classes.add(DownloadExportFiles.class);
    classes.add(ClearExportFiles.class);    
 
    classes.add(StandardProjectileBuilder.class);

    // new project area
    classes.add(ProjectArea.class);
    classes.add(CreateProjectAction.class);
    
    // drill down analysis 
    classes.add(ProjectileDrillBackend.class);

    classes.add(CrmArea.class);
    classes.add(MailingAction.class);
    classes.add(AllContactsAction.class);
    
    classes.add(EmployeeArea.class);
    classes.add(AllEmployeesAction.class);

    classes.add(ShowPasswordDialog.class);

    classes.add(Accounting.class);
    classes.add(AccountingSystemManager.class);

    classes.add(ProductmanagementArea.class);    
    classes.add(OfferArea.class);
    classes.add(InvoiceArea.class);
    classes.add(ContractArea.class);
    
    classes.add(TeamCalendarConfig.class);
    classes.add(TeamCalendar2Config.class);
    classes.add(TeamCalendarAction.class);
    classes.add(ProjectileTeamCalendarBackend.class);
    classes.add(TeamCalendarDatastore.class);
    
    classes.add(CreateNewDelegation.class);
    
    // update of projectile
    try {
      // The update classes are resolved by name instead of by class literal, so this file compiles
      // and runs without them. Class.forName throws ClassNotFoundException if a class is absent,
      // and asSubclass throws ClassCastException if it is not a Component. Both exceptions are
      // caught below. If only the second lookup fails, UpdateManager stays registered without
      // UpdateManagerView.
      classes.add(Class.forName("de.norvovex.update.UpdateManager").asSubclass(Component.class));
      classes.add(Class.forName("de.norvovex.update.UpdateManagerView").asSubclass(Component.class));
    } catch (Exception err) {
      // do nothing 
    }
    // Registration continues after the try block, so a failed update lookup does not stop the
    // remaining components from being added.
    classes.add(CalendarTriggeredActions.class);
    
    classes.add(ProjectileRecipientGroups.class);
    
    // Fully qualified because the datev DownloadExportFiles and ClearExportFiles are imported
    // under the same simple names. An import here would clash with them.
    classes.add(de.norvovex.modules.ilv.DownloadExportFiles.class);
    classes.add(de.norvovex.modules.ilv.ClearExportFiles.class);

    classes.add(ImportDialog.class);
    classes.add(DownloadLogFile.class);
    
  }


  /**
   * Server Context
   */
  public boolean isServerContext() {
    // Returns false, the opposite of ProjectileClientComponents, which returns true for this
    // check.
    return false;
  }


  /**
   * Client Context
   */
  public boolean isClientContext() {
    // Also returns false. Both context flags of this repository are therefore off, whatever the
    // javadoc on addClasses says.
    return false;
  }

}
