/*
 * Classifies Project documents by three codes: HP for a top project, LP for a work stage and LB
 * for a scope of service. The code depends on whether the project, its parent or its subprojects
 * carry a FeeConfiguration link. Fee, invoice, history and budget helpers are built on that
 * classification. getTypeOfProject is the core: the is-checks, the type collectors, the
 * top-project walk and the scope-of-service search call it once per candidate, and each call may
 * load further linked documents. Fee helpers pick a field from a fixed priority list, and cost
 * helpers keep an amount and a percentage in step by comparing a document with its stored version.
 * The object-group calculation spreads one weighted amount onto scopes of service and work stages
 * and saves them while datastore events are stopped.
 */
package de.norvovex.modules.hoai;

import com.cyteto.v20.J;
import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.common.constants.TimeInterval;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.ChangeState;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.util.DateTime;
import com.cyteto.v20.util.TimePeriod;

import de.norvovex.importer.reader.CsvReader;
import de.norvovex.project.CapacityChart;
import de.norvovex.project.Project;
import de.norvovex.project.pricing.Turnover;
import de.norvovex.projectile.ProjectileImpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Holds no fields, so every method is a static helper whose only state is the documents and
 * application passed in.
 */
public class HOAIUtils implements HOAIConstants {

    /**
     *
     * @param application Application instance
     * @param project Project or SurchargeDiscountDocument
     * @return the type of project: "HP", "LP" or "LB", or null
     */
    public static String getTypeOfProject(Application application, Document project) {
        // A null project has no type; this test comes first because getType is called on the
        // project next.
        if (J.isNull(project)) {
            return null;
        }

        // Only documents of type Project are classified; any other type yields null.
        if (project.getType().equals("Project")) {
            try {
                // check if Document should be LP or LB or null
                if (!project.hasValue("FeeConfiguration")) {
                    return null;
                } else if (J.notNull(project.getValue("FeeConfiguration"))) {
                    // Any project with its own FeeConfiguration link is a scope of service (LB),
                    // whatever its parent or subprojects hold.
                    return "LB";
                } else if ((J.isNull(project.getValue("FeeConfiguration")))
                        && (J.notNull(project.getValue("ParentProject")))) {
                    // From here the project has no FeeConfiguration of its own but has a parent;
                    // it is a work stage (LP) when that parent carries a FeeConfiguration, so an
                    // LP sits directly under an LB.
                    Document parentProject = project.followLink("ParentProject", false);
                    if (J.notNull(parentProject.getValue("FeeConfiguration"))) {
                        return "LP";
                    } else if ((J.isNull(project.getValue("FeeConfiguration")))
                            && (J.notNull(project.getValue("Subprojects")))) {
                        // The parent is unconfigured, so this child can still be classified as a
                        // top project, but only when one of its own subprojects has a
                        // FeeConfiguration.
                        ValueList subprojects = project.collectionValue("Subprojects");

                        //check if Subprojects has a valid feeconfiguration
                        boolean hasSubFeeConfiguration = false;
                        // Subprojects are loaded one by one and the loop stops at the first
                        // configured one; with three subprojects where the second is configured,
                        // the third is never loaded.
                        for (int i = 0; i < subprojects.size() && !hasSubFeeConfiguration; i++) {
                            Document subprojectDoc = application.load(subprojects.get(i).documentLinkValue());
                            if ((J.notNull(subprojectDoc.getValue("FeeConfiguration")))) {
                                hasSubFeeConfiguration = true;
                            }
                        }
                        if (hasSubFeeConfiguration) {
                            return "HP";
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else if ((J.isNull(project.getValue("FeeConfiguration")))
                        && (J.notNull(project.getValue("Subprojects")))) {
                    // Reached only for a project with no FeeConfiguration and no parent: it is a
                    // top project when any subproject carries a FeeConfiguration.
                    ValueList subprojects = project.collectionValue("Subprojects");

                    //check if Subprojects has a valid feeconfiguration
                    boolean hasSubFeeConfiguration = false;
                    for (int i = 0; i < subprojects.size() && !hasSubFeeConfiguration; i++) {
                        Document subprojectDoc = application.load(subprojects.get(i).documentLinkValue());
                        if ((J.notNull(subprojectDoc.getValue("FeeConfiguration")))) {
                            hasSubFeeConfiguration = true;
                        }
                    }
                    // If no subproject is configured the result is null; otherwise control leaves
                    // the try block and reaches the HP return at the end.
                    if (!hasSubFeeConfiguration) {
                        return null;
                    }
                } else {
                    // No FeeConfiguration, no parent and no Subprojects value means the project is
                    // not HOAI.
                    return null;
                }
            } catch (DataNotFoundException e) {
                // A missing or inaccessible parent or subproject makes the whole classification
                // null, so callers treat the project as non-HOAI.
                application.log(e);
                return null;
            } catch (AccessException e) {
                application.log(e);
                return null;
            }
        } else {
            return null;
        }

        // Only the parentless branch with a configured subproject falls through to here.
        return "HP";
    }

    /**
     * Returns true if Document is a WorkStageProject or can be derived from
     * one.
     *
     * @param application Application instance
     * @param project Project Document
     * @return true or false
     */
    public static boolean isWorkStageProject(Application application, Document project) {
        // A project counts as a work stage only when it has no FeeConfiguration itself and its
        // direct parent has one.
        String typeOfProject = getTypeOfProject(application, project);

        return (typeOfProject != null) && (typeOfProject.equals("LP"));
    }

    /**
     * Returns true if Document is a Project with the FeeConfiguration
     * ScopeOfService or can be derived from one.
     *
     * @param application application Instance
     * @param project Project Document
     * @return true or false
     */
    public static boolean isScopeOfServiceProject(Application application, Document project) {
        String typeOfProject = getTypeOfProject(application, project);
        // True only for a project whose own FeeConfiguration link is set.
        return (typeOfProject != null) && (typeOfProject.equals("LB"));
    }

    /**
     * Returns true if Document is a HOAIProject or can be derived from one.
     *
     * @param application application Instance
     * @param project Project Document
     * @return true or false
     */
    public static boolean isHOAIProject(Application application, Document project) {
        String typeOfProject = getTypeOfProject(application, project);
        // Any of the three codes counts, so top projects, scopes of service and work stages all
        // qualify.
        return (typeOfProject != null);
    }

    /**
     * Returns true if Document is a HOAIProject or has a Link to
     * HOAIProject.
     *
     * @param document Document instance
     * @return true or false
     */
    public static boolean isHOAIProjectORLinkToProject(Document document) {
        // Stays false for null documents, for documents that are neither Projects nor have a
        // filled Project link, and when following that link fails.
        boolean result = false;
        if (document == null) {
            return result;
        }
        Application application = document.getApplication();

        // Project documents are classified directly; any other document is judged by the project
        // its Project field links to, one level only.
        if (document.getType().equals("Project")) {
            result = isHOAIProject(application, document);
        } else if (document.hasValue("Project")
                && J.notNull(document.getValue("Project"))) {
            try {
                result = isHOAIProject(application, document.followLink("Project", false));
            } catch (DataNotFoundException e) {
                application.log(e);
            } catch (AccessException e) {
                application.log(e);
            }
        }
        return result;
    }

    /**
     * Returns true if Document is a HOAIProject that contains a ScopeOfService
     * or has a Link to HOAIProject that contains a ScopeOfService.
     *
     * @param document Document instance
     * @return true or false
     */
    public static boolean haveHOAIProjectInStructureORLinkToProject(Document document) {
        // Unlike isHOAIProjectORLinkToProject, this looks through the whole subproject tree for a
        // scope of service (LB) instead of classifying the document alone.
        boolean result = false;
        if (document == null) {
            return result;
        }
        Application application = document.getApplication();
        try {
            // For a Project the search covers the project and its subprojects; for any other
            // document it covers the project linked in its Project field.
            if (document.getType().equals("Project")) {
                if (findFirstScopeOfService(application, document) != null) {
                    result = true;
                }
            } else if (document.hasValue("Project")
                    && J.notNull(document.getValue("Project"))
                    && findFirstScopeOfService(application, document.followLink("Project", false)) != null) {
                result = true;
            }
        } catch (DataNotFoundException e) {
            // Failures while following the Project link are logged and the result stays false.
            application.log(e);
        } catch (AccessException e) {
            application.log(e);
        }
        return result;
    }

    /**
     * Returns the first document of type LB among document's subprojects and document itself, or
     * null when there is none; application is only passed on to getTypeOfProject.
     */
    private static Document findFirstScopeOfService(Application application, Document document) {
        Project projectUtil = new Project(document);
        // Passes true and false in the positions where getAllProjectsOfTheType passes its deep and
        // useAccessRights flags.
        CollectionDocument projects = projectUtil.getSubprojects(true, false);
        Document hoaiScopeOfSevices = null;
        String typeOfProject = null;
        boolean found = false;

        // The start document joins the collection of subprojects so it is classified as well.
        projects.addDocument(document);

        // The loop stops at the first LB match; each document tested before it costs one
        // getTypeOfProject call, which may load parents and subprojects.
        for (int i = 0; i < projects.getDocumentCount() && !found; i++) {
            Document subProject = projects.get(i);
            typeOfProject = getTypeOfProject(application, subProject);
            if (typeOfProject != null && typeOfProject.equals("LB")) {
                hoaiScopeOfSevices = subProject;
                found = true;
            }
        }

        return hoaiScopeOfSevices;
    }

    /**
     * Returns a List with the content from the CSV File for the
     * given filename or null when there is no such file.
     *
     * @param application Application instance
     * @param fileName Filename
     * @param csvPath Path
     * @return List<Map<String, Value>>
     */
    public static List<Map<String, Value>> getCSVRecords(Application application, String fileName, String csvPath) {
        // A null name or path and a missing file give null, but any read error becomes an
        // unchecked RuntimeException, so callers face two different failure modes.
        List<Map<String, Value>> records = null;

        if (fileName == null || csvPath == null) {
            return null;
        }

        CsvReader reader = new CsvReader();
        File file = new File(csvPath, fileName);
        // The joined path is passed through application.fullname, and the existence check is made
        // on that resolved file.
        file = new File(application.fullname(file.getPath()));
        if (file.exists()) {
            try {
                // The list of maps comes straight from CsvReader.readStream and is returned as is.
                records = reader.readStream(new FileInputStream(file));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        } else {
            return null;
        }

        return records;
    }

    /**
     * Returns the fee amount of the determining fee field of a given
     * ScopeOfService, falling back to the next filled fee field, or 0.
     *
     * @param application Application instance
     * @param lbProject The ScopeOfService
     * @return Fee amount or 0
     */
    public static double getTopFeeCost(Application application, Document lbProject) {
        // The result stays 0.0 for a null lbProject or when no candidate fee field is filled and
        // non-zero.
        double result = 0.0;
        boolean isHectareField = false;
        // DeterminingFee is the default field; it is replaced by HectareFee only when the linked
        // FeeConfiguration has its Surface flag set.
        String fieldFee = "DeterminingFee";
        if (lbProject != null) {
            if (J.notNull(lbProject.getValue("FeeConfiguration"))) {
                try {
                    Document feeConfiguration = lbProject.followLink("FeeConfiguration", false);
                    if (feeConfiguration != null) {
                        isHectareField = feeConfiguration.booleanValue("Surface");
                        if (isHectareField) {
                            fieldFee = "HectareFee";
                        }
                    }
                } catch (DataNotFoundException e) {
                    // If the configuration cannot be followed, the failure is logged and the
                    // non-hectare path is used.
                    application.log(e);
                } catch (AccessException e) {
                    application.log(e);
                }
            }

            // The hectare field has no fallback: a null or zero HectareFee leaves the result at
            // 0.0.
            if (isHectareField) {
                if (J.notNull(lbProject.getValue(fieldFee))
                        && (lbProject.doubleValue(fieldFee) != 0)) {
                    result = lbProject.doubleValue(fieldFee);
                }
            } else {
                if (J.notNull(lbProject.getValue(fieldFee))
                        && (lbProject.doubleValue(fieldFee) != 0)) {
                    result = lbProject.doubleValue(fieldFee);
                } else {
                    // Fallback: find the position of fieldFee in the priority list, then take the
                    // first filled, non-zero field from that position onward.
                    boolean found = false;
                    int search = 0;
                    List<String> fields = new ArrayList<String>();

                    fields.add("DeterminingFee");
                    fields.add("AgreementFee");
                    fields.add("CalculationFee");
                    fields.add("EstimationFee");
                    fields.add("AdoptionFee");

                    // In this branch fieldFee is always DeterminingFee, so the search ends at
                    // index 0 and the next loop walks the full list. For example, DeterminingFee
                    // 0, AgreementFee null and CalculationFee 1200 return 1200.
                    while (search < fields.size() && !found) {
                        if (fields.get(search).equals(fieldFee)) {
                            found = true;
                        } else {
                            search++;
                        }
                    }

                    if (found) {
                        found = false;
                        // Scans from the matched position; DeterminingFee is tested again and
                        // fails again, so any hit comes from a later field.
                        while (search < fields.size() && !found) {
                            String position = fields.get(search).toString();
                            if (J.notNull(lbProject.getValue(position))
                                    && lbProject.doubleValue(position) != 0) {
                                result = lbProject.doubleValue(position);
                                found = true;
                            } else {
                                search++;
                            }
                        }

                        if (!found) {
                            // No filled, non-zero fee anywhere in the list gives 0.0.
                            result = 0.0;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Create or refresh the History Tab.
     *
     * @param application Application Instance
     * @param document current Document
     * @param project Project Instance
     */
    public static void createHistoryTab(Application application, Document document, Document project) {
        try {
            // Nothing happens when project has no ParentProject; that parent is the source of
            // every copied value.
            if (J.notNull(project.getValue("ParentProject"))) {
                Document scopeOfService = project.followLink("ParentProject", false);
                
                // Fee fields are copied one to one from the parent onto document, except FeeRate,
                // which takes the parent's Fee value. The document itself is changed but not saved
                // in this method.
                document.setValue("FeeRange", scopeOfService.getValue("FeeRange"));

                document.setValue("FeeRate", scopeOfService.getValue("Fee"));
                document.setValue("FeeRatePercent", scopeOfService.getValue("FeeRatePercent"));
                document.setValue("FlatRateFee", scopeOfService.getValue("FlatRateFee"));
                document.setValue("FeeCalculationAmount", scopeOfService.getValue("FeeCalculationAmount"));

                document.setValue("SurfaceValidFrom", scopeOfService.getValue("SurfaceValidFrom"));

                document.setValue("Hectare", scopeOfService.getValue("Hectare"));
                document.setValue("HectareFee", scopeOfService.getValue("HectareFee"));

                document.setValue("Adoption", scopeOfService.getValue("Adoption"));
                document.setValue("AdoptionFee", scopeOfService.getValue("AdoptionFee"));
                document.setValue("AdoptionValidFrom", scopeOfService.getValue("AdoptionValidFrom"));

                document.setValue("Estimation", scopeOfService.getValue("Estimation"));
                document.setValue("EstimationFee", scopeOfService.getValue("EstimationFee"));
                document.setValue("EstimationValidFrom", scopeOfService.getValue("EstimationValidFrom"));

                document.setValue("Calculation", scopeOfService.getValue("Calculation"));
                document.setValue("CalculationFee", scopeOfService.getValue("CalculationFee"));
                document.setValue("CalculationValidFrom", scopeOfService.getValue("CalculationValidFrom"));

                document.setValue("Agreement", scopeOfService.getValue("Agreement"));
                document.setValue("AgreementFee", scopeOfService.getValue("AgreementFee"));
                document.setValue("AgreementValidFrom", scopeOfService.getValue("AgreementValidFrom"));

                document.setValue("Determining", scopeOfService.getValue("Determining"));
                document.setValue("DeterminingFee", scopeOfService.getValue("DeterminingFee"));
                document.setValue("DeterminingValidFrom", scopeOfService.getValue("DeterminingValidFrom"));

                // Only the parent's direct work stages, without access rights, get a history
                // entry.
                CollectionDocument workStages = getWorkStages(scopeOfService, false, false);
                ValueList projectHOAIHistorys = new ValueList();

                for (Document workStage : workStages) {

                    // A fresh list for each work stage keeps each history's additional-cost links
                    // separate.
                    ValueList additionalCostHistoryList = new ValueList();

                    // Each call creates new ProjectHOAIHistory and AdditionalCostsHistory
                    // documents rather than reusing earlier ones.
                    Document projectHOAIHistory = application.create("ProjectHOAIHistory");

                    projectHOAIHistory.setValue("ProjectDescription", workStage.getValue("Description"));
                    projectHOAIHistory.setValue("Fee2", workStage.getValue("Fee2"));
                    projectHOAIHistory.setValue("CostBasis", workStage.getValue("CostBasis"));
                    projectHOAIHistory.setValue("PercentageHOAI", workStage.getValue("PercentageHOAI"));
                    // ProportionService takes Category4 and FeeSurcharge takes FeeSurcharge1, the
                    // same fields objectGroupsCalculation uses as the percentage share and
                    // calculateCostsFields uses as the surcharge base.
                    projectHOAIHistory.setValue("ProportionService", workStage.getValue("Category4"));
                    projectHOAIHistory.setValue("AdditionalCostsSum", workStage.getValue("AdditionalCostsSum"));
                    projectHOAIHistory.setValue("FeeSurcharge", workStage.getValue("FeeSurcharge1"));

                    for(Value additionalCostValue : workStage.collectionValue("AdditionalCosts")){
                        // Each additional cost is loaded by its link and copied field by field
                        // into a new AdditionalCostsHistory.
                        Document additionalCost = application.load(additionalCostValue.documentLinkValue());
                        
                        Document additionalCostHistory = application.create("AdditionalCostsHistory");
                        additionalCostHistory.setValue("AdditionalCostsPercent", additionalCost.getValue("AdditionalCostsPercent"));
                        additionalCostHistory.setValue("AdditionalCostsTyp", additionalCost.getValue("AdditionalCostsTyp"));
                        additionalCostHistory.setValue("Amount", additionalCost.getValue("Amount"));
                        additionalCostHistory.setValue("FeeSurchargeBoolean", additionalCost.getValue("FeeSurchargeBoolean"));
                        // Each additional-cost history is saved before its link is taken, so the
                        // list holds links to stored documents.
                        additionalCostHistory.save(true, false);
                        additionalCostHistoryList.add(additionalCostHistory.createDocumentLink());
                    }

                    projectHOAIHistory.setValue("AdditionalCostsHistory", additionalCostHistoryList);
                    // The work-stage history is saved only after its additional-cost list has been
                    // set.
                    projectHOAIHistory.save(true, false);
                    projectHOAIHistorys.add(projectHOAIHistory.createDocumentLink());
                }
                // Replaces the whole HistoryDocuments list; links from an earlier run are dropped
                // from document, and this method does not delete the documents they pointed to.
                document.set("HistoryDocuments", projectHOAIHistorys);
            }
        } catch (DataNotFoundException e) {
            // Any of these failures stops the copy partway; values already set on document and
            // histories already saved remain.
            application.log(e);
        } catch (AccessException e) {
            application.log(e);
        } catch (DatastoreException e) {
            application.log(e);
        } catch (ApplicationException e) {
            application.log(e);
        }
    }

    /**
     * Returns the fee amount for the CostBasis of the given Project Document or
     * 0 if there is no CostBasis.
     *
     * @param application application Instance
     * @param currentProject The current Project
     * @param lbProject The corresponding ScopeOfService
     * @return the Fee amount or 0
     */
    public static double getFeeCostBasis(Application application, Document currentProject,
            Document lbProject) {
        // Returns 0.0 for a null current project or an empty CostBasis; lbProject must be non-null
        // whenever CostBasis is set, since its fields are read directly.
        double result = 0.0;
        if (currentProject == null) {
            return result;
        }

        if (J.notNull(currentProject.getValue("CostBasis"))) {
            // The fee field name is built from the CostBasis text; for example, CostBasis
            // Calculation reads CalculationFee.
            String fieldFee = currentProject.stringValue("CostBasis") + "Fee";
            boolean isHectareField = false;

            if (fieldFee.equals("HectareFee")) {
                isHectareField = true;
            }

            // As in getTopFeeCost, the hectare fee is used alone with no fallback.
            if (isHectareField) {
                if (J.notNull(lbProject.getValue(fieldFee))
                        && (lbProject.doubleValue(fieldFee) != 0)) {
                    result = lbProject.doubleValue(fieldFee);
                }
            } else {
                if (J.notNull(lbProject.getValue(fieldFee))
                        && (lbProject.doubleValue(fieldFee) != 0)) {
                    result = lbProject.doubleValue(fieldFee);
                } else {
                    boolean found = false;
                    int search = 0;
                    List<String> fields = new ArrayList<String>();

                    fields.add("DeterminingFee");
                    fields.add("AgreementFee");
                    fields.add("CalculationFee");
                    fields.add("EstimationFee");
                    fields.add("AdoptionFee");

                    // Unlike getTopFeeCost, fieldFee can sit anywhere in the list, so the fallback
                    // only moves toward lower-ranked fields. A CostBasis whose field is not in the
                    // list gives 0.0 once that field is empty or zero.
                    while (search < fields.size() && !found) {
                        if (fields.get(search).equals(fieldFee)) {
                            found = true;
                        } else {
                            search++;
                        }
                    }

                    if (found) {
                        found = false;
                        // For example, CostBasis Calculation with CalculationFee 0, EstimationFee
                        // null and AdoptionFee 800 returns 800; DeterminingFee and AgreementFee
                        // are never consulted.
                        while (search < fields.size() && !found) {
                            String position = fields.get(search).toString();
                            if (J.notNull(lbProject.getValue(position))
                                    && lbProject.doubleValue(position) != 0) {
                                result = lbProject.doubleValue(position);
                                found = true;
                            } else {
                                search++;
                            }
                        }

                        if (!found) {
                            result = 0.0;
                        }
                    }
                }
            }
        }


        return result;
    }

    /**
     * This method calculate the additionalCosts field of the given Document using the CustomFee field of the given Project Document.
     * @param costsDocument Additional costs document, that should be changed
     * @param project Actual project
     * @param type Type of the document
     */
    public static void calculateCostsFields(Document costsDocument, Document project, String type) {

        // Delegates with force false, so an existing document is compared with its stored version.
        calculateCostsFields(costsDocument, project, type, false);

    }
    
    /**
     * This method calculate the additionalCosts field of the given Document using the CustomFee field of the given Project Document.
     * @param costsDocument Additional costs document, that should be changed
     * @param project Actual project
     * @param type Type of the document
     * @param force true, force 'new' calculation
     */
    public static void calculateCostsFields(Document costsDocument, Document project, String type, boolean force) {

        Document oldCostsDocument = null;
        boolean isNew = false;
        
        // Without force, a document counts as new only in change state New or NeedInsert, and
        // otherwise its stored version is loaded for comparison. With force, every document is
        // treated as new and no old version is loaded.
        if (!force) {
            isNew = costsDocument.getChangeState().equals(ChangeState.New) || costsDocument.getChangeState().equals(ChangeState.NeedInsert);

            if (!isNew) {
                oldCostsDocument = loadOldVersion(costsDocument);
            }
        }
        else {
            isNew = true;
        }

        // Only AdditionalCosts and FreeSurchargeDiscount are handled; any other type leaves
        // costsDocument unchanged.
        if (type.equals("AdditionalCosts")) {

            String amountOrSurcharge = null;

            // The base read from the project is FeeSurcharge1 when the cost is flagged as a
            // surcharge, otherwise CustomFee.
            if (costsDocument.booleanValue("FeeSurchargeBoolean")) {
                amountOrSurcharge = "FeeSurcharge1";
            } else {
                amountOrSurcharge = "CustomFee";
            }

            // Operator precedence groups this as (an existing document with unchanged flag and
            // percent) or an empty base or a zero percent. In those cases the percent is derived
            // from the amount; otherwise the amount is derived from the percent, so a new or
            // changed non-zero percent wins over the amount.
            if (!isNew && oldCostsDocument.booleanValue("FeeSurchargeBoolean") == costsDocument.booleanValue("FeeSurchargeBoolean")
                    && oldCostsDocument.doubleValue("AdditionalCostsPercent") == costsDocument.doubleValue("AdditionalCostsPercent")
                    || !J.notNull(project.getValue(amountOrSurcharge))
                    || costsDocument.doubleValue("AdditionalCostsPercent") == 0) {
                // The percent is recomputed only when the document is new or its Amount changed,
                // and only with a non-zero base and amount, so there is no division by zero;
                // Amount 500 over a CustomFee of 10000 gives 5.0.
                if ((isNew || oldCostsDocument.doubleValue("Amount") != costsDocument.doubleValue("Amount"))
                        && J.notNull(project.getValue(amountOrSurcharge))
                        && project.doubleValue(amountOrSurcharge) != 0
                        && costsDocument.doubleValue("Amount") != 0) {
                    double feeSurcharge = project.doubleValue(amountOrSurcharge);
                    double amount = costsDocument.doubleValue("Amount");
                    double additionalCostsPercent = amount / feeSurcharge;
                    additionalCostsPercent *= 100;

                    costsDocument.setValue("AdditionalCostsPercent", additionalCostsPercent);
                }
            } else {
                // Reached when the flag or percent changed, or when a new document has a non-zero
                // percent and a filled base; a base of 20000 at 3 percent gives an Amount of 600.
                double feeSurcharge = project.doubleValue(amountOrSurcharge);
                double additionalCostsPercent = costsDocument.doubleValue("AdditionalCostsPercent");
                double amount = (feeSurcharge * (additionalCostsPercent / 100));
                costsDocument.setValue("Amount", amount);
            }
        } else if (type.equals("FreeSurchargeDiscount")) {
            // FreeSurchargeDiscount always recomputes Amount from Percent against CustomFee
            // without checking the old version; a CustomFee of 40000 at a Percent of 2.5 gives
            // 1000.
            double customFee = project.doubleValue("CustomFee");
            costsDocument.setValue("Amount", (customFee * (costsDocument.doubleValue("Percent") / 100)));

            
        }

    }

    /**
     * Returns a CollectionDocument with all the top Projects for this given
     * Project Document.
     *
     * @param project The Project Document
     * @param deep Whether to collect subprojects deeply
     * @param useAccessRights Whether access rights are applied
     * @return CollectionDocument with the topProjects
     */
    public static CollectionDocument getTopProjects(Document project, boolean deep,
            boolean useAccessRights) {
        // The start project is included when it is itself HP, since getAllProjectsOfTheType
        // classifies it too.
        return getAllProjectsOfTheType(project, "HP", deep, useAccessRights);
    }

    /**
     * Returns a CollectionDocument with all the WorkStageProjects for this given
     * Project Document.
     *
     * @param project The Project Document
     * @param deep Whether to collect subprojects deeply
     * @param useAccessRights Whether access rights are applied
     * @return CollectionDocument with the WorkStageProjects
     */
    public static CollectionDocument getWorkStages(Document project, boolean deep,
            boolean useAccessRights) {
        // getHOAIInvoices and objectGroupsCalculation pass a scope of service with deep false, so
        // they get only its direct LP subprojects.
        return getAllProjectsOfTheType(project, "LP", deep, useAccessRights);
    }

    /**
     * Returns a CollectionDocument with all the ScopeOfServices for this given
     * Project Document.
     *
     * @param project The Project Document
     * @param deep Whether to collect subprojects deeply
     * @param useAccessRights Whether access rights are applied
     * @return CollectionDocument with the ScopeOfServices
     */
    public static CollectionDocument getScopeOfServices(Document project, boolean deep,
            boolean useAccessRights) {
        return getAllProjectsOfTheType(project, "LB", deep, useAccessRights);
    }

    private static CollectionDocument getAllProjectsOfTheType(Document project, String type,
            boolean deep, boolean useAccessRights) {
        // Collects the start project and its subprojects whose getTypeOfProject code equals type;
        // a document that is not a Project yields an empty collection.
        Application application = project.getApplication();
        CollectionDocument result = new CollectionDocument(application);

        if (project.getType().equals("Project")) {
            Project projectUtil = new Project(project);
            CollectionDocument projects = projectUtil.getSubprojects(deep, useAccessRights);
            String typeOfProject = null;

            // The start project is added to the subproject collection so it is classified as well.
            projects.addDocument(project);

            for (int i = 0; i < projects.getDocumentCount(); i++) {
                Document subProject = projects.get(i);
                // Each candidate is classified separately, which may load its parent and its
                // subprojects.
                typeOfProject = getTypeOfProject(application, subProject);
                if (typeOfProject != null && typeOfProject.equals(type)) {
                    result.addDocument(subProject);
                }
            }
        }

        return result;
    }

    /**
     * Returns all the HOAIInvoice Documents in a CollectionDocument for this
     * given Project Document.
     *
     * @param application Application Instance
     * @param project Project Document
     * @return Invoices in a CollectionDocument
     */
    public static CollectionDocument getHOAIInvoices(Application application, Document project) {
        CollectionDocument result = new CollectionDocument(application);
        // Invoices are gathered from the HOAI top project down, so any project in one structure
        // yields the same set; without a top project the collection stays empty.
        Document topProject = getHOAITopProject(application, project);
        if (topProject == null) {
            return result;
        }

        // With deep false this is the top project's direct LB children, plus the top itself when
        // it is a parentless LB.
        CollectionDocument scopeOfServiceProjects = getScopeOfServices(topProject, false, false);
        for (Document scopeOfServiceProject : scopeOfServiceProjects) {
            // Only billed InvoiceHeader documents linked directly to the scope of service are
            // taken here, then those linked to each of its direct work stages.
            Query query = Query.create(false, "InvoiceHeader");
            query.add(Query.exp("Project", "=", new Value(scopeOfServiceProject.createDocumentLink())));
            query.add(Query.exp("InvoiceStatus", "=", new Value("Billed")));
            CollectionDocument queryResult = application.perform(query);

            result.add(queryResult, false, (byte) 1);

            CollectionDocument workProjects = getWorkStages(scopeOfServiceProject, false, false);
            for (Document workProject : workProjects) {
                Query query2 = Query.create(false, "InvoiceHeader");
                query2.add(Query.exp("Project", "=", new Value(workProject.createDocumentLink())));
                query2.add(Query.exp("InvoiceStatus", "=", new Value("Billed")));
                CollectionDocument queryResult2 = application.perform(query2);

                result.add(queryResult2, false, (byte) 1);
            }
        }
        return result;
    }

    /**
     * Returns the HOAITopProject Document which was found with the startDocument
     * or null.
     *
     * @param application Application Instance
     * @param project startDocument
     * @return HOAITopProject or null
     */
    public static Document getHOAITopProject(Application application, Document project) {
        // Walks up at most two ParentProject links from project, classifying each step.
        String firstType = getTypeOfProject(application, project);
        try {
            //Start with the topProject
            if (firstType != null && firstType.equals("HP")) {
                // An HP start is its own top project.
                return project;
            } else {
                //startDocument is child
                if (firstType != null && J.notNull(project.getValue("ParentProject"))) {
                    // For a typed child whose parent is HP, that parent is the top; an LB under an
                    // HP returns the HP.
                    Document firstTypeDoc = project.followLink("ParentProject", false);
                    String secontType = getTypeOfProject(application, firstTypeDoc);

                    if (secontType != null && secontType.equals("HP")) {
                        return firstTypeDoc;
                    } else {
                        // Second step up: a work stage under an LB under an HP returns the
                        // grandparent when it is HP, and any other grandparent falls through to
                        // null.
                        if (secontType != null && J.notNull(firstTypeDoc.getValue("ParentProject"))) {
                            Document secontTypeDoc = firstTypeDoc.followLink("ParentProject", false);
                            String endType = getTypeOfProject(application, secontTypeDoc);

                            if (endType != null && endType.equals("HP")) {
                                return secontTypeDoc;
                            }
                        } else {
                            //parent is a ScopeOfService without a parent of its own
                            if (secontType != null && J.isNull(firstTypeDoc.getValue("ParentProject"))
                                    && secontType.equals("LB")) {
                                // A typed parent with no parent of its own is the top only when it
                                // is an LB; a work stage under a parentless LB returns that LB.
                                return firstTypeDoc;
                            }
                        }
                    }
                } //startDocument is a ScopeOfService without parent and thus the topProject
                else if (firstType != null && J.isNull(project.getValue("ParentProject"))
                        && firstType.equals("LB")) {
                    // A parentless LB start is its own top project, since no HP sits above it.
                    return project;
                } else {
                    return null;
                }
            }
        } catch (DataNotFoundException e) {
            application.log(e);
            return null;
        } catch (AccessException e) {
            application.log(e);
            return null;
        }
        // Reached when none of the upward checks matched, for example when the grandparent is not
        // HP.
        return null;
    }
    
    /**
     * Load a old version of a document from datastore.
     * @param current Document to load
     * @return The loaded document. null, if the document could not be reloaded.
     */
    public static Document loadOldVersion(Document current) {
        
        // The reload runs on a second Document object built from current rather than on current
        // itself, so callers can compare current's values with the reloaded ones.
        Document old = new Document(current, true, false);
        old.setNotifyOn(false);

        try {
            old.reload();

            return old;

        } catch (DatastoreException ex) {
            // On a datastore failure the error is logged and null is returned;
            // calculateFreeSurchargesDiscount then makes no change to an existing document.
            current.getApplication().log(ex);

            return null;
        }
    }

    /**
     * Calculates the objectgroup factor, the budget of all the projects and the
     * budget of the object group.
     *
     * @param application Application Instance
     * @param objectGroup Document which contain all the ScopeOfService objects
     */
    public static void objectGroupsCalculation(Application application, Document objectGroup) {
        // Reads the object group's linked scopes of service; an empty or missing list ends the
        // method before anything is loaded.
        ValueList objectGroupProjects = objectGroup.collectionValue("ObjectGroupProjects");
        ValueList topFeeCosts = new ValueList();
        ValueList factors = new ValueList();
        double topFeeCostsSum = 0.0;
        double objectGroupAmount = 0.0;

        try {
            if (objectGroupProjects == null || objectGroupProjects.size() == 0) {
                return;
            }

            CollectionDocument workStages = new CollectionDocument(application);
            CollectionDocument scopeOfServices = new CollectionDocument(application);

            for (Value objectGroupProjectValue : objectGroupProjects) {
                // Each link is loaded as a scope of service, and its direct work stages are merged
                // into one flat collection, so every work stage of every scope later gets the same
                // amount.
                Document scopeOfService = application.load(objectGroupProjectValue.documentLinkValue());

                scopeOfServices.addDocument(scopeOfService, (byte) 1);

                workStages.add(HOAIUtils.getWorkStages(scopeOfService, false, false),
                        false, (byte) 1);
            }

            // Calculate the TopFeeCost for each ScopeOfService
            for (Document scopeOfServiceDoc : scopeOfServices) {
                // getTopFeeCost may return 0.0, which adds nothing to the sum.
                double topFeeCost = HOAIUtils.getTopFeeCost(application, scopeOfServiceDoc);
                topFeeCosts.add(topFeeCost);
                topFeeCostsSum += topFeeCost;
            }

            // Calculate the factors out of the topFeeCosts
            for (Value topFeeCostValue : topFeeCosts) {
                double topFeeCost = topFeeCostValue.doubleValue();
                // Each factor is that scope's share of the summed top fees, or 0 when either value
                // is zero, which also avoids dividing by a zero sum.
                if (topFeeCost != 0.0 && topFeeCostsSum != 0.0) {
                    factors.add(topFeeCost / topFeeCostsSum);
                } else {
                    factors.add(0);
                }
            }

            // calculate the objectGroupAmount
            for (int i = 0; i < topFeeCosts.size(); i++) {
                // The amount is the factor-weighted sum, that is the sum of squares divided by the
                // plain sum; top fees of 30000 and 10000 give factors 0.75 and 0.25 and an amount
                // of 22500 + 2500 = 25000.
                objectGroupAmount += topFeeCosts.get(i).doubleValue() * factors.get(i).doubleValue();
            }

            //calculate all ScopeOfServices and the WorkStageProjects of each ScopeOfService
            Document scopeOfService = scopeOfServices.getDocument(0);

            // The first scope supplies the datastore whose events are paused, and it is also the
            // start point for hoaiCalculations at the end.
            Datastore projectDatastore = scopeOfService.getDatastore();
            // Events are stopped around the bulk saves and restarted in finally, so they resume
            // even if an exception escapes the loops.
            StopEvents events = projectDatastore.stopEvents();

            try {
                //transfer the budget the all ScopeOfServices
                for (Document scopeOfServiceDoc : scopeOfServices) {
                    // Every scope gets the same ObjectGroupAmount and the object-group calculation
                    // logic; a failed save is logged and the loop goes on.
                    scopeOfServiceDoc.setValue("ObjectGroupAmount", objectGroupAmount);
                    scopeOfServiceDoc.setValue("HOAICalculationLogic", "Object group");

                    try {
                        scopeOfServiceDoc.save(true, false);
                    } catch (ApplicationException e) {
                        application.log(e);
                    }
                }

                //transfer the budget the all WorkStageProjects
                for (Document workStage : workStages) {
                    // Category4 is the work stage's percentage share; 15 percent of 25000 gives a
                    // FeeBudget of 3750, and a zero share gives 0.
                    double percent = workStage.doubleValue("Category4");
                    double budget = 0.0;
                    if (percent != 0.0) {
                        budget = objectGroupAmount * (percent / 100);
                    } else {
                        budget = 0.0;
                    }

                    // BillableCosts receives the full object-group amount, not the work stage's
                    // share.
                    workStage.setValue("BillableCosts", objectGroupAmount);
                    workStage.setValue("FeeBudget", budget);

                    try {
                        workStage.save(true, false);
                    } catch (ApplicationException e) {
                        application.log(e);
                    }
                }

            } finally {
                events.restart();
            }

            // The follow-up calculation runs once, on the first scope, after events have been
            // restarted.
            HOAIProjectUtils.hoaiCalculations(scopeOfService);
        } catch (DatastoreException e) {
            application.log(e);
        }
    }

    /**
     * Returns the given figure of the HOAI top project, or, if a time range is
     * given, the overlap-weighted figures of its HOAI subprojects divided by
     * the number of periods.
     */
    public static double projectFigures(Application application,
            Document project, TimeInterval period, String field, DateTime start, DateTime end){
        double value = 0.0;
        
        try {
            // Without an HOAI top project the result is 0.0.
            Document top = getHOAITopProject(application, project);
            if (top != null) {
                if (start == null || end == null) {
                    // With an open range the figure is read straight from the top project, neither
                    // weighted nor divided.
                    value = top.doubleValue(field);
                }
                else {
                    ValueList subProject = top.collectionValue("Subprojects");
                    // period must be non-null here, because its text selects the period constant
                    // and factor used to split start to end into intervals.
                    int periodConstant = CapacityChart.periodString2Constant(period.toString());
                    int periodFactor = CapacityChart.periodString2Factor(period.toString());
                    Vector<TimePeriod> periods = ProjectileImpl.createPeriodIntervals(start, end, 
                        periodConstant, periodFactor);
                    int periodsSize = periods.size();
                    Document subProjectDoc;
                    
                    // Only the top project's direct Subprojects are visited, and only those
                    // classified as HOAI projects count.
                    for (Value subProjectValue : subProject) {
                        subProjectDoc = application.load(subProjectValue.documentLinkValue());
                        if (isHOAIProject(application, subProjectDoc)) {
                            DateTime projectBegin = subProjectDoc.dateValue("ProjectBeginDatePlanning");
                            DateTime projectEnd = subProjectDoc.dateValue("ProjectEndDatePlanning");
                            // Each subproject's figure is scaled by the overlap of its planned
                            // begin and end with the requested range, as computed by
                            // Turnover.calculateOverlapPart.
                            double weighting = 
                                Turnover.calculateOverlapPart(start, end, projectBegin, projectEnd);

                            value += calculateWeighting(subProjectDoc, field, weighting);
                        }
                    }
                    
                    // The weighted sum is averaged over the number of periods: figures of 12000
                    // and 6000 with weightings 1.0 and 0.5 over 3 periods give (12000 + 3000) / 3
                    // = 5000. An empty period list means dividing a double by zero, which yields
                    // NaN or infinity, not an exception.
                    value /= periodsSize;
                }
            }
        } catch (DataNotFoundException e) {
            // A failed load is logged, and the sum built so far is returned without the division
            // by periods.
            application.log(e);
        }    

        return value;
    }
    
    /**
     * This method calculate the additionalCosts of the given Document.
     * 
     * @param additionalCosts Document, that should be finished
     * @param project ScopeOfService
     * @param type FreeSurchargeDiscount or RefurbishmentModernization
     */
    public static void calculateFreeSurchargesDiscount(Document additionalCosts, Document project, String type) {
        
        // The base is always the project's CustomFee; unlike calculateCostsFields there is no
        // surcharge switch and no force flag.
        String amountOrSurcharge = "CustomFee";
        Document oldAdditionalCosts = null;
        boolean isNew = additionalCosts.getChangeState().equals(ChangeState.New) || additionalCosts.getChangeState().equals(ChangeState.NeedInsert);
        
        if (!isNew) {
            // If the stored version cannot be loaded it stays null, neither change test below can
            // match, and an existing document is left as it is.
            oldAdditionalCosts = loadOldVersion(additionalCosts);
        }
        
        // Existing documents with neither field changed keep their values, while new documents
        // with neither field filled get both set to 0.
        if (type.equals("FreeSurchargeDiscount")) {
            //Take the percentage amount
            if (isNew && J.notNull(additionalCosts.getValue("Percent"))
                    && additionalCosts.doubleValue("Percent") != 0 || oldAdditionalCosts != null
                    && oldAdditionalCosts.doubleValue("Percent") != additionalCosts.doubleValue("Percent")) {
                // Percent takes precedence when it is filled on a new document or differs from the
                // stored value; a CustomFee of 50000 at 4 percent gives an Amount of 2000, and a
                // cleared percent sets Amount to 0.
                if (J.notNull(additionalCosts.getValue("Percent"))
                        && additionalCosts.doubleValue("Percent") != 0) {
                    double feeSurcharge = project.doubleValue(amountOrSurcharge);
                    double additionalCostsPercent = additionalCosts.doubleValue("Percent");
                    double amount = (feeSurcharge * (additionalCostsPercent / 100));
                    additionalCosts.setValue("Amount", amount);
                } else {
                    additionalCosts.setValue("Amount", 0.0);
                }
                //take the cash value
            } else if (isNew && J.notNull(additionalCosts.getValue("Amount"))
                    && additionalCosts.doubleValue("Amount") != 0 || oldAdditionalCosts != null
                    && oldAdditionalCosts.doubleValue("Amount") != additionalCosts.doubleValue("Amount")) {

                // Otherwise a new non-zero amount or a changed amount sets Percent, and a zero
                // amount or zero CustomFee gives 0 instead of dividing; an Amount of 2500 over
                // 50000 gives 5.0.
                if (J.notNull(additionalCosts.getValue("Amount"))
                        && additionalCosts.doubleValue("Amount") != 0
                        && project.doubleValue(amountOrSurcharge) != 0) {
                    double feeSurcharge = project.doubleValue(amountOrSurcharge);
                    double amount = additionalCosts.doubleValue("Amount");
                    double additionalCostsPercent = amount / feeSurcharge;
                    additionalCostsPercent *= 100;

                    additionalCosts.setValue("Percent", additionalCostsPercent);
                } else {
                    additionalCosts.setValue("Percent", 0.0);
                }
            } else if (isNew) {
                //set both values to 0
                additionalCosts.setValue("Amount", 0.0);
                additionalCosts.setValue("Percent", 0.0);
            }
        } else if (type.equals("RefurbishmentModernization")) {
            // Percent2 is the old building's share of the total; values of 300 and 700 give 30.0.
            // Both values zero give 0/0, which is NaN in double arithmetic.
            if (J.notNull(additionalCosts.getValue("OldBuilding"))
                    && J.notNull(additionalCosts.getValue("NewBuilding"))) {
                double oldBuilding = additionalCosts.doubleValue("OldBuilding");
                double newBuilding = additionalCosts.doubleValue("NewBuilding");
                double result = oldBuilding / (oldBuilding + newBuilding);
                
                additionalCosts.setValue("Percent2", result * 100.0);
            }
            
        }
    }
    
    /***
     * Calulate the weighting of a generalized project figure.
     * @param projectForCalc HOAI project that is in for the target period
     * @param field Name of the figure that should weighted
     * @param weighting Weighting
     * @return The weightend value of the given fildname
     */
    private static double calculateWeighting(final Document projectForCalc,
                                        final String field, final double weighting) {

        // The zero test returns 0.0 even when the weighting is NaN or infinite, where a plain
        // product would not be 0.
        double weightingValue = projectForCalc.doubleValue(field);
        
        if (weightingValue != 0.0) {
            return weightingValue * weighting;
        }
        else {
            return 0.0;
        }
    }
}
