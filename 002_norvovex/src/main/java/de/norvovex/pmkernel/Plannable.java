package de.norvovex.pmkernel;

/**
 * Interface for those entities that can be planned.
 */
public interface Plannable extends Entity {
}
