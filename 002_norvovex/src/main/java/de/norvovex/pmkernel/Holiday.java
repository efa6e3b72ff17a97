package de.norvovex.pmkernel;

/**
 * Represents a holiday
 */
public interface Holiday extends Entity {
}
