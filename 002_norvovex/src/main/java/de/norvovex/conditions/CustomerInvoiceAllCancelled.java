/*
 * Decides, for a CustomerInvoice item, whether every invoice linked from its CustomerInvoice
 * document has the cancelled status. The item's key is turned into a link with access control off,
 * the document is loaded, and each entry of its Invoices collection is loaded and its
 * InvoiceStatus compared with CANCELLED. One loaded invoice in any other state turns the answer to
 * False. A missing item or another item type gives Undecided, and the result has no message or
 * fields.
 */
package de.norvovex.conditions;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult.Type;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.pmkernel.InvoiceStatus;

import java.util.List;
import java.util.Set;

public class CustomerInvoiceAllCancelled implements Condition, ServerComponent
{
	/**
	 * Only stored and returned through getMultiClient and setMultiClient; evaluate does not read
	 * it.
	 */
	private boolean multiClient = true;

	@Override
	public EvaluationResult evaluate(ConditionContext context, ShowMessage.If showMessageIf)
	{
		Type result = null;

		DataItem currentItem = context.getItem();
		if(currentItem == null)
		{
			result = Type.Undecided;
		}
		else if(currentItem.getType().equals("CustomerInvoice"))
		{
			Application application = context.getApplication();

			Value key = currentItem.get("CustomerInvoice");
			DocumentLink ciLink = new DocumentLink("Default", "CustomerInvoice", key);
			// Access control is switched off on this link, and on every invoice link loaded below.
			ciLink.setAccessControl(false);

			try
			{
				Document ciDocument = application.getDocument(ciLink);
				ValueList invoices = ciDocument.collectionValue("Invoices");

				if(invoices.size() < 0)
				{
					result = Type.False;
				}
				else
				{
					// Begins as True; any loaded invoice whose status is not cancelled sets it to
					// False. With an empty Invoices collection the loop does not run, so the
					// answer stays True.
					result = Type.True;

					for(int i = 0; i < invoices.size(); i++)
					{
						// Entries without a document link are passed over and do not affect the
						// result.
						DocumentLink invLink = invoices.get(i).documentLinkValue();
						if(invLink != null)
						{
							invLink.setAccessControl(false);
							try
							{
								Document invDoc = application.getDocument(invLink);
								if(invDoc != null)
								{
									// A null InvoiceStatus counts as NO_INVOICE, which is not
									// CANCELLED, so such an invoice gives False.
									String status = InvoiceStatus.NO_INVOICE.toString();

									if(invDoc.getValue("InvoiceStatus").isNull() == false)
									{
										status = invDoc.stringValue("InvoiceStatus");
									}

									if(status.equals(InvoiceStatus.CANCELLED.toString()) == false)
									{
										result = Type.False;
									}
								}
							}
							catch(Exception ex)
							{
								// An error on one invoice is logged and the loop goes on with the
								// next entry, leaving the result as it was.
								application.log(ex);
							}
						}
					}
				}
			}
			catch(DataNotFoundException ex)
			{
				// A CustomerInvoice document that cannot be found makes the condition answer True.
				result = Type.True;
			}
			catch(AccessException ex)
			{

			}
		}
		else
		{
			result = Type.Undecided;
		}

		return new EvaluationResult(result, null, null);
	}

	public Set<String> getFieldsInvolved()
	{
		return null;
	}

	public void reload()
	{
	}

	public String getName()
	{
		return "CustomerInvoiceAllCancelled";
	}

	public void setIfConditions(List<Condition> ifConditions)
	{
	}

	public void setUnlessConditions(List<Condition> ifConditions)
	{
	}

	public void setDescription(LocalizeableObject description)
	{
	}

	public boolean getMultiClient()
	{
		return multiClient;
	}

	public void setMultiClient(boolean multiClient)
	{
		this.multiClient = multiClient;
	}
	
}
