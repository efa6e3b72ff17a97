/*
 * Enumerates the entity types of the product management configuration realm as fixed singleton
 * instances, and MODULE is the only one. Each instance takes an ordinal from a static counter when
 * it is constructed, and VALS lists the instances in that order. readResolve uses the ordinal to
 * return the existing instance after deserialization, so identity checks such as the one in
 * getDefaultImplementation keep working.
 */
package de.norvovex.projectile.modules.productManagement;

import com.cyteto.v20.entity.EntityType;
import com.cyteto.v20.entity.EntityTypes;

import de.norvovex.projectile.modules.productManagement.impl.ModuleImpl;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class ProductManagementConfigRealmType
implements EntityType, EntityTypes, Comparable, Serializable {

	private final String name;
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;


	public String getName() {
		return name;
	}

	public String toString() {
		return getName();
	}

	public int compareTo( Object o ) {
		// Subtracting ordinals orders instances by creation order; an argument that is not of this
		// type throws ClassCastException.
		return ordinal - ( ( ProductManagementConfigRealmType ) o ).ordinal;
	}


	private ProductManagementConfigRealmType( String name ) {
		this.name = name;
	}


	public final static ProductManagementConfigRealmType MODULE
	= new ProductManagementConfigRealmType( "Module" );

	/**
	 * Must list the instances in the order they are created, since readResolve indexes it by
	 * ordinal; declared above MODULE, it would hold null.
	 */
	private final static ProductManagementConfigRealmType[] VALS = {
		MODULE
	};

	private Object readResolve() throws ObjectStreamException {
		return VALS[ ordinal ];
	}

	public static ProductManagementConfigRealmType forName( String name ) throws ClassNotFoundException {
		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[ i ].name.equals( name ) ) return VALS[ i ];
		}
		// Unknown names and a null name both end here.
		throw new ClassNotFoundException( "Invalid ProductManagementConfigRealmType name: '" + name + "'" );
	}

	public EntityType get( String name ) throws ClassNotFoundException {
		return forName( name );
	}

	public Class getDefaultImplementation() {
		if ( this == MODULE ) return ModuleImpl.class;
		return null;
	}

	public List getAll() {
		return Arrays.asList( VALS );
	}

	public static ProductManagementConfigRealmType[] all() {
		return VALS;
	}

	public boolean has( String typeName ) {
		for ( int i = 0; i < VALS.length; i++ ) {
			if ( VALS[ i ].getName().equals( typeName ) ) return true;
		}
		return false;
	}

}
