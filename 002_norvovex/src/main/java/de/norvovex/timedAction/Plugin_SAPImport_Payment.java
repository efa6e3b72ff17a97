/*
 * Runs the SAP payment import as a scheduled action by calling SAPImportUtils.importPayments with
 * the application. The plugin works on no source document: the Document parameter is never read
 * and getSources returns null. The overload that takes a single User recipient has an empty body.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.sapImport.SAPImportUtils;
import de.norvovex.timedAction.base.AbstractPlugin;

import java.util.Collection;

public class Plugin_SAPImport_Payment extends AbstractPlugin {

    public Plugin_SAPImport_Payment( TimedActionPlugins timedActions ) {
        super( timedActions, "SAP import payments", RECIPIENTS_AS_DEFINED );
    }


    @Override
    public void performAction( Application application, PlannedAction classDefinition, Document nullSource, MailRecipient[] recipients,
                               CollectedMails mails ) {
        // The whole import is delegated; the recipients and mails parameters are not used.
        SAPImportUtils.importPayments( application );
    }


    public void performAction( Application application, PlannedAction classDefinition, Document source, User recipient, CollectedMails mails ) {

    }


    @Override
    public Collection getSources( Application application, PlannedAction action ) {
        // No source documents are supplied for this action.
        return null;
    }

}
