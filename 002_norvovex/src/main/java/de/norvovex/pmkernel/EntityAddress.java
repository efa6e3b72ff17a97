package de.norvovex.pmkernel;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Identifies an entity by type and id. The text form is TYPE:length:id, e.g. PROJECT:3:abc; the
 * length prefix lets ids contain colons.
 */
public class EntityAddress implements Serializable {


	private static final long serialVersionUID = 1L;

	private EntityType entityType;
	
	private String id;

	/**
	 * Cached hash of format(); computed on first use and not reset, so entityType and id must not
	 * change afterwards.
	 */
	private Integer hashCode;

	
	/**
	 * Used only by the parse methods, which fill the fields through parseImpl.
	 */
	private EntityAddress() {		
	}
	
	
	public EntityAddress( Entity entity ) {
		
		entityType = entity.getEntityType();
		id = entity.getId();
	}

	
	public EntityAddress( EntityType entityType, String id ) {
		
		this.entityType = entityType;
		this.id = id;
	}


	/**
	 * Parse an entity address from the format that is
	 * used for printing back to a format which is usable in Java
	 * code.
	 * 
	 * @throws ParseException if the entity address is in an invalid format
	 */
	public static EntityAddress parse( String address ) throws ParseException {
		
		EntityAddress result = new EntityAddress();
		parseImpl( address, result );
		return result;
	}

	
	/**
	 * Reads addresses written back to back with no separator between them, as a project timing's id
	 * joins its two addresses; an empty string yields an empty array.
	 */
	public static EntityAddress[] parseMultiple( String addresses ) throws ParseException {
		
		int start = 0;
		List<EntityAddress> result = new ArrayList<EntityAddress>();
		while( start < addresses.length() ) {
			EntityAddress entityAddress = new EntityAddress();
			// parseImpl returns the index of the id's last character, so adding 1 steps past the
			// id. For "JOB:2:abJOB:1:c" the first call returns 7, and the next parse starts at
			// index 8.
			start += 1 + parseImpl( addresses.substring( start ), entityAddress );
			result.add( entityAddress );
		}
		return result.toArray( new EntityAddress[ result.size() ] );
	}
	

	/**
	 * Parse an entity address from a string
	 */
	private static int parseImpl( String address, EntityAddress result ) throws ParseException {
		
		int firstColon = address.indexOf( ':' );
		// If there is no first colon, firstColon is -1 and the search starts at 0. The substring
		// calls below then throw IndexOutOfBoundsException, which is reported as a syntax error.
		int secondColon = address.indexOf( ':', firstColon + 1 );
		
		try {
			
			result.entityType = EntityType.forName( address.substring( 0, firstColon ) );
			
			int length = Integer.parseInt( address.substring( firstColon + 1, secondColon ) );
			
			// A length larger than the remaining text throws IndexOutOfBoundsException instead of
			// truncating the id.
			result.id = address.substring( secondColon + 1, secondColon + 1 + length );
			
			// This is the offset of the id's last character, which parseMultiple relies on.
			return secondColon + length;
		}
		catch( ClassNotFoundException ex ) {
			throw new ParseException( "Error parsing entity address: Invalid entity type '" + address.substring( 0, firstColon ) + "' in '" + address + "'", 0 );			
		}
		catch( IndexOutOfBoundsException ex ) {
			throw new ParseException( "Error parsing entity address: Invalid syntax in '" + address + "'", 0 );			
		}
		catch( NumberFormatException ex ) {
			throw new ParseException( "Error parsing entity address: Invalid length '" + address.substring( firstColon + 1, secondColon ) + "'  in '" + address + "'", firstColon + 1 );			
		}
	}


	/**
	 * Format the entity address so it can be parsed back into an
	 * entity address by EntityAddress.parse().
	 */
	public String format() {
		
		// A null id is written as length 0, so parsing it back gives an empty id, not null.
		return entityType + ":" + ( id == null ? "0:" : id.length() + ":" + id );
	}
	
	
	public EntityType getEntityType() {
		
		return entityType;
	}

	
	public String getId() {
		
		return id;
	}


	public int hashCodeOld() {
		
		return format().hashCode();
	}

	
	public int hashCode() {
		
		if( hashCode == null )
			hashCode = new Integer( format().hashCode() );
		
		return hashCode.intValue();
	}

	
	public boolean equals( Object obj ) {
		
		// Unequal hashes mean unequal addresses. A cast of a foreign type follows only when the
		// hashes collide, and a null obj throws NullPointerException.
		if( hashCode() != obj.hashCode() )
			return false;
		else {
			EntityAddress other = (EntityAddress) obj;
			// Reference comparison is enough because EntityType instances are canonical, including
			// after deserialization.
			return ( id == null ? other.id == null : id.equals( other.id ) ) && entityType == other.entityType;
		}
	}

	
	public boolean equalsOld( Object obj ) {
		
		EntityAddress other = (EntityAddress) obj;
		return id.equals( other.id ) && entityType == other.entityType;
	}
	
	
	/**
	 * Format entity address so it can be printed in a normal text.
	 */
	public String toString() {
		
		return format();
	}
}
