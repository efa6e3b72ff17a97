/*
 * Builds the "BaseData" module from five entity descriptors for costs, currencies, flat rates,
 * value-added taxes and vehicles. Each one binds ProjectileBackend to a model, filter and resource
 * class, plus five flags and a name.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.baseData.Cost;
import de.norvovex.api.baseData.CostFilter;
import de.norvovex.api.baseData.CostResource;
import de.norvovex.api.baseData.Currency;
import de.norvovex.api.baseData.CurrencyFilter;
import de.norvovex.api.baseData.CurrencyResource;
import de.norvovex.api.baseData.FlatRate;
import de.norvovex.api.baseData.FlatRateFilter;
import de.norvovex.api.baseData.FlatRateResource;
import de.norvovex.api.baseData.ValueAddedTax;
import de.norvovex.api.baseData.ValueAddedTaxFilter;
import de.norvovex.api.baseData.ValueAddedTaxResource;
import de.norvovex.api.baseData.Vehicle;
import de.norvovex.api.baseData.VehicleFilter;
import de.norvovex.api.baseData.VehicleResource;

/**
 * Module for BaseData.
 */
public class BaseDataModule extends Module {
	
	/**
	 * Callers must handle NoSuchMethodException, a checked exception this constructor declares.
	 */
	public BaseDataModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "BaseData";
		// Every entry in this module uses the same flag pattern: true, false, true, false, false.
		entities.add ( new Entity ( ProjectileBackend.class, Cost.class, CostFilter.class, CostResource.class, true, false, true, false, false, "Cost" ) );
		// Currency and ValueAddedTax pass an extra string after the name, "Currencies" and
		// "ValueAddedTaxes". The other three entries pass only the name.
		entities.add ( new Entity ( ProjectileBackend.class, Currency.class, CurrencyFilter.class, CurrencyResource.class, true, false, true, false, false, "Currency", "Currencies" ) );
		entities.add ( new Entity ( ProjectileBackend.class, FlatRate.class, FlatRateFilter.class, FlatRateResource.class, true, false, true, false, false, "FlatRate" ) );
		entities.add ( new Entity ( ProjectileBackend.class, ValueAddedTax.class, ValueAddedTaxFilter.class, ValueAddedTaxResource.class, true, false, true, false, false, "ValueAddedTax", "ValueAddedTaxes" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Vehicle.class, VehicleFilter.class, VehicleResource.class, true, false, true, false, false, "Vehicle" ) );
	}

}
