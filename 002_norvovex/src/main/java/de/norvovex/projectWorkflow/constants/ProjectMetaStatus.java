package de.norvovex.projectWorkflow.constants;

import com.cyteto.v20.application.ServerCollectionManager;
import com.cyteto.v20.application.components.ProgrammingConstants;
import com.cyteto.v20.application.components.SimpleServerCollection;
import com.cyteto.v20.application.components.impl.ReloadableCollection;
import com.cyteto.v20.document.Value;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
  * Project meta status.
  *
  * A meta status is a much more coarse status of a project. That is, a project status belongs
  * to a meta status. In general, project states are completely company-specific, the meta
  * status are not, or at least to a much lesser degree.
 */
public class ProjectMetaStatus implements Comparable, Serializable, ProgrammingConstants {


    public final static String COLLECTION_NAME = "ProjectMetaStatus";

    public String getCollectionName() {
        return COLLECTION_NAME;
    }


    /**
     * Counts up as each instance is built, so ordinals follow construction order. The constructor
     * that registers the collection also takes a number, so the ordinals of the four constants
     * depend on when that constructor first runs.
     */
    private static int nextOrdinal = 0;

    /**
     * Used by compareTo and as the index into VALS in readResolve.
     */
    private final int ordinal = nextOrdinal++;

    private final String name;


    /**
     * Registers the names of all meta states in the server collection.
     */
    public ProjectMetaStatus(ServerCollectionManager serverCollectionManager) {
        // This instance is only a registrar for the server collection, so it has no name and is
        // not one of VALS.
        name = null;
        SimpleServerCollection collection = new SimpleServerCollection(serverCollectionManager, COLLECTION_NAME);
        Iterator i = getAll().iterator();
        while (i.hasNext()) {
            ((ReloadableCollection) (Object) collection).add(Value.create(((ProjectMetaStatus) i.next()).getName()));
        }
    }


    private ProjectMetaStatus(String name) {
        this.name = name;
    }


    /**
      * Gets the short name for the meta status, e.g. "Active", "Passive", etc.
      */
    public String getName() {
        return name;
    }

    /**
      * Gets a string representation for the meta status, that is, the short name.
      */
    public String toString() {
        return getName();
    }

    /**
     * Orders meta states by construction order, giving PASSIVE < DESIGN < ACTIVE < CLOSED. Passing
     * an object that is not a ProjectMetaStatus throws ClassCastException.
     */
    public int compareTo(Object o) {
        return ordinal - ((ProjectMetaStatus) o).ordinal;
    }

    public static final ProjectMetaStatus PASSIVE    = new ProjectMetaStatus("Passive");

    public static final ProjectMetaStatus DESIGN    = new ProjectMetaStatus("Design");

    /**
      *  Project activity is allowed.
      */
    public static final ProjectMetaStatus ACTIVE    = new ProjectMetaStatus("Active");

    /**
      *  Project is closed.
      */
    public static final ProjectMetaStatus CLOSED    = new ProjectMetaStatus("Closed");


    /**
     * No default meta status exists, so getDefault returns null.
     */
    public static final ProjectMetaStatus DEFAULT    = null;

    /**
     * The order here must match the order in which the constants are built, because readResolve
     * indexes this array by ordinal.
     */
    private static final ProjectMetaStatus[] VALS 
        = {PASSIVE, DESIGN, ACTIVE, CLOSED, } ;
   

    /**
     * Returns the resolved (real) object instead of the Serializable substitute.
     */
    private Object readResolve() throws ObjectStreamException {
        // Maps a deserialized copy back to the single shared constant, so that == comparisons hold
        // after serialization.
        return VALS[ordinal]; 
    }

    
    /*
      * Creates a ProjectMetaStatus from a name/identifier.
     */
    public static ProjectMetaStatus forName(String name) throws ClassNotFoundException {
        for (int i = 0; i < VALS.length; ++i) {
            if (VALS[i].name.equals(name)) {
                return VALS[i];
            }
        }
        throw new ClassNotFoundException("Invalid ProjectMetaStatus name: '" + name + "'");
    }


    public ProjectMetaStatus create(String name) throws ClassNotFoundException {
        return forName(name);
    }


    public void reload() {
    }


    /**
     * Returns a fixed-size view backed by VALS, so the list cannot grow or shrink.
     */
    public List getAll() {
        return Arrays.asList(VALS);
    }


    /**
     * Hands out the internal array itself; changing its elements changes VALS.
     */
    public static ProjectMetaStatus[] all() {
        return VALS;
    }


    public ProgrammingConstants getDefault() {
        return DEFAULT;
    }


    public void start() {
	}


	public void stop() {
	}


	/**
	 * The lowest possible order value.
	 */
	public int getOrder() {
		return Integer.MIN_VALUE;
	}


}
