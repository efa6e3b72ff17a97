package de.norvovex.pmkernel;

import com.cyteto.v20.locale.Translator;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Type-safe enumeration ordered from best to worst, with ordinals tied to declaration order and to
 * VALS.
 */
public class JobEndDeviationStatus implements Comparable, Serializable{

	

	// The name of this status. The name is used internally only.
	private final String name;
	
	
	// The ordinal will be initialize with zero and then has an eternal counter to reproduce
	// this ordinal after deserialization
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;
	
	
	/**
	 * Create a JobEndDeviationStatus
	 */
	private JobEndDeviationStatus( String name ) {

		this.name = name;
	}


	/**
	 * The name of this status.
	 */
	public String getName() {
		
		return name;
	}
	

	/**
	 * String representation of this type
	 */
	public String toString() {
		
		return getName();
	}
	
	/**
	 * This method itentionally has another signature than the original toString() method, 
	 * because it could not be overriden, because there is no possibility to pass a parameter (Translator) to the method.
	 */
	public String toString(Translator translator)
	{
		return translator.getCaption("JobEndDeviation", getName());
	}
	
	/**
	 * Comparison based on ordinal value.
	 */
	public int compareTo( Object object ) {
		
		return ordinal - ( (JobEndDeviationStatus)object ).ordinal;
	}
	
	
	/*
	 * Static members
	 */
	
	

	public static final JobEndDeviationStatus AHEAD = new JobEndDeviationStatus( "AHEAD" );

	public static final JobEndDeviationStatus ON_TIME = new JobEndDeviationStatus( "ON_TIME" );
	
	public static final JobEndDeviationStatus BEHIND = new JobEndDeviationStatus( "BEHIND" );

	public static final JobEndDeviationStatus DANGER = new JobEndDeviationStatus( "DANGER" );

	
	
	/**
	 * Must stay in declaration order so that readResolve returns the matching constant.
	 */
	private static final JobEndDeviationStatus[] VALS = {
		AHEAD,
		ON_TIME,
		BEHIND,
		DANGER
		};
	
	
	
	/**
	 * This method is called by the deserialization
	 * process to resolve an deserialized instance with
	 * a real one.
	 */
	private Object readResolve() throws ObjectStreamException {
		
		return VALS[ ordinal ];
	}
	

	/**
	 * Instantiate a status by name.
	 */
	public static JobEndDeviationStatus forName( String name ) throws ClassNotFoundException {
		
		for( int i = 0; i < VALS.length; ++i ) {
			if( VALS[ i ].name.equals( name ) )
				return VALS[ i ];
		}
		throw new ClassNotFoundException( "Invalid job time excess status: '" + name + "'" );
	}
	

	
	/**
	 * Combining table: the result is the worse of the two states, in the order AHEAD, ON_TIME,
	 * BEHIND, DANGER. Every pair is listed, so add never returns null for non-null arguments.
	 */
	static Map stateTransitions = new HashMap();

	static{

		stateTransitions.put( new SimpleCompoundKey( AHEAD, AHEAD ), AHEAD );
		stateTransitions.put( new SimpleCompoundKey( AHEAD, ON_TIME ), ON_TIME );
		stateTransitions.put( new SimpleCompoundKey( AHEAD, BEHIND ), BEHIND );
		stateTransitions.put( new SimpleCompoundKey( AHEAD, DANGER ), DANGER );
		
		stateTransitions.put( new SimpleCompoundKey( ON_TIME, AHEAD ), ON_TIME );
		stateTransitions.put( new SimpleCompoundKey( ON_TIME, ON_TIME ), ON_TIME );
		stateTransitions.put( new SimpleCompoundKey( ON_TIME, BEHIND ), BEHIND );
		stateTransitions.put( new SimpleCompoundKey( ON_TIME, DANGER ), DANGER );
		
		stateTransitions.put( new SimpleCompoundKey( BEHIND, AHEAD ), BEHIND );
		stateTransitions.put( new SimpleCompoundKey( BEHIND, ON_TIME ), BEHIND );
		stateTransitions.put( new SimpleCompoundKey( BEHIND, BEHIND ), BEHIND );
		stateTransitions.put( new SimpleCompoundKey( BEHIND, DANGER ), DANGER );
		
		stateTransitions.put( new SimpleCompoundKey( DANGER, AHEAD ), DANGER );
		stateTransitions.put( new SimpleCompoundKey( DANGER, ON_TIME ), DANGER );
		stateTransitions.put( new SimpleCompoundKey( DANGER, BEHIND ), DANGER );
		stateTransitions.put( new SimpleCompoundKey( DANGER, DANGER ), DANGER );

	}
	
	
	/**
	 * adds two JobEndDeviationStatus values with each other resulting in one new JobEndDeviationStatus
	 * @param status1 first JobEndDeviationStatus
	 * @param status2 second JobEndDeviationStatus
	 * @return new JobEndDeviationStatus describing which status the addition of status 1 and 2 resulted in
	 */
	static public JobEndDeviationStatus add( JobEndDeviationStatus status1, JobEndDeviationStatus status2 ) {
		
		// The lookup relies on SimpleCompoundKey equality over the two states. A pair that is not
		// in the table gives null.
		return (JobEndDeviationStatus)stateTransitions.get( new SimpleCompoundKey( status1, status2 ) );
		
	}
	
	
	/**
	 * this method returns the rough information allowing to give a good overview over a jobs or process´ end behaviour relative to its planned time.
	 * esp. useful if the information is to be visualized on screen. 
	 * returns one out of the four states AHEAD, ON_TIME, BEHIND or DANGER
	 * @param percent the factor to map onto an end dev. state
	 * @param timeExcessMapping supplies the thresholds
	 * @return AHEAD, ON_TIME, BEHIND or DANGER
	 */
	static public JobEndDeviationStatus getStatusForPercent( double percent, JobEndDeviationMapping timeExcessMapping){
		
		JobEndDeviationStatus state = AHEAD;
		
		// The ahead threshold is read but not used; the AHEAD boundary uses the on-time threshold.
		timeExcessMapping.getAheadThreshold();
		final double LIMIT_ON_TIME = timeExcessMapping.getOnTimeThreshold();
		final double LIMIT_DANGER = timeExcessMapping.getDangerThreshold();
		
		// 100 means exactly as planned. With an on-time threshold of 10 and a danger threshold of
		// 30: 125 gives BEHIND, 135 gives DANGER, 110 gives ON_TIME, and 85 gives AHEAD.
		if ( percent >= 100 ){
			double excess = ( percent - 100 );
			if ( excess > LIMIT_DANGER ){
				state = JobEndDeviationStatus.DANGER;
			}
			else if ( excess > LIMIT_ON_TIME ){
				state = JobEndDeviationStatus.BEHIND;
			}
			else{
				state = JobEndDeviationStatus.ON_TIME;
			}
		}
		else if ( percent < 100 ){
			double excess = ( 100 - percent );
			
			if ( excess > LIMIT_ON_TIME ){
				state = JobEndDeviationStatus.AHEAD;
			}
			else{
				state = JobEndDeviationStatus.ON_TIME;
			}
		
		}
		
		return state;
	}
	
}
