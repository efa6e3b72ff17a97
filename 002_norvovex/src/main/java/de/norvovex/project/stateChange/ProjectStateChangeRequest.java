package de.norvovex.project.stateChange;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.gui.View;

import java.util.List;

/**
 * Fields are set by the caller and some are changed by ProjectStateChangeManager.changeState, e.g.
 * view.
 */
public class ProjectStateChangeRequest {

    // Request object for changing project state,
    // especially when opening a dialog for selecting additional data along with a new state.
    
    public Application application;
    public View view;
    public Value sourceState;
    public String newState;
    /**
     * Starts as a Value built from type byte 0, not Java null; checked with J.isNull.
     */
    public Value comment = new Value( Value.TYPE_STRING );
    public Value dueDate = new Value( Value.TYPE_DATE );
    public String hierarchy;
    public CollectionDocument sourceProjects;
    public View projectView;
    public Document projectDocument;
    public boolean firstStage;
    /**
     * When set, these project keys are changed instead of spreading through the hierarchy.
     */
    public List<String> subProjects;


}
