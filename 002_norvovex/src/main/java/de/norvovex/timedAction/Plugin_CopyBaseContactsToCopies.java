/*
 * Overwrites copy contacts with the data of their base contact by calling
 * BasisContactUtils.updateData on each contact selected. When the planned action names a stored
 * query, that IDQL query is loaded and parsed, and it is run only if it selects Contact documents.
 * Otherwise the copy contacts come from BasisContactUtils.getCopyContacts. The plugin sends no
 * mail.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Server;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.datastore.QueryManager;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.parser.query.ParseException;
import com.cyteto.v20.timedaction.CollectedMails;
import com.cyteto.v20.timedaction.PlannedAction;
import com.cyteto.v20.util.TimedActionPlugins;

import de.norvovex.modules.basisContact.BasisContactUtils;
import de.norvovex.timedAction.base.AbstractPlugin;

/**
 * Updates contacts that are copies of a base contact with the data of their base contact. Can be restricted to a planned idql query, otherwise it is run on all copy contacts.
 *
 */
public class Plugin_CopyBaseContactsToCopies extends AbstractPlugin {

  public Plugin_CopyBaseContactsToCopies(TimedActionPlugins timedActions) {
    super(timedActions, "Copy Base Contacts to their copies",
        NO_RECIPIENTS);
  }

  @Override
  public void performAction(final Application application,
      final PlannedAction action, final Document source,
      final MailRecipient[] recipients, final CollectedMails mails) {
    String queryName = action.getProfiquery();
    // Starts as an empty collection. If the named query fails to parse or is not of type Contact,
    // the loop below updates nothing.
    CollectionDocument contacts = new CollectionDocument(application, false);
    
    if(queryName != null){
      try{
        // The stored query name is first resolved to its IDQL text and then parsed into a Query.
        String idql = QueryManager.getIdqlQuery(application, queryName);
        Query query = QueryManager.parse(idql, Server.getServer(), false);
        // Queries for any other document type are ignored without a log entry, so only Contact
        // documents reach updateData.
        if (query.getType().equals("Contact")){
          contacts = application.performQuery(query);
        }
      } catch (ParseException ex) {
        // A parse error is logged and the run ends with no contacts updated.
        application.log(ex);
      }
      
    } else {
      contacts = BasisContactUtils.getCopyContacts(application);
    }
    for (Document contact : contacts) {
      // Each contact is updated on its own by updateData, which takes true as its third argument.
      BasisContactUtils.updateData(application, contact, true);
    }
  }

}
