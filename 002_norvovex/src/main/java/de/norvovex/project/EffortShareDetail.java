/*
 * Wraps an effort share detail document and resolves its project through the EffortShare.Project
 * link chain. If reading is denied, the result is null. If the link points at missing data, a
 * RuntimeException names the document and its Project value.
 */
package de.norvovex.project;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;

/**
 *
 * This class implements the document type <EffortShareDetail>.
 *
 */
public class EffortShareDetail extends DirectProjectDependant {

    public EffortShareDetail(Document bobData) {
        super(bobData);
    }

    @Override
    public Project getProject() {
       try {
         return new Project(bobData.followLinks("EffortShare.Project",false,false,true,false));
       } catch (AccessException ex) {
         return null;
       } catch (DataNotFoundException ex) {
         throw new RuntimeException("Broken link from '"+bobData+"' via"+
                                    " Project "+bobData.getValue("Project"));
       }
    }

}
