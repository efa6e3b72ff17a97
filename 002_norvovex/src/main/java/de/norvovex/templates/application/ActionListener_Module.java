package de.norvovex.templates.application;

import com.cyteto.v20.access.AccessException;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.datastore.DatastoreException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.DocumentValidator;
import com.cyteto.v20.document.DocumentValidity;

import de.norvovex.projectile.Projectile;

import java.awt.event.ActionEvent;

/**
 * Document action listener: invoked whenever certain actions occur on the
 * Module document
 *
 * <ul>
 * <li>ValidityChecking: Triggered by SaveButton when user tries to save the
 * document. Validity of the document shall be checked and displayed to the user
 * if there are any issues worth mentioning.
 * </li>
 * <li>AcceptChange: Triggered by SaveButton before the document is being saved.
 * This allows for custom code to be executed immediately before the document is
 * being saved</li>
 * </ul>
 *
 */
public class ActionListener_Module implements ExtendedActionListener {

    /**
     * One of the document events
     */
    @Override
    public void actionPerformed(ActionEvent e) throws Exception {
        Document document = (Document) e.getSource();
        Application application = document.getApplication();

         // New modules get a Type equal to their nesting depth below ParentModule, capped at the
         // highest Module_Type entry.
         if(e.getActionCommand().equals("AfterCreate")) {

            int level = getLevel(document);            
            int maxLevel = getMaxLevel(application);
            // A result of -1 means the Module_Type collection is empty, and then no cap is
            // applied.
            if (maxLevel != -1 && level > maxLevel)
            {
                level = maxLevel;
            }

            document.setValue("Type", level);
            document.setValue("Employee", new DocumentLink(application.getComponentOfType(Projectile.class).getUser()));

        } else if(e.getActionCommand().equals("BeforeDelete")) {            

        } else if (e.getActionCommand().equals("ValidityChecking")) {
            valid(document);

        } else if (e.getActionCommand().equals("AcceptChange")) {
            acceptChange(document);
        } else if (e.getActionCommand().equals("OnChange_ParentModule")) {
            // The Type is recalculated only while the state is 0, so a parent change leaves the
            // Type of a document in any other state untouched.
            if (document.getState() == 0) {
                int level = getLevel(document);
                int maxLevel = getMaxLevel(application);
                if (maxLevel != -1 && level > maxLevel) {
                    level = maxLevel;
                }

                document.setValue("Type", level);
            }
        }
    }

    private int getMaxLevel(Application application) {
        // This is the highest index of the Module_Type collection. For example, 4 entries give 3,
        // and an empty collection gives -1.
        return application.getCollectionManager().getCollection("Module_Type").size()-1;
    }

    /**
     * Counts the ParentModule links up to the root, so a root gives 0 and a child of a root gives
     * 1. A cycle of parent links would recurse until the stack overflows.
     */
    private int getLevel(Document module)
    {
         if (module.documentLinkValue("ParentModule") != null)
         {
             DocumentLink link = module.documentLinkValue("ParentModule");
             // Access control is switched off on the link so that the whole parent chain can be
             // walked for the depth.
             link.setAccessControl(false);
             try {
                 Document parent = module.getApplication().getDocument(link);
                 return getLevel(parent) + 1;
             } catch (DatastoreException ex) {                 
                 module.getApplication().log(ex);
                 // A datastore failure anywhere in the chain yields 1, so every level above the
                 // failing one adds one more.
                 return 1;
             } catch (AccessException ex) {                 
                 // A parent that cannot be accessed stops the count, and the result is as if the
                 // module were a root.
                 return 0;
             }
         }
         
         return 0;
    }

    /**
     * The result is false only when the validator or the document itself reports a validity.
     */
    protected boolean valid(Document document) {
        Application application = document.getApplication();
        Projectile projectile = application.getComponentOfType(Projectile.class);
        
        // check all values
        DocumentValidator validator = new DocumentValidator();
        DocumentValidity validity = validator.validate(document);

        acceptChange(document);

        if (validity == null) {
            validity = document.getValidity();
        } else {
            validity.add(document.getValidity());
        }

        if (validity != null) {
            document.setValidity(validity);
            return false;
        }

        return true;
    }

    protected boolean acceptChange(Document document) {
        DocumentValidity validity = null;

        if (validity != null) {
            document.setValidity(validity);
            return false;
        }

        return true;
    }
}
