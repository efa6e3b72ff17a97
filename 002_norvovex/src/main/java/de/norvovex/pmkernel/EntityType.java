package de.norvovex.pmkernel;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The types of schedulable entities
 */
public class EntityType implements Comparable, Serializable {

	
	/**
	 * Type-safe enumeration whose identity relies on its ordinal value.
	 */
	private static final long serialVersionUID = 1L;

	// The name of this entity type. The name is used internally only.
	private final String name;
	

	// The ordinal will be initialize with zero and then has an eternal counter to reproduce
	// this ordinal after deserialization
	private static int nextOrdinal = 0;
	/**
	 * Ordinals follow the order of the static field declarations below, starting at 0 for
	 * EMPLOYEE. Inserting a type in the middle shifts every later ordinal, which breaks compareTo
	 * ordering and objects serialized earlier.
	 */
	private final int ordinal = nextOrdinal++;
	
	
	/**
	 * Create an EntityType
	 */
	private EntityType( String name ) {

		this.name = name;
	}


	/**
	 * The name of this entity type.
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
	 * Comparison based on ordinal value.
	 */
	public int compareTo( Object object ) {
		
		// A difference of small non-negative ordinals cannot overflow.
		return ordinal - ( (EntityType)object ).ordinal;
	}
	
	
	/*
	 * Static members
	 */
	
	public static final EntityType EMPLOYEE = new EntityType( "EMPLOYEE" );

	public static final EntityType EMPLOYEE_CONTRACT = new EntityType( "EMPLOYEE_CONTRACT" );

	public static final EntityType JOB = new EntityType( "JOB" );

	public static final EntityType PROJECT = new EntityType( "PROJECT" );

	public static final EntityType CURRENCY = new EntityType( "CURRENCY" );

	public static final EntityType TIME_TRACKING = new EntityType( "TIME_TRACKING" );

	public static final EntityType PROCESS = new EntityType( "PROCESS" );

	public static final EntityType TIME_BIT = new EntityType( "TIME_BIT" );

	public static final EntityType COST_CENTER = new EntityType( "COST_CENTER" );

	public static final EntityType DIRECT_COST = new EntityType( "DIRECT_COST" );

	public static final EntityType COST = new EntityType( "COST" );

	public static final EntityType VALUE_ADDED_TAX = new EntityType( "VALUE_ADDED_TAX" );

	public static final EntityType PROJECT_TIMING = new EntityType( "PROJECT_TIMING" );

	public static final EntityType MILESTONE = new EntityType( "MILESTONE" );

	public static final EntityType DEADLINE = new EntityType( "DEADLINE" );

	public static final EntityType OCCUPATION = new EntityType( "OCCUPATION" );

	public static final EntityType RESOURCE_ITEM = new EntityType( "RESOURCE_ITEM" );

	public static final EntityType CALENDAR = new EntityType( "CALENDAR" );

	public static final EntityType HOLIDAY = new EntityType( "HOLIDAY" );

	public static final EntityType CUSTOMER = new EntityType( "CUSTOMER" );

	public static final EntityType WORKING_TIME = new EntityType( "WORKING_TIME" );

	public static final EntityType PROJECT_PLANNING = new EntityType( "PROJECT_PLANNING" );


	public static final EntityType STATE = new EntityType( "STATE" );

	public static final EntityType MODULE_HEAD = new EntityType( "MODULE_HEAD" );

	public static final EntityType MODULE_VERSION = new EntityType( "MODULE_VERSION" );

	public static final EntityType RELEASE_HEAD = new EntityType( "RELEASE_HEAD" );

	public static final EntityType BUDGET = new EntityType( "BUDGET" );

	public static final EntityType RELEASE_VERSION = new EntityType( "RELEASE_VERSION" );

	public static final EntityType TICKET = new EntityType( "TICKET" );

	public static final EntityType PORTFOLIO = new EntityType( "PORTFOLIO" );

	public static final EntityType UNIT = new EntityType( "UNIT" );

	public static final EntityType COSTUNIT = new EntityType( "COSTUNIT" );

	public static final EntityType DETAIL_BUDGET = new EntityType( "DETAIL_BUDGET" );
	
	
	/**
	 * Each new type must also be appended to VALS at the same position as its declaration.
	 */
	public static final EntityType JOB_PLANNING = new EntityType( "JOB_PLANNING" );
	
	// Must list all types in declaration order, so that VALS[ ordinal ] is the type itself
	private static final EntityType[] VALS = {
		EMPLOYEE,
		EMPLOYEE_CONTRACT,
		JOB,
		PROJECT,
		CURRENCY,
		TIME_TRACKING,
		PROCESS,
		TIME_BIT,
		COST_CENTER,
		DIRECT_COST,
		COST,
		VALUE_ADDED_TAX,
		PROJECT_TIMING,
		MILESTONE,
		DEADLINE,
		OCCUPATION,
		RESOURCE_ITEM,
		CALENDAR,
		HOLIDAY,
		CUSTOMER,
		WORKING_TIME,
		PROJECT_PLANNING,
		STATE,
		MODULE_HEAD,
		MODULE_VERSION,
		RELEASE_HEAD,
		BUDGET,
		RELEASE_VERSION,
		TICKET,
		PORTFOLIO,
		UNIT,
		COSTUNIT,
		DETAIL_BUDGET,
		JOB_PLANNING
		};
	
	
	
	/**
	 * This method is called by the deserialization
	 * process to resolve an deserialized instance with
	 * a real one.
	 */
	private Object readResolve() throws ObjectStreamException {
		
		// Maps a deserialized copy back to the shared constant so that == comparisons keep
		// working. An ordinal outside VALS throws ArrayIndexOutOfBoundsException.
		return VALS[ ordinal ];
	}
	

	/**
	 * Instantiate an entity type by name.
	 */
	public static EntityType forName( String name ) throws ClassNotFoundException {
		
		// A linear scan, case-sensitive against name. EntityAddress.parse depends on the
		// ClassNotFoundException thrown for unknown names.
		for( int i = 0; i < VALS.length; ++i ) {
			if( VALS[ i ].name.equals( name ) )
				return VALS[ i ];
		}
		throw new ClassNotFoundException( "Invalid entity type name: '" + name + "'" );
	}
}
