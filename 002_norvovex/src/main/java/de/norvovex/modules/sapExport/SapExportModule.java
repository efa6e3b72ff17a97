/*
 * Lazily loads the accounts table from the CSV file named by the config's Path and caches it for
 * later calls. A missing path, an IOException or a failed import leaves the cache null, so the
 * next call tries again. Calling start() clears the cache, which forces a reload on the next
 * getAccounts call.
 */
package de.norvovex.modules.sapExport;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.impl.SimpleModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SapExportModule
	extends SimpleModule {
	Accounts accounts = null;

	private static final long serialVersionUID = 1L;

	public static String MODULE_NAME = "SapExport";


	public SapExportModule( Application application,
							DocumentBasedSapExportConfig config ) {
		super( application, config );
	}

	public Accounts getAccounts() {
		if(accounts == null) {
			// Casts to the concrete config type that the constructor accepts.
			String path = ((DocumentBasedSapExportConfig) config).getAccountsPath();
			if(path != null ) {
				try {
					File file = new File(Fullname.fullname(path));
					try (FileInputStream in = new FileInputStream(file)) {
						// readFromStream returns null when the import fails, so the cache stays
						// empty.
						accounts = Accounts.readFromStream(in);
					}
				} catch (IOException e) {
					application.log(e);
				}
			} else {
				application.error("no path for accounts specified");
			}
		}
		return accounts;
	}

	@Override
	public void start() {
		this.accounts = null;
	}

}
