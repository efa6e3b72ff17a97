package de.norvovex.project;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;

import de.norvovex.projectile.ConfigDocument;
import de.norvovex.projectile.Projectile;

/**
 * For complex or flow-specific processing related to Drive documents: a drive of Distance km in
 * a Vehicle, with PassengerNumber passengers.
 */
public class Drive extends BusinessObjectImpl {

    public Drive( Document bobData ) {
        super( bobData );
    }

    /**
     * The vehicle of the drive (Vehicle), null without one or where it cannot be read.
     */
    public Document getVehicle() {
        return link( "Vehicle" );
    }

    /**
     * The project of the drive (Project), null without one or where it cannot be read.
     */
    public Project getProject() {
        Document project = link( "Project" );
        return project == null ? null : new Project( project );
    }

    /**
     * Null both for a missing or empty field and for a link that cannot be followed. Failures are
     * logged, not thrown, so pricing goes on with the fallback rates.
     */
    private Document link( String field ) {
        if ( !bobData.hasValue( field ) || bobData.getValue( field ).isNull() ) {
            return null;
        }
        try {
            return bobData.followLink( field, false );
        } catch ( Exception ex ) {
            bobData.getApplication().log( ex );
            return null;
        }
    }

    /**
     * How the drive is priced instead of by its vehicle (field Alternative): "Miles" prices it at
     * the distance flat rates of the configuration; empty when the drive has no alternative.
     */
    public String getAlternative() {
        // Returns "" rather than null, so callers can compare with "Miles" directly.
        if ( !bobData.hasValue( "Alternative" ) || bobData.getValue( "Alternative" ).isNull() ) {
            return "";
        }
        return bobData.stringValue( "Alternative" );
    }

    /**
     * The cost of the drive priced by its own alternative (see driveCost( String )).
     */
    public double[] driveCost() {
        return driveCost( getAlternative() );
    }

    /**
     * The cost of the drive: [0] internal, [1] external. Each is the Distance times the rate per
     * km plus the passenger expenses: the price of the vehicle (Price, PriceExternal; externally
     * the project's TravelCostVehicleAmount first), else, and always for the alternative "Miles",
     * the distance flat rates of the configuration.
     */
    public double[] driveCost( String alternative ) {
        // The order of the rate steps matters. The configuration's flat rates are the defaults,
        // the vehicle's prices override them, and the project's TravelCostVehicleAmount overrides
        // the external one last.
        double distance = bobData.doubleValue( "Distance" );
        double rateInternal = 0;
        double rateExternal = 0;
        // Without the Projectile component or its configuration, the default rates stay 0.
        Projectile projectile = application.getComponentOfType( Projectile.class );
        ConfigDocument config = projectile == null ? null : projectile.getConfig();
        if ( config != null ) {
            rateInternal = number( config.getDistanceFlatRateInternal() );
            rateExternal = number( config.getDistanceFlatRate() );
        }
        Document vehicle = follow( bobData, "Vehicle" );
        // "Miles" ignores the vehicle and the project completely, so only the configuration's flat
        // rates apply.
        if ( vehicle != null && !"Miles".equals( alternative ) ) {
            // An empty vehicle price keeps the configuration rate, instead of pricing the distance
            // at 0.
            if ( !vehicle.getValue( "Price" ).isNull() ) {
                rateInternal = vehicle.doubleValue( "Price" );
            }
            if ( !vehicle.getValue( "PriceExternal" ).isNull() ) {
                rateExternal = vehicle.doubleValue( "PriceExternal" );
            }
            Document project = follow( bobData, "Project" );
            if ( project != null && project.hasValue( "TravelCostVehicleAmount" )
                    && !project.getValue( "TravelCostVehicleAmount" ).isNull() ) {
                rateExternal = project.doubleValue( "TravelCostVehicleAmount" );
            }
        }
        // The passenger expenses are added in full to both the internal and the external cost.
        // Example: 100 km at 0.30 with 2 passengers at 0.02 gives 100 * 0.30 + 2 * 100 * 0.02 =
        // 34.
        double passengers = getPassengerExpenses( bobData )[0];
        return new double[] { distance * rateInternal + passengers, distance * rateExternal + passengers };
    }

    /**
     * The expenses for the passengers of the drive: [0] the PassengerNumber times the Distance
     * times the passenger rate of the vehicle (DistanceFlatRatePassenger), else of the
     * configuration; 0 without passengers.
     */
    public static double[] getPassengerExpenses( Document drive ) {
        // A missing, zero or negative PassengerNumber means no passenger expenses, so a negative
        // count never lowers the cost.
        if ( !drive.hasValue( "PassengerNumber" ) || drive.intValue( "PassengerNumber" ) <= 0 ) {
            return new double[] { 0 };
        }
        double rate = 0;
        Document vehicle = follow( drive, "Vehicle" );
        // The vehicle's own passenger rate wins; the configuration's is used only when the vehicle
        // has none or cannot be read.
        if ( vehicle != null && vehicle.hasValue( "DistanceFlatRatePassenger" )
                && !vehicle.getValue( "DistanceFlatRatePassenger" ).isNull() ) {
            rate = vehicle.doubleValue( "DistanceFlatRatePassenger" );
        } else {
            Projectile projectile = drive.getApplication().getComponentOfType( Projectile.class );
            if ( projectile != null && projectile.getConfig() != null ) {
                rate = number( projectile.getConfig().getDistanceFlatRatePassenger() );
            }
        }
        // The result has one element; callers read index 0.
        return new double[] { drive.intValue( "PassengerNumber" ) * drive.doubleValue( "Distance" ) * rate };
    }

    /**
     * A missing or empty configuration value counts as 0.
     */
    private static double number( Value value ) {
        return value == null || value.isNull() ? 0 : value.doubleValue();
    }

    /**
     * The same as link(), but static so it can serve getPassengerExpenses, which has only the
     * drive document.
     */
    private static Document follow( Document document, String field ) {
        if ( !document.hasValue( field ) || document.getValue( field ).isNull() ) {
            return null;
        }
        try {
            return document.followLink( field, false );
        } catch ( Exception ex ) {
            document.getApplication().log( ex );
            return null;
        }
    }

}
