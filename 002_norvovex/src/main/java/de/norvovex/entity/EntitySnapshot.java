package de.norvovex.entity;

/**
 * A snapshot for an entity.
 */
public interface EntitySnapshot
{

}
