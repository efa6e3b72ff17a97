/*
 * Drives a controlling sheet through a status-coded process and keeps its linked SalesPipeline and
 * Project documents in step. beforeUpdate reads the incoming Status once, runs the one matching
 * branch, and then, for every status, recalculates the price shares and returns and copies them to
 * the pipeline. Branches that hand work to a workflow leave a status starting with "Y".
 * afterUpdate then starts the workflow through ControllingSheetUtils, rewrites that status to "WF"
 * plus the same suffix, and saves. onChange_Status reopens open views when the layout chosen for
 * the new status differs from the one they show.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.J;
import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.layouts.LayoutManager;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.Phrase;
import com.cyteto.v20.util.DateTime;

import de.norvovex.pmkernel.util.ControllingSheetUtils;

import java.awt.event.ActionEvent;

/**
 * de.norvovex.templates.application.BackendListener_ControllingSheet
 */
@SuppressWarnings("unused")
public class BackendListener_ControllingSheet
        extends DefaultTemplateActionListener {

    public BackendListener_ControllingSheet() {}

    @Override
    public void actionPerformed(ActionEvent ev) throws Exception {
        // This method is called before doing/calling any ui action, see ev moreover.
        super.actionPerformed(ev);
    }

    /* !-SYNCHRO-CUT */

    public void beforeUpdate(ActionEvent ev, Document doc)
            throws Exception {
        // Each branch below matches one incoming Status code. It sets the follow-up status, sends
        // the mails named by template key through ControllingSheetUtils, and may write to the
        // linked SalesPipeline or Project document.
        final Application app = doc.getApplication();
        // Captured once, so every date written in this call (AnswerBefore, SecondTurn, ClosedAt)
        // uses the same instant.
        final DateTime now = new DateTime(app.getLocalTime().now());
        // Read once before branching, so setting Status inside a branch does not select another
        // branch in this call; each update advances at most one step.
        final String ds = doc.stringValue("Status");

        // "B" moves to Y10, which afterUpdate turns into WF10 after starting the workflow.
        if(ds.equals("B")) // Projekt Starten
        {
            doc.setValue("Status", "Y10");
            ControllingSheetUtils.createAndSendMail(doc, "WF10_Start");
        }
        else if(ds.equals("X1")) // In Bearbeitung Kunde
        {
            // Both agreed lists and the current turn are fetched up front because the three cases
            // below are chosen from them together.
            final ValueList lcfps = ControllingSheetUtils
                    .getAgreedCommercial(doc);
            final ValueList ltfps = ControllingSheetUtils
                    .getAgreedTechnical(doc);
            final int turn = ControllingSheetUtils.getTurn(doc, null);
            // Exactly one agreed commercial and one agreed technical entry end the selection. For
            // example, 1 and 2 entries fall through to the turn checks, and with any turn other
            // than 1 or 2 the status stays X1.
            if(lcfps.size() == 1 && ltfps.size() == 1)
                // Finished
            {
                // get(0) is in range because both sizes were just checked to be 1; these values
                // are later read as FinalCFP/FinalTFP by the "H" and "J" branches.
                doc.setValue("FinalCFP", lcfps.get(0));
                doc.setValue("FinalTFP", ltfps.get(0));
                // The answer deadline is 12 hours after now, computed by addHours with the
                // application.
                doc.setValue("AnswerBefore",
                        ControllingSheetUtils.addHours(app, now, 12));
                doc.setValue("Status", "F");
                doc.setValue("CommercialState", "Finished");
                doc.setValue("TechnicalState", "Finished");
                ControllingSheetUtils.createAndSendMail(doc, "StateF_Commercial");
                ControllingSheetUtils.createAndSendMail(doc, "StateF_Technical");
            }
            else if(turn == 1) // 2nd Turn
            {
                // A second turn gets a 4-hour deadline, and Y11 becomes WF11 in afterUpdate.
                doc.setValue("SecondTurn",
                        ControllingSheetUtils.addHours(app, now, 4));
                doc.setValue("Status", "Y11");
                ControllingSheetUtils.createAndSendMail(doc, "WF10_End");
                ControllingSheetUtils.createAndSendMail(doc, "WF11_Start");
            }
            else if(turn == 2) // Internal Validation
            {
                // After the second turn, both focal-point states are closed and management is set
                // to Waiting for internal validation.
                doc.setValue("Status", "Y12");
                doc.setValue("CommercialState", "Finished");
                doc.setValue("TechnicalState", "Finished");
                doc.setValue("ManagementState", "Waiting");
                ControllingSheetUtils.createAndSendMail(doc, "WF11_End");
                ControllingSheetUtils.createAndSendMail(doc, "WF12_Start");
                ControllingSheetUtils.createAndSendMail(doc, "WF12_Start_MD");
            }
        }
        else if(ds.equals("E")) // No Offer
        {
            // "No Offer" marks the pipeline phase first and saves it, because the project is
            // reached through the saved pipeline's Project link.
            doc.setValue("Status", "E1");
            final Document psp = doc.followLink("SalesPipeline", false);
            psp.setValue("SalesPhase", "5(F) - NO OFFER");
            psp.save(true, false);
            // Both checks test the pipeline's Project field, and only then is the project marked
            // "No Offer".
            if(psp.hasValue("Project")
                    && !psp.getValue("Project").isNull()) {
                final Document prj = psp.followLink("Project", false);
                prj.setValue("Active", "No Offer");
                prj.save(true, false);
            }
        }
        else if(ds.equals("G")) // Offer Draft Request
        {
            // Same 12-hour answer deadline as the finished selection in X1.
            doc.setValue("AnswerBefore",
                    ControllingSheetUtils.addHours(app, now, 12));
            doc.setValue("Status", "G1");
            ControllingSheetUtils.createAndSendMail(doc, "StateG");
        }
        else if(ds.equals("H")) // Bid Conference
        {
            // Bid conference data, the chosen focal points, their deputies and the offer project
            // leader are copied onto the pipeline before it enters the offer-redaction phase.
            final Document psp = doc.followLink("SalesPipeline", false);
            psp.setValue("OfferDueDate", doc.getValue("OfferDueDate"));
            psp.setValue("BidConferenceDate", doc.getValue("BidConferenceDate"));
            psp.setValue("BidConferenceDetails",
                    doc.getValue("BidConferenceDetails"));
            psp.setValue("CommercialFocalPoint", doc.getValue("FinalCFP"));
            psp.setValue("TechnicalFocalPoint", doc.getValue("FinalTFP"));
            psp.setValue("DepCommFocalPoint", doc.getValue("CommercialDeputy"));
            psp.setValue("DepTechFocalPoint", doc.getValue("TechnicalDeputy"));
            psp.setValue("OfferProjectLeader", doc.getValue("OfferProjectLeader"));
            psp.setValue("ReferenceCustomer", doc.getValue("CustomerId"));
            psp.setValue("Unit", doc.getValue("Unit"));
            // ProjectManagers is replaced, not extended: the new list holds only the
            // OfferProjectLeader.
            final ValueList newpms = new ValueList();
            newpms.add(doc.getValue("OfferProjectLeader"));
            psp.setValue("ProjectManagers", newpms);
            psp.setValue("SalesPhase", "3 - Offer Redaction");
            psp.save(true, false);
            doc.setValue("Status", "Z1");
            ControllingSheetUtils.createAndSendMail(doc, "WF1_Notify");
        }
        else if(ds.equals("J"))
        {
            // The mails are sent before the sale responsibility is taken from FinalCFP and the
            // status moves to J1.
            ControllingSheetUtils.createAndSendMail(doc, "WF2_Start_OPL");
            ControllingSheetUtils.createAndSendMail(doc, "WF2_Start_Commercial");
            doc.setValue("SaleResponsibility", doc.getValue("FinalCFP"));
            doc.setValue("Status", "J1");
        }
        else if(ds.equals("K")) // Offer Discussion
        {
            // Starting an offer discussion clears the current workflow and deletes every earlier
            // OfferValidations vote result, so the round starts from an empty list.
            ControllingSheetUtils.deleteWorkflow(doc);
            final String name = "OfferValidations";
            for(final Document lvr : ControllingSheetUtils
                    .getVoteResults(doc, name)) {
                lvr.delete("Shredder");
            }
            final Document vr = ControllingSheetUtils.createNextVoteResultOffer(
                    doc);
            if(vr != null) {
                // The contains check keeps the same vote result from being added to the collection
                // twice.
                if(!doc.collectionValue(name).contains(new Value(vr))) {
                    doc.collectionValue(name).add(vr);
                }
                // The status only advances to Y2 when a next vote result was created; if none is
                // returned, the sheet stays at "K".
                doc.setValue("Status", "Y2");
            }
        }
        else if(ds.equals("X2")) // Offer Discussion H
        {
            // Unlike "K", nothing is deleted here, so the next vote is appended to the running
            // round. When no further vote is created, the last result decides the outcome.
            final String name = "OfferValidations";
            final Document vr = ControllingSheetUtils.createNextVoteResultOffer(
                    doc);
            if(vr != null) {
                if(!doc.collectionValue(name).contains(new Value(vr))) {
                    doc.collectionValue(name).add(vr);
                }
                doc.setValue("Status", "Y2");
            }
            else {
                // With no vote result at all, no status is set and the sheet stays at X2.
                final Document lastVr = ControllingSheetUtils.getLastVoteResult(
                        doc, name);
                if(lastVr != null) {
                    // An accepted last vote closes the offer stage: project data and an "Open"
                    // state go to the Project, and the offer price and notes go to the pipeline,
                    // before the sheet ends as Z2 with FinalState OK.
                    if(lastVr.booleanValue("Reply")) {
                        doc.setValue("Status", "L1");
                        ControllingSheetUtils.createAndSendMail(doc, "WF2_End");
                        final Document prj = doc.followLink("Project", false);
                        prj.setValue("SaleResponsibility",
                                doc.getValue("SaleResponsibility"));
                        prj.setValue("ProjectCategory",
                                doc.getValue("ProjectCategory"));
                        prj.setValue("TypeCommision",
                                doc.getValue("ProjectType"));
                        prj.setValue("OfferIntervalBegin",
                                doc.getValue("OfferIntervalBegin"));
                        prj.setValue("OfferIntervalEnd",
                                doc.getValue("OfferIntervalEnd"));
                        prj.setValue("Probability", doc.getValue("Probability"));
                        prj.setValue("Active", "Open");
                        prj.save(true, false);
                        final Document psp = doc.followLink("SalesPipeline",
                                false);
                        psp.setValue("SalesPhase", "4 - Offer Sent");
                        psp.setValue("OfferPrice", doc.getValue("OfferPrice"));
                        psp.setValue("SalesProbability",
                                doc.getValue("Probability"));
                        psp.setValue("Notes", doc.getValue("Notes"));
                        // FirstOfferSent is written only while empty, so a later accepted offer
                        // keeps the first offer date.
                        if(psp.getValue("FirstOfferSent").isNull()) {
                            psp.setValue("FirstOfferSent",
                                    doc.getValue("OfferDueDate"));
                        }
                        psp.save(true, false);
                        doc.setValue("Status", "Z2");
                        doc.setValue("ClosedAt", now);
                        doc.setValue("FinalState", "OK");
                    }
                    else {
                        // A rejected last vote with at least one agreed result sends the sheet
                        // back to J1 without touching linked documents.
                        if(ControllingSheetUtils.getAgreed(doc, name)
                                .size() > 0) {
                            doc.setValue("Status", "J1");
                        }
                        else {
                            doc.setValue("Status", "L2");
                            doc.setValue("Status", "L3");
                            // With no agreed result, the probability is zeroed on both the sheet
                            // and the pipeline, and the project is marked "No Offer".
                            doc.setValue("Probability", 0);
                            final Document psp = doc.followLink("SalesPipeline",
                                    false);
                            psp.setValue("SalesPhase", "5(F) - NO OFFER");
                            psp.setValue("SalesProbability", 0);
                            psp.setValue("Notes", doc.getValue("Notes"));
                            psp.save(true, false);
                            final Document prj = doc.followLink("Project",
                                    false);
                            prj.setValue("Active", "No Offer");
                            prj.save(true, false);
                            ControllingSheetUtils.createAndSendMail(doc, "L2");
                        }
                    }
                }
            }
        }
        else if(ds.equals("N")) // Start Order Validation
        {
            // The start mail is sent before the vote result exists, so it goes out even when no
            // vote result is created and the status stays "N".
            ControllingSheetUtils.createAndSendMail(doc, "WF3_Start");
            final String name = "OrderValidations";
            final Document vr = ControllingSheetUtils
                    .createNextVoteResultOrder(doc);
            if(vr != null) {
                if(!doc.collectionValue(name).contains(new Value(vr))) {
                    doc.collectionValue(name).add(vr);
                }
                doc.setValue("Status", "Y3");
            }
        }
        else if(ds.equals("X3")) // Order Validation H
        {
            // X3 mirrors X2 for OrderValidations: a created vote moves to Y3, otherwise the last
            // vote's Reply decides the outcome.
            final String name = "OrderValidations";
            final Document vr = ControllingSheetUtils
                    .createNextVoteResultOrder(doc);
            if(vr != null) {
                if(!doc.collectionValue(name).contains(new Value(vr))) {
                    doc.collectionValue(name).add(vr);
                }
                doc.setValue("Status", "Y3");
            }
            else {
                final Document lastVr = ControllingSheetUtils.getLastVoteResult(
                        doc, name);
                if(lastVr != null) {
                    if(lastVr.booleanValue("Reply")) {
                        // An accepted order activates the project and closes the pipeline phase;
                        // the sheet ends as Z3 with FinalState OK.
                        doc.setValue("Status", "O");
                        final Document prj = doc.followLink("Project", false);
                        prj.setValue("SaleResponsibility",
                                doc.getValue("SaleResponsibility"));
                        prj.setValue("OrderIntervalBegin",
                                doc.getValue("OrderIntervalBegin"));
                        prj.setValue("OrderIntervalEnd",
                                doc.getValue("OrderIntervalEnd"));
                        prj.setValue("Active", "Active");
                        prj.save(true, false);
                        final Document psp = doc.followLink("SalesPipeline",
                                false);
                        psp.setValue("SalesPhase", "5 - Closed");
                        psp.setValue("Notes", doc.getValue("Notes"));
                        psp.save(true, false);
                        doc.setValue("Status", "Z3");
                        ControllingSheetUtils.createAndSendMail(doc, "WF3_End");
                        doc.setValue("ClosedAt", now);
                        doc.setValue("FinalState", "OK");
                    }
                    else {
                        // A rejected order closes immediately with FinalState ESCALATION and sends
                        // the "O1" mail.
                        doc.setValue("Status", "O1");
                        doc.setValue("ClosedAt", now);
                        doc.setValue("FinalState", "ESCALATION");
                        doc.setValue("Status", "Z3");
                        ControllingSheetUtils.createAndSendMail(doc, "O1");
                    }
                }
            }
        }
        else if(ds.equals("P")) // Start Order Notification
        {
            // Y40 becomes WF40 in afterUpdate after the workflow starts.
            doc.setValue("Status", "Y40");
        }
        else if(ds.equals("Q")) // Order Notification
        {
            doc.setValue("Status", "Q1");
            doc.setValue("OfferProjectLeaderState", "OK");
            doc.setValue("UnitLeaderState", "Waiting");
        }
        else if(ds.equals("R")) // Order Notification H
        {
            // Who is asked next depends on ProjectResponsibility. When it is empty, the unit
            // leader waits (mail "R"); otherwise the responsible person waits (mail "R1"). Both
            // paths end at Y41.
            doc.setValue("OfferProjectLeaderState", "OK");
            if(doc.getValue("ProjectResponsibility").isNull()) {
                doc.setValue("UnitLeaderState", "Waiting");
                ControllingSheetUtils.createAndSendMail(doc, "R");
            }
            else {
                doc.setValue("ProjectResponsibilityState", "Waiting");
                ControllingSheetUtils.createAndSendMail(doc, "R1");
            }
            doc.setValue("Status", "Y41");
        }
        else if(ds.equals("S")) // Finish Order Notification
        {
            doc.setValue("UnitLeaderState", "OK");
            doc.setValue("ProjectResponsibilityState", "OK");
            // An empty ProjectResponsibility defaults to the OfferProjectLeader before it is
            // written to the Project.
            if(doc.getValue("ProjectResponsibility").isNull()) {
                doc.setValue("ProjectResponsibility",
                        doc.getValue("OfferProjectLeader"));
            }
            final Document prj = doc.followLink("Project", false);
            prj.setValue("ProjectResponsibility",
                    doc.getValue("ProjectResponsibility"));
            prj.save(true, false);
            doc.setValue("ClosedAt", now);
            doc.setValue("FinalState", "OK");
            doc.setValue("Status", "Z4");
        }
        else if(ds.equals("T")) // Escalated Forever
        {
            // Closes without touching linked documents.
            doc.setValue("ClosedAt", now);
            doc.setValue("FinalState", "ESCALATION");
            doc.setValue("Status", "Z4");
        }

        // Runs after every branch, even when no status matched. Each share is a percent of
        // OfferPrice; e.g. price 200000 with OffshorePart 25 gives 200000 * 25 / 100 = 50000.
        final double op = doc.doubleValue("OfferPrice");
        final double offshore = op * doc.doubleValue("OffshorePart") / 100;
        final double it = op * doc.doubleValue("ITCostPart") / 100;
        final double pm = op * doc.doubleValue("ProjectMgmtPart") / 100;
        final double nm = op * doc.doubleValue("NegotiationMargin") / 100;
        double wr = 0;
        double mr = 0;
        // The op > 0 guard avoids dividing by zero. With a zero or negative price, both returns
        // stay 0 and pass the checks. Example: CalcExpReturn 15, WeighedRisk 10000 and price
        // 200000 give 15 - 10000 / 200000 * 100 = 10.
        if(op > 0) {
            wr = doc.doubleValue("CalcExpReturn")
                    - doc.doubleValue("WeighedRisk") / op * 100;
            mr = doc.doubleValue("CalcExpReturn")
                    - doc.doubleValue("MaximumRisk") / op * 100;
        }
        doc.setValue("OffshorePartValue", offshore);
        doc.setValue("ITCostPartValue", it);
        doc.setValue("ProjectMgmtPartValue", pm);
        doc.setValue("NegotiationMarginValue", nm);

        doc.setValue("WeighedReturn", wr);
        doc.setValue("MaximumReturn", mr);
        // WeighedReturn darf nicht negativ sein
        if(wr < 0) {
            // A negative result (e.g. MaximumRisk 40000 in the example above gives 15 - 20 = -5)
            // marks the field invalid with a "less than 0" message built from its localized name.
            doc.getValidity(true).invalidateField("WeighedReturn", (byte) 1,
                    Phrase.lessThan(Loc.name("WeighedReturn").toString(app),
                            0));
        }
        // MaximumReturn darf nicht negativ sein
        if(mr < 0) {
            doc.getValidity(true).invalidateField("MaximumReturn", (byte) 1,
                    Phrase.lessThan(
                            Loc.name("Maximum Return").toStringThis(app), 0));
        }

        // Replicate to SalesPipeline
        final Document psp = doc.followLink("SalesPipeline", false);
        // The inputs and all derived values are copied onto the pipeline, which is saved on every
        // update so both documents show the same figures.
        psp.setValue("OffshorePart", doc.doubleValue("OffshorePart"));
        psp.setValue("ITCostPart", doc.doubleValue("ITCostPart"));
        psp.setValue("ProjectMgmtPart", doc.doubleValue("ProjectMgmtPart"));
        psp.setValue("NegotiationMargin", doc.doubleValue("NegotiationMargin"));
        psp.setValue("WeighedRisk", doc.doubleValue("WeighedRisk"));
        psp.setValue("MaximumRisk", doc.doubleValue("MaximumRisk"));
        psp.setValue("CalcExpReturn", doc.doubleValue("CalcExpReturn"));
        psp.setValue("OfferPrice", op);
        psp.setValue("OffshorePartValue", offshore);
        psp.setValue("ITCostPartValue", it);
        psp.setValue("ProjectMgmtPartValue", pm);
        psp.setValue("NegotiationMarginValue", nm);
        psp.setValue("WeighedReturn", wr);
        psp.setValue("MaximumReturn", mr);
        psp.save(true, false);
    }

    /**
     * For a status starting with "Y", starts the workflow and switches the
     * status to the matching "WF" status.
     *
     * @param ev The event.
     * @param doc The source of the event.
     *
     * @throws Exception the exception type
     */
    public void afterUpdate(ActionEvent ev, Document doc)
            throws Exception {
        // Y statuses are produced by beforeUpdate; e.g. Y10 becomes WF10 and Y2 becomes WF2, once
        // startWorkflow has run.
        final String st = doc.stringValue("Status");
        if(st.startsWith("Y")) {
            ControllingSheetUtils.startWorkflow(doc);
            final String wstate = "WF" + st.substring(1);
            doc.setValue("Status", wstate);
            // The save is needed because this runs after the update, so the rewritten status would
            // not otherwise be stored.
            doc.save(true, false);
        }
    }

    public void onChange_Status(ActionEvent ev, Document doc) throws Exception {
        // Reacts to status changes by reopening affected views so they pick up the layout the
        // LayoutManager now selects for the document.
        final Application app = doc.getApplication();
        final String state = doc.stringValue("Status");
        // Views of a document that has not been saved yet are never reopened. Only a status
        // beginning with "WF" or "X" reopens views.
        if(doc.getChangeState().isPersistent() && (state.startsWith("WF")
                || state.startsWith("X"))) {
            for(final View v : app.getViewManager()
                    .getViewsForDocument(doc.createDocumentLink())) {
                // The layout id shown by the view is compared with the one LayoutManager resolves
                // for this client and the document's current state.
                final String oldTl = v.getLayoutId();
                final String tl = LayoutManager.getInstance(app).get(app.getClientId(), doc)
                        .getId();
                // reopen views whose layout no longer matches the status
                if(!J.equal(oldTl, tl)) {
                    // The stale view is closed before the document is shown again; an
                    // ApplicationException from show is displayed through the application instead
                    // of being thrown.
                    app.close(v, true);
                    try {
                        app.show(doc);
                    }
                    catch(final ApplicationException ae) {
                        app.show(ae);
                    }
                }
            }
        }
    }

    @Override
    public boolean validityChecking(ActionEvent ev, Document doc) {
        return super.validityChecking(ev, doc);
    }
}
