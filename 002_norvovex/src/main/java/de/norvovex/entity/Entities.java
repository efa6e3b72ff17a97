/*
 * Empty public class in the entity package, with no members or behaviour.
 */
package de.norvovex.entity;

public class Entities
{

}
