/*
 * Copies surcharge and discount documents of three types from an "LB" project to its sub-projects,
 * creating children linked back through "Mother" or overwriting existing ones. The constructor
 * gates on the project type, then queries documents of the source's own type whose Mother is the
 * source, and that result picks create or overwrite mode. createOrOverwriteDocumentsWithDialog
 * maps the source type to a sub-project collection field name. The document type to create is
 * derived back from that field name by dropping its last character.
 * createOrOverwriteSurchargesDiscount copies a type-specific set of fields and, for work-stage
 * sub-projects, runs a calculation before saving with events stopped.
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
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.project.Project;

public class TransferredSurchargesDiscounts {
    
    /**
     * Set once in the constructor and shared by all helpers for loading, creating, querying and
     * logging.
     */
    private Application application;
    
    public TransferredSurchargesDiscounts(Application application, Document surchargesDiscount) {
        
        this.application = application;
        
        // Without a Mother field or a non-null Project value the constructor returns having done
        // nothing.
        if (surchargesDiscount != null && surchargesDiscount.hasValue("Mother")
            && surchargesDiscount.hasValue("Project")
            && J.notNull(surchargesDiscount.getValue("Project"))) {
            
            try {
                
                Document project = application.load(surchargesDiscount.documentLinkValue("Project"));
                
                if (project == null) {
                    // A project that loads as null stops the transfer.
                    return;
                }

                // Nur bei LB-Projekten wird uebertragen
                if ("LB".equals(HOAIUtils.getTypeOfProject(application, project)) == false) {
                    // Any other project type, including null, ends the transfer here.
                    return;
                }
                
            } catch (DataNotFoundException e) {
                // The exception is only logged, and control still reaches the child query below.
                application.log(e);
            }
            
            Query surchargesDiscountQ = new Query();
            // The query uses the source's own type, so only children of the same kind decide the
            // mode.
            surchargesDiscountQ.setDocumentType(surchargesDiscount.getType());
            surchargesDiscountQ.setAccessControl(false);
    
            surchargesDiscountQ.add(Query.exp("Mother", "=",
                new Value(surchargesDiscount.createDocumentLink())));
    
            CollectionDocument childDoc = application.perform(surchargesDiscountQ);
            // No matching child selects create mode; one or more selects overwrite mode for all
            // sub-projects.
            if (childDoc.getDocumentCount() == 0) {
                
                createOrOverwriteDocumentsWithDialog(surchargesDiscount, "create");
            }
            else {
                
                createOrOverwriteDocumentsWithDialog(surchargesDiscount, "overwrite");
            }
        }
    }
    
    /**
     * An option other than "create" or "overwrite" returns without work. Otherwise the project and
     * its sub-projects are loaded and the transfer runs only when at least one sub-project exists.
     */
    private void createOrOverwriteDocumentsWithDialog(Document surchargesDiscount, String option) {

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
            // The Project value was verified non-null by the constructor before this call.
            Document project = application.load(surchargesDiscount.getValue("Project").documentLinkValue());
            CollectionDocument subProjects = getSubProjects(project);
            
            if (subProjects != null && subProjects.getDocumentCount() > 0) {
                
                // Each source type maps to its plural collection field, e.g.
                // "SurchargeDiscountType" to "SurchargeDiscountTypes". A source of another type
                // writes no children but still triggers the fee calculation below.
                if (surchargesDiscount.getType().equals("RefurbishmentModernization")) {
                    createOrOverwriteDocuments(subProjects, surchargesDiscount, "RefurbishmentModernizations", create);
                }
                else if (surchargesDiscount.getType().equals("SurchargeDiscountType")) {
                    createOrOverwriteDocuments(subProjects, surchargesDiscount, "SurchargeDiscountTypes", create);
                }
                else if (surchargesDiscount.getType().equals("FreeSurchargeDiscount")) {
                    createOrOverwriteDocuments(subProjects, surchargesDiscount, "FreeSurchargeDiscounts", create);
                }
                
                // Runs after every child is saved, so the parent's calculation uses the
                // transferred values.
                FeeCalculation.hoaiCalculations(project);
            }
        } catch (DatastoreException e) {
            // Children already saved remain when a DatastoreException is logged here.
            application.log(e);
        }
    }
    
    // Das Objekt wird auf alle Teilobjekte uebertragen
    private void createOrOverwriteDocuments(CollectionDocument subProjects, Document surchargesDiscount,
        String type, boolean create) {

        try {

            if (subProjects != null && subProjects.getDocumentCount() > 0) {

                // This link is compared with each child's Mother in overwrite mode and stored as
                // Mother in create mode.
                DocumentLink surchargesDiscountsLink = surchargesDiscount.createDocumentLink();

                // Every sub-project is visited here; those with no project type are skipped inside
                // createOrOverwriteSurchargesDiscount.
                for (Document subProject : subProjects) {
                    
                    // Overwrite mode only updates children in the collection whose Mother equals
                    // the source; a sub-project without one receives nothing.
                    if (create == false) {
                        ValueList subSurchargesDiscountsFieldList = subProject.collectionValue(type);
                                
                        // Wenn SurchargeDiscount bereits in Subproject
                        // enthalten ist, soll es ueberschrieben werden
                        for (Value subSurchargesDiscountsValue : subSurchargesDiscountsFieldList) {
                            
                            Document subSurchargesDiscountsDoc =
                                application.load(subSurchargesDiscountsValue.documentLinkValue());

                            // notNull guards documentLinkValue against a child whose Mother is
                            // empty.
                            if (J.notNull(subSurchargesDiscountsDoc.getValue("Mother"))
                                && surchargesDiscountsLink.equals(subSurchargesDiscountsDoc.getValue("Mother")
                                .documentLinkValue())) {
                                    createOrOverwriteSurchargesDiscount(subProject, surchargesDiscountsLink, type, subSurchargesDiscountsDoc);

                            }
                        }
                    }
                    else {
                    // Create mode adds a new child to each sub-project regardless of what its
                    // collection already holds.
                    createOrOverwriteSurchargesDiscount(subProject, surchargesDiscountsLink, type, null);                            

                    }
                }
                    
                // Runs once after the loop, on the first sub-project of the collection.
                FeeCalculation.hoaiCalculations(subProjects.get(0));
            }
        } catch (DataNotFoundException e) {
            // A DataNotFoundException stops the remaining sub-projects, while earlier saves
            // persist.
            application.log(e);
        }
    }
    
    /**
     * The type argument is the collection field name; a null existing child means create,
     * otherwise overwrite. Sub-projects without a project type are skipped.
     */
    private void createOrOverwriteSurchargesDiscount(Document subProject, DocumentLink surchargesDiscountsLink,
        String type, Document subSurchargesDiscountsDoc) {
        
        if (HOAIUtils.getTypeOfProject(application, subProject) == null) {
            return;
        }
        
        // Dokumenttyp ist der Feldname ohne das abschliessende Plural-"s"
        String typeDoc = type.substring(0, type.length() - 1);
        
        try {

            // Example: "FreeSurchargeDiscounts" gives typeDoc "FreeSurchargeDiscount". A null
            // template for that name skips the sub-project.
            DocumentTemplate temp = application.getTemplate(typeDoc);
            
            // The source is reloaded through its link so the copied values come from the
            // datastore.
            Document surchargesDiscountsDoc = application.load(surchargesDiscountsLink);
    
            if (surchargesDiscountsDoc != null && typeDoc != null && temp != null) {
                // Wenn SurchargeDiscountDoc noch nicht vorhanden ist, wird
                // es erzeugt
                Document oldOrNewSurchargesDiscount = null;

                // create
                if (subSurchargesDiscountsDoc == null) {
                    oldOrNewSurchargesDiscount = application.createDocument(typeDoc);
                    oldOrNewSurchargesDiscount.setValue("Project", subProject.createDocumentLink());
                    oldOrNewSurchargesDiscount.setValue("Mother", surchargesDiscountsLink);
                }
                // overwrite
                else {
                    oldOrNewSurchargesDiscount = subSurchargesDiscountsDoc;
                }
                
                if (oldOrNewSurchargesDiscount != null) {
                    
                    // For this type all five fields are copied unconditionally, nulls included.
                    if (typeDoc.equals("RefurbishmentModernization")) {
                        oldOrNewSurchargesDiscount.setValue("Description", surchargesDiscountsDoc.getValue("Description"));
                        oldOrNewSurchargesDiscount.setValue("Percent", surchargesDiscountsDoc.getValue("Percent"));
                        oldOrNewSurchargesDiscount.setValue("Percent2", surchargesDiscountsDoc.getValue("Percent2"));
                        oldOrNewSurchargesDiscount.setValue("OldBuilding", surchargesDiscountsDoc.getValue("OldBuilding"));
                        oldOrNewSurchargesDiscount.setValue("NewBuilding", surchargesDiscountsDoc.getValue("NewBuilding"));
                    }
                    else if (typeDoc.equals("SurchargeDiscountType")) {
                        // This type copies description, building count, planning flag and percent
                        // fields, and gets no calculation later.
                        oldOrNewSurchargesDiscount.setValue("Description", surchargesDiscountsDoc.getValue("Description"));
                        oldOrNewSurchargesDiscount.setValue("NumberOfBuildings", surchargesDiscountsDoc.getValue("NumberOfBuildings"));
                        oldOrNewSurchargesDiscount.setValue("BuildingInPlanning", surchargesDiscountsDoc.getValue("BuildingInPlanning"));
                        oldOrNewSurchargesDiscount.setValue("Percent", surchargesDiscountsDoc.getValue("Percent"));
                        oldOrNewSurchargesDiscount.setValue("Percent2", surchargesDiscountsDoc.getValue("Percent2"));
                        oldOrNewSurchargesDiscount.setValue("Percent3", surchargesDiscountsDoc.getValue("Percent3"));
                        oldOrNewSurchargesDiscount.setValue("Percent3", surchargesDiscountsDoc.getValue("Percent3"));
                    }
                    else if (typeDoc.equals("FreeSurchargeDiscount")) {
                        oldOrNewSurchargesDiscount.setValue("Description", surchargesDiscountsDoc.getValue("Description"));
                        
                        // Amount and percent are copied only when set, so in overwrite mode a
                        // cleared source value keeps the child's old value.
                        if (J.notNull(surchargesDiscountsDoc.getValue("Amount"))) {
                            oldOrNewSurchargesDiscount.setValue("Amount", surchargesDiscountsDoc.getValue("Amount"));
                        }
                        if (J.notNull(surchargesDiscountsDoc.getValue("Percent"))) {
                            oldOrNewSurchargesDiscount.setValue("Percent", surchargesDiscountsDoc.getValue("Percent"));
                        }
                    }
                    
                    Datastore oldOrNewSurchargesDiscountDatastore = oldOrNewSurchargesDiscount.getDatastore();
                    // Events on the child's datastore stay stopped through calculation and save;
                    // finally restarts them even after an ApplicationException.
                    StopEvents events = oldOrNewSurchargesDiscountDatastore.stopEvents();
                    
                    try {

                        // Only work-stage sub-projects are recalculated. FreeSurchargeDiscount
                        // passes the sub-project, RefurbishmentModernization passes null, and
                        // SurchargeDiscountType gets no call.
                        if (HOAIUtils.isWorkStageProject(application, subProject)) {
                            // Berechnung der Felder

                            if (typeDoc.equals("FreeSurchargeDiscount")) {
                                HOAIUtils.calculateFreeSurchargesDiscount(oldOrNewSurchargesDiscount, subProject, "FreeSurchargeDiscount");
                            }
                            else if (typeDoc.equals("RefurbishmentModernization")) {
                                HOAIUtils.calculateFreeSurchargesDiscount(oldOrNewSurchargesDiscount, null, "RefurbishmentModernization");
                            }
                        }
                        
                        // The save follows the calculation so the computed fields are stored with
                        // the copied ones.
                        oldOrNewSurchargesDiscount.save(true, false);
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
            // Failures while loading or creating are logged, and the sub-project is left
            // unchanged.
            application.log(e);
        }
    }
    
    /**
     * Delegates to the Project helper; the caller checks the result for null and empty.
     */
    private CollectionDocument getSubProjects(Document project) {
        
        Project projectUtil = new Project(project);
        return projectUtil.getSubprojects(true, false);
    }
}
