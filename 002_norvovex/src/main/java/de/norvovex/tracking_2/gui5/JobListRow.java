/*
 * Wraps one job row document as a view: field names ending in "WithLink" are rewritten through
 * J.before before display, and a change to any field of type 3 makes the owning time tracker view
 * update its job list base and save.
 */
package de.norvovex.tracking_2.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;

public class JobListRow extends View
{
	
	private Gui5TimeTrackerView ttView;
	
	public JobListRow ( final Document row, final Gui5TimeTrackerView ttvView )
	{
		super( row );
		
		this.ttView = ttvView;
	}

	@Override
	public LocalizeableObject getDisplayValue( String fieldName )
	{
		if ( fieldName.endsWith( "WithLink" ) == true )
		{
			fieldName = J.before( fieldName, "WithLink" );
		}
		
		return super.getDisplayValue( fieldName );
	}
	
	public boolean showInTimeline()
	{
		return false;
	}
	
	@Override
	public void setFieldValue(String name, Value value) 
	{
		// Runs first so the document already holds the new value when the view updates and saves.
		super.setFieldValue(name, value);
		
		// field type 3 is the checkbox type
		if (this.getDocument().getField(name).getType() == 3)
		{
			this.ttView.updateJobListBase();
			this.ttView.save(false);
		}
	}
}
