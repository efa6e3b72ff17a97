/*
 * Builds the application's areas once, at start-up, through setup(). Each area gets a list of
 * document types and chart types, and setup() adds all nine to the Areas singleton. A few charts
 * are added only when the server reports a matching template. References to five of the areas are
 * kept in static fields for the getters. CRM, HR, PurchasingAndProcurement, RiskManagement and
 * TeamCalendar are not stored here and can only be reached through Areas.
 */
package de.norvovex.projectile;

import com.cyteto.v20.BSM;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.area2.Area;
import com.cyteto.v20.area2.Areas;
import com.cyteto.v20.locale.Loc;

public class ProjectileAreas {

  /**
   * These static fields stay null until setup() has run. Each is assigned only after its area has
   * been passed to Areas.addArea.
   */
  private static Area projectManagementArea;
  private static Area productManagementArea;
  private static Area trackingArea;
  private static Area offerAndConfirmationArea;
  private static Area billingArea;

  public static void setup() {

    // The same Areas instance receives every area built below.
    Areas areas = Areas.getInstance();

    // Each Area is built from a key string, a second string, a Loc.name label and a BSM.color
    // value. Every document and chart type in this method is registered under the "Default" name
    // as its first argument.
    Area area = new Area( "CRM", "handshake", Loc.name( "CRM" ), BSM.color( "#f7b843" ) );
    area.addDocumentType( "Default", "Address" );
    area.addDocumentType( "Default", "ContactCustomerHistory" );
    area.addDocumentType( "Default", "Customer" );
    area.addDocumentType( "Default", "CustomerBudget" );
    area.addDocumentType( "Default", "CustomerwiseExternalPrice" );
    area.addDocumentType( "Default", "CustomerwiseOccupation" );
    area.addDocumentType( "Default", "CustomerwiseResourceItem" );
    area.addDocumentType( "Default", "SalesPartner" );
    area.addDocumentType( "Default", "SupplierEvaluation" );
    area.addDocumentType( "Default", "Contact" );
    area.addDocumentType( "Default", "Meeting" );
    area.addDocumentType( "Default", "Protocol" );
    area.addDocumentType( "Default", "ProtocolEntry" );
    area.addDocumentType( "Default", "SalesPipeline" );
  
    // Marketing:
    area.addDocumentType( "Default", "BudgetLimit" );
    area.addDocumentType( "Default", "DecisionBoard" );
    area.addDocumentType( "Default", "Campaign" );
    area.addDocumentType( "Default", "ContactCampaignState" );
    area.addDocumentType( "Default", "Objective" );
    area.addDocumentType( "Default", "Action" );
    // Chart types use addChartDocumentType rather than addDocumentType. This one is added without
    // first checking for a server template.
    area.addChartDocumentType( "Default", "ContactChart" );
    
    areas.addArea( area );


    // The local variable area is reused for each new area. The previous area remains reachable
    // only through Areas, or through a static field where one is assigned.
    area = new Area( "HR", "persons", Loc.name( "Human resorces" ), BSM.color( "#d73e2a" ) );
    area.addDocumentType( "Default", "JobAdvertisement" );
    area.addDocumentType( "Default", "Candidate" );
    area.addDocumentType( "Default", "Certification" );
    area.addDocumentType( "Default", "Career" );
    area.addDocumentType( "Default", "Education" );
    area.addDocumentType( "Default", "Employee" );
    area.addDocumentType( "Default", "EmployeeConversation" );
    area.addDocumentType( "Default", "SkillPortfolio" );
    area.addDocumentType( "Default", "EmployeeContract" );
    area.addDocumentType( "Default", "EmployeeTimeAccountChange" );
    area.addDocumentType( "Default", "Unit" );
    area.addDocumentType( "Default", "Occupation" );
    // WorkingTime is registered here and again in the Tracking area below, so the same document
    // type belongs to two areas.
    area.addDocumentType( "Default", "WorkingTime" );

    area.addChartDocumentType( "Default", "CapacityChart" );
    area.addChartDocumentType( "Default", "EmployeeChart" );
    areas.addArea( area );

  
    area = new Area( "ProductManagement", "blocks", Loc.name( "ProductManagement" ), BSM.color( "#8546ac" ) );
    area.addDocumentType( "Default", "Issue" );
    area.addDocumentType( "Default", "Patch" );
    area.addDocumentType( "Default", "RequirementList" );
    area.addDocumentType( "Default", "Ticket" );
    area.addDocumentType( "Default", "ReleaseHead" );
    area.addDocumentType( "Default", "ReleaseVersion" );
    area.addDocumentType( "Default", "ModuleHead" );
    area.addDocumentType( "Default", "ModuleVersion" );
    // Product:
    area.addDocumentType( "Default", "GoodsGroup" );
    area.addDocumentType( "Default", "Item" );
    area.addDocumentType( "Default", "ItemSheet" );
    area.addDocumentType( "Default", "Price" );
    // Helpdesk:
    area.addDocumentType( "Default", "Call" );
    area.addDocumentType( "Default", "Message" );

    // ProductChart is added only if the server has a "Default" template of that name. Without the
    // template the area is still added, just without this chart.
    if ( Server.getServer().hasTemplate( "Default", "ProductChart" ) ) {
      area.addChartDocumentType( "Default", "ProductChart" );
    }

    areas.addArea( area );
    // The reference is saved only after addArea, so getProductManagementArea returns the same
    // object that Areas holds.
    productManagementArea = area;


    area = new Area( "ProjectManagement", "project", Loc.name( "ProjectManagement" ), BSM.color( "#33648a" ) );
    area.addDocumentType( "Default", "ProjectIdea" );
    area.addDocumentType( "Default", "Portfolio" );
    area.addDocumentType( "Default", "Program" );
    area.addDocumentType( "Default", "Budget" );
    area.addDocumentType( "Default", "Deadline" );
    area.addDocumentType( "Default", "InvoiceRecipient" );
    area.addDocumentType( "Default", "Job" );
    area.addDocumentType( "Default", "JobPriceDetail" );
    area.addDocumentType( "Default", "JobPriceHeader" );
    area.addDocumentType( "Default", "Milestone" );
    area.addDocumentType( "Default", "Process" );
    area.addDocumentType( "Default", "Project" );
    area.addDocumentType( "Default", "ProjectHistory" );
    area.addDocumentType( "Default", "ProjectHistoryEntry" );
    area.addDocumentType( "Default", "ProjectIssue" );
    area.addDocumentType( "Default", "ProjectPlanning" );
    area.addDocumentType( "Default", "ProjectTiming" );
    area.addDocumentType( "Default", "ProjectwiseExternalPrice" );
    area.addDocumentType( "Default", "ProjectwiseOccupation" );
    area.addDocumentType( "Default", "ProjectwiseResourceItem" );
    area.addDocumentType( "Default", "ResourceItem" );
    area.addDocumentType( "Default", "ResourceUsage" );
    area.addDocumentType( "Default", "ToDo" );
    area.addDocumentType( "Default", "ChangeRequest" );
    area.addDocumentType( "Default" , "ProjectReportDialog" );
    area.addDocumentType( "Default", "Estimation" );
    
    area.addDocumentType( "Default", "State" );

    // These three charts are added unconditionally. Only EarnedValue, below, depends on
    // Server.hasTemplate.
    area.addChartDocumentType( "Default", "GanttChart" );
    area.addChartDocumentType( "Default", "ProjectChart" );
    area.addChartDocumentType( "Default", "PortfolioChart" );

    if ( Server.getServer().hasTemplate( "Default", "EarnedValue" ) ) {
      area.addChartDocumentType( "Default", "EarnedValue" );
    }
    
    areas.addArea( area );
    projectManagementArea = area;


    area = new Area( "PurchasingAndProcurement", "cart", Loc.name( "PurchasingAndProcurement" ), BSM.color( "#a25bd2" ) );
    area.addDocumentType( "Default", "OrderHeader" );
    area.addDocumentType( "Default", "OrderLine" );
    area.addDocumentType( "Default", "ForeignInvoice" );
    area.addDocumentType( "Default", "ForeignInvoiceLine" );
    area.addDocumentType( "Default", "ForeignPayment" );
    // PurchasingAndProcurement is added to Areas but not stored in a static field, so no getter
    // exists for it.
    areas.addArea( area ); 


    area = new Area( "OfferAndConfirmation", "offer", Loc.name( "OfferAndConfirmation" ), BSM.color( "#758da7" ) );
    area.addDocumentType( "Default", "OfferHeader" );
    area.addDocumentType( "Default", "OfferLine" );
    area.addDocumentType( "Default", "ConfirmationHeader" );
    area.addDocumentType( "Default", "ConfirmationLine" );
    // As with ProductChart, OrderChart is attached only when the matching template exists.
    if ( Server.getServer().hasTemplate( "Default", "OrderChart" ) ) {
      area.addChartDocumentType( "Default", "OrderChart" );
    }
    areas.addArea( area );
    offerAndConfirmationArea = area;


    area = new Area( "Tracking", "clock_edit", Loc.name( "Tracking" ), BSM.color( "#37781d" ) );
    area.addDocumentType( "Default", "TimeBit" );
    area.addDocumentType( "Default", "TimeEntry" );
    area.addDocumentType( "Default", "TimeTracking" );
    area.addDocumentType( "Default", "WorkingTime" );
    area.addDocumentType( "Default", "Delegation" );
    area.addDocumentType( "Default", "Food" );
    area.addDocumentType( "Default", "Travel" );
    area.addDocumentType( "Default", "TravelProjectPart" );
    area.addDocumentType( "Default", "Receipt" );
    area.addDocumentType( "Default", "Drive" );
    areas.addArea( area );
    // The Tracking area lists WorkingTime again, so this document type also appears under HR.
    trackingArea = area;


    area = new Area( "Billing", "bill", Loc.name( "Billing" ), BSM.color( "#61a12b" ) );
    area.addDocumentType( "Default", "Contract" );
    area.addDocumentType( "Default", "ContractPosition" );
    area.addDocumentType( "Default", "PaymentPlan" );
    area.addDocumentType( "Default", "CollectionInvoice" );
    area.addDocumentType( "Default", "InvoiceHeader" );
    area.addDocumentType( "Default", "InvoiceLine" );
    area.addDocumentType( "Default", "ProjectInvoiceData" );
    area.addDocumentType( "Default", "ProjectInvoicePlan" );
    area.addDocumentType( "Default", "Payment" );
    // CostCenterChart is template-dependent, while AssessmentChart two lines below is always
    // added.
    if ( Server.getServer().hasTemplate( "Default", "CostCenterChart" ) ) {
      area.addChartDocumentType( "Default", "CostCenterChart" );
    }
    area.addChartDocumentType( "Default", "AssessmentChart");
    areas.addArea( area );
    billingArea = area;

    // RiskManagement and TeamCalendar are registered but not kept in static fields.
    area = new Area( "RiskManagement", "weather_lightning", Loc.name( "Risk management" ), BSM.color( "#ee6081" ) );
    area.addDocumentType( "Default", "Situation" );
    area.addDocumentType( "Default", "SituationIndicator" );
    area.addDocumentType( "Default", "SituationMeasure" );
    area.addDocumentType( "Default", "SituationReport" );
    areas.addArea( area );

    area = new Area( "TeamCalendar", "date", Loc.name( "TeamCalendar" ), BSM.color( "#fdda3f" ) );
    area.addDocumentType( "Default", "Appointment" );
   
    if ( Server.getServer().hasTemplate( "Default", "AppointmentChart" ) ) {
      area.addChartDocumentType( "Default", "AppointmentChart" );
    }
    areas.addArea( area );

  }


  /**
   * Returns null if setup() has not been called yet. The same holds for the other four getters.
   */
  public static Area getProjectManagementArea() {
    return projectManagementArea;
  }


  public static Area getProductManagementArea() {
    return productManagementArea;
  }


  public static Area getTrackingArea() {
    return trackingArea;
  }


  public static Area getOfferAndConfirmationArea() {
    return offerAndConfirmationArea;
  }


  public static Area getBillingArea() {
    return billingArea;
  }

}
