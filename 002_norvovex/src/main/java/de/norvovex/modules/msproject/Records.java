package de.norvovex.modules.msproject;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.datastore.Datastore;
import com.cyteto.v20.datastore.Query;
import com.cyteto.v20.document.CollectionDocument;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;

import java.util.Hashtable;
import java.util.Vector;

/**
 *  Container for the (modifyable) dataset of project records.
 *
 */
public class Records implements MSProjectDefinitions {

    private Vector records;

    /**
     * Total (summary) records by id.
     */
    private Hashtable totalRecords;

    private int lastId = -1;

    /**
     *  Creates a new records container.
     */
    public Records() {
        records = new Vector();
        totalRecords = new Hashtable();
    }


    /**
     *  Adds a record.
     *
     *@param  record  record
     */
    public void add( Record record ) {
        records.add( record );
    }


    /**
     *  Removes a record.
     *
     *@param  index  position of record
     */
    public void remove( int index ) {
        records.remove( index );
    }


    /**
     *  Gets the size of the internal container.
     *
     *@return    number of records currently in memory
     */
    public int size() {
        return records.size();
    }


    /**
     *  Gets a record by position.
     *
     *@param  index  position of record
     *@return        Record
     */
    public Record get( int index ) {
        return (Record) records.get( index );
    }


    /**
     *  Finds a record by its original document id and type.
     *
     *@param  type           type of record or -1 if type does not matter
     *@param  originalId     original document id of record
     *@return                position of record
     */
    public int findByOriginalId( byte type, String originalId ) {
        for ( int i = 0; i < size(); i++ ) {
            Record record = get( i );
            // Two null original ids count as a match regardless of type, so a record without an
            // original id is returned for a null lookup of any type.
            if ( record.getOriginalId() == null && originalId == null ) {
                return i;
            } else if ( ( record.getOriginalId() != null && originalId == null )
                     || ( record.getOriginalId() == null && originalId != null ) ) {
                // do nothing if one Id exists but not the other
            } else if ( record.getOriginalId().equals( originalId ) &&
                    ( type == -1 || record.getType() == type ) ) {
                return i;
            }
        }
        return -1;
    }


    /**
     *  Finds all records by their id and type.
     *
     *@param  type             type of record or -1 if type does not matter
     *@param  id                id of record
     *@return    position as Integer vector
     */
    public Vector findById( byte type, String id ) {
        // Returns indices in list order; an empty vector means no match, never null.
        Vector indices = new Vector();
        for ( int i = 0; i < size(); i++ ) {
            Record record = get( i );
            // A null id matches a null query without the type check, and such indices are added
            // only here because the following checks reject that case.
            if ( record.getId() == null && id == null ) {
                indices.add( new Integer( i ) );
            }
            if ( ( record.getId() == null && id != null )
                     || ( record.getId() != null && id == null ) ) {
                // do nothing if one Id exists but not the other
            } else if ( record.getId() != null &&
                    record.getId().equals( id ) &&
                    ( type == -1 || record.getType() == type ) ) {
                indices.add( new Integer( i ) );
            }
        }
        return indices;
    }


    /**
     *  Finds all records by their ressource id and type.
     *
     *@param  type             type of record or -1 if type does not matter
     *@param  ressourceId      ressource id of record
     *@return        position as Integer vector
     */
    public Vector findByRessourceId( byte type, String ressourceId ) {
        Vector indices = new Vector();
        for ( int i = 0; i < size(); i++ ) {
            Record record = get( i );
            // Null handling and type filtering follow the same rules as findById.
            if ( record.getRessourceId() == null && ressourceId == null ) {
                indices.add( new Integer( i ) );
            }
            if ( ( record.getRessourceId() == null && ressourceId != null )
                     || ( record.getRessourceId() != null && ressourceId == null ) ) {
                // do nothing if one Id exists but not the other
            } else if ( record.getRessourceId() != null &&
                    record.getRessourceId().equals( ressourceId ) &&
                    ( type == -1 || record.getType() == type ) ) {
                indices.add( new Integer( i ) );
            }
        }
        return indices;
    }


    /**
     *  Gets all records by their id and type.
     *
     *@param  type             type of record or -1 if type does not matter
     *@param  id                id of record
     *@return    Vector of records
     */
    public Vector getById( byte type, String id ) {
        Vector indices = findById( type, id );
        Vector records = new Vector();
        for ( int i = 0; i < indices.size(); i++ ) {
            records.add( get( ( (Integer) indices.get( i ) ).intValue() ) );
        }
        return records;
    }


    /**
     *  Gets all records of a ressource id and type.
     *
     *@param  type             type of record or -1 if type does not matter
     *@param  ressourceId      ressource id of record
     *@return    Vector of records
     */
    public Vector getByRessourceId( byte type, String ressourceId ) {
        Vector indices = findByRessourceId( type, ressourceId );
        Vector records = new Vector();
        for ( int i = 0; i < indices.size(); i++ ) {
            records.add( get( ( (Integer) indices.get( i ) ).intValue() ) );
        }
        return records;
    }


