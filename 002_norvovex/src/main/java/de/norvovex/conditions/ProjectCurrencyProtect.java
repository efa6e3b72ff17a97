/*
 * Decides, for a Project item, whether no other records refer to the project yet. The project
 * document is loaded, then OfferHeader, InvoiceHeader, ConfirmationHeader, OrderLine and
 * ForeignInvoiceLine documents whose Project field links to it are queried. The five results are
 * merged into one collection, and the answer is True only when that collection is empty. The
 * project lookup and every query run with access control turned off. A missing item gives
 * Undecided, and the result carries no message or fields.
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
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;
import java.util.Set;

public class ProjectCurrencyProtect implements Condition, ServerComponent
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
		else if(currentItem.getType().equals("Project"))
		{
			Application application = context.getApplication();

			Value processId = currentItem.get("Project");
			DocumentLink processLink = new DocumentLink("Default", "Project", processId);
			processLink.setAccessControl(false);
			try
			{
				// Declared outside the inner try, so a DataNotFoundException during loading is
				// swallowed and simply leaves this null, which skips all five queries.
				Document projectDocument = null;
				try
				{
					projectDocument = application.getDocument(processLink);
				}
				catch(DataNotFoundException ex)
				{
				}

				if(projectDocument != null)
				{
					Query query = null;
					query = new Query();
					query.setDocumentType("OfferHeader");
					query.setAccessControl(false);
					// Each query sets the same SQL_FieldRequired_1 special property naming the
					// Project field, next to its filter on that field.
					query.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
					// The filter compares each document's Project field with a link freshly built
					// from the loaded project document.
					query.add(Query.exp("Project", "=", new Value(projectDocument.createDocumentLink())));
					CollectionDocument docs = application.performQuery(query);

					query = new Query();
					query.setDocumentType("InvoiceHeader");
					query.setAccessControl(false);
					query.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
					query.add(Query.exp("Project", "=", new Value(projectDocument.createDocumentLink())));
					// Later results are added into the collection returned by the first query, so
					// docs ends up holding all five result sets.
					docs.add(application.performQuery(query), false);

					query = new Query();
					query.setDocumentType("ConfirmationHeader");
					query.setAccessControl(false);
					query.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
					query.add(Query.exp("Project", "=", new Value(projectDocument.createDocumentLink())));
					docs.add(application.performQuery(query), false);

					query = new Query();
					query.setDocumentType("OrderLine");
					query.setAccessControl(false);
					query.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
					query.add(Query.exp("Project", "=", new Value(projectDocument.createDocumentLink())));
					docs.add(application.performQuery(query), false);

					query = new Query();
					query.setDocumentType("ForeignInvoiceLine");
					query.setAccessControl(false);
					query.setSpecialProperty("SQL_FieldRequired_1", new Value("Project"));
					query.add(Query.exp("Project", "=", new Value(projectDocument.createDocumentLink())));
					docs.add(application.performQuery(query), false);

					// One match of any of the five types is enough for False; for example, two
					// OrderLines and nothing else give a count of 2 and therefore False.
					if(docs.getDocumentCount() > 0)
					{
						result = Type.False;
					}
					else
					{
						result = Type.True;
					}
				}
			}
			catch(AccessException ex)
			{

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
		return "ProjectCurrencyProtect";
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
