package de.norvovex.api.model.module;

import com.cyteto.v20.application.Server;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.tracking.Absence;
import de.norvovex.api.tracking.AbsenceApplication;
import de.norvovex.api.tracking.AbsenceApplicationResource;
import de.norvovex.api.tracking.AbsenceFilter;
import de.norvovex.api.tracking.AbsenceResource;
import de.norvovex.api.tracking.Drive;
import de.norvovex.api.tracking.DriveFilter;
import de.norvovex.api.tracking.DriveResource;
import de.norvovex.api.tracking.Food;
import de.norvovex.api.tracking.FoodFilter;
import de.norvovex.api.tracking.FoodResource;
import de.norvovex.api.tracking.FreeJob;
import de.norvovex.api.tracking.FreeJobFilter;
import de.norvovex.api.tracking.FreeJobResource;
import de.norvovex.api.tracking.Receipt;
import de.norvovex.api.tracking.ReceiptFilter;
import de.norvovex.api.tracking.ReceiptResource;
import de.norvovex.api.tracking.TimeBit;
import de.norvovex.api.tracking.TimeBitFilter;
import de.norvovex.api.tracking.TimeBitResource;
import de.norvovex.api.tracking.Todo;
import de.norvovex.api.tracking.TodoFilter;
import de.norvovex.api.tracking.TodoResource;
import de.norvovex.api.tracking.TrackingRestriction;
import de.norvovex.api.tracking.TrackingRestrictionFilter;
import de.norvovex.api.tracking.TrackingRestrictionResource;
import de.norvovex.api.tracking.Travel;
import de.norvovex.api.tracking.TravelApplication;
import de.norvovex.api.tracking.TravelApplicationFilter;
import de.norvovex.api.tracking.TravelApplicationResource;
import de.norvovex.api.tracking.TravelDetail;
import de.norvovex.api.tracking.TravelDetailFilter;
import de.norvovex.api.tracking.TravelDetailResource;
import de.norvovex.api.tracking.TravelFilter;
import de.norvovex.api.tracking.TravelHeader;
import de.norvovex.api.tracking.TravelHeaderFilter;
import de.norvovex.api.tracking.TravelHeaderResource;
import de.norvovex.api.tracking.TravelResource;

/**
 * Module for Tracking.
 */
public class TrackingModule extends Module {
	
	/**
	 * Server.getServer() must return a server by the time this constructor runs, because its
	 * result is dereferenced directly in both template checks.
	 */
	public TrackingModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "Tracking";
		entities.add ( new Entity ( ProjectileBackend.class, TimeBit.class, TimeBitFilter.class, TimeBitResource.class, true, true, true, true, true, "TimeBit" ) );
		entities.add ( new Entity ( ProjectileBackend.class, TrackingRestriction.class, TrackingRestrictionFilter.class, TrackingRestrictionResource.class, true, true, false, false, false, null ) );
		entities.add ( new Entity ( ProjectileBackend.class, Todo.class, TodoFilter.class, TodoResource.class, true, false, true, true, false, null ) );
		entities.add ( new Entity ( ProjectileBackend.class, FreeJob.class, FreeJobFilter.class, FreeJobResource.class, true, false, true, true, false, null ) );
		// Absence and AbsenceApplication are both registered under the name "WorkingTime", so that
		// name is not unique within this module.
		entities.add ( new Entity ( ProjectileBackend.class, Absence.class, AbsenceFilter.class, AbsenceResource.class, true, false, true, false, false, "WorkingTime" ) );
		// AbsenceApplication has no filter class, so null is passed there, and it sets only the
		// second flag.
		entities.add ( new Entity ( ProjectileBackend.class, AbsenceApplication.class, null, AbsenceApplicationResource.class, false, true, false, false, false, "WorkingTime" ) );
		
		// The TravelHeader entity is added only if the server returns a template for "Default" and
		// "TravelHeader". With no such template it is skipped, and the rest of the module still
		// registers.
		if(Server.getServer().getTemplate("Default", "TravelHeader") != null) {
			entities.add ( new Entity ( ProjectileBackend.class, TravelHeader.class, TravelHeaderFilter.class, TravelHeaderResource.class, true, true, true, true, true, "TravelHeader" ) );
		}
		
		// Travel, Drive, Receipt and Food are always registered with all five flags true, whatever
		// templates exist.
		entities.add ( new Entity ( ProjectileBackend.class, Travel.class, TravelFilter.class, TravelResource.class, true, true, true, true, true, "Travel" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Drive.class, DriveFilter.class, DriveResource.class, true, true, true, true, true, "Drive" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Receipt.class, ReceiptFilter.class, ReceiptResource.class, true, true, true, true, true, "Receipt" ) );
		entities.add ( new Entity ( ProjectileBackend.class, Food.class, FoodFilter.class, FoodResource.class, true, true, true, true, true, "Food" ) );

		// A single template check gates two entities. With a "TravelApplication" template, both
		// TravelApplication and TravelDetail are added; without it, neither is. So TravelDetail
		// never appears without TravelApplication.
		if(Server.getServer().getTemplate("Default", "TravelApplication") != null) {
			entities.add ( new Entity ( ProjectileBackend.class, TravelApplication.class, TravelApplicationFilter.class, TravelApplicationResource.class, true, true, true, true, true, "TravelApplication" ) );
			entities.add ( new Entity ( ProjectileBackend.class, TravelDetail.class, TravelDetailFilter.class, TravelDetailResource.class, true, true, true, true, true, "TravelDetail" ) );
		}
	}

}
