/*
 * Copies an "AdditionalCosts" document from a project down to its sub-projects, either by creating
 * child documents that point back through a "Mother" link or by overwriting children that already
 * do. The constructor does all the work: it checks that the source has Mother and Project values
 * and that the project passes HOAIUtils.isScopeOfServiceProject. It then queries for documents
 * whose Mother is the source, and that result picks create or overwrite mode.
 * createOrOverwriteDocumentsWithDialog loads the sub-projects and createOrOverwriteDocuments walks
 * them. createOrOverwriteAdditionalCosts copies field values into each child and saves it with
 * events stopped, and fee calculations are rerun afterwards.
 */
package de.norvovex.modules.hoai;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ApplicationException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.StopEvents;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;

import de.norvovex.project.Project;

public class TransferredAdditionalCosts {
    
    /**
     * Set once in the constructor and used by every helper for loading, creating, querying and
     * logging.
     */
    private Application application;
    
    public TransferredAdditionalCosts(Application application, Document additionalCosts) {
        
        this.application = application;
        
        // The Mother field must exist and Project must hold a non-null value; otherwise the
        // constructor does nothing at all.
        if (additionalCosts != null && additionalCosts.hasValue("Mother")
            && additionalCosts.hasValue("Project")
            && J.notNull(additionalCosts.getValue("Project"))) {
            
            try {
                
                Document project = application.load(additionalCosts.documentLinkValue("Project"));
                
                // A project that loads as null ends the constructor with nothing transferred.
                if (project == null) {
                    return;
                }

                // Nur bei Leistungsumfang-Projekten wird uebertragen
                if (HOAIUtils.isScopeOfServiceProject(application, project) == false) {
                    return;
                }
                
            } catch (DataNotFoundException e) {
                // On DataNotFoundException the exception is only logged, and execution continues
                // to the child query below.
                application.log(e);
            }
            
            Query surchargesDiscountQ = new Query();
            surchargesDiscountQ.setDocumentType("AdditionalCosts");
            surchargesDiscountQ.setAccessControl(false);

            surchargesDiscountQ.add(Query.exp("Mother", "=",
                new Value(additionalCosts.createDocumentLink())));

            CollectionDocument childDoc = application.perform(surchargesDiscountQ);
            // Any existing child selects overwrite mode for every sub-project. Example: the first
            // transfer finds 0 children and creates one per HOAI sub-project, and a later call
            // finds those and overwrites them.
            if (childDoc.getDocumentCount() == 0) {
                
                createOrOverwriteDocumentsWithDialog(additionalCosts, "create");
            }
            else {
                
                createOrOverwriteDocumentsWithDialog(additionalCosts, "overwrite");
            }
        }
    }
    
    /**
     * The option string becomes the create flag, and any other value returns without work. The
     * parent's fee calculation runs only when at least one sub-project was found.
     */
    private void createOrOverwriteDocumentsWithDialog(Document additionalCosts, String option) {

        boolean create = false;
        
        if (option.equals("create")) {
            create = true;
        }
        else if (option.equals("overwrite")) {
            create = false;
        }
        else {
            return;
        }
            
        try {
            // The Project value is present here because the constructor checked it before calling.
            Document project = application.load(additionalCosts.getValue("Project").documentLinkValue());
            CollectionDocument subProjects = getSubProjects(project);
            
            if (subProjects != null && subProjects.getDocumentCount() > 0) {
                createOrOverwriteDocuments(subProjects, additionalCosts, "AdditionalCosts", create);
                
                // Runs after all children are written, so the parent's calculation sees their
                // updated values.
                FeeCalculation.hoaiCalculations(project);
            }
        } catch (DatastoreException e) {
            // Children saved before the exception stay saved; the error is only logged.
            application.log(e);
        }
    }
    
