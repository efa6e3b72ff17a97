/*
 * Carries the outcome of a project state change back to the caller: a success flag, hints for the
 * view such as closing, starting the next stage or reopening the project, the due date, the
 * project that blocked the change, and an in-memory log of messages. showLog shows that log only
 * for a failed change with messages, preferring every open view of the project when
 * showLogInProjectView is set.
 */
package de.norvovex.project.stateChange;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.common.constants.LogLevel;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.log.MemoryLog;

import java.util.Set;

public class ProjectStateChangeReply {
	
	/**
	 * Defaults to true, so log entries alone never mark a failure; producers must set this to
	 * false.
	 */
	public boolean ok = true;
	public boolean closeView = false;
	
	public LocalizedString message;
	private MemoryLog log = new MemoryLog();
    public boolean startNextStage = false;
    public Value dueDate;
    public boolean reopenProject = false;
    
    public boolean showLogInProjectView = false;
    public Document invalidProject;
    
    
	public void log( LogLevel level, LocalizeableObject message ) {
		log.log( level, message );
	}
	public MemoryLog getLog() {
		return log;
	}
	
	/**
	 * With showLogInProjectView set, every open view of projectLink gets the log, and the given
	 * view only when no such view is open.
	 */
	public void showLog( Application application, View view, DocumentLink projectLink ) {
		
	    // Log only, if something important happened.
	    
	    if( !ok && !log.isEmpty() ) {
            if( showLogInProjectView && application != null ) {
                Set<View> views = application.getViewManager().getViewsForDocument( projectLink );
                if( views != null && !views.isEmpty() ) {
                    for( View projectView : views ) {
                        projectView.showLog( log );
                    }
                }
                else if( view != null ) {
                    view.showLog( log );
                }
            }
            else if( view != null ) {
                view.showLog( log );
            }
        }
	}
	
}
