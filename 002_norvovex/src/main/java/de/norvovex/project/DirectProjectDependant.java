package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

/**
 * For complex or flow-specific processing related to datatypes that include
 * a link to project. Primarily contains a method to abstract the act of 
 * querying a possibly unobtainable project. 
 * Each instance of this class is bound to a specific user type document.
 */
public class DirectProjectDependant extends ProjectDependantImpl {

    public DirectProjectDependant(Document bobData) {
        super(bobData);
    }

    @Override
    public Project getProject() {
        // the project is optional for classes marked MaybeProjectIndependent
        if (bobData.getValue("Project").isNull() && this instanceof MaybeProjectIndependent) {
            return null;
        }
        try {
            return new Project(bobData.followLink("Project", false));
        }
        catch (AccessException ex) {
            // Missing rights mean no project is returned; only a dangling link is an error.
            return null;
        }
        catch (DataNotFoundException ex) {
            throw new RuntimeException("Broken link from '" + bobData +
            "' via" + " Project " + bobData.getValue("Project") );
        }
    }


}
