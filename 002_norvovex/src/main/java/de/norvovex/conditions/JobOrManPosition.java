/*
 * Decides whether an InvoiceLine or ConfirmationLine item has an empty Source, or a Source that
 * links to a Job or ForeignInvoiceLine document. A missing item or any other item type gives
 * Undecided. Only fields of the item itself are read; no document is loaded, and the result
 * carries no message or fields.
 */
package de.norvovex.conditions;

import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult.Type;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;
import java.util.Set;

public class JobOrManPosition implements Condition, ServerComponent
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
		else if(currentItem.getType().equals("InvoiceLine") == false && currentItem.getType().equals("ConfirmationLine") == false)
		{
			result = Type.Undecided;
		}
		else
		{
			// False is the default, so a line without a Source field, or whose Source links to any
			// other document type, fails the condition.
			result = Type.False;

			if(currentItem.has("Source"))
			{
				// A Source field that is present but null yields True.
				if(currentItem.get("Source").isNull())
				{
					result = Type.True;
				}
				else
				{
					Value source = currentItem.get("Source");
					if(source != null && source.isNull() == false)
					{
						DocumentLink link = source.documentLinkValue();
						// Only the type recorded in the link is compared; the linked document
						// itself is not loaded.
						if(link != null && link.getType() != null)
						{
							if(link.getType().equals("Job") || link.getType().equals("ForeignInvoiceLine"))
							{
								result = Type.True;
							}
						}
					}
				}
			}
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
		return "JobOrManPosition";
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
