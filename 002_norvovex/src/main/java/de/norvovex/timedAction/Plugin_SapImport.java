/*
 * Runs four SAP imports one after another as a single scheduled action: employees, projects,
 * occupations and jobs, each delegated to SAPUtils. The plugin works on no source document and
 * getSources returns null. The overload that takes a single User recipient has an empty body.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.sap.SAPUtils;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

/**
 * imports employees, projects, occupations and jobs from SAP
 */
public class Plugin_SapImport extends AbstractPlugin {

    public Plugin_SapImport( TimedActionPlugins timedActions ) {
        super( timedActions, "SAP Import", RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( Application application, PlannedAction classDefinition, Document nullSource, MailRecipient[] recipients,
                               CollectedMails mails ) {
        // The calls run in this fixed order; if one throws, the imports after it are not run in
        // this execution.
        SAPUtils.importEmployees( application );
        SAPUtils.importProjects( application );
        SAPUtils.importOccupations( application );
        SAPUtils.importJobs( application );
    }


    public void performAction( Application application, PlannedAction classDefinition, Document source, User recipient,
                               CollectedMails mails ) {

    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        // No source documents are supplied for this action.
        return null;
    }

}
