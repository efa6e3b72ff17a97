/*
 * Finds budget limits of projects in an active workflow state whose planned figures pass a
 * percentage of their limits, and mails one reminder per limit that lists each exceeded field.
 * getSources runs the query, works out planned job cost and time inside the limit's date window
 * plus the project's budget totals, and stores the resulting messages in budgetLimitFiguresMap
 * under a link to each limit. performAction builds the mail text from that map, so getSources must
 * run first on the same plugin instance. A limit missing from the map gets a mail with an empty
 * body.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryExpression;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.CollectionDocumentImpl;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.pmkernel.Job;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.pmkernel.document.JobDocument;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.JobPricing;
import de.norvovex.projectWorkflow.ProjectWorkflowConfig;
import de.norvovex.projectile.Projectile;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class Plugin_ReminderBudgetLimitExceeded extends AbstractPlugin {

    /**
     * Maps a DocumentLink of each exceeded budget limit to its list of LocalizedString messages.
     * getSources clears and refills it on every call, and performAction only reads it. Lookups use
     * a new link made from the same document, so an entry is found only when such links compare
     * equal.
     */
    private Map budgetLimitFiguresMap = new HashMap();

    public Plugin_ReminderBudgetLimitExceeded(
            TimedActionPlugins timedActions ) {

        // Registers under the name "Reminder Budget Limit Exceeded" and takes recipients as the
        // planned action defines them.
        super( timedActions, "Reminder Budget Limit Exceeded", 
                RECIPIENTS_AS_DEFINED );

    }


    /**
     * action methods for budget limit objects 
     */
    @Override
    public void performAction( 
            Application application, PlannedAction action, 
            Document budgetLimitDoc,
            MailRecipient[] recipients,
            CollectedMails collectedMails
    ) {

        // The action's own mail subject wins; only a null subject falls back to the localized
        // action caption.
        String subject = action.getMailSubject();
        if (subject == null) {
            subject = application.getCaption("Action", "Reminder Budget Limit Exceeded");
        }
        // One mail per recipient; the body is rebuilt the same way on each pass from this limit's
        // map entry.
        for (int i=0; i<recipients.length; i++) {

            String text = "";
            DocumentLink link = budgetLimitDoc.createDocumentLink();
            // Each stored message is rendered for the application and followed by a blank line, so
            // two exceeded fields give two paragraphs.
            if (budgetLimitFiguresMap.containsKey(link)) {
                List exceededFields = (List)budgetLimitFiguresMap.get(link);
                for (int l=0; l<exceededFields.size(); l++) {
                    text += ((LocalizedString)exceededFields.get(l)).toString(application);
                    text += "\n\n";
                }
            }

            // The subject gets the limit's display name appended, and the link ties the mail to
            // the budget limit document.
            collectedMails.add( 
                    recipients[i], 
                    subject + ": " + budgetLimitDoc.getDisplayName(),
                    text,
                    link
            );
        }

    }


    /**
     * This single-recipient variant does nothing; mails come only from the array variant above.
     */
    @Override
    public void performAction( 
            Application application,
            PlannedAction action,
            Document source,
            MailRecipient recipient,
            CollectedMails mails
    ) {
    }

    @Override
    public Collection getSources(
            Application application,
            PlannedAction action
    ) {

        // The computation cache is fetched once and passed to every job figure computation for all
        // limits in this run.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ComputationCache recalculateCache = projectile.getComputationCache();

        // threshold in percent when the message is to be set out
        budgetLimitFiguresMap.clear();
        // The threshold is read from field Number05 of the optional additional-information
        // document, which is loaded with access control off. A missing link, a failed load (the
        // exception is swallowed) or an empty field keeps the default of 100 percent. The field is
        // read as an int, so 80 means 80 percent.
        DocumentLink addInfoLink = action.getAdditionalInformation();
        Document addInfo = null;
        if (addInfoLink != null) {
            addInfoLink.setAccessControl(false);
            try {
                addInfo = application.getDocument(addInfoLink);
            }
            catch (Exception ex) {}
        }
        double threshold = 100;
        if (addInfo!=null && !addInfo.getValue("Number05").isNull()) {
            threshold = addInfo.intValue("Number05");
        }

        // conditions to be met by the further scan
        ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType( ProjectWorkflowConfig.class );
        Collection activeStates = projectWorkflowConfig.getActiveStates();
        
        // Selects BudgetLimit documents without access control, joined to their Project and
        // limited by the active-state expression built below.
        Query q=new Query();
        q.setDocumentType("BudgetLimit");
        q.setAccessControl(false);
        
        q.add(Query.exp("BudgetLimit.Project", "->", "Project"));
        // Builds one equality test on Project.Active for each active workflow state and adds them
        // to the query as one grouped expression.
        QueryExpression[] activeExp = new QueryExpression[activeStates.size()];
        int expIndex = 0;
        for (Iterator iterator = activeStates.iterator(); iterator.hasNext();) {
        	activeExp[expIndex] = new QueryExpression(Query.exp(
                    "Project.Active", "=",(Value) iterator.next()));
        	expIndex++;
        }
        QueryExpression exp = new QueryExpression(false, activeExp);
        q.add(exp);

        CollectionDocument relevantBudgetLimits = application.performQuery(q);
        CollectionDocument exceededBudgetLimits = new CollectionDocumentImpl(application);
        // Each matching limit is checked. Only limits with at least one exceeded field are
        // returned as sources and recorded in the map with their messages.
        for (int i=0; i<relevantBudgetLimits.getDocumentCount(); i++) {
            Document budgetLimitDoc = relevantBudgetLimits.getDocument(i);
            List exceededFields = checkFieldsExceeded(budgetLimitDoc, threshold, recalculateCache);
            if (exceededFields.size() > 0) {
                exceededBudgetLimits.addDocument(budgetLimitDoc);
                budgetLimitFiguresMap.put(budgetLimitDoc.createDocumentLink(), exceededFields);
            }

        }

        return exceededBudgetLimits.toList();
    }

    
    /**
     * find out if any fields of the supplied document have exceeded limits by threshold percent
     * @return list of LocalizedString containing all caption and relevant values
     */
    private List checkFieldsExceeded(
            Document budgetLimitDoc,
            double threshold,
            ComputationCache recalculateCache) {

        Application application = budgetLimitDoc.getApplication();
        Projectile projectile = application.getComponentOfType( Projectile.class );

        List exceededFields = new ArrayList();

        // The project is followed from the limit's Project field. An AccessException is ignored
        // and a DatastoreException is logged. In both cases, and when the field is empty,
        // projectDoc stays null and the method returns an empty list.
        Document projectDoc = null;
        try {
            if (!budgetLimitDoc.getValue("Project").isNull()) {
                projectDoc = budgetLimitDoc.followLink("Project", false);
            }
        }
        catch (AccessException ex) {}
        catch (DatastoreException ex) {
            application.log(ex);
        }

        if (projectDoc != null) {

            // Currency suffix for the four cost messages; the two time messages use "h" instead.
            String printConstant = projectile.getDefaultCurrency().getPrintConstant();

            // ------------------------------------------------------------------------------
            // Collect information about planned figures of the project
            // ------------------------------------------------------------------------------
            DateTime begin = budgetLimitDoc.dateTimeValue("DateBegin");
            DateTime end = budgetLimitDoc.dateTimeValue("DateEnd"); 
            
            // Job cost and time are limited to the DateBegin–DateEnd window of the limit. Misc
            // costs are project budget totals, and no dates are applied to them.
            double[] jobFigures = getPlannedJobFigures(projectile, projectDoc, begin, end, recalculateCache);
            double[] budgetFigures = getPlannedMiscCost(projectDoc);
            
            double internalJobCosts = jobFigures[0];
            double externalJobCosts = jobFigures[1];
            double internalTargetTime = jobFigures[2];
            double externalTargetTime = jobFigures[3];
            double internalMiscCosts = budgetFigures[0];
            double externalMiscCosts = budgetFigures[1];
            
            // ratio is the planned figure as a percentage of the limit. It starts at 0 and each
            // later check resets it, so a limit of zero or less leaves 0, and with a non-negative
            // threshold that field is not reported.
            double ratio = 0;
            
            // Field $0, original value: $1 has been used up by $2 % ( $3 )
            if (!budgetLimitDoc.getValue("InternalJobCosts").isNull()) {
                // Example: a limit of 1000 and planned internal job costs of 1150 give a ratio of
                // 115. With the default threshold of 100 the field is reported, with limit, ratio
                // and actual cost printed at precision 2.
                double internalJobCostsLimit = budgetLimitDoc.doubleValue("InternalJobCosts");
                if (internalJobCostsLimit > 0) {
                    ratio = internalJobCosts * 100.0 / internalJobCostsLimit;
                }
                if (ratio > threshold) {
                    LocalizedString excessMessage = new LocalizedString("TimedActions", 
                            "Field $0, original value: $1 has been used up by $2 % ( $3 )",
                            application.getCaption("Document", "InternalJobCosts"),
                            StringUtils.printPrecision(internalJobCostsLimit, 2) + " " + printConstant,
                            StringUtils.printPrecision(ratio, 2),
                            StringUtils.printPrecision(internalJobCosts, 2) + " " + printConstant
                    );
                    exceededFields.add(excessMessage);
                }
            }
            // This check and the four after it repeat the same pattern, each with its own limit
            // field and planned figure.
            if (!budgetLimitDoc.getValue("ExternalJobCosts").isNull()) {
                double externalJobCostsLimit = budgetLimitDoc.doubleValue("ExternalJobCosts");
                ratio = 0;
                if (externalJobCostsLimit > 0) {
                    ratio = externalJobCosts * 100.0 / externalJobCostsLimit;
                }
                if (ratio > threshold) {
                    LocalizedString excessMessage = new LocalizedString("TimedActions", 
                            "Field $0, original value: $1 has been used up by $2 % ( $3 )",
                            application.getCaption("Document", "ExternalJobCosts"),
                            StringUtils.printPrecision(externalJobCostsLimit, 2) + " " + printConstant,
                            StringUtils.printPrecision(ratio, 2),
                            StringUtils.printPrecision(externalJobCosts, 2) + " " + printConstant
                    );
                    exceededFields.add(excessMessage);
                }
            }
            if (!budgetLimitDoc.getValue("InternalTargetTime").isNull()) {
                // Target times compare planned hours against an hour limit; for example, 45
                // planned hours against a limit of 40 give 112.5 percent.
                double internalTargetTimeLimit = budgetLimitDoc.doubleValue("InternalTargetTime");
                ratio = 0;
                if (internalTargetTimeLimit > 0) {
                    ratio = internalTargetTime * 100.0 / internalTargetTimeLimit;
                }
                if (ratio > threshold) {
                    LocalizedString excessMessage = new LocalizedString("TimedActions", 
                            "Field $0, original value: $1 has been used up by $2 % ( $3 )",
                            application.getCaption("Document", "InternalTargetTime"),
                            StringUtils.printPrecision(internalTargetTimeLimit, 2) + " " + "h",
                            StringUtils.printPrecision(ratio, 2),
                            StringUtils.printPrecision(internalTargetTime, 2) + " " + "h"
                    );
                    exceededFields.add(excessMessage);
                }
            }
            if (!budgetLimitDoc.getValue("ExternalTargetTime").isNull()) {
                double externalTargetTimeLimit = budgetLimitDoc.doubleValue("ExternalTargetTime");
                ratio = 0;
                if (externalTargetTimeLimit > 0) {
                    ratio = externalTargetTime * 100.0 / externalTargetTimeLimit;
                }
                if (ratio > threshold) {
                    LocalizedString excessMessage = new LocalizedString("TimedActions", 
                            "Field $0, original value: $1 has been used up by $2 % ( $3 )",
                            application.getCaption("Document", "ExternalTargetTime"),
                            StringUtils.printPrecision(externalTargetTimeLimit, 2) + " " + "h",
                            StringUtils.printPrecision(ratio, 2),
                            StringUtils.printPrecision(externalTargetTime, 2) + " " + "h"
                    );
                    exceededFields.add(excessMessage);
                }
            }
            if (!budgetLimitDoc.getValue("InternalMiscCosts").isNull()) {
                double internalMiscCostsLimit = budgetLimitDoc.doubleValue("InternalMiscCosts");
                ratio = 0;
                if (internalMiscCostsLimit > 0) {
                    ratio = internalMiscCosts * 100.0 / internalMiscCostsLimit;
                }
                if (ratio > threshold) {
                    LocalizedString excessMessage = new LocalizedString("TimedActions", 
                            "Field $0, original value: $1 has been used up by $2 % ( $3 )",
                            application.getCaption("Document", "InternalMiscCosts"),
                            StringUtils.printPrecision(internalMiscCostsLimit, 2) + " " + printConstant,
                            StringUtils.printPrecision(ratio, 2),
                            StringUtils.printPrecision(internalMiscCosts, 2) + " " + printConstant
                    );
                    exceededFields.add(excessMessage);
                }
            }
            if (!budgetLimitDoc.getValue("ExternalMiscCosts").isNull()) {
                double externalMiscCostsLimit = budgetLimitDoc.doubleValue("ExternalMiscCosts");
                ratio = 0;
                if (externalMiscCostsLimit > 0) {
                    ratio = externalMiscCosts * 100.0 / externalMiscCostsLimit;
                }
                if (ratio > threshold) {
                    LocalizedString excessMessage = new LocalizedString("TimedActions", 
                            "Field $0, original value: $1 has been used up by $2 % ( $3 )",
                            application.getCaption("Document", "ExternalMiscCosts"),
                            StringUtils.printPrecision(externalMiscCostsLimit, 2) + " " + printConstant,
                            StringUtils.printPrecision(ratio, 2),
                            StringUtils.printPrecision(externalMiscCosts, 2) + " " + printConstant
                    );
                    exceededFields.add(excessMessage);
                }
            }
        }

        return exceededFields;
    }

    
    /** 
     * 
     * @return double[0] ... internal planned
     *         double[1] ... external planned
     */
    private double[] getPlannedMiscCost(Document projectDoc) {
        
        Project projectUtil = new Project(projectDoc);  
        double internal = 0;
        double external = 0;
        // Adds up BudgetIntern and BudgetExtern over the project's Budget documents that
        // getActualOfType returns with empty filter vectors. No date window is passed, so every
        // budget counts whatever the limit's period.
        CollectionDocument projectBudgets = projectUtil.getActualOfType(true, false, "Budget", new Vector(), new Vector());
        for (int b=0; b < projectBudgets.getDocumentCount(); b++) {
            Document budgetDoc = projectBudgets.getDocument(b);
            internal += budgetDoc.doubleValue("BudgetIntern");
            external += budgetDoc.doubleValue("BudgetExtern");
        }
        double[] result = new double[2];
        result[0] = internal;
        result[1] = external;
        return result;
    }
    
    
    /** 
     * 
     * @return 
     * double[0] ... internal planned cost
     * double[1] ... external planned cost
     * double[2] ... internal planned time
     * double[3] ... external planned time
     */
    private double[] getPlannedJobFigures(Projectile projectile, Document projectDoc, DateTime begin, DateTime end, ComputationCache computationCache) {
        
        Application application = projectDoc.getApplication();
        
        double plannedTimeInternal = 0;
        double plannedTimeExternal = 0;
        double plannedCostInternal = 0;
        double plannedCostExternal = 0;
        Project projectUtil = new Project(projectDoc);
        // Goes through the project's jobs. Each job's planned time inside the window decides
        // whether that job counts at all.
        CollectionDocument jobs = projectUtil.getJobs(true,  false);
        for (int j=0; j<jobs.getDocumentCount(); j++) {
            Document jobDoc = jobs.getDocument(j);
            Job jobEntity = new JobDocument(jobDoc);
            double estTime = jobEntity.getPlannedTime(projectile, begin.getTime(), end.getTime(), computationCache, false, false);
            // A job with zero or negative planned time is skipped, so neither its cost nor its
            // time is added.
            if (estTime > 0) {
                double costJob = 0;
                try {
                    // Estimated salary for the same window. If pricing throws a
                    // DatastoreException, it is logged and the job adds 0 cost while its time
                    // still counts.
                    costJob = (new JobPricing(jobDoc, computationCache, false, begin, end, false)).getEstimatedSalary();
                }
                catch (DatastoreException ex) {
                    application.log(ex);
                }

                // External-effort jobs feed the external totals and all other jobs the internal
                // ones; for example, two internal jobs of 10 h and 5 h give an internal time of
                // 15.
                if (de.norvovex.project.Job.isExternalEffort(jobDoc)) {
                    plannedCostExternal += costJob;
                    plannedTimeExternal += estTime;
                }
                else {
                    plannedCostInternal += costJob;
                    plannedTimeInternal += estTime;
                }

            }
        }
        
        // The order matches the reads in checkFieldsExceeded: costs first, then times.
        double[] result = new double[4];
        result[0] = plannedCostInternal;
        result[1] = plannedCostExternal;
        result[2] = plannedTimeInternal;
        result[3] = plannedTimeExternal;
        return result;
    }

    
}
