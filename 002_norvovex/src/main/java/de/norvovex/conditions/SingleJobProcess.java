/*
 * Decides whether a Job or Process document passes a single-job check: Undecided when there is no
 * item or it is another type, otherwise True unless the process's Jobs collection is larger than
 * allowed. For a Job, the linked Process is loaded through the application; for a Process, the
 * item itself is checked. The remaining Condition and ServerComponent members are empty or return
 * fixed values, and only the multiClient flag holds state.
 */
package de.norvovex.conditions;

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
import com.cyteto.v20.locale.LocalizeableObject;

import java.util.List;
import java.util.Set;

public class SingleJobProcess implements Condition, ServerComponent {


	private boolean multiClient = true;


	@Override
	public EvaluationResult evaluate( ConditionContext context, ShowMessage.If showMessageIf ) {

		Type result = null;
		DataItem currentItem = context.getItem();
		if( currentItem == null ) {
			result = Type.Undecided;
		}
		else if( !currentItem.getType().equals( "Job" ) && !currentItem.getType().equals( "Process" ) ) {
			result = Type.Undecided;
		}
		else {
			// The allowed Jobs count is 0 for a document not yet persisted and 1 otherwise. For
			// example, an unsaved job whose process already lists one job gives 1 > 0, so False,
			// while a saved one gives 1 > 1, which is false, so True.
			int min = ( (Document)currentItem ).getChangeState().notPersistent() ? 0 : 1;

			Application application = context.getApplication();
			Document processDocument = null;
			if( currentItem.getType().equals( "Job" ) ) {
				// A process link that cannot be loaded leaves processDocument null, which yields
				// True below.
				try {
					processDocument = application.load( currentItem.get( "Process" ).documentLinkValue() );
				}
				catch( DataNotFoundException ex ) {
					// ignore
				}
			}
			else {
				processDocument = (Document)currentItem;
			}
			if( processDocument != null && processDocument.collectionValue( "Jobs" ).size() > min ) {
				result = Type.False;
			}
			else {
				result = Type.True;
			}

		}

		return new EvaluationResult( result, null, null );

	}


	@Override
	public Set<String> getFieldsInvolved() {
		return null;
	}


	@Override
	public void reload() {
	}


	@Override
	public String getName() {
		return "SingleJobProcess";
	}


	@Override
	public void setIfConditions( List<Condition> ifConditions ) {
	}


	@Override
	public void setUnlessConditions( List<Condition> unlessConditions ) {
	}


	@Override
	public void setDescription( LocalizeableObject description ) {
	}


	@Override
	public boolean getMultiClient() {
		return multiClient;
	}


	public void setMultiClient( boolean multiClient ) {
		this.multiClient = multiClient;
	}

}
