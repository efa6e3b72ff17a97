/*
 * Assembles the list of timed-action plugins for one application. The constructor fills this
 * ArrayList once: it adds a core set unconditionally and the rest only when the configuration
 * calls for them. The deciding inputs are customizations and settings from projectile, the KHK
 * add-on, which templates, datastores and modules the application has, which fields a template
 * declares, and boolean properties on templates and fields. Every plugin receives the same
 * applicationTimedActionManager, and a few also get the application, a chart collection or the
 * directory service. Plugins are appended in the order written, so the list order follows the
 * constructor's sequence of checks.
 */
package de.norvovex.timedAction.plugin;

import com.cyteto.v20.access.DirectoryService;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.timedaction.TimedActionPlugin;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.KHK.KHK;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.Plugin_BookEmployeeTimeAccounts;
import de.norvovex.timedAction.Plugin_CalculateProjectActualCosts;
import de.norvovex.timedAction.Plugin_CheckEmployeeTimes;
import de.norvovex.timedAction.Plugin_CleanupWorkflowsNotStillValid;
import de.norvovex.timedAction.Plugin_ClearProjectTeam;
import de.norvovex.timedAction.Plugin_CloseAbandonedProjects;
import de.norvovex.timedAction.Plugin_CopyBaseContactsToCopies;
import de.norvovex.timedAction.Plugin_CreateInvoice;
import de.norvovex.timedAction.Plugin_CreateInvoices;
import de.norvovex.timedAction.Plugin_CreateProjectStates;
import de.norvovex.timedAction.Plugin_CreateServiceInvoice;
import de.norvovex.timedAction.Plugin_CustomerEvaluation;
import de.norvovex.timedAction.Plugin_DeactivateUsers;
import de.norvovex.timedAction.Plugin_DocumentAction;
import de.norvovex.timedAction.Plugin_ExportNavision;
import de.norvovex.timedAction.Plugin_ExportNavisionUnit;
import de.norvovex.timedAction.Plugin_ExportNotes;
import de.norvovex.timedAction.Plugin_ExtendContracts;
import de.norvovex.timedAction.Plugin_FlextimeExcess;
import de.norvovex.timedAction.Plugin_ForecastRefresh;
import de.norvovex.timedAction.Plugin_Go2Learning_EmployeeExport;
import de.norvovex.timedAction.Plugin_ImportAbsences;
import de.norvovex.timedAction.Plugin_Import_ITSM;
import de.norvovex.timedAction.Plugin_InvoiceCreationIM3;
import de.norvovex.timedAction.Plugin_Javascript;
import de.norvovex.timedAction.Plugin_JobActivated;
import de.norvovex.timedAction.Plugin_KHK_ImportAdresses;
import de.norvovex.timedAction.Plugin_KHK_ImportDirectCosts;
import de.norvovex.timedAction.Plugin_MoveProjectStructure;
import de.norvovex.timedAction.Plugin_NewProjectTeamMember;
import de.norvovex.timedAction.Plugin_Profiquery;
import de.norvovex.timedAction.Plugin_ProjectClosed;
import de.norvovex.timedAction.Plugin_ProjectPlanning;
import de.norvovex.timedAction.Plugin_ProjectState;
import de.norvovex.timedAction.Plugin_ProjectsDelta;
import de.norvovex.timedAction.Plugin_RecalculateProjects;
import de.norvovex.timedAction.Plugin_RefreshEmployeeCostCenter;
import de.norvovex.timedAction.Plugin_RefreshProjectUnit;
import de.norvovex.timedAction.Plugin_ReminderBirthday;
import de.norvovex.timedAction.Plugin_ReminderBudgetExceeded;
import de.norvovex.timedAction.Plugin_ReminderBudgetLimitExceeded;
import de.norvovex.timedAction.Plugin_ReminderContractExpires;
import de.norvovex.timedAction.Plugin_ReminderFreeText;
import de.norvovex.timedAction.Plugin_ReminderInvoiceHeader;
import de.norvovex.timedAction.Plugin_ReminderInvoiceMilestone;
import de.norvovex.timedAction.Plugin_ReminderLicense;
import de.norvovex.timedAction.Plugin_ReminderMilestone;
import de.norvovex.timedAction.Plugin_ReminderMissingBookingPeriod;
import de.norvovex.timedAction.Plugin_ReminderNewInvoiceForContract;
import de.norvovex.timedAction.Plugin_ReminderPayment;
import de.norvovex.timedAction.Plugin_ReminderPaymentPlan;
import de.norvovex.timedAction.Plugin_ReminderProjectReport;
import de.norvovex.timedAction.Plugin_ReminderRunningBallots;
import de.norvovex.timedAction.Plugin_ReminderRunningJobs;
import de.norvovex.timedAction.Plugin_ReminderSetFields_ProjectStateChange;
import de.norvovex.timedAction.Plugin_ReminderTimeEntry;
import de.norvovex.timedAction.Plugin_ReminderTimeEntry2;
import de.norvovex.timedAction.Plugin_ReminderTimeEntry_UnitManager;
import de.norvovex.timedAction.Plugin_ReminderTimeNotComplete;
import de.norvovex.timedAction.Plugin_ReminderTimetrackingConfirmation;
import de.norvovex.timedAction.Plugin_SAPBookingMaintenance;
import de.norvovex.timedAction.Plugin_SAPImport_Invoice;
import de.norvovex.timedAction.Plugin_SAPImport_Payment;
import de.norvovex.timedAction.Plugin_SAPImport_Receipt;
import de.norvovex.timedAction.Plugin_SapImport;
import de.norvovex.timedAction.Plugin_SetEmployeeTrackingRestriction;
import de.norvovex.timedAction.Plugin_SetTravelCheckState;
import de.norvovex.timedAction.Plugin_SicknessEmployees;
import de.norvovex.timedAction.Plugin_WarnFlextimeExceeded;
import de.norvovex.timedAction.Plugin_WarningDetailBudgetExceeded;
import de.norvovex.timedAction.Plugin_WarningJobEndDate;
import de.norvovex.timedAction.Plugin_WarningJobTimes;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Extends ArrayList so the finished object is itself the list of TimedActionPlugin. Every entry
 * shown here is added inside the constructor.
 */
