package com.cyteto.syncengine;

import com.cyteto.v20.J;

/**
 * Syncs paired WEST and EAST items through a Backend, using a mapping that records each pair's
 * last-synced checksums.
 */
public class SyncEngine {

  private Backend backend;

  private SyncOptions options;


  public SyncEngine( Backend backend,
                     SyncOptions options ) {

    this.backend = backend;
    this.options = options;

  }


  /**
   * Syncs one WEST item: it creates the EAST counterpart, deletes the orphan, or reconciles the
   * two, depending on the mapping and the mode.
   */
  public SyncResult syncWest( WestItem westItem )
      throws LoadException, StoreException, ValidityException {

    // Check if we have a mapping
    Mapping mapping =
        backend.getMappingForWestId( westItem.getId() );

    if( mapping == null ) {

      // No mapping, so we will try to create a EAST entry
      if( options.getSyncMode().intoEast() ) {

        // Create the EAST
        EastItem eastItem = backend.createEastFromWest( westItem );

        // This might throw a ValidityException in some cases.
        // If it throws an exception, the import of westItem into east
        // is impossible

        // Create the mapping

        // Reload, this way checksum and timestamp will be set according
        // to the backend
        EastItem loadedEast = backend.loadEast( eastItem.getId() );

        // The mapping stores EAST values read back from the backend, so the next comparison with a
        // loaded item matches and does not report a change.
        mapping = new GMapping(
            westItem.getId(),
            eastItem.getId(),
            westItem.getTimestamp(),
            loadedEast.getTimestamp(),
            westItem.getChecksum(),
            loadedEast.getChecksum());

        // If createMapping throws, the EAST item has already been created but has no mapping.
        mapping = backend.createMapping( mapping );

        SyncResult result = new SyncResult( SyncAction.CREATED_EAST );

        result.setMapping( mapping );

        return result;

      } else {

        return new SyncResult( SyncAction.IGNORED );

      }

    } else {

      // Mapping found.
      // We use this to find the corresponding instance of EAST

      // The mapping _may_ be wrong. The item referenced in the mapping
      // may not exist in EAST any more.
      EastItem eastItem =
          backend.loadEast( mapping.getEastId() );

      // A dangling mapping means EAST lost the item. Since a deletion counts as a change on EAST,
      // removing the WEST item depends on whether syncing into WEST is allowed.
      if( eastItem == null ) {

        // Item could not be found, which means it has been deleted from EAST
        // or its id has been changed without proper updating the mapping

        if( options.getSyncMode().intoWest() ) {

          // Not ok
          if( !options.getNoDeleting() ) {

            // If we remove deleted items, delete the mapping and the west item
            backend.deleteWestItem( westItem.getId() );

            // The WEST item is deleted before its mapping, so a failure in between leaves a
            // mapping that points to nothing.
            backend.deleteMappingForWestItem( westItem );

            return new SyncResult( SyncAction.DELETED_WEST );

          } else {

            // Synchronizing EAST into WEST is allowed, but deletions are not.
            // So ignore it and don't do anything
            return new SyncResult( SyncAction.IGNORED );

          }

        } else {

          // EAST into WEST is not allowed, so ignore it
          return new SyncResult( SyncAction.IGNORED );

        }

      } else {

        // Ah, so far so good. Found an item in EAST referenced by the mapping.
        // Now let's look if we can synchronize the two items.

        // This is done by comparing the checksums to the checksums
        // saved in the mapping

        return sync( westItem, eastItem, mapping );

      }

    }

  }


