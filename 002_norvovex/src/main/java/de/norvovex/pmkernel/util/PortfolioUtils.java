/*
 * Builds two collections of project criteria for portfolio analysis from the configured
 * ProjectCriteria collection. A category criterion is kept only when its category field exists and
 * is visible on the Project template. The kept criteria are split into a numeric list and an
 * alphanumeric list.
 */
package de.norvovex.pmkernel.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.document.base.ValueListImpl;
import com.cyteto.v20.document.template.DocumentField;
import com.cyteto.v20.document.template.DocumentTemplate;

import de.norvovex.pmkernel.ProjectCriteria;

/**
 *  Utilities for collecting criteria like categories, priorities, etc...
 */
public class PortfolioUtils {
	
	/**
	 * Set up all needed collections for portfolio analysis.
	 */
	public static void setupCollections(Application application) {

		
		/*
		 * Set up the project criteria:
		 * 
		 * A category criterion is only used if the matching category field
		 * exists on the project template and is visible.
		 * 
		 */
		DocumentTemplate projectTemplate = application.getTemplate("Project");
		boolean useCategory[] = new boolean[5];
		for (int i = 0; i < 5; i++) {
			useCategory[i] = true;
			// Field names follow the index: i=0 gives Category, i=1 gives Category2, and so on up
			// to Category5 for i=4. A missing or hidden field clears the flag.
			String field = "Category";
			if (i > 0)
				field += "" + (i + 1);
			if (projectTemplate.hasValue(field)) {
				DocumentField docField = projectTemplate.getField(field);
				if (!docField.isVisible()) {
					useCategory[i] = false;
				}
			} else {
				useCategory[i] = false;
			}
		}
		ValueList projectCriteria = application.getCollectionManager().getCollection("ProjectCriteria");
		ValueList projectCriteriaNumeric = new ValueListImpl(application);
		ValueList projectCriteriaAlphanumeric = new ValueListImpl(application);
		for (int i = 0; i < projectCriteria.size(); i++) {
			try {
				// Entries that forName cannot resolve raise ClassNotFoundException and are
				// dropped.
				ProjectCriteria criterion = ProjectCriteria.forName(projectCriteria.get(i).stringValue());

				// Each clause passes any criterion other than its own category. So a non-category
				// criterion always passes, and a category criterion passes only if its flag is
				// set.
				if ((criterion != ProjectCriteria.CATEGORY || useCategory[0]) 
				 && (criterion != ProjectCriteria.CATEGORY2 || useCategory[1])
				 && (criterion != ProjectCriteria.CATEGORY3 || useCategory[2]) 
				 && (criterion != ProjectCriteria.CATEGORY4 || useCategory[3])
				 && (criterion != ProjectCriteria.CATEGORY5 || useCategory[4])) {
					if (criterion.isNumeric())
						projectCriteriaNumeric.add(new Value(criterion.toString()));
					else
						projectCriteriaAlphanumeric.add(new Value(criterion.toString()));
				}
			} catch (ClassNotFoundException ex) {
				// ignore
			}
		}
		// Both result collections are set even when they are empty.
		application.getCollectionManager().setCollection("ProjectCriteriaNumeric", projectCriteriaNumeric);
		application.getCollectionManager().setCollection("ProjectCriteriaAlphanumeric", projectCriteriaAlphanumeric);	
	}	
}