public class AllPlugins extends ArrayList<TimedActionPlugin> {

	/**
	 * Fixes the serialization version id, since ArrayList is Serializable and this subclass
	 * inherits that.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Runs every check in sequence and adds the matching plugins. The Travel, Project, Contract,
	 * Customer, Contact and Employee templates are dereferenced without null checks, so each must
	 * exist or a NullPointerException ends construction. projectile and its settings must also be
	 * non-null.
	 */
	public AllPlugins(Application application, Projectile projectile, TimedActionPlugins applicationTimedActionManager,
			DirectoryService directoryService) {
		
		// Core plugins that every application gets regardless of configuration; most are built
		// from the timed action manager alone.
		add( new Plugin_BookEmployeeTimeAccounts( applicationTimedActionManager ) );
		add( new Plugin_CalculateProjectActualCosts(applicationTimedActionManager) );
		add( new Plugin_CheckEmployeeTimes( applicationTimedActionManager ) );
		add( new Plugin_CreateProjectStates( applicationTimedActionManager ) );
		// Fetches the AvailableCharts collection from the collection manager once, at construction
		// time, and hands it to the document action plugin.
		add( new Plugin_DocumentAction( applicationTimedActionManager, application.getCollectionManager().getCollection( "AvailableCharts" ) ) );
		add( new Plugin_ExportNotes( applicationTimedActionManager ) );
		add( new Plugin_Go2Learning_EmployeeExport( applicationTimedActionManager ) );
		add( new Plugin_Javascript( applicationTimedActionManager ) );
		add( new Plugin_ProjectState( applicationTimedActionManager ) );
		add( new Plugin_ProjectsDelta( applicationTimedActionManager ) );
		add( new Plugin_ReminderBirthday( applicationTimedActionManager ) );
		add( new Plugin_ReminderBudgetExceeded( applicationTimedActionManager ) );
		add( new Plugin_ReminderContractExpires( applicationTimedActionManager ) );
		add( new Plugin_ReminderFreeText( applicationTimedActionManager ) );
		add( new Plugin_ReminderInvoiceHeader( applicationTimedActionManager ) );
		add( new Plugin_ReminderMilestone( applicationTimedActionManager ) );
		add( new Plugin_ReminderNewInvoiceForContract( applicationTimedActionManager ) );
		add( new Plugin_ReminderPayment( applicationTimedActionManager ) );
		add( new Plugin_ReminderRunningJobs( applicationTimedActionManager ) );
		add( new Plugin_ReminderRunningBallots( applicationTimedActionManager ) );
		add( new Plugin_ReminderTimeEntry( applicationTimedActionManager ) );
		add( new Plugin_ReminderTimeEntry2( applicationTimedActionManager ) );
		add( new Plugin_ReminderTimeEntry_UnitManager( applicationTimedActionManager ) );
		add( new Plugin_ReminderTimeNotComplete( applicationTimedActionManager ) );
		add( new Plugin_ReminderTimetrackingConfirmation( applicationTimedActionManager ) );
		add( new Plugin_WarningJobEndDate( applicationTimedActionManager ) );
		add( new Plugin_WarningJobTimes( applicationTimedActionManager ) );
		// The sickness plugin also receives the application directly.
		add( new Plugin_SicknessEmployees( application, applicationTimedActionManager ) );
		add( new Plugin_SetEmployeeTrackingRestriction(  applicationTimedActionManager  ) );
		add( new Plugin_WarningDetailBudgetExceeded(  applicationTimedActionManager  ) );
		add( new Plugin_CreateServiceInvoice(  applicationTimedActionManager  ) );
		add( new Plugin_ReminderBudgetLimitExceeded(  applicationTimedActionManager  ) );
		// Only plugin in this list that receives the directory service.
		add( new Plugin_JobActivated( applicationTimedActionManager, directoryService ) );
		add( new Plugin_ProjectClosed( applicationTimedActionManager ) );
		add( new Plugin_NewProjectTeamMember( applicationTimedActionManager ) );
		add( new Plugin_Profiquery( applicationTimedActionManager ) );
		
		// TODO: Move to special modules directory
		if( projectile.getCustomization("ExportNavision") != null ) {
			// Both Navision exports are added together, and only when the ExportNavision
			// customization is non-null. Its actual content is not inspected here.
			add( new Plugin_ExportNavision( application, applicationTimedActionManager ) );
			add( new Plugin_ExportNavisionUnit( application, applicationTimedActionManager ) );
		}
	
		// KHK AddOn
		KHK khk = projectile.getKHK();
		// Without a KHK add-on neither KHK plugin is added. When it is present, address import and
		// booking import are enabled independently, so zero, one or both plugins may appear.
		if( khk != null ) {
			if( khk.allowImportAdresses()) {
				add( new Plugin_KHK_ImportAdresses( applicationTimedActionManager ) );
			}
			if( khk.allowImportBuchungen()) {
				add( new Plugin_KHK_ImportDirectCosts( applicationTimedActionManager ) );
			}
		}
		
		// ProjectMilestone Invoice
		add( new Plugin_ReminderInvoiceMilestone( applicationTimedActionManager ) );		
		
		// Offene Gesuche gemäss PaymentPlan
		add( new Plugin_ReminderPaymentPlan ( applicationTimedActionManager ) );	
		

		// Service(Server)VersionCheck
		// Erzeugung mittels Reflection-API; fehlt die Klasse, wird das Plugin ausgelassen
		try {
			// Looks the class up by name at run time, so this class builds and runs whether or not
			// that plugin class is available.
			Class c = Class.forName("de.norvovex.timedAction.Plugin_ServiceUpdateAvailabilityCheck");
			Class[] parameterTypes = new Class[] {TimedActionPlugins.class};
			// Needs a public constructor taking exactly one TimedActionPlugins argument;
			// getConstructor throws otherwise.
			Constructor constructor = c.getConstructor(parameterTypes);
			Object parameters[] = new Object[] {applicationTimedActionManager};
			// Besides a missing class, a missing constructor, a constructor that throws, or an
			// instance that is not a TimedActionPlugin all land in the catch below. In each case
			// only this one plugin is left out.
			add((TimedActionPlugin)constructor.newInstance(parameters));
		} catch (Exception e) {
			// nothing to do
		}

		// Workflows Aufräumen
		add( new Plugin_CleanupWorkflowsNotStillValid ( applicationTimedActionManager ) );	

		// Exactly one of the two invoice plugins is added: Plugin_CreateInvoices when the settings
		// flag is true, Plugin_CreateInvoice otherwise.
		if (projectile.getSettings().getIsRealtechVersion()) {
			// Rechnungen erzeugen
			add( new Plugin_CreateInvoices( applicationTimedActionManager ) );	
		} else {
			// Rechnung erzeugen
			add( new Plugin_CreateInvoice( applicationTimedActionManager ) );	
		}
		
		// Absenzen Import
		if( projectile.getSettings().getAbsencesImportPath()!=null ) {
			// Added whenever an absences import path is set; any non-null path qualifies, and its
			// content is not checked here.
			add( new Plugin_ImportAbsences(application, applicationTimedActionManager));
		}
			
		// BudgetPeriode erinnern, wenn nicht gebucht wurde
		DocumentTemplate bookingPeriodTemplate = application.getTemplate("BookingPeriod");
		// Presence of the BookingPeriod template alone decides; no particular field is required.
		if (bookingPeriodTemplate != null) {
			add( new Plugin_ReminderMissingBookingPeriod ( applicationTimedActionManager ) );
		}

		// E-Business : E-Business-Schnittstelle: Verarbeitung Bearbeitungsstatus einer Reisekostenabrechnung
		DocumentTemplate travelTemplate = application.getTemplate("Travel");
		// Decided by whether the Travel template declares an ImpersonalAccount value.
		if( travelTemplate.hasValue("ImpersonalAccount")) {
			add ( new Plugin_SetTravelCheckState( applicationTimedActionManager ) );
		}

		// SAP-Import
		DocumentTemplate projectTemplate = application.getTemplate("Project");
		// The Project template fetched above is reused by several later checks, so all
		// Project-based decisions read the same template object.
		if( projectTemplate.hasValue("AccountingKey")) {
			// TimedAction erzeugen
			add ( new Plugin_SapImport( applicationTimedActionManager ) );
		}
		// ProjCompletAndDocReadyForBilling -> Benachrichtigung
		if( projectTemplate.hasValue("ProjCompletAndDoc1")) {
			// Erzeugen
			add ( new Plugin_ReminderSetFields_ProjectStateChange( applicationTimedActionManager ) );
		}

		// ProjektProtokoll -> Benachrichtigung
		add ( new Plugin_ReminderProjectReport( applicationTimedActionManager ) );	

		// Flexible Arbeitszeit Überschreitung
		DocumentTemplate empContractTemplate = application.getTemplate("EmployeeContract");
		// Both the maximum and the minimum warning fields must be declared. A missing
		// EmployeeContract template short-circuits the test, so the plugin is left out without an
		// exception.
		if( empContractTemplate!=null && empContractTemplate.hasValue( "WarnMaxFlexibleWorkingHours")
				&& empContractTemplate.hasValue( "WarnMinFlexibleWorkingHours") ) {
			add ( new Plugin_FlextimeExcess( applicationTimedActionManager ) );	
		}
		
		// ITSM Import
		if( application.getDatastore("ITSM") != null ) {
			// Depends on a datastore named ITSM being registered, not on a template.
			add( new Plugin_Import_ITSM( application, applicationTimedActionManager ) );
		}
		
		// Fakturaprognose Aktualisierung
		if( application.getTemplate("InvoiceForecast") != null ) {
			add( new Plugin_ForecastRefresh( application, applicationTimedActionManager ) );
		}
		
		// Automatischer Jobabschluss von abgebrochenen Projekten.
		if( projectTemplate.hasValue("LastActivityChangeOpen")) {
			// Property "CloseAbandoned" ist aktiviert
			DocumentField df = projectTemplate.getField( "LastActivityChangeOpen");
			// The CloseAbandoned switch is a property of the LastActivityChangeOpen field, not of
			// the template, so it is read only after the field is known to exist.
			Value closeAbandon = df.getProperty( "CloseAbandoned");
			// This three-step test is shared by every property switch in this constructor. A
			// missing property (null), a property without a value (isNull) and an explicit false
			// all leave the plugin out; only a set value of true adds it. For example,
			// CloseAbandoned unset means the plugin is skipped, set to false means skipped, and
			// set to true means added.
			if( closeAbandon != null) {
				if ( closeAbandon.isNull() == false ) {
					if(closeAbandon.booleanValue() ==true) {
						add ( new Plugin_CloseAbandonedProjects( applicationTimedActionManager ) );
					}
				}
			}
		}

		// Option Verteilung bei Änderung Auftragsstammdaten
		Value moveStructureTimedAction = projectTemplate.getProperty( "MoveStructureTimedAction");
		// Same three-step switch, read from a property of the Project template itself.
		if( moveStructureTimedAction != null) {
			if ( (moveStructureTimedAction.isNull() == false)  ) {
				if(moveStructureTimedAction.booleanValue() ==true) {
					add ( new Plugin_MoveProjectStructure( applicationTimedActionManager ) );
				}
			}
		}
		
		// SAP-Abgleich Stammdaten
		if ( application.hasModule( "ExportDaedalus") ) {
			// The InvoiceLine template is looked up only when the ExportDaedalus module is
			// present. In that case it must exist, since hasValue is called on it directly.
			DocumentTemplate invoiceLineTemplate = application.getTemplate("InvoiceLine");
			if( invoiceLineTemplate.hasValue("MaintenancePosSplit")) {
				// TimedAction erzeugen
				add ( new Plugin_SAPBookingMaintenance( applicationTimedActionManager ) );
			}
		}
		
		// Option Rechnen des Projekts per DOC erzwingen
		Value recalc = projectTemplate.getProperty( "RecalculateTimedAction");
		// Forced recalculation follows the same rule: only an explicit true adds the plugin.
		if( recalc != null) {
			if ( (recalc.isNull() == false)  ) {
				if(recalc.booleanValue() ==true) {
					add ( new Plugin_RecalculateProjects( applicationTimedActionManager ) );
				}
			}
		}
				
		// Automatische Rechnungserzeugung IM3
		Value autoCreateInvoicesIM3 = projectTemplate.getProperty( "AutoCreateInvoicesIM3");
		// Automatic IM3 invoicing is enabled only by an explicit true on AutoCreateInvoicesIM3.
		if( autoCreateInvoicesIM3 != null) {
			if ( (autoCreateInvoicesIM3.isNull() == false)  ) {
				if(autoCreateInvoicesIM3.booleanValue() ==true) {
					add ( new Plugin_InvoiceCreationIM3( applicationTimedActionManager ) );
				}
			}
		}
		
		// Gleitzeit Überschreitung -> Warnung
		add ( new Plugin_WarnFlextimeExceeded( applicationTimedActionManager ) );
		
		// SAP Import
		if( application.getDatastore("SAP_Import") != null ) {
			// All three SAP import plugins share the SAP_Import datastore condition, so they are
			// added together or not at all.
			add( new Plugin_SAPImport_Invoice( applicationTimedActionManager ) );
			add( new Plugin_SAPImport_Receipt( applicationTimedActionManager ) );
			add( new Plugin_SAPImport_Payment( applicationTimedActionManager ) );
		}
		
		// Vertragsverlängerung
		DocumentTemplate contractTemplate = application.getTemplate("Contract");
		// Both fields must be declared, and the check uses the name ExtraodinaryDismissal exactly
		// as written. Renaming only the template field, or only this string, would stop the plugin
		// from being added.
		if ( contractTemplate.hasValue( "ExtendPeriodBy") && contractTemplate.hasValue( "ExtraodinaryDismissal") ) {
			// erzeuge
			add( new Plugin_ExtendContracts( applicationTimedActionManager ) );
		}
		
		// Compute CustomerEvaluation
		DocumentTemplate customerTemplate = application.getTemplate("Customer");
		// Added only when the Customer template declares a CustomerEvaluation value.
		if( customerTemplate.hasValue("CustomerEvaluation")) {
			// TimedAction erzeugen
			add ( new Plugin_CustomerEvaluation( applicationTimedActionManager ) );
		}
		
		// Projektplanung : Periodische Zuteilung von Aufwänden.
		add(new Plugin_ProjectPlanning(applicationTimedActionManager));
		
		// ILV-Daten der Projekteinheiten aktualisieren
		DocumentTemplate ilvDataTemplate = application.getTemplate("ProjectUnitILVData");
		// Presence of the ProjectUnitILVData template is the only condition.
		if( ilvDataTemplate != null) {
			add(new Plugin_RefreshProjectUnit(applicationTimedActionManager));
		}
		
		// Lizenzverwaltung
		DocumentTemplate licenseTemplate = application.getTemplate("Lizenz");
		// A template named Lizenz enables license reminders; without it the lookup returns null
		// and nothing is added.
		if( licenseTemplate!=null ) {
			add(new Plugin_ReminderLicense(applicationTimedActionManager));
		}
		
		// Teamschlüssel-Löschung 
		Value clearTeamAction = projectTemplate.getProperty( "ClearProjectTeamAction");
		// The team-clearing switch is another Project template property and needs an explicit
		// true.
		if( clearTeamAction != null) {
			if ((clearTeamAction.isNull() == false) ) {
				if(clearTeamAction.booleanValue() == true) {
					add ( new Plugin_ClearProjectTeam( applicationTimedActionManager ) );
				}
			}
		}
		
		// Kopieren von Stammdatenänderungen in die Kontaktkopien 
		DocumentTemplate contactTemplate = application.getTemplate("Contact");
		// All three contact link fields must be declared; if any one is missing, the copy plugin
		// is left out.
		if (contactTemplate.hasValue("BasisContact") && contactTemplate.hasValue("ContactBasisLink") 
				&& contactTemplate.hasValue("AllCopyContacts")) {
			add ( new Plugin_CopyBaseContactsToCopies( applicationTimedActionManager ) );
		}   
		
		// Deaktivierung von Benutzern für Imagine Desktop Zeiterfassung
		DocumentTemplate employeeTemplate = application.getTemplate("Employee");
		
		// The Employee template fetched above is used directly, and its DeactivatePlugin property
		// follows the explicit-true rule.
		Value vp = employeeTemplate.getProperty( "DeactivatePlugin");
		if( vp != null) {
			if ( (vp.isNull() == false) ) {
				if(vp.booleanValue() == true) {
					add ( new Plugin_DeactivateUsers( applicationTimedActionManager ) );
				}
			}
		}		
		
		// Zeige Kostenstelle inkl. Benutzer opt. in Employee-Stammdaten an.
		Value vc = employeeTemplate.getProperty( "RefreshCostCenter");
		// A second Employee switch, independent of the first, so either, both or neither of the
		// two Employee plugins may be added.
		if( vc != null) {
			if ( (vc.isNull() == false) ) {
				if(vc.booleanValue() == true) {
					add ( new Plugin_RefreshEmployeeCostCenter( applicationTimedActionManager ) );
				}
			}
		}
		

	}

}
