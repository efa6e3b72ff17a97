/*
 * A planning-grid row for a milestone: its Date field serves as the start, while end and duration
 * are disabled, end and planned return empty values, and setEnd ignores input.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.pmkernel.document.MilestoneDocument;

public class MilestoneEntry extends Entry {
	
	public MilestoneEntry( Document document, Gui5ProjectPlanning projectPlanning ) {
		
		super( document, projectPlanning );
		
		setEntity( new MilestoneDocument( document ) );
		
		disabledFields.add( "end" );
		disabledFields.add( "duration" );
	}
	
	protected Value getStart() {
		return getDocument().getValue( "Date" );
	}
	
	protected void setStart( Value start ) {
		getDocument().setValue( "Date", start );
		getNonPersistentDocument().setValue( "start", start );
	}
	
	protected Value getEnd() {
		return new Value( Value.TYPE_DATE );
	}
	
	protected void setEnd( Value end ) {
	}
	
	protected String getStartField() {
		return "Date";
	}
	
	protected String getEndField() {
		// Milestones have no persisted end field.
		return null;
	}
	
	protected Value getPlanned() {
		return new Value( Value.TYPE_DOUBLE );
	}
	
}
