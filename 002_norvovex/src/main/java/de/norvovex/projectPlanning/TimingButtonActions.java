/*
 * Opens an editor for a timing picked by a button. The button's action command is parsed as an
 * integer id and looked up in the id-to-timing map. A new ProjectTimingView is then shown for that
 * timing with the listener given here.
 */
package de.norvovex.projectPlanning;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;

import de.norvovex.pmkernel.EntityFactory;
import de.norvovex.pmkernel.ProjectTiming;

import java.awt.event.ActionEvent;
import java.util.Map;

public class TimingButtonActions implements ExtendedActionListener {
/**********************************************************************
 * Attributes
 *********************************************************************/

/** die Anwendung */
private Application application;
/** listener der fuer das view aktiviert werden soll */
private ProjectTimingViewListener projectTimingViewListener;
/** edges map */
private Map timingsById;

/**********************************************************************
 * Constructor
 *********************************************************************/

public TimingButtonActions (Application application, EntityFactory entityFactory, ProjectTimingViewListener projectTimingViewListener, Map<Integer, ProjectTiming> timingsById) {
	this.application=application;
	this.projectTimingViewListener=projectTimingViewListener;
	// Only the reference is stored, so timings the caller adds to that map later are still found
	// by actionPerformed.
	this.timingsById=timingsById;
}

/**********************************************************************
 * Methods
 *********************************************************************/

public void actionPerformed(ActionEvent actionEvent) throws Exception {
	ProjectTiming projectTiming;
	String idString=actionEvent.getActionCommand();
	// The action command must be a decimal integer, or new Integer throws NumberFormatException.
	// An id missing from the map makes get return null, which the new view dereferences in update
	// when it builds its caption.
	Integer id=new Integer(idString);
	projectTiming=(ProjectTiming)timingsById.get(id);
	application.show(new ProjectTimingView(application, projectTiming, projectTimingViewListener));
}
}
