/*
 * Picks the actions for one job list row from its document: none unless AllowStopWatch is true and
 * J.isNull holds for Closed, then START_JOB for Status 0, STOP_JOB for Status 1, and an empty list
 * for any other status.
 */
package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ConditionalRowActions;
import com.cyteto.v20.gui.cgi.list.RowAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JobListRowActions implements ConditionalRowActions
{

	@Override
	public Collection<RowAction> getConditionalRowActions( View parentView, Value row )
	{
		Document viewRow = row.documentLinkValue().checkDocument();
		
		List<RowAction> actions = new ArrayList<RowAction>();
		
		if ( viewRow.booleanValue( "AllowStopWatch" ) && J.isNull( viewRow.getValue( "Closed" ) ) )
		{
			int jobState = viewRow.intValue( "Status" );
			
			// 0: stopped, 1: running
			if ( jobState == 0 )
			{
				actions.add( JobList.START_JOB );
			}
			else if ( jobState == 1 )
			{
				actions.add( JobList.STOP_JOB );
			}
		}
		
		return actions;
	}
}
