/*
 * Adds the access restrictions listed here to a RestrictionManager in one static call. Each
 * restriction is built with its no-argument constructor, except the MS Project project, job and
 * milestone restrictions. Those three receive the configured flag for altering MS Project
 * documents. The additions come in loose thematic groups: billed and included sales documents,
 * exported records, MS Project synchronisation, paid, billed and confirmed costs, effort shares,
 * contracts and blocks, baseline plans, and project checks.
 */
package de.norvovex.access.restrictions;

import com.cyteto.v20.access.RestrictionManager;

import de.norvovex.config.ProjectileDefault;

/**
 * Registers the access restrictions.
 */
public class AllRestrictions {


    /**
     * rm receives every add call. config is read three times, so a null config throws only after
     * the earlier restrictions have been added.
     */
    public static void registerAll(RestrictionManager rm, ProjectileDefault config) {



        // Many entries come in pairs, with one restriction for a header document and one for its
        // lines, e.g. BilledInvoice and BilledInvoiceLine.
        rm.add(new BilledInvoice());
        rm.add(new BilledInvoiceLine());


        rm.add(new BilledForeignInvoice());
        rm.add(new BilledForeignInvoiceLine());

        rm.add(new IncludedOffer());
        rm.add(new IncludedOfferLine());
        rm.add(new IncludedServiceOffer());
        rm.add(new IncludedOrder());
        rm.add(new IncludedOrderLine());
        rm.add(new IncludedCreditNote());
        rm.add(new IncludedCreditNoteLine());
        rm.add(new IncludedDeliveryNote());
        rm.add(new IncludedDeliveryNoteLine());
        rm.add(new IncludedConfirmationHeader());
        rm.add(new IncludedConfirmationLine());

        // exported documents
        rm.add(new ExportedCredit());
        rm.add(new ExportedDrive());
        rm.add(new ExportedItemSheet());
        rm.add(new ExportedPeriodCost());
        rm.add(new ExportedPeriodCostPosition());
        rm.add(new ExportedReceipt());
        rm.add(new ExportedTravel());

        // MS Project synchronisation
        rm.add(new MSProjectProject(config.getAlterMSProjectDocuments()));
        // getAlterMSProjectDocuments is called separately for each MS Project restriction rather
        // than read once.
        rm.add(new MSProjectJob(config.getAlterMSProjectDocuments()));

        rm.add(new MSProjectMilestone(config.getAlterMSProjectDocuments()));

        rm.add(new TrackedTime());
        rm.add(new PaidTravel());
        rm.add(new PaidDrive());
        rm.add(new PaidReceipt());

        rm.add(new BilledDirectCost());
        rm.add(new BilledDrive());
        rm.add(new BilledReceipt());
        rm.add(new BilledTravel());
        rm.add(new BilledItemSheet());
        rm.add(new BilledAnticipatedInvoice());
        rm.add(new BookedItemSheet());
        rm.add(new ConfirmedTravel());

        rm.add(new ConfirmedTravel_Drive());
        rm.add(new ConfirmedTravel_Receipt());
        rm.add(new ConfirmedTravel_Meal());
        rm.add(new ConfirmedTravelHeader());

        rm.add(new ConfirmedForeignInvoiceLine());


        rm.add(new ConfirmedTraining());

        rm.add(new ConfirmedReceipt());

        rm.add(new ConfirmedTravelApplication());
        rm.add(new ConfirmedTravelApplicationDetail());
        rm.add(new ConfirmedTravelApplicationDraft());

        rm.add(new ClosedEffortShare());
        rm.add(new ClosedEffortShareDetail());

        rm.add(new LockedEffortShare());
        rm.add(new LockedEffortShareDetail());

        rm.add(new ConfirmedOfficialTravel());

        rm.add(new VipContact());

        rm.add(new IncludedReceiptOfGoods());
        rm.add(new IncludedReceiptOfGoodsLine());

        rm.add(new BilledCreditNoteHeader());
        rm.add(new BilledCreditNotesLine());

        rm.add(new PotentialAfterInsert());

        rm.add(new BlockedBatch());
        // AcceptedContract and its subclasses AcceptedPaymentPlan and AcceptedContractPosition are
        // separate instances, bound to the Contract, PaymentPlan and ContractPosition document
        // types.
        rm.add(new AcceptedContract());
        rm.add(new AcceptedPaymentPlan());

        rm.add(new AcceptedContractPosition());
        rm.add(new BlockedContact());

        rm.add(new ProjectReportApplied());
        rm.add(new ProjectReportReleased());
        rm.add(new ServiceDisabled());
        rm.add(new ValidServiceCost());
        rm.add(new PrivateTimeEntry());
        rm.add(new BookingDateLimit());
        rm.add(new TradeDiscountPosition());
        rm.add(new EmployeeContractAfterSave());
        rm.add(new IncludedBudget());
        rm.add( new BilledBudget() );
        rm.add(new IncludedOfferBlock());
        rm.add(new IncludedOfferGroupingPosition());
        rm.add(new IncludedConfirmationBlock ());
        rm.add(new IncludedConfirmationGroupingPosition());
        rm.add(new BilledInvoiceBlock());
        rm.add(new BilledInvoiceGroupingPosition());
        rm.add(new BlockedJobPriceDetail());
        rm.add(new ClosedContract());
        rm.add(new BlockedCustomer());


        // baseline plans
        rm.add(new BaselinePlanProject());
        // The budget, job and job-planning baseline restrictions apply in any context that is
        // neither archiving nor dependent, because their disabled flag is fixed at true.
        rm.add(new BaselinePlanBudget());
        rm.add(new BaselinePlanJob());
        rm.add(new BaselinePlanProcess());
        rm.add(new BaselinePlanMilestone());
        rm.add(new BaselinePlanProjectPlanning());
        rm.add(new BaselinePlanJobPlanning());

        rm.add(new ProjectILVData());

        rm.add(new ProjectClassification());

        rm.add(new BilledState());

        rm.add(new BasisContact());
        rm.add(new SurchargeOfferLine());

        rm.add(new EmployeeContractBlock());

        // ActiveProject acts only in archiving or dependent contexts and reads its switches from
        // the Projectile customization each time it is checked.
        rm.add( new ActiveProject() );
    }
}
