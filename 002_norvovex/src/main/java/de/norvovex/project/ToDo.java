package de.norvovex.project;

import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to ToDo documents (todos), which link their project in
 * the field Project.
 */
public class ToDo extends DirectProjectDependant {

    public ToDo( Document bobData ) {
        super( bobData );
    }

}
