/*
 * Tells whether a Project item's Active value is one of the passive states held by the
 * application's ProjectWorkflowConfig component. A missing item or any other item type gives
 * Undecided, and the result carries no message or fields.
 */
package de.norvovex.conditions;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.ServerComponent;
import com.cyteto.v20.condition.Condition;
import com.cyteto.v20.condition.ConditionContext;
import com.cyteto.v20.condition.EvaluationResult;
import com.cyteto.v20.condition.ShowMessage;
import com.cyteto.v20.condition.constants.ConditionResult.Type;
import com.cyteto.v20.document.DataItem;
import com.cyteto.v20.locale.LocalizeableObject;

import de.norvovex.projectWorkflow.ProjectWorkflowConfig;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ProjectStillPassive implements Condition, ServerComponent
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

			// The workflow config is looked up from the application on every evaluation of a
			// Project item.
			ProjectWorkflowConfig projectWorkflowConfig = application.getComponentOfType(ProjectWorkflowConfig.class);

			Collection passiveStates = projectWorkflowConfig.getPassiveStates();
			// The Active Value as stored on the item is matched against the collection through its
			// contains method; any value that is not found gives False.
			if(passiveStates.contains(currentItem.get("Active")))
			{
				result = Type.True;
			}
			else
			{
				result = Type.False;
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
		return "ProjectStillPassive";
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
