/*
 * Storage operations the sync engine calls on two sides, west and east. They load items and their
 * mappings by id, create or update one side from the other, delete items and mappings, and record
 * conflicts and messages. The engine looks up a mapping first, loads the counterpart, then writes
 * and stores a refreshed mapping.
 */
package com.cyteto.syncengine;

public interface Backend {
  
  Mapping getMappingForWestId( String westId ) throws LoadException;
  
  Mapping getMappingForEastId( String eastId );

  /**
   * The engine reads a null result as the east item being gone, then deletes the west item or
   * ignores it.
   */
  EastItem loadEast( String eastId ) throws LoadException;
  
  WestItem loadWest( String westId );
  
  EastItem createEastFromWest( WestItem westItem ) throws StoreException, ValidityException;
  
  WestItem createWestFromEast( EastItem eastItem );
  
  Mapping createMapping( Mapping mapping ) throws StoreException;
  
  Mapping updateMapping( Mapping mapping ) throws StoreException;
  
  void deleteWestItem( String id ) throws StoreException;
  
  void deleteEastItem( String id );
  
  EastItem updateEastFromWest(
      WestItem westItem,
      EastItem eastItem ) throws StoreException;
  
  WestItem updateWestFromEast( 
      WestItem westItem, 
      EastItem eastItem ) throws StoreException;
  
  /**
   * The engine acts on LOG, EAST or WEST; any other value leaves the conflict unlogged.
   */
  ConflictResolution findResolution(
      WestItem westItem,
      EastItem eastItem );
  
  Mapping logConflict(
      WestItem westItem,
      EastItem eastItem );
  
  void deleteConflict(
      WestItem westItem,
      EastItem eastItem );
  
  void deleteMappingForWestItem( WestItem westItem );
  
  void deleteMappingForEastItem( EastItem eastItem );
  
  void createMessage( SyncMessage msg );

}
