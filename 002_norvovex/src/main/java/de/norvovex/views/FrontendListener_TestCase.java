/*
 * Inherits all view action handling from DefaultViewActionListener and declares nothing of its
 * own.
 */
package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

public class FrontendListener_TestCase extends DefaultViewActionListener {
}
