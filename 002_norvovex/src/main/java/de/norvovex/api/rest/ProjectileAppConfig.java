/*
 * Supplies the Restlet base application with its settings: the module list, realm name, title,
 * activation property, scanned API packages and the wiki redirect flag.
 */
package de.norvovex.api.rest;

import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.modules.system.SystemModule;
import com.cyteto.v20.rest.restlet.AppConfig;

import de.norvovex.api.model.module.AccountingModule;
import de.norvovex.api.model.module.BaseDataModule;
import de.norvovex.api.model.module.CRMModule;
import de.norvovex.api.model.module.FlyerModule;
import de.norvovex.api.model.module.ForumModule;
import de.norvovex.api.model.module.HRModule;
import de.norvovex.api.model.module.InfoMarketModule;
import de.norvovex.api.model.module.ProductManagementModule;
import de.norvovex.api.model.module.ProjectManagementModule;
import de.norvovex.api.model.module.SyncModule;
import de.norvovex.api.model.module.TeamModule;
import de.norvovex.api.model.module.TrackingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectileAppConfig implements AppConfig {

	/**
	 * Created once in the static block with the single package de.norvovex.api and handed out as
	 * the same collection on every getApiPackages call.
	 */
	static private Collection<String> apiPackages;
	static {
		apiPackages = new ArrayList<String>();
		apiPackages.add("de.norvovex.api");
	}

	@Override
	public Collection<Module> getModules() throws SecurityException, NoSuchMethodException {
		// Builds a new list on each call with thirteen modules in a fixed order, twelve from this
		// project plus the library's SystemModule.
		List<Module> m = new ArrayList<Module>();
		m.add(new AccountingModule());
		m.add(new BaseDataModule());
		m.add(new CRMModule());
		m.add(new FlyerModule());
		m.add(new ForumModule());
		m.add(new HRModule());
		m.add(new InfoMarketModule());
		m.add(new ProjectManagementModule());
		m.add(new ProductManagementModule());
		m.add(new SyncModule());
		m.add(new SystemModule());
		m.add(new TrackingModule());
		m.add(new TeamModule());
		return m;
	}

	@Override
	public String getAuthenticationRealmName() {
		return "Projectile API";
	}

	@Override
	public String getSystemPropertyForActivation() {
		// Links activation to the bsm.rest system property defined in ProjectileREST.
		return ProjectileREST.SYSTEM_PROPERTY_FOR_ACTIVATION;
	}

	@Override
	public String getTitle() {
		return "Projectile API via HTTP";
	}

	@Override
	public Collection<String> getApiPackages() {
		return apiPackages;
	}

	@Override
	public boolean getRedirectToWiki() {
		return true;
	}

}
