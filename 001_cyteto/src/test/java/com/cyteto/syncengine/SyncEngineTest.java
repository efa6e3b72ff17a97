/*
 * Drives SyncEngine through single-item syncs against MemoryBackend, which keeps WEST and EAST
 * items in maps, stores mappings by WEST id and counts conflicts and messages. Each test builds a
 * fresh backend and first makes a pairing with a SYNC engine. It then changes checksums or removes
 * items, and runs engines with other SyncOptions against the same backend to check which modes and
 * flags block an action. Item stands for both WEST and EAST items and always reports timestamp 0,
 * so the tests vary only checksums.
 */
package com.cyteto.syncengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The sync engine's rules: directions, deletions, conflicts and errors, on an in-memory backend.
 */
public class SyncEngineTest {

  @Test
  public void newItemIsCopiedOnlyIntoAnAllowedDirection() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    Item west = backend.west( "w1", "a" );
    // With IMPORT_INTO_WEST the new WEST item is expected to be IGNORED, and no EAST item may
    // appear.
    assertEquals( SyncAction.IGNORED, engine( backend, SyncMode.IMPORT_INTO_WEST, false ).syncWest( west ).getAction() );
    assertTrue( backend.east.isEmpty() );

    SyncResult result = engine( backend, SyncMode.SYNC, false ).syncWest( west );
    assertEquals( SyncAction.CREATED_EAST, result.getAction() );
    // createEastFromWest builds the EAST id as "e-" plus the WEST id, so w1 becomes e-w1, and the
    // copy's checksum a ends up in the mapping.
    assertEquals( "e-w1", result.getMapping().getEastId() );
    assertEquals( "a", result.getMapping().getChecksumEast() );
  }

  @Test
  public void itemGoneOnOneSideIsDeletedOnTheOtherUnlessDeletingIsOff() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    Item west = backend.west( "w1", "a" );
    engine( backend, SyncMode.SYNC, false ).syncWest( west );
    // Clearing EAST leaves the mapping in place, so the next syncs see an item that is gone on one
    // side.
    backend.east.clear();

    // Deleting off, or the mode IMPORT_INTO_EAST, must keep the WEST item; only SYNC with deleting
    // allowed removes it and then its mapping.
    assertEquals( SyncAction.IGNORED, engine( backend, SyncMode.SYNC, true ).syncWest( west ).getAction() );
    assertEquals( SyncAction.IGNORED, engine( backend, SyncMode.IMPORT_INTO_EAST, false ).syncWest( west ).getAction() );
    assertEquals( SyncAction.DELETED_WEST, engine( backend, SyncMode.SYNC, false ).syncWest( west ).getAction() );
    assertTrue( backend.west.isEmpty() );
    assertTrue( backend.mappings.isEmpty() );
  }

  @Test
  public void changeOnOneSideIsCopiedToTheOther() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    Item west = backend.west( "w1", "a" );
    engine( backend, SyncMode.SYNC, false ).syncWest( west );
    // A second sync with no change in between is expected to report NONE.
    assertEquals( SyncAction.NONE, engine( backend, SyncMode.SYNC, false ).syncWest( west ).getAction() );

    Item east = backend.east.get( "e-w1" );
    // The backend holds this same object, so changing its checksum in place counts as a change on
    // the EAST side.
    east.checksum = "b";
    assertEquals( SyncAction.IGNORED, engine( backend, SyncMode.IMPORT_INTO_EAST, false ).syncEast( east ).getAction() );
    assertEquals( SyncAction.UPDATED_WEST, engine( backend, SyncMode.SYNC, false ).syncEast( east ).getAction() );
    assertEquals( "b", west.checksum );
    // The stored mapping, kept under w1, must now record the copied checksum b for WEST.
    assertEquals( "b", backend.mappings.get( "w1" ).getChecksumWest() );
  }

  @Test
  public void conflictFollowsTheResolution() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    Item west = backend.west( "w1", "a" );
    engine( backend, SyncMode.SYNC, false ).syncWest( west );
    west.checksum = "w";
    // Both sides now differ from the checksum a recorded at the last sync, which makes this pair a
    // conflict.
    backend.east.get( "e-w1" ).checksum = "e";

    backend.resolution = ConflictResolution.LOG;
    assertEquals( SyncAction.CONFLICT_LOGGED, engine( backend, SyncMode.SYNC, false ).syncWest( west ).getAction() );
    // logConflict only counts, so exactly one logged conflict is expected here.
    assertEquals( 1, backend.conflicts );
    backend.resolution = ConflictResolution.NONE;
    assertEquals( SyncAction.CONFLICT_IGNORED, engine( backend, SyncMode.SYNC, false ).syncWest( west ).getAction() );
    backend.resolution = ConflictResolution.WEST;
    assertEquals( SyncAction.IGNORED, engine( backend, SyncMode.IMPORT_INTO_WEST, false ).syncWest( west ).getAction() );
    // WEST wins copies w onto the EAST item, and deleteConflict sets the counter back to 0.
    assertEquals( SyncAction.CONFLICT_RESOLVED_WEST_WINS, engine( backend, SyncMode.SYNC, false ).syncWest( west ).getAction() );
    assertEquals( "w", backend.east.get( "e-w1" ).checksum );
    assertEquals( 0, backend.conflicts );
  }

  @Test
  public void failureCreatingWestIsReportedAsAMessage() throws Exception {
    MemoryBackend backend = new MemoryBackend();
    Item east = new Item( "e1", "x" );
    backend.east.put( "e1", east );
    // Makes createWestFromEast throw, so the engine's error path for creating a WEST item is
    // exercised.
    backend.failCreatingWest = true;

    SyncResult result = engine( backend, SyncMode.SYNC, false ).syncEast( east );
    assertEquals( SyncAction.ERROR_CREATING_WEST, result.getAction() );
    assertEquals( "no room", result.getMessage() );
    assertEquals( 1, backend.messages.size() );
    // No WEST item was made, so the message carries no WEST id and no mapping may be stored under
    // a null key.
    assertNull( backend.messages.get( 0 ).getWestId() );
    assertEquals( MessageType.ERROR, backend.messages.get( 0 ).getType() );
    assertFalse( backend.mappings.containsKey( null ) );
  }


  /**
   * Builds a new engine for each call, so one backend can be checked under several modes in a row.
   */
  private static SyncEngine engine( Backend backend, SyncMode mode, boolean noDeleting ) {
    return new SyncEngine( backend, new SyncOptions( mode, noDeleting ) );
  }


  /**
   * Serves as both WEST and EAST item; id and checksum are package-visible so tests can change
   * them directly.
   */
  static class Item implements WestItem, EastItem {

    String id;

    String checksum;

    Item( String id, String checksum ) {
      this.id = id;
      this.checksum = checksum;
    }

    public String getId() {
      return id;
    }

    /**
     * The same timestamp for every item, so timestamps never tell two states apart in these tests.
     */
    public long getTimestamp() {
      return 0;
    }

    public String getChecksum() {
      return checksum;
    }

  }


  /**
   * In-memory Backend whose fields are package-visible, so tests can seed data, change the
   * conflict resolution and inspect the results.
   */
  static class MemoryBackend implements Backend {

    Map<String, Item> west = new HashMap<String, Item>();

    Map<String, Item> east = new HashMap<String, Item>();

    /**
     * Keyed by WEST id, so storing a second mapping for the same WEST item replaces the first.
     */
    Map<String, Mapping> mappings = new HashMap<String, Mapping>();

    List<SyncMessage> messages = new ArrayList<SyncMessage>();

    /**
     * Returned for every pair; tests switch it between syncs, and it starts as LOG.
     */
    ConflictResolution resolution = ConflictResolution.LOG;

    int conflicts;

    boolean failCreatingWest;

    Item west( String id, String checksum ) {
      Item item = new Item( id, checksum );
      west.put( id, item );
      return item;
    }

    public Mapping getMappingForWestId( String westId ) {
      return mappings.get( westId );
    }

    public Mapping getMappingForEastId( String eastId ) {
      // Linear search over all mappings; the first one with an equal EAST id wins.
      for( Mapping m : mappings.values() ) {
        if( m.getEastId().equals( eastId ) ) {
          return m;
        }
      }
      return null;
    }

    public EastItem loadEast( String eastId ) {
      return east.get( eastId );
    }

    public WestItem loadWest( String westId ) {
      return west.get( westId );
    }

    public EastItem createEastFromWest( WestItem westItem ) {
      // The new EAST id is "e-" plus the WEST id, and the checksum is copied, so w1 with a yields
      // e-w1 with a.
      Item item = new Item( "e-" + westItem.getId(), westItem.getChecksum() );
      east.put( item.id, item );
      return item;
    }

    public WestItem createWestFromEast( EastItem eastItem ) {
      if( failCreatingWest ) {
        // This text reaches the result as its message, and the test checks it as "no room".
        throw new IllegalStateException( "no room" );
      }
      // The new WEST id is "w-" plus the EAST id, and the item is also put into the west map.
      return west( "w-" + eastItem.getId(), eastItem.getChecksum() );
    }

    public Mapping createMapping( Mapping mapping ) {
      mappings.put( mapping.getWestId(), mapping );
      return mapping;
    }

    public Mapping updateMapping( Mapping mapping ) {
      // Update and create both put under the WEST id, so an update simply replaces the stored
      // mapping.
      return createMapping( mapping );
    }

    public void deleteWestItem( String id ) {
      west.remove( id );
    }

    public void deleteEastItem( String id ) {
      east.remove( id );
    }

    public EastItem updateEastFromWest( WestItem westItem, EastItem eastItem ) {
      ( (Item)eastItem ).checksum = westItem.getChecksum();
      return eastItem;
    }

    public WestItem updateWestFromEast( WestItem westItem, EastItem eastItem ) {
      ( (Item)westItem ).checksum = eastItem.getChecksum();
      return westItem;
    }

    public ConflictResolution findResolution( WestItem westItem, EastItem eastItem ) {
      return resolution;
    }

    public Mapping logConflict( WestItem westItem, EastItem eastItem ) {
      conflicts++;
      // Counts the conflict and returns the stored mapping unchanged.
      return mappings.get( westItem.getId() );
    }

    public void deleteConflict( WestItem westItem, EastItem eastItem ) {
      // Resets the count to zero instead of lowering it by one.
      conflicts = 0;
    }

    public void deleteMappingForWestItem( WestItem westItem ) {
      mappings.remove( westItem.getId() );
    }

    public void deleteMappingForEastItem( EastItem eastItem ) {
      // Removes the value equal to the mapping found by EAST id; if none is found, remove(null)
      // removes nothing, since createMapping never stores null.
      mappings.values().remove( getMappingForEastId( eastItem.getId() ) );
    }

    public void createMessage( SyncMessage msg ) {
      messages.add( msg );
    }

  }

}
