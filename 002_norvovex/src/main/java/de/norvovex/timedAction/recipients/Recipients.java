package de.norvovex.timedAction.recipients;

import de.norvovex.timedAction.ActionRecipients;

/**
 * Implementations of "ActionRecipients".
 * Note that some recipient implementations are only applicable for either Project, Employee or Job documents
 */
public interface Recipients
{
	/**
	 * Shared stateless instances; implementations hold no fields, so one instance serves every
	 * caller.
	 */
	public static final ActionRecipients NO_RECIPIENTS = new NoRecipients();
	public static final ActionRecipients RECIPIENTS_AS_DEFINED = new RecipientsAsDefined();
}
