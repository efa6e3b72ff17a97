/*
 * Adds each selected entry of a selection view to the offer shown in the view stored under the
 * application data key "CurrentOffer", one offer line per entry. For every selected link it loads
 * the document and builds an OfferLine whose kind follows the action command. It then copies the
 * source's additional text fields and checks the existing offer lines for the same Source. If no
 * existing line has that Source, it saves the new line. Project surcharges are added and the view
 * is closed only if no duplicate turned up; otherwise all duplicate messages are shown together in
 * one dialog.
 */
package de.norvovex.views;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewDialog;
import com.cyteto.v20.util.CollectionUtils;

import de.norvovex.modules.profitFields.ProjectProfitFields;
import de.norvovex.pmkernel.cache.ComputationCache;
import de.norvovex.project.OfferHeader;
import de.norvovex.project.OfferLine;
import de.norvovex.project.Project;
import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Die ausgewählten Einträge werden als Offerline in das Angebot aufgenommen.
 * Bei Ressourcen wird die geschätzte Zeit der Tätigkeiten des Projekts je
 * Ressource aufsummiert.
 */
public class ActionListener_AddOffer implements ExtendedActionListener {

    @Override
    public void actionPerformed(ActionEvent actionEvent) throws Exception {

        View view = (View) actionEvent.getSource();
        Application application = view.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        ComputationCache recalculateCache = projectile.getComputationCache();
        // The offer view must already be stored under "CurrentOffer", and its document is the
        // target for every new line.
        View original = (View) application.getData("CurrentOffer");
        Document offer = original.getDocument();
        Document selectDocument = view.getDocument();
        // Entries holds document links, and only the rows marked selected are turned into offer
        // lines.
        ValueList selected = selectDocument.collectionValue("Entries");
        ValueList offerLines = offer.collectionValue("OfferLines");

        // errorMsg gets one caption per duplicate source, and error becomes true on the first one,
        // which decides between closing and the dialog at the end.
        List errorMsg = new ArrayList();
        boolean error = false;

        for (int i = 0; i < selected.size(); i++) {
            if (selected.isSelected(i)) {
                DocumentLink link = selected.get(i).documentLinkValue();
                Document document = null;
                OfferLine line;
                // Links the user may not access or whose document no longer exists are logged and
                // skipped, so one bad entry does not stop the others.
                try {
                    document = application.getDocument(link);
                    line = null;
                } catch (AccessException ex) {
                    application.log(ex);
                    continue;
                } catch (DataNotFoundException ex) {
                    application.log(ex);
                    continue;
                }
                try {
                    // The action command picks the byte code passed to OfferLine. Only IncludeJobs
                    // passes the computation cache; the other kinds pass null.
                    if (actionEvent.getActionCommand().equals("IncludeJobs")) {
                        line = new OfferLine(offer, document, (byte) 0, recalculateCache);
                    } else if (actionEvent.getActionCommand().equals("IncludeBudgets")) {
                        line = new OfferLine(offer, document, (byte) 1, null);
                    } else if (actionEvent.getActionCommand().equals("IncludeItems")) {
                        line = new OfferLine(offer, document, (byte) 2, null);
                    } else if (actionEvent.getActionCommand().equals("IncludeContracts")) {
                        line = new OfferLine(offer, document, (byte) 6, null);
                    } else if (actionEvent.getActionCommand().equals("IncludeResourceUsages")) {
                        line = new OfferLine(offer, document, (byte) 3, null);
                    } else if (actionEvent.getActionCommand().equals("IncludeTickets")) {
                        line = new OfferLine(offer, document, (byte) 5, null);
                    } else if (actionEvent.getActionCommand().equals("IncludeHOAIProjects")) {
                        line = new OfferLine(offer, document, (byte) 7, null);
                    } else if (actionEvent.getActionCommand().equals("IncludeProjects")) {
                        line = new OfferLine(offer, document, (byte) 8, null);
                    } else if (actionEvent.getActionCommand().equals("IncludeResources")) {
                        // Maps each resource link to the summed EstimatedTime of the offer
                        // project's jobs that use it. For example, two jobs of 4.0 and 2.5 on the
                        // same resource give 6.5.
                        Map resourceMap = new HashMap();
                        OfferHeader offUtil = new OfferHeader(offer);
                        Document project = offUtil.getProjectDocument();
                        // Without a project document the map stays empty and the line is built
                        // from that empty map.
                        if (project != null) {
                            Project projectUtil = new Project(project);
                            CollectionDocument jobs = projectUtil.getJobs(true, true);
                            for (int j = 0; j < jobs.getDocumentCount(); j++) {
                                Document job = jobs.getDocument(j);
                                // Jobs with no ResourceItem field, or with a null one, add nothing
                                // to any sum.
                                if (!job.hasValue("ResourceItem")) {
                                    continue;
                                }
                                if (job.getValue("ResourceItem").isNull()) {
                                    continue;
                                }
                                DocumentLink resourceLink = job.documentLinkValue("ResourceItem");
                                double estimatedTime = job.doubleValue("EstimatedTime");
                                if (resourceMap.containsKey(resourceLink)) {
                                    double estimatedSum = ((Double) resourceMap.get(resourceLink)).doubleValue();
                                    estimatedSum = estimatedSum + estimatedTime;
                                    resourceMap.put(resourceLink, new Double(estimatedSum));
                                } else {
                                    resourceMap.put(resourceLink, new Double(estimatedTime));
                                }
                            }
                        }
                        line = new OfferLine(offer, document, resourceMap);
                    }
                } catch (Exception ex) {
                    // Failures while building the line go to the application's exception handler
                    // instead of propagating.
                    application.handleException(ex);
                }

                Document offerLine = line.getDocument();

                // Copies Text0 plus the index 1 to 9, and Text10, from the source's additional
                // information into that of the new line. Absent or null values are skipped, and
                // the detail document is saved afterwards.
                if (document.hasAdditionalInformation()) {
                    Document sourceDetail = document.getAdditionalInformation(false);
                    Document newDetail = offerLine.getAdditionalInformation(true);
                    if (sourceDetail != null) {
                        for (int addFieldIndex = 1; addFieldIndex < 10; addFieldIndex++) {
                            if (sourceDetail.getValue("Text0" + new Value(addFieldIndex).stringValue()) != null
                                    && !sourceDetail.getValue("Text0" + new Value(addFieldIndex).stringValue()).isNull()) {
                                newDetail.setValue("Text0" + new Value(addFieldIndex).stringValue(), sourceDetail.getValue("Text0" + new Value(addFieldIndex).stringValue()).stringValue());
                            }
                        }
                        if (sourceDetail.getValue("Text10") != null && !sourceDetail.getValue("Text10").isNull()) {
                            newDetail.setValue("Text10", sourceDetail.getValue("Text10").stringValue());
                        }
                        newDetail.save(true);
                    }
                }

                // Source identifies the origin document, and the loop below allows only one offer
                // line per source in this offer.
                Value sourceLink = offerLine.getValue("Source");

                boolean localError = false;

                for (int j = 0; j < offerLines.size(); j++) {
                    DocumentLink oldLineLink = offerLines.get(j).documentLinkValue();
                    oldLineLink.setAccessControl(false);
                    try {
                        Document oldLine = application.getDocument(oldLineLink);
                        Value oldSource = oldLine.getValue("Source");
                        // On a match the source's caption is added to errorMsg and the search
                        // stops, so the save below is skipped for this entry only.
                        if (oldSource != null && oldSource.equals(sourceLink)) {
                            errorMsg.add(new String(application.getCaption("An OfferLine with this source already exists") + ": " + application.getCaption(sourceLink.documentLinkValue())));
                            localError = true;
                            error = true;
                            break;
                        }
                    } catch (Exception ex) {
                        application.handleException(ex);
                    }
                }
                if (localError) {
                    continue;
                }

                // Save errors are only logged, so the remaining selected entries are still
                // processed.
                try {
                    if (offerLine.hasValue("Item")) {
                        offerLine.notifyChange("Item");
                    }
                    offerLine.save(true);
                } catch (DatastoreException ex) {
                    application.log(ex);
                }
            }
        }

        // Lines saved earlier in this run remain saved even when a later entry was a duplicate.
        if (!error) {
            ProjectProfitFields.addProjectSurchargesOffer(offer);
            application.close(view);
        } else {
            view.showDialog(new ViewDialog((byte) 1, CollectionUtils.toString(errorMsg, "\n"), ""));
        }
    }

}