    // Das Objekt wird auf alle Teilobjekte uebertragen
    private void createOrOverwriteDocuments(CollectionDocument subProjects, Document additionalCosts,
        String type, boolean create) {

        try {
            
            if (subProjects != null && subProjects.getDocumentCount() > 0) {

                // This link is compared against each child's Mother in overwrite mode and stored
                // as Mother in create mode.
                DocumentLink additionalCostsLink = additionalCosts.createDocumentLink();

                for (Document subProject : subProjects) {
                    
                    // Nur in HOAI-Projekte wird geschrieben
                    if (HOAIUtils.isHOAIProject(application, subProject)) {

                        // Overwrite mode touches only children in the sub-project's collection
                        // whose Mother equals the source, so a sub-project without such a child
                        // gets nothing new.
                        if (create == false) {
                            ValueList subAdditionalCostsList = subProject.collectionValue(type);
                           
                            // Wenn AdditionalCosts bereits in
                            // Subproject enthalten ist, soll es ueberschrieben
                            // werden
                            for (Value subAdditionalCostsValue : subAdditionalCostsList) {
                                
                                Document subAdditionalCostsDoc =
                                    application.load(subAdditionalCostsValue.documentLinkValue());
                                
                                // The notNull check keeps documentLinkValue from being called on a
                                // child that has no Mother.
                                if (J.notNull(subAdditionalCostsDoc.getValue("Mother"))
                                    && additionalCostsLink.equals(subAdditionalCostsDoc.getValue("Mother")
                                    .documentLinkValue())) {
                                        createOrOverwriteAdditionalCosts(subProject, additionalCostsLink, subAdditionalCostsDoc);
                                    
                                }
                            }
                        }
                        else {
                            // Create mode adds a new child to each HOAI sub-project without
                            // looking at existing entries.
                            createOrOverwriteAdditionalCosts(subProject, additionalCostsLink, null);
                        }
                    }
                    
                    // This call sits inside the loop, so with three sub-projects the first one is
                    // recalculated three times, including passes for non-HOAI sub-projects.
                    FeeCalculation.hoaiCalculations(subProjects.get(0));
                }
            }
        } catch (DataNotFoundException e) {
            // A DataNotFoundException ends the loop for the remaining sub-projects, and children
            // saved earlier remain.
            application.log(e);
        }
    }
    
    /**
     * A null existing child means create, otherwise overwrite. Sub-projects for which
     * getTypeOfProject returns null are skipped entirely.
     */
    private void createOrOverwriteAdditionalCosts(Document subProject, DocumentLink additionalCostsLink,
        Document subSurchargesDiscountsDoc) {
        
        if (HOAIUtils.getTypeOfProject(application, subProject) == null) {
            return;
        }
        
        try {
            // The source is reloaded from its link, so the values copied are those the datastore
            // holds.
            Document additionalCostsDoc = application.load(additionalCostsLink);
            
            if (additionalCostsDoc != null) {
                // Wenn AdditionalCosts-Doc noch nicht vorhanden ist, wird es
                // erzeugt
                Document oldOrNewadditionalCosts = null;

                // create
                if (subSurchargesDiscountsDoc == null) {
                    oldOrNewadditionalCosts = application.createDocument("AdditionalCosts");
                    oldOrNewadditionalCosts.setValue("Project", subProject.createDocumentLink());
                    oldOrNewadditionalCosts.setValue("Mother", additionalCostsLink);
                }
                // overwrite
                else {
                    oldOrNewadditionalCosts = subSurchargesDiscountsDoc;
                }
                
                if (oldOrNewadditionalCosts != null) {
                    // The type and the boolean are copied even when null, so a child always
                    // mirrors them.
                    oldOrNewadditionalCosts.setValue("AdditionalCostsTyp", additionalCostsDoc.getValue("AdditionalCostsTyp"));
                    oldOrNewadditionalCosts.setValue("FeeSurchargeBoolean", additionalCostsDoc.getValue("FeeSurchargeBoolean"));

                    // Amount and percent are copied only when non-null, so in overwrite mode a
                    // cleared source value leaves the child's old value in place.
                    if (J.notNull(additionalCostsDoc.getValue("Amount"))) {
                        oldOrNewadditionalCosts.setValue("Amount", additionalCostsDoc.getValue("Amount"));
                    }
                    if (J.notNull(additionalCostsDoc.getValue("AdditionalCostsPercent"))) {
                        oldOrNewadditionalCosts.setValue("AdditionalCostsPercent", additionalCostsDoc.getValue("AdditionalCostsPercent"));
                    }
                    
                    Datastore oldOrNewadditionalCostsDatastore = oldOrNewadditionalCosts.getDatastore();
                    // Events on the child's datastore stay stopped during calculation and save,
                    // and the finally block restarts them even when an ApplicationException is
                    // thrown.
                    StopEvents events = oldOrNewadditionalCostsDatastore.stopEvents();
                    
                    try {

                        // Cost fields are computed only for work-stage sub-projects, and always
                        // before the save so the stored values include them.
                        if (HOAIUtils.isWorkStageProject(application, subProject)) {
                            HOAIUtils.calculateCostsFields(oldOrNewadditionalCosts, subProject, "AdditionalCosts");
                        }
                        
                        oldOrNewadditionalCosts.save(true, false);
                    }
                    catch (ApplicationException e) {
                        application.log(e);
                    }
                    finally {
                        events.restart();
                    }
                }
            }
        } catch (DatastoreException e) {
            application.log(e);
        }
    }
    
    /**
     * Delegates to the Project helper; the result may be null, which the caller checks.
     */
    private CollectionDocument getSubProjects(Document project) {
        
        Project projectUtil = new Project(project);
        return projectUtil.getSubprojects(true, false);
    }
}
