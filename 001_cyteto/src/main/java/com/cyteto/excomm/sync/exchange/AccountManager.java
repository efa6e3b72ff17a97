package com.cyteto.excomm.sync.exchange;

import com.cyteto.excomm.config.Config;
import com.cyteto.excomm.config.ModuleConfig;
import com.cyteto.excomm.service.ExchangeServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Exchange accounts of each module: the configured accounts whose calendar can be opened on
 * the module's Exchange server. Each module is checked once per AccountManager, with a service of
 * its own, as services are not shared between threads.
 */
public class AccountManager {

	private Config config;
	private Map<String, List<String>> accounts = new HashMap<String, List<String>>();


	public AccountManager( Config config ) {
		this.config = config;
	}


	/**
	 * Synchronized, so concurrent calls check a module only once. The result, even an empty list,
	 * is kept for the life of this object. The module must be configured.
	 */
	public synchronized Collection<String> getAccounts( String module ) {
		List<String> list = accounts.get(module);
		if (list == null) {
			list = new ArrayList<String>();
			ModuleConfig moduleConfig = config.getModule(module);
			ExchangeServiceFactory factory = new ExchangeServiceFactory(moduleConfig.getExchange());
			for (String account : moduleConfig.getAccounts()) {
				// Accounts whose calendar cannot be opened are left out without a message.
				if (new AppointmentManager(factory, account).accountExists()) {
					list.add(account);
				}
			}
			accounts.put(module, list);
		}
		return list;
	}

}
