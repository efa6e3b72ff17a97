/*
 * Handles raw action events for a planning record: on a BeforeInsert or BeforeUpdate command it
 * builds rights through ProjectPlanning, but only when the record links to a Job.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;

import de.norvovex.project.ProjectPlanning;

import java.awt.event.ActionEvent;

public class ActionListener_ProjectPlanning implements ExtendedActionListener {

    public ActionListener_ProjectPlanning() {
    }

    @Override
    public void actionPerformed(ActionEvent e) throws Exception {
        Document projectPlanning = (Document) e.getSource();
        Application application = projectPlanning.getApplication();
        // Every other command passes through without effect.
        if (e.getActionCommand().equals("BeforeInsert") || e.getActionCommand().equals("BeforeUpdate")) {
            if (projectPlanning.getValue("Job").documentLinkValue() != null) {
                // A DataNotFoundException is dropped silently and the save goes on; a
                // DatastoreException goes to the application's handler; any other exception
                // propagates to the caller.
                try {
                    ProjectPlanning pps = new ProjectPlanning(projectPlanning);
                    pps.createRights(false);
                } catch (DataNotFoundException dnfe) {
                } catch (DatastoreException dse) {
                    application.handleException(dse);
                }
            }
        }

    }

}