  /**
   * Mirror of syncWest for an EAST item, except that a failure while creating the WEST item is
   * reported instead of thrown.
   */
  public SyncResult syncEast( EastItem eastItem ) throws LoadException,
      StoreException,
      ValidityException {

    // Check if we have a mapping
    Mapping mapping = backend.getMappingForEastId( eastItem.getId() );

    if( mapping == null ) {

      // No mapping, so we will try to create a WEST entry
      if( options.getSyncMode().intoWest() ) {

        // Create the WEST
        WestItem westItem = null;

        // Any exception here becomes an ERROR_CREATING_WEST result and a stored message with no
        // WEST id.
        try {
          westItem = backend.createWestFromEast( eastItem );
        } catch( Exception ex ) {

          SyncResult result =
              new SyncResult( SyncAction.ERROR_CREATING_WEST );

          SyncMessage error = new GSyncMessage(
              null,
              eastItem.getId(),
              MessageType.ERROR,
              ex.getMessage()
              );

          result.setMessage( ex.getMessage() );

          backend.createMessage( error );

          return result;

        }

        // Create the mapping

        mapping = new GMapping(
            westItem.getId(),
            eastItem.getId(),
            westItem.getTimestamp(),
            eastItem.getTimestamp(),
            westItem.getChecksum(),
            eastItem.getChecksum() );

        // Here the mapping uses the EAST values as passed in, without reloading them as syncWest
        // does.
        mapping = backend.createMapping( mapping );

        SyncResult result =
            new SyncResult( SyncAction.CREATED_WEST );

        result.setMapping( mapping );

        return result;

      } else {

        return new SyncResult( SyncAction.IGNORED );

      }

    } else {

      // Mapping found.
      // We use this to find the corresponding instance of WEST

      // The mapping _may_ be wrong. The item referenced in the mapping
      // may not exist in WEST any more.
      WestItem westItem =
          backend.loadWest( mapping.getWestId() );

      // A deletion on WEST is applied to EAST only when syncing into EAST is allowed and deleting
      // is enabled.
      if( westItem == null ) {

        // Item could not be found, which means it has been deleted from WEST
        // or its id has been changed without proper updating the mapping

        if( options.getSyncMode().intoEast() ) {

          // not ok
          if( !options.getNoDeleting() ) {

            // If we remove deleted items, delete the mapping and the east item
            backend.deleteEastItem( eastItem.getId() );

            backend.deleteMappingForEastItem( eastItem );

            return new SyncResult( SyncAction.DELETED_EAST );

          } else {

            // Synchronizing WEST into EAST is allowed, but deletions are not.
            // So ignore it and don't do anything
            return new SyncResult( SyncAction.IGNORED );

          }

        } else {

          // WEST into EAST is not allowed, so ignore it
          return new SyncResult( SyncAction.IGNORED );

        }

      } else {

        // Ah, so far so good. Found an item in WEST referenced by the mapping.
        // Now let's look if we can synchronize the two items.

        // This is done by comparing the checksums to the checksums
        // saved in the mapping

        return sync( westItem, eastItem, mapping );

      }

    }

  }


