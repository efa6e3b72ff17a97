package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ProjectTiming documents (the order between two jobs or milestones), which link their project in
 * the field Project.
 */
public class ProjectTiming extends DirectProjectDependant {

    /**
     * Adds nothing; the project comes from DirectProjectDependant through the field Project.
     */
    public ProjectTiming( Document bobData ) {
        super( bobData );
    }

}
