package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ProjectIssue documents, which link their
 * project in the field Project.
 */
public class ProjectIssue extends DirectProjectDependant {

    /**
     * The states of an issue (field State); an Accepted issue is closed.
     */
    public enum State {
        /**
         * Only the closing state has a constant; other State values have none.
         */
        Accepted
    }

    public ProjectIssue( Document bobData ) {
        super( bobData );
    }

}