  /**
   * Synchronizes WEST to EAST . The EAST is not produced from the WEST, but an
   * instance of EAST is already present. Both, the WEST and the EAST will be
   * synchronized to contain the same "stuff".
   * 
   * @param westItem
   *          A WEST item, i.e. an item in WEST
   * @param eastItem
   *          The counterpart of the WEST item. A EAST item, i.e. an item in
   *          EAST.
   * @param mapping
   *          The mapping that contains, among other things, the information
   *          about which WEST item belongs to which EAST item
   * @return The result of the synchronization
   */
  private SyncResult sync( WestItem westItem,
                                       EastItem eastItem,
                                       Mapping mapping )
      throws StoreException {

    // Perform a check for changed WEST and EAST items by looking at their
    // checksums and comparing them to what we find in the mapping

    boolean westHasChanged =
        hasChanged( westItem,
            mapping.getLastSyncWest(),
            mapping.getChecksumWest() );

    // A side counts as changed when its checksum differs from the one saved at the last sync.
    boolean eastHasChanged =
        hasChanged( eastItem,
            mapping.getLastSyncEast(),
            mapping.getChecksumEast() );

    // The following code handles every combination of changes

    if( westHasChanged ) {

      if( eastHasChanged ) {

        // aaargh, both, WEST and EAST have changed
        ConflictResolution resolution =
            backend.findResolution( westItem, eastItem );

        // NONE and IGNORE both fall through to CONFLICT_IGNORED without logging.
        if( resolution == ConflictResolution.LOG ) {

          // Conflict resolution is to log the condflict

          // so log the conflict
          mapping = backend.logConflict( westItem, eastItem );

          SyncResult result =
              new SyncResult( SyncAction.CONFLICT_LOGGED );

          result.setMapping( mapping );

          return result;

        } else if( resolution == ConflictResolution.EAST ) {

          // Conflict resolution is to overwrite the WEST item with the EAST
          // item

          if( options.getSyncMode().intoWest() ) {

            // This is ok, it is allowed to change WEST from EAST

            // So overwrite all essentials
            backend.updateWestFromEast( westItem, eastItem );

            // Update the mapping
            mapping = backend.updateMapping( new GMapping(
                westItem,
                eastItem ) );

            // delete the old conflict
            backend.deleteConflict( westItem, eastItem );

            SyncResult result =
                new SyncResult( SyncAction.CONFLICT_RESOLVED_EAST_WINS );

            result.setMapping( mapping );

            return result;

          } else {

            // Not allowed, means ignore it and do nothing
            return new SyncResult( SyncAction.IGNORED );

          }

        } else if( resolution == ConflictResolution.WEST ) {

          // The winning side is applied only if the mode allows writing to the losing side;
          // otherwise the conflict stays and comes up again on the next run.
          if( options.getSyncMode().intoEast() ) {

            // overwrite all essentials in EAST with the values of WEST
            backend.updateEastFromWest( westItem, eastItem );

            // simply replace the old mapping
            mapping = backend.updateMapping( new GMapping(
                westItem,
                eastItem ) );

            // delete the old conflict
            backend.deleteConflict( westItem, eastItem );

            SyncResult result =
                new SyncResult( SyncAction.CONFLICT_RESOLVED_WEST_WINS );

            result.setMapping( mapping );

            return result;

          } else {

            // Not allowed, means ignore it and do nothing
            return new SyncResult( SyncAction.IGNORED );

          }

        } else {

          // No resolution at all, so ignore the conflict, but don't log it
          return new SyncResult( SyncAction.CONFLICT_IGNORED );

        }

      } else {

        // EAST has not changed, but WEST has changed, so try to import changes
        // back to EAST

        if( options.getSyncMode().intoEast() ) {

          // This is ok, it is allowed to change EAST from WEST

          // So overwrite all essentials in EAST with the values of WEST
          backend.updateEastFromWest( westItem, eastItem );

          // simply replace the old mapping

          mapping = backend.updateMapping( new GMapping(
              westItem,
              eastItem ) );

          // The mapping is built from the items as they were before the update, so the checksums
          // held in memory may not match what the backend now stores.
          SyncResult result =
              new SyncResult( SyncAction.UPDATED_EAST );

          result.setMapping( mapping );

          return result;

        } else {

          // Not ok, means ignore it and do nothing
          return new SyncResult( SyncAction.IGNORED );

        }

      }

    } else {

      // WEST has NOT changed

      if( eastHasChanged ) {

        // But EAST HAS changed, so try to import the changes back into WEST

        if( options.getSyncMode().intoWest() ) {

          // This is ok, because it is allowed to change WEST from EAST

          // So overwrite all essentials in WEST with the values of EAST
          backend.updateWestFromEast( westItem, eastItem );

          // simply replace the old mapping

          mapping = backend.updateMapping( new GMapping(
              westItem,
              eastItem ) );

          SyncResult result =
              new SyncResult( SyncAction.UPDATED_WEST );

          result.setMapping( mapping );

          return result;

        } else {

          // Not ok, means ignore it and do nothing
          return new SyncResult( SyncAction.IGNORED );

        }

      } else {

        // WEST nor EAST have changed, so do nothing, hell yeah! At least not
        // much...

        return new SyncResult( SyncAction.NONE, mapping );

      }

    }

  }


  /**
   * syncTimestamp is ignored. Two null checksums count as equal, assuming J.equal treats null that
   * way.
   */
  private static boolean hasChanged( SyncableItem item,
                                     long syncTimestamp,
                                     String syncChecksum ) {

    // Only the checksum is compared, the timestamp is not checked

    return !J.equal( item.getChecksum(), syncChecksum );

  }

}
