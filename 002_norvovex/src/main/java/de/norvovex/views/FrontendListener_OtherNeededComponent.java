package de.norvovex.views;

import com.cyteto.v20.action.listener.DefaultViewActionListener;

/**
 * 
 * Ein View Action Listener ist eine Klasse, die auf Callbacks aus der GUI reagiert. In der Regel handelt
 * es sich hierbei um Button Events, aber auch listFilled( ... ) bzw. listShown( ... ). Wenn man den
 * DefaultViewActionListener benutzt, gibt es keine Überschreibungen und damit wird also gar nichts gemacht. 
 * 
 */
public class FrontendListener_OtherNeededComponent
        extends DefaultViewActionListener {

}
