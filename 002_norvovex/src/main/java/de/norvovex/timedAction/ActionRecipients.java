/*
 * Contract for computing the mail recipients of a planned action for one source document, given
 * enabled and local-license flags.
 */
package de.norvovex.timedAction;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.mail.mail2.MailRecipient;
import com.cyteto.v20.timedaction.PlannedAction;

public interface ActionRecipients {
	
	public MailRecipient[] getRecipients( Application app, 
										  PlannedAction action, 
										  Document source, 
										  boolean isEnabled, 
										  boolean isLocalLicense );

}