    /**
     *  finds the closest parent project of a record.
     *
     *@param  index  index of record
     *@return        index of parent record or -1 if no parent record exists
     */
    public int findParent( int index ) {
        // The parent is the nearest earlier project exactly one level up, so the list must be in
        // hierarchy order with parents before children; a level-0 record looks for level -1 and
        // returns -1.
        int level = get( index ).getLevel();
        for ( int i = index - 1; i > -1; i-- ) {
            Record closerRecord = get( i );
            if ( closerRecord.isProject() &&
                    closerRecord.getLevel() == level - 1 ) {
                return i;
            }
        }
        return -1;
    }


    /**
     *  Finds the closer parent record.
     *
     *@param  index     position of record
     *@return        parent record or null if no parent exists
     */
    public Record getParent( int index ) {
        int parentPos = findParent( index );
        if ( parentPos < 0 || parentPos >= size() ) {
            return null;
        } else {
            return get( parentPos );
        }
    }

	/**
	 * Retrieves all timings (dependencies) from the datastore and stores them
	 * as predecessors in the job and milestone records.
	 *
	 */
	public void findTimings( Datastore ds ) {
		Application app = ds.getApplication();
		for ( int i = 0; i < size(); i++ ) {
		   Record record = get( i );
		   if ( record.isJob() || record.isMilestone() ) {
			 Query timingQuery = new Query();
			 // Access control is switched off so timings are found regardless of the current
			 // user's rights.
			 timingQuery.setAccessControl( false );
			 timingQuery.setType( "ProjectTiming" );
			 timingQuery.add(  Query.exp( "JobB", "=", new Value( new DocumentLink( record.getOriginalDocument() ) ) ) );
			 CollectionDocument timings = ds.query( timingQuery );
			 Vector predecessors = null;

			 // get original predecessor ids
			 for ( int t = 0; t < timings.getDocumentCount(); t++ ) {
				Document timing = timings.getDocument( t );
				Document predecessor = null;
				try {
					// Unresolvable links are ignored, so a broken timing adds no predecessor
					// rather than stopping the scan.
					predecessor = app.getDocument( timing.documentLinkValue( "JobA" ) );
				} catch ( Exception e ) {
				}
				if ( predecessor != null ) {
					// we found a predecessor
					String type = "EA";
					String timingType = timing.stringValue( "ProjectOrder" );
					if ( timingType == null ) timingType = "";
					if ( timingType.equals( "EndEnd" ) ) {
						type = "EE";
					} else if ( timingType.equals( "StartEnd" ) ) {
						type = "AE";
					} else if ( timingType.equals( "EndStart" ) ) {
						type = "EA";
					} else if ( timingType.equals( "StartStart" ) ) {
						type = "AA";
					}
					int recordPos = -1;
					if ( predecessor.getType().equals( "Job" ) ) {
						recordPos = findByOriginalId( (byte) 1, predecessor.stringValue( "Job" ) );
					} else if ( predecessor.getType().equals( "Milestone" ) ) {
						recordPos = findByOriginalId( (byte) 2, predecessor.stringValue( "Milestone" ) );
					}
					if ( recordPos != -1 ) {
						// we found the corresponding record
						Record newPredecessor = get( recordPos );
						// avoid duplicates
						if ( predecessors == null ) {
							predecessors = new Vector();
						}
						// Entries are the predecessor record id plus the two-letter type, for
						// example id "12" with EndStart gives "12EA"; duplicate timings collapse
						// to one entry.
						if ( !predecessors.contains( newPredecessor.getId() + type ) ) {
							predecessors.add( newPredecessor.getId() + type );
						}
					}
				}
			 }
			 // Records without any resolvable predecessor receive null, not an empty vector.
			 record.setPredecessors( predecessors );
		   }
	   }
	}

    /**
     *  Generates a new unused record id for intermediate ids.
     *
     *@return    The id
     */
    protected String createId() {
        // The first id starts at the current record count; later ids continue from the last one
        // handed out, and the loop skips any id already in use, for example with 5 records and id
        // "5" taken the first result is "6".
        if ( lastId != -1 ) {
            lastId++;
        } else {
            lastId = records.size();
        }
        while ( findById( (byte) -1, "" + lastId ).size() > 0 ) {
            lastId++;
        }
        return "" + lastId;
    }


    /**
     *  Finds the one top project with no parents.
     *
     *@return    position of top project or -1 if no or more than one top project exist
     */
    public int findTopProject() {
        Vector topProjects = new Vector();
        for ( int i = 0; i < size(); i++ ) {
            Record rec = get( i );
            // Checking findParent for each project makes this quadratic in the number of records.
            if ( rec.isProject() && findParent( i ) == -1 ) {
                topProjects.add( new Integer( i ) );
            }
        }
        // Zero or several roots both give -1, so callers cannot tell these cases apart.
        if ( topProjects.size() != 1 ) {
            return -1;
        } else {
            return ( (Integer) topProjects.get( 0 ) ).intValue();
        }
    }

    /**
     * Retrieves a previously set total record for storing intermediate
     * summary values.
     *
     * @param      id          id of the total record
     * @return     total record or null if none was set
     */
    public Record getTotalRecord( String id ) {
        return (Record) totalRecords.get( id );
    }

    /**
     * Put a total record (summary record) into a list which holds the recordsets.
     *
     * @param      id          id of the total record
     * @param      totalRecord total record
     */
    public void putTotalRecord( String id, Record totalRecord ) {
        totalRecords.put( id, totalRecord );
    }


}
