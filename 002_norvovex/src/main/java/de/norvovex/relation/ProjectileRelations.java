/*
 * Registers every project relation of this package with the relation manager in one static call,
 * creating a new instance of each relation class per call.
 */
package de.norvovex.relation;

import com.cyteto.v20.document.relation.RelationManager;

public class ProjectileRelations
{
  public static void install()
  {
    // The manager comes from RelationManager.getInstance() rather than a parameter, so the
    // relations go to whatever instance that returns.
    RelationManager relationManager = RelationManager.getInstance();
    // Link relations (subprojects, processes, jobs, milestones, change requests) are added first;
    // the manager receives them in exactly this order.
    relationManager.add( new SubProjectsRelation() );
    relationManager.add( new ProjectProcessesRelation() );
    relationManager.add( new ProjectJobsRelation() );
    relationManager.add( new ProjectMilestonesRelation() );
    relationManager.add( new ProjectChangeReguestsRelation() );
    // From here on the named-query relations follow, each selecting its entity type by Project =
    // $Context.
    relationManager.add( new ProjectOfferHeadersRelation() );
    relationManager.add( new ProjectConfirmationHeadersRelation() );
    relationManager.add( new ProjectInvoiceHeadersRelation() );
    relationManager.add( new ProjectForeignInvoiceLinesRelation() );
    relationManager.add( new ProjectOrderLinesRelation() );
    relationManager.add( new ProjectContractsRelation() );
    relationManager.add( new ProjectDrivesRelation() );
    relationManager.add( new ProjectItemSheetsRelation() );
    relationManager.add( new ProjectProjectwiseOccupationsRelation() );
    relationManager.add( new ProjectReceiptsRelation() );
    relationManager.add( new ProjectTravelsRelation() );
    relationManager.add( new ProjectReceiptOfGoodsLinesRelation() );
    relationManager.add( new ProjectProjectStateHistoryRelation() );
    relationManager.add( new ProjectBudgetsRelation() );
  }
}
