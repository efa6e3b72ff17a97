/*
 * An empty class with no fields or methods, only the implicit default constructor.
 */
package de.norvovex.projectile;

public class ProjectileAddressbook {

}
