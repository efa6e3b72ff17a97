package de.norvovex.projectPlanning.gui5;

import java.util.ArrayList;
import java.util.List;

/*****************************************************************************************
 * Undo/Redo-Algorithm
 * 
 *  Internally it's a simple list with a pointer, which traverses over it.
 *  Events can be grouped, see 'Group', so that a set of changes is undone
 *  and redone as one.
 */
public final class Undo {
	
	
	/**
	 * undo and redo must reverse each other; they run while recording is switched off.
	 */
	abstract static class Event {
		
		abstract void undo();
		abstract void redo();
		abstract String debug();
	}
	
	private final class Group extends Event {
		
		List<Event> events = new ArrayList<Event>();
		
		/* (non-Javadoc)
		 * @see de.norvovex.projectPlanning.gui5.Undo.Event#undo()
		 */
		@Override
		void undo() {
			
			/* undo using reverse order of events */
			for( int i = events.size()-1; i >= 0; i-- )
				events.get(i).undo();
		}
		
		/* (non-Javadoc)
		 * @see de.norvovex.projectPlanning.gui5.Undo.Event#redo()
		 */
		@Override
		void redo() {
			
			/* redo using proper order of events */
			for(Event e : events)
				e.redo();
		}
		
		@Override
		String debug(){
			
			String debug = null;
			
			for(Event e : events){
				
				if(debug == null){
					debug = e.debug();
					continue;
				}
				
				debug += "\n"+ e.debug();
			}
			
			return(debug);
		}
	}
	
	
	private List<Event> events = new ArrayList<Event>();
	private Group group;
	/**
	 * pos is the index of the last applied event; -1 means nothing to undo.
	 */
	private int pos = -1;
	/**
	 * A limit below 1 means unlimited.
	 */
	private int limit = -1;
	private boolean active = true;
	private int openGroups = 0;
	/**
	 * Suspend depth; while above zero, events are dropped, both in groups and at top level.
	 */
	private int breaks = 0;
	
	
	/**
	 * Default-Ctr
	 * initially unlimited events.
	 */
	public Undo(){
	}
	
	/**
	 * Ctr with size-limit
	 * @param limit maximum size
	 */
	public Undo(int limit){
		this.limit = limit;
	}
	
	
	/**
	 * Starts the grouping process.
	 * Each event from now on belongs to a group, until:
	 *  -> end() is called
	 */
	public void start(){
		if(active){
			// Nested start calls share one group; only the outermost end stores it.
			++openGroups;
			if(group == null)
				group = new Group();
		}
	}
	
	/**
	 * Ends the grouping process.
	 * The group will be added, if there are no more open groups.
	 */
	public void end(){

		if(active){
			if(openGroups > 0)
				--openGroups;
			
			// An empty group is not stored, so a pass that recorded nothing adds no undo step.
			if((openGroups < 1) && (group != null)){
				if(group.events.size() > 0)
					addEvent(group);
				group = null;	
			}
		}
	}
	
	/**
	 * Adds an event, makes part of group, if there's one
	 * @param e
	 */
	public void add(Event e){
		
		if(active){
			if(group != null){
				
				if(breaks < 1){
					group.events.add(e);
				}
			}
			else{
				addEvent(e);
			}
		}
	}
	
	/**
	 * Is undo possible?
	 * @return <code>true</code> if undo could be called and do something
	 */
	public boolean hasUndo(){
		return(pos > -1);
	}
	
	/**
	 * Is redo possible?
	 * @return <code>true</code> if redo could be called and do something
	 */
	public boolean hasRedo(){
		return(pos < (events.size()-1));
	}
	
	/**
	 * Call undo. Does nothing if {@link #hasUndo} equals to <code>false</code>.
	 */
	public boolean undo(){
		
		if(hasUndo()){
			// Turning active off makes any add, start or end caused by replaying an event do
			// nothing, so replays are not recorded again.
			active = false;
			events.get(pos--).undo();
			active = true;
			return(true);
		}
		
		return(false);
	}
	
	/**
	 * Call redo. Does nothing if {@link #hasRedo} equals to <code>false</code>.
	 */
	public boolean redo(){
		
		if(hasRedo()){
			active = false;
			events.get(++pos).redo();
			active = true;
			return(true);
		}
		else{
			return(false);
		}
	}
	
	/**
	 * Is an undo() or redo() process running right now?
	 * @return <code>true</code> if working on an undo or redo command
	 */
	public boolean isUndo(){
		return(!active);
	}
	
	/**
	 * Returns the whole event-list and inner hierarchy as readable string
	 * @return all events as linebreak-seperated string
	 */
	public String debug(){
		
		String debug = null;

		for(Event e : events){
			
			if(debug == null){
				debug = e.debug();
				continue;
			}
			
			debug += "\n"+ e.debug();
		}

		return(debug);
	}
	
	/**
	 * Resets all fields to their initial state
	 */
	public void reset(){
		events.clear();
		group = null;
		pos = -1;
		active = true;
		openGroups = 0;
		breaks = 0;
	}
	
	/**
	 * Suspends recording of events until resume() is called.
	 * Calls may be nested.
	 */
	public void suspend(){
		
		++breaks;
	}
	
	/**
	 * End of the suspended context. See suspend().
	 */
	public void resume(){
		
		if(breaks > 0){
			--breaks;
		}
	}
	
	private void addEvent(Event e){
		
		/* NOP while suspended */
		if(breaks < 1){
			// Adding a new event drops everything redoable after pos first.
			trim();
			events.add(e);
			++pos;
		}
	}
	
	//removes the events after the pointer (the redo-able ones)
	//and the oldest events if a limit is given
	private void trim(){
		
		int sz = events.size();
		
		for(int i=(sz-1); i>pos; --i) {
			events.remove(i);
		}
		
		// Example: limit 3, four events after the redo part is cut gives toMuch 1; one oldest
		// event is removed, and pos moves down one so it still points at the same event.
		int toMuch = (limit < 1) ? -1 : (events.size() - limit);
		
		for(int i=0; i<toMuch; ++i) {
			events.remove(0);
			--pos; //we need to hold the pointer still 
		}
	}
}
