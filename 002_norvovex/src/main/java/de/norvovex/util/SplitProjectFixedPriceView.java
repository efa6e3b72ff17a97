package de.norvovex.util;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;

import de.norvovex.pmkernel2.PMEntityRealm;
import de.norvovex.tracking.fixprice.DistributeFixPriceDialog;

/**
 * The split of a project's fixed price over its subprojects: the fixed price distribution dialog
 * on the project document.
 */
public class SplitProjectFixedPriceView extends DistributeFixPriceDialog {

	public SplitProjectFixedPriceView( Application application, Document project ) {
		// The dialog works on the Project entity, so the realm builds one from the document; the
		// cast needs a project document.
		super( application, (de.norvovex.pmkernel2.entities.Project)
			application.getComponentOfType( PMEntityRealm.class ).create( project ) );
	}

}
