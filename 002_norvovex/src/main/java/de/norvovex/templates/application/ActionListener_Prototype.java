/*
 * Before each insert and update, sets the prototype's OK fields through SFGMDocumentUtils and then
 * creates its rights through DirectProjectDependant with true. Changes of four tracked fields are
 * each written to the event log under that field's name, and a change of the linked Project
 * rebuilds the rights.
 */
package de.norvovex.templates.application;

import com.cyteto.v20.action.listener.DefaultTemplateActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.util.DocumentUtils;

import de.norvovex.pmkernel.util.SFGMDocumentUtils;
import de.norvovex.project.DirectProjectDependant;

import java.awt.event.ActionEvent;

public class ActionListener_Prototype extends DefaultTemplateActionListener
{

	public void beforeUpdate( ActionEvent actionEvent,
			Document prototype ) throws Exception
	{

		// The OK fields are set before the rights are built, the same order as in beforeInsert.
		new SFGMDocumentUtils( prototype ).setOkFields();
		new DirectProjectDependant( prototype ).createRights( true );
	}


	public void beforeInsert( ActionEvent actionEvent,
			Document prototype ) throws Exception
	{

		new SFGMDocumentUtils( prototype ).setOkFields();
		new DirectProjectDependant( prototype ).createRights( true );
	}


	public void onChange_BudgetIncluded2( ActionEvent ae, Document project )
			throws Exception
	{
		DocumentUtils.addFieldChangeToEventLog( project, "BudgetIncluded2" );
	}


	public void onChange_ProtoSent( ActionEvent ae, Document project )
			throws Exception
	{
		DocumentUtils.addFieldChangeToEventLog( project, "ProtoSent" );
	}


	public void onChange_ProtoApproval( ActionEvent ae, Document project )
			throws Exception
	{
		DocumentUtils.addFieldChangeToEventLog( project, "ProtoApproval" );
	}


	public void onChange_ApprovdRefusedDate( ActionEvent ae, Document project )
			throws Exception
	{
		DocumentUtils.addFieldChangeToEventLog( project, "ApprovdRefusedDate" );
	}


	public void onChange_Project( ActionEvent ae, Document document )
			throws Exception
	{
		// For a document in state 0 the rights are not built on a Project change; beforeInsert and
		// beforeUpdate still build them.
		if ( document.getState() == 0 )
		{
			return;
		}
		new DirectProjectDependant( document ).createRights( true );
	}

}
