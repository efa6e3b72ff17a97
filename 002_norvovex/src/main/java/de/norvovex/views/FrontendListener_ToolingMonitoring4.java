/*
 * Inherits everything from AbstractFrontendListener and adds no members of its own.
 */
package de.norvovex.views;

public class FrontendListener_ToolingMonitoring4 extends AbstractFrontendListener
{
}
