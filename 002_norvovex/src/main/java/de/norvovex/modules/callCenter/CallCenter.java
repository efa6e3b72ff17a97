/*
 * Call center module that adds no behaviour of its own beyond handing the application and its
 * config to SimpleModule.
 */
package de.norvovex.modules.callCenter;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.components.impl.SimpleModule;

public class CallCenter extends SimpleModule {
	

	public CallCenter( Application application, DocumentBasedCallCenterConfig config ) {
		super( application, config );
	}

}
