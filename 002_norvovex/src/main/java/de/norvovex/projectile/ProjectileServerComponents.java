/*
 * Lists the component classes that this repository offers in the server context: the server-side
 * Projectile implementation and its default settings, access roles, address books, workflow
 * definitions and constants, conditions, figure types, planning columns, calendar, cost, tax and
 * delegation managers, and more. addClasses fills the set it is given, and isServerContext and
 * isClientContext mark the repository as server-only. Three update download locations are loaded
 * by name at run time, so the list can still be built when those classes are not on the class
 * path.
 */
package de.norvovex.projectile;

import com.cyteto.v20.application.components.Component;
import com.cyteto.v20.application.components.impl.AbstractComponentRepository;
import com.cyteto.v20.stateflow.StateWorkflow;

import de.norvovex.access.defaults.AdminRole;
import de.norvovex.access.defaults.EmployeeRole;
import de.norvovex.access.defaults.InvoiceRole;
import de.norvovex.access.defaults.ManagerRole;
import de.norvovex.access.defaults.ProjectmanagerRole;
import de.norvovex.area.project.ProjectAreaCharts;
import de.norvovex.calendar.gui5.TeamCalendarManager;
import de.norvovex.charts.employeeCharts.DefaultDailyTrackedTimeSettings;
import de.norvovex.charts.employeeCharts.DefaultMonthlyTravelCostSettings;
import de.norvovex.collab.ProjectileBackendManager;
import de.norvovex.conditions.CustomerInvoiceAllBilled;
import de.norvovex.conditions.CustomerInvoiceAllCancelled;
import de.norvovex.conditions.JobOrManPosition;
import de.norvovex.conditions.ProjectCurrencyProtect;
import de.norvovex.conditions.ProjectCustomerDebtorSet;
import de.norvovex.conditions.ProjectDecisionBoard;
import de.norvovex.conditions.ProjectStillPassive;
import de.norvovex.conditions.SingleJobProcess;
import de.norvovex.config.ProjectileDefault;
import de.norvovex.delegation.ProjectileDelegationManager;
import de.norvovex.figures.ProjectileFigures;
import de.norvovex.mail.ContactAddressbook;
import de.norvovex.mail.CustomerAddressbook;
import de.norvovex.mail.EmployeeExternalAddressbook;
import de.norvovex.mail.EmployeeInternalAddressbook;
import de.norvovex.modules.productManagement.ProductManagementConfigRealm;
import de.norvovex.modules.ticketImport.TicketImportConfigRealm;
import de.norvovex.money.TaxManager;
import de.norvovex.multiclient.ProjectileClients;
import de.norvovex.project.AdditionalAbsencesForCapacity;
import de.norvovex.project.VacationEntitlementType;
import de.norvovex.projectPlanning.column.PlanningColumnsImpl;
import de.norvovex.projectWorkflow.constants.ProjectMetaStatus;
import de.norvovex.projectile.figures.ProjectileFigureSource;
import de.norvovex.projectile.figures.ProjectileFigureType;
import de.norvovex.projectile.modules.appointments.CalendarViewMode;
import de.norvovex.tracking_2.config.UpdateTimeTrackerConfigs;
import de.norvovex.util.DefaultTrackAssessableTimeSettings;
import de.norvovex.util.sapexport.SAPExportStatus;
import de.norvovex.workflow.constants.MetaGroup;
import de.norvovex.workflow.constants.ProjectileWorkflow;
import de.norvovex.workflow.util.Voters;
import de.norvovex.workflow.workflows.AbsenceApplication;
import de.norvovex.workflow.workflows.AbsenceApplicationPast;
import de.norvovex.workflow.workflows.AbsenceRemovalApplication;
import de.norvovex.workflow.workflows.AdditionalManager;
import de.norvovex.workflow.workflows.CompoundTravelConfirmation;
import de.norvovex.workflow.workflows.ForeignInvoiceLineConfirmation;
import de.norvovex.workflow.workflows.GenericWorkflow;
import de.norvovex.workflow.workflows.InvoiceConfirmation;
import de.norvovex.workflow.workflows.NewOverTimeConfirmation;
import de.norvovex.workflow.workflows.OfferConfirmation;
import de.norvovex.workflow.workflows.OfferConfirmationSecondary;
import de.norvovex.workflow.workflows.OfferValidation;
import de.norvovex.workflow.workflows.OfficialTravelConfirmation;
import de.norvovex.workflow.workflows.OrderValidation;
import de.norvovex.workflow.workflows.OtherUnitResources;
import de.norvovex.workflow.workflows.OverTimeConfirmation;
import de.norvovex.workflow.workflows.ProjectActivityConfirmation;
import de.norvovex.workflow.workflows.ProjectHandoverConfirmation;
import de.norvovex.workflow.workflows.ProjectHandoverDecision;
import de.norvovex.workflow.workflows.ProjectTimetrackingConfirmation;
import de.norvovex.workflow.workflows.ReceiptApplication;
import de.norvovex.workflow.workflows.SalesPipelineConfirmation;
import de.norvovex.workflow.workflows.SalesPipelineConfirmationManagementDecision;
import de.norvovex.workflow.workflows.TimeEntryInvitation;
import de.norvovex.workflow.workflows.TimeShortFallConfirmation;
import de.norvovex.workflow.workflows.TimetrackingConfirmation;
import de.norvovex.workflow.workflows.TrainingConfirmation;
import de.norvovex.workflow.workflows.TravelApplication;
import de.norvovex.workflow.workflows.TravelApplicationDraft;
import de.norvovex.workflow.workflows.TravelApplicationNew;
import de.norvovex.workflow.workflows.TravelConfirmation;
import de.norvovex.workflow.workflows.TravelHeaderApplication;

