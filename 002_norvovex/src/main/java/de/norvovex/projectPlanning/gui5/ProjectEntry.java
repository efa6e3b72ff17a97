/*
 * Represents a project row in the planning tree, backed by a ProjectDocument that wraps the
 * document. Its planning dates are stored in ProjectBeginDatePlanning/ProjectEndDatePlanning and
 * mirrored into the non-persistent "start"/"end" fields. The plt, start, end and duration fields
 * are disabled. Status shows the caption for the project's activity value, and beforeSet restricts
 * edits on read-only nodes.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.J;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.pmkernel.Project;
import de.norvovex.pmkernel.document.ProjectDocument;

public class ProjectEntry extends Entry {


	public ProjectEntry(Document document, Gui5ProjectPlanning projectPlanning) {
		super(document, projectPlanning);

		setEntity(new ProjectDocument(document));

		// EstimatedTime shows the document's ProjectTimePlanning value and is disabled for
		// editing.
		addSpecialField( "EstimatedTime", document.getValue( "ProjectTimePlanning" ));

		getNonPersistentDocument().setProperty( "EstimatedTime", "Enabled", false );

		disabledFields.add("plt");
		disabledFields.add("start");
		disabledFields.add("end");
		disabledFields.add("duration");
	}



	@Override
	public Value getFieldValue(String name) {
		if (name.equals("Status")) {
			String status = ((Project )getEntity()).getActive();
			return new Value(application.getCaption( "Value.Activity", status ));
		}

		return super.getFieldValue(name);
	}


	@Override
	public void setFieldValue(String name, Value value) {
		super.setFieldValue(name, value);
	}


	@Override
	protected Value getStart() {
		return getDocument().getValue( "ProjectBeginDatePlanning" );
	}


	@Override
	protected void setStart(Value start) {
		getDocument().setValue( "ProjectBeginDatePlanning", start );
		getNonPersistentDocument().setValue( "start", start );

	}


	@Override
	protected Value getEnd() {
		return getDocument().getValue( "ProjectEndDatePlanning" );
	}


	@Override
	protected void setEnd(Value end) {
		getDocument().setValue( "ProjectEndDatePlanning", end );
		getNonPersistentDocument().setValue( "end", end );
	}


	@Override
	protected String getStartField() {
		return "ProjectBeginDatePlanning";
	}


	@Override
	protected String getEndField() {
		return "ProjectEndDatePlanning";
	}


	@Override
	public ValueList getOptions(String fieldName) {

		// Units are limited by a query on DisplayUnit and DisplayUnitPP only when the Unit
		// template defines DisplayUnitPP.
		if ( fieldName.equals( "Unit" )) {
			DocumentTemplate unitTemplate = application.getTemplate( "Unit" );
			if ( unitTemplate.hasValue( "DisplayUnitPP" )) {
				Query query = Query.create( "Unit" );
				query.add( "DisplayUnit", "=", new Value( true ));
				query.add( "DisplayUnitPP", "=", new Value( true ));
				return application.performQuery( query ).getCollection();
			} else {
				return super.getOptions( fieldName );
			}
		} else {
			return super.getOptions( fieldName );
		}
	}



	@Override
	protected Value getPlanned() {

		// A project with no child structure returns an empty double value instead of the base
		// planned value.
		if ( J.isEmpty( getProjectPlanning().getStructure( getRef() ))) {
			return new Value( Value.TYPE_DOUBLE );
		} else {
			return super.getPlanned();
		}
	}


	@Override
	protected boolean beforeSet(String name, Value value) {

		// On a read-only node only start and end may be set. Otherwise the method always returns
		// true without calling the base beforeSet.
		boolean isEditable = !getProjectPlanning().isReadOnlyNode( getRef() );

		if ( !isEditable ) {
			return name.equals( "start" ) || name.equals( "end" );
		}

		return isEditable;
	}


}