import java.util.Set;

/**
 * Repository of the server side components.
 */

public class ProjectileServerComponents extends AbstractComponentRepository {

	/**
	 * Because the target is a Set, a class added twice is kept only once.
	 */
	protected void addClasses( Set<Class<? extends Component>> classes ) {

		// ProjectileServerImpl is the server component defined next to this list;
		// ProjectileDefault, the settings type its constructor receives, is registered with it.
		classes.add( ProjectileServerImpl.class );
		classes.add( ProjectileClients.class );
		classes.add( ProjectileDefault.class );
		
		// Access roles from the access defaults package.
		classes.add( EmployeeRole.class );
		classes.add( ManagerRole.class );
		classes.add( ProjectmanagerRole.class );
		classes.add( AdminRole.class );
		classes.add( InvoiceRole.class );
		
		// These are the address book types that ProjectileDirectoryService asks the application
		// for in getPrimaryAddressbook and getAddressbooks.
		classes.add( ContactAddressbook.class );
		classes.add( CustomerAddressbook.class );
		classes.add( EmployeeInternalAddressbook.class );
		classes.add( EmployeeExternalAddressbook.class );
		
		// Time tracker configuration update and default chart and tracking settings components.
		classes.add( UpdateTimeTrackerConfigs.class );

		classes.add( DefaultDailyTrackedTimeSettings.class );
		classes.add( DefaultMonthlyTravelCostSettings.class );
		
		classes.add( DefaultTrackAssessableTimeSettings.class );
		
		classes.add( ProjectAreaCharts.class );
		classes.add( ProductManagementConfigRealm.class );
		classes.add( TicketImportConfigRealm.class );
		
		// Workflow constants and the meta group and project meta status types, registered ahead of
		// the concrete workflows.
		classes.add( ProjectileWorkflow.class );

		classes.add( MetaGroup.class );
		classes.add( ProjectMetaStatus.class );
		
		// Workflow definitions from the workflows package, together with GenericWorkflow, Voters
		// and the platform's StateWorkflow.
		classes.add( AbsenceApplication.class );
		classes.add( AbsenceApplicationPast.class );
		classes.add( AbsenceRemovalApplication.class );
		classes.add( AdditionalManager.class );
		classes.add( CompoundTravelConfirmation.class );
		classes.add( GenericWorkflow.class );
		classes.add( OfferConfirmation.class );
    classes.add( OfferConfirmationSecondary.class );
		classes.add( ProjectActivityConfirmation.class );
		classes.add( ProjectTimetrackingConfirmation.class );
		classes.add( TimetrackingConfirmation.class );
		classes.add( TimeEntryInvitation.class );
		classes.add( TravelConfirmation.class );
		classes.add( OfficialTravelConfirmation.class );
		classes.add( TravelApplication.class );
		classes.add( TravelApplicationNew.class );
		classes.add( TravelApplicationDraft.class );
		classes.add( TravelHeaderApplication.class );
		classes.add( Voters.class );
		classes.add( ForeignInvoiceLineConfirmation.class );
		classes.add( TrainingConfirmation.class );
		classes.add( OverTimeConfirmation.class );
		classes.add( InvoiceConfirmation.class );
		classes.add( ReceiptApplication.class );
		classes.add( TimeShortFallConfirmation.class );
		classes.add( NewOverTimeConfirmation.class );
		classes.add( StateWorkflow.class );
		classes.add( SalesPipelineConfirmation.class );
		classes.add( SalesPipelineConfirmationManagementDecision.class );
		classes.add( OfferValidation.class );
		classes.add( OrderValidation.class );
		classes.add( ProjectHandoverDecision.class );
		classes.add( ProjectHandoverConfirmation.class );
		classes.add( OtherUnitResources.class );
		// Figures, figure sources and figure types, then planning columns and the project
		// conditions from the conditions package.
		classes.add( ProjectileFigures.class );
		classes.add( ProjectileFigureSource.class );
		classes.add( ProjectileFigureType.class );
		classes.add( PlanningColumnsImpl.class );
		classes.add( SingleJobProcess.class );
		classes.add( ProjectDecisionBoard.class );
		classes.add( ProjectCurrencyProtect.class );
		classes.add( ProjectCustomerDebtorSet.class );
		classes.add( JobOrManPosition.class );
		classes.add( ProjectStillPassive.class );
		
		
		// Calendar view mode and team calendar manager, followed by the cost, tax and delegation
		// managers.
		classes.add( CalendarViewMode.class );
		classes.add( TeamCalendarManager.class );
		
		classes.add( CostManager.class );
		
		classes.add( TaxManager.class );
		
		classes.add( ProjectileDelegationManager.class );

		
		// The three download location classes are resolved by name, and asSubclass throws if a
		// loaded class is not a Component. Any exception ends the block and is ignored, so classes
		// added before the failure stay registered and later ones are skipped: if the second class
		// is absent, only StandardDownloadLocation is added.
		try
		{
			classes.add( Class.forName("de.norvovex.update.StandardDownloadLocation").asSubclass(Component.class));
			classes.add( Class.forName("de.norvovex.update.TestDownloadLocation").asSubclass(Component.class));
			classes.add( Class.forName("de.norvovex.update.TestRemoteDownloadLocation").asSubclass(Component.class));

		}
		catch (Exception e)
		{
			// catch missing classes
		}

		// Registration goes on after the optional block whatever its outcome.
		classes.add( SAPExportStatus.class );
		
		classes.add( VacationEntitlementType.class );
		
		// Invoice conditions, then the backend manager and the extra absences used for capacity.
		classes.add( CustomerInvoiceAllBilled.class );
		classes.add( CustomerInvoiceAllCancelled.class );
		
		classes.add( ProjectileBackendManager.class );
		
		classes.add( AdditionalAbsencesForCapacity.class );

	}
	
	/**
	 * Together with isClientContext, marks the repository as belonging to the server context and
	 * not to the client context.
	 */
	public boolean isServerContext() {
		return true;
	}
	
	public boolean isClientContext() {
		return false;
	}
	
}
