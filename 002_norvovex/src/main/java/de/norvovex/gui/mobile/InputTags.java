package de.norvovex.gui.mobile;

import com.cyteto.v20.J;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility: Assignment of input captions in forms together with
 * post request data when input captions are provided as encoded parameters instead of real captions.
 * */
public class InputTags {
	
	//some string to distinguish InputTags instances
	public String prefix = "";
	
	//Caption/Label of an input, e.g. "age"
	private List<String> tags = new Vector<>();
	//Value of an input, e.g. "22"
	private List<String> values = new Vector<>();
	//fixed value per tag (a.k.a. "override")
	private Map<String, String> overrides = new HashMap<>();
	//Category of Selects/Combo Boxes per caption and tag, e.g. "gender"
	private Map<String, String> categories = new HashMap<>();
	/**
	 * Option lists per category. An option's position in its list is the encoded value sent to the
	 * form.
	 */
	private Map<String, List<Option>> options = new HashMap<>();
	//Tags that are only read when activated
	private List<String> activation = new Vector<>();
	//Activator-tag
	private String activator = null;

	/**
	 * Built by the first getActiveTags call after fetchRequest, which resets it. The cached result
	 * ignores the useOverrides flag of later calls.
	 */
	private Tags activeTagsCache = null;
	
	private class Option {
		
		private String value;
		private String caption;
		
		public Option( String value, String caption ) {
			
			this.value = value;
			this.caption = caption;
			
		}
		
		public String getValue() {
			
			return value;
			
		}
		
		public String getCaption() {
			
			return caption;
			
		}
		
	}
	
	/**
	 * Read-only view of caption-to-value pairs. The private constructor copies the given map.
	 */
	public class Tags implements Iterable<String> {
		
		private Map<String, String> tags;

		public Tags() {
			
			tags = new HashMap<>();
		
		}
		
		private Tags( Map<String, String> original ) {
			
			tags = new HashMap<>( original );
		
		}
		
		public boolean has( String tag ) {
			
			return tags.containsKey( tag );
			
		}
		
		public String get( String tag ) {
			
			return tags.get( tag );
			
		}
		
		public int size() {
			
			return tags.size();
			
		}
		
		public void clear() {
			
			tags.clear();
			
		}

		@Override
		public Iterator<String> iterator() {
			
			return tags.keySet().iterator();
			
		}

		@Override
		public String toString() {
			
			return tags.toString();
			
		}

	}
	
	/**Constructor*/
	public InputTags( String prefix ) {
		
		// A null prefix becomes "". Tag names are then just the indices, and the activator tag is
		// "x".
		this.prefix = (String)J.onNull( prefix, "" );
	
	}
	
	/**
	 * Add an input field to the tag/value-pair collection
	 * 
	 * @param caption
	 * 			Name of the Input (is returned and forwarded)
	 * 
	 * @return
	 * 			The auto-generated encoded name (To be used in forms). The name is the
	 * 			prefix followed by the index of the input.
	 * */
	public String add( String caption ) {
		
		return add( caption, null, null, false );
		
	}
	
	/**
	 * Add an input field to the tag/value-pair collection
	 * 
	 * @param caption
	 * 			Name of the Input (is returned and forwarded)
	 * 
	 * @param activationNeeded
	 * 			Is the input only read when activated?
	 * 
	 * @return
	 * 			The auto-generated encoded name (To be used in forms). The name is the
	 * 			prefix followed by the index of the input.
	 * */
	public String add( String caption, boolean activationNeeded ) {
		
		return add( caption, null, null, activationNeeded );
		
	}
	
	/**
	 * Add an input field assigned with a fixed value to the tag/value-pair collection
	 * 
	 * @param caption
	 * 			Name of the Input (is returned and forwarded)
	 * 
	 * @param value
	 * 			Fixed value.
	 * 
	 * @return
	 * 			The auto-generated encoded name (To be used in forms). The name is the
	 * 			prefix followed by the index of the input.
	 * */
	public String add( String caption, String value ) {
		
		return add( caption, value, null, false );
		
	}

	/**
	 * Add an input field assigned with a fixed value to the tag/value-pair collection
	 * 
	 * @param caption
	 * 			Name of the Input (is returned and forwarded)
	 * 
	 * @param value
	 * 			Fixed value.
	 * 
	 * @param activationNeeded
	 * 			Is the input only read when activated?
	 * 
	 * @return
	 * 			The auto-generated encoded name (To be used in forms). The name is the
	 * 			prefix followed by the index of the input.
	 * */
	public String add( String caption, String value, boolean activationNeeded ) {
		
		return add( caption, value, null, activationNeeded );
		
	}

	/**
	 * Add an input field assigned with a fixed value to the tag/value-pair collection
	 * 
	 * @param caption
	 * 			Name of the Input (is returned and forwarded)
	 * 
	 * @param value
	 * 			Fixed value.
	 * 
	 * @param category
	 * 			Category of the option in the list (only recorded if it is a String)
	 * 
	 * @return
	 * 			The auto-generated encoded name (To be used in forms). The name is the
	 * 			prefix followed by the index of the input.
	 * */
	public String add( String caption, String value, Object category ) {
		
		return add( caption, value, category, false );
		
	}
	
	/**
	 * Add an input field assigned with a fixed value to the tag/value-pair collection
	 * 
	 * @param caption
	 * 			Name of the Input (is returned and forwarded)
	 * 
	 * @param value
	 * 			Fixed value.
	 * 
	 * @param category
	 * 			Category of the option in the list (only recorded if it is a String)
	 * 
	 * @param activationNeeded
	 * 			Is the input only read when activated?
	 * 
	 * @return
	 * 			The auto-generated encoded name (To be used in forms). The name is the
	 * 			prefix followed by the index of the input.
	 * */
	public String add( String caption, String value, Object category, boolean activationNeeded ) {
		
		// An input is reused only if an identical caption with the same fixed value already
		// exists. Inputs without a fixed value are always added again.
		int index = find( caption, value );
		// A new tag's name uses the next index. For example, prefix "f" with 3 tags yields "f3".
		String name = ( index == -1 ) ? getTagName( tags.size() ) : getTagName( index );
		
		if ( index == -1 ) {
			
			tags.add( caption );
			if ( !J.isEmpty( value ) )
				overrides.put( name, value );
			// The category is registered under both the caption and the encoded name, so lookups
			// work by either one.
			if ( ( category instanceof String ) && !J.isEmpty( "" + category ) ) {
				
				categories.put( caption, "" + category );
				categories.put( name, "" + category );
			
			}
			if ( activationNeeded )
				activation.add( name );

		}
		
		return name;
		
	}
	
	/**
	 * Check for a unique existence of some input assigned with a fixed value.
	 * 
	 * @param caption
	 * 			Name of the Input (is returned and forwarded)
	 * 
	 * @param value
	 * 			Fixed value.
	 * 
	 * @return
	 * 			Zero-based index if present, otherwise -1.
	 * */
	public int find( String caption, String value ) {
		
		// Only inputs with a non-empty fixed value can be found. Others always return -1.
		if ( J.isEmpty( value ) )
			return -1;
		
		Iterator it = overrides.entrySet().iterator();
		
		while ( it.hasNext() ) {
			
			Map.Entry e = ( Map.Entry )it.next();
			if ( ( (String)e.getValue() ).equals( value ) ) {
				
				for ( int i = 0; i < tags.size(); i++ ) {
					
					String tag = tags.get( i );
					if ( tag.equals( caption ) && getTagName( i ).equals( (String)e.getKey() ) )
						return i;
					
				}
			
			}
			
		}
		
		return -1;
		
	}
	
	/**
	 * Add an option to the collection of a category of a select/combo drop-down.
	 * 
	 * @param category
	 * 			Category of the option in the list
	 * 
	 * @param value
	 * 			Internal value to be used for that option (optional)
	 * 
	 * @param caption
	 * 			Caption of the option
	 * 
	 * @return
	 * 			Zero-based index of the option.
	 * */
	public String addOption( String category, String value, String caption ) {
		
		// Appends the option. The returned index is its encoded value, for example "0" for the
		// first option of a new category.
		List<Option> list = options.get( category );
		if ( list == null ) {
			
			list = new Vector<Option>();
			options.put( category, list );
		
		}
		list.add( new Option( value, caption ) );
		
		// Returns the zero-based index as a string.
		return "" + ( list.size() - 1 );
		
	}
	
	/**
	 * Add all local options for a category of a select/combo drop-down. If the collection
	 * already exists, it will be overridden.
	 * 
	 * @param category
	 * 			Category of the option in the list
	 * 
	 * @param collection
	 * 			Map assigning internal value to be used for that option (key) and a caption
	 * 			the user will select from.
	 * */
	public void setOptions( String category, Map<String, String> collection ) {
		
		// Replaces any existing list for the category. The order follows the iteration order of
		// the given map.
		List<Option> list = new Vector<Option>();
		Iterator it = collection.entrySet().iterator();
		while ( it.hasNext() ) {
			
			Map.Entry e = (Map.Entry)it.next();
			list.add( new Option( (String)e.getKey(), (String)e.getValue() ) );
		
		}
		options.put( category, list );
		
	}
	
	/**
	 * Get the local options of a collection for a category, identified by a key (e.g. input tag).
	 * The category parameter can be a name, but it can also be a Map holding
	 * the complete option data. In the latter case, the Options of the collection will be initialized
	 * beforehand as local data after they are assigned to the key respectively.
	 * 
	 * @param category
	 * 			Category of the option in the list (name or Map of options)
	 * 
	 * @param key
	 * 			Any key to reference the assigned category (e.g. any input tag)
	 * 
	 * @return
	 * 			Map assigning the zero-based option index to the caption of that option.
	 * */
	public Map<String, String> getOptions( Object category, String key ) {
		
		// When a Map is given, its string form becomes the category name, and the key is bound to
		// it.
		String c = "" + category;
		
		//load new options
		if ( category instanceof Map ) {
			
			setOptions( c, (Map)category );
			categories.put( key, c );
		
		}
		
		Map<String, String> m = new LinkedHashMap<String, String>();
		List<Option> a = options.get( c );
		if ( a != null ) {
			
			for ( int i = 0; i < a.size(); i++ )
				m.put( "" + i, a.get( i ).getCaption() );
		
		}
		
		return m;
		
	}

	/**
	 * Get the internal mapping of an option value (e.g.: "male" to "0")
	 * 
	 * @param category
	 * 			Name of the tag, e.g. "gender"
	 * 
	 * @param value
	 * 			The real value of the property, e.g. "male"
	 * 
	 * @return
	 * 			The internal mapping, e.g. "0"
	 * */
	public String findOptionValue( String category, String value ) {
		
		// Matches on the option value first, then on the caption. For either match, the index is
		// returned as a string.
		List<Option> a = getOptionList( category );
		if ( a != null ) {
			
			for ( int i = 0; i < a.size(); i++ )
				if ( a.get( i ).getValue() != null && a.get( i ).getValue().equals( value ) )
					return "" + i;
			for ( int i = 0; i < a.size(); i++ )
				if ( a.get( i ).getCaption().equals( value ) )
					return "" + i;
		
		}
		
		return null;
		
	}

	/**
	 * Get the real value of a list option
	 * 
	 * @param category
	 * 			Category (contains the categories and it's options)
	 * 
	 * @param mapping
	 * 			Internal mapping (option in a category, internal value is zero-based index.)
	 * 
	 * @return
	 * 			The real value of the option, e.g. "male". If no matching mapping has been found,
	 * 			the original mapping parameter will be returned.
	 * */
	public String getOptionValue( String category, String mapping ) {
		
		List<Option> a = getOptionList( category );
		if ( a != null ) {
			
			try {
				
				// Non-numeric mappings are returned unchanged. An index outside the list throws
				// from Vector.get and is not caught here.
				int i = new Integer( mapping ).intValue();
				Option o = a.get( i );
				if ( o == null )
					return mapping;
				return o.getValue();
			
			}
			catch ( NumberFormatException e ) {

				return mapping;
			
			}
			
		}
		
		return mapping;
		
	}
	
	private List<Option> getOptionList( String tag ) {
		
		// Resolves a tag or caption to its category. If neither is registered, the tag itself is
		// used as the category name.
		String c = (String)J.onNull( categories.get( tag ), tag );
		
		return options.get( c );
		
	}
	
	/**
	 * Fetch the tag/values from the current request.
	 * @param request
	 * 			Request data (as forwarded from gui operation)
	 *  
	 *  @return
	 *  		true if some tag/value pair has been found, otherwise false.
	 * */
	public boolean fetchRequest( HttpServletRequest request ) {
		
		if ( request == null )
			return false;
		
		// Clears the cache so the values from this request are rebuilt.
		activeTagsCache = null;
		
		boolean tagFound = false;
		values.clear();
		for ( int i = 0; i < tags.size(); i++ ) {
			
			String tag = getTagName( i );
			String value = request.getParameter( tag );
			if ( value == null )
				value = ( request.getParameter( tag + ".x" ) == null ) ? null : "1";
			// Values stay aligned by index with tags. A null entry is added for an absent
			// parameter.
			values.add( MobileGuiUtils.decode( value ) );
			if ( value != null )
				tagFound = true;
		
		}
		
		activator = request.getParameter( getActivatorTag() );
		
		return ( tagFound || activator != null );
		
	}
	
	/**
	 * Get the active tag/value pairs from the request data (exclusive waiting for response)
	 * 
	 * @param request
	 * 			Request data (as forwarded from the gui operation)
	 * 
	 * @return
	 * 			Map of tag/value pairs of the active tags (when fully filled).
	 * */
	public Tags getActiveTags( HttpServletRequest request ) {
		
		if ( fetchRequest( request ) )
			return getActiveTags();
		
		return new Tags();
		
	}
	
	/**
	 * Get the active tag/value pairs from the request data (exclusive waiting for response)
	 * 
	 * @param request
	 * 			Request data (as forwarded from the gui operation).
	 * 
	 * @param useOverrides
	 * 			Overriding from tag to value (e.g. 0 to male in a gender selection).
	 * 
	 * @return
	 * 			Map of tag/value pairs of the active tags (when fully filled).
	 * */
	public Tags getActiveTags( HttpServletRequest request, boolean useOverrides ) {
		
		fetchRequest( request );
		return getActiveTags( useOverrides );
		
	}
	
	/**
	 * Get the active tag/value pairs, as previously loaded by a fetchRequest() call
	 * 
	 * @return
	 * 			Map of tag/value pairs of the active tags (when fully filled).
	 * */
	public Tags getActiveTags() {
		
		return getActiveTags( true );
		
	}
	
	/**
	 * Get the active tag/value pairs, as previously loaded by a fetchRequest() call
	 * 
	 * @param useOverrides
	 * 			Overriding from tag to value (e.g. 0 to male in a gender selection).
	 * 
	 * @return
	 * 			Map of tag/value pairs of the active tags (when fully filled).
	 * */
	public Tags getActiveTags( boolean useOverrides ) {
		
		// Returns an empty result until fetchRequest has filled one value per tag.
		if ( values.size() != tags.size() )
			return new Tags();
		
		if ( activeTagsCache == null ) {
			
			Map<String, String> active = new HashMap<String, String>();
			for ( int i = 0; i < tags.size(); i++ ) {
				
				String value = getValue( i, useOverrides );
				if ( value != null )
					active.put( tags.get( i ), value );
				
			}
			activeTagsCache = new Tags( active );
		}
		
		return activeTagsCache;
		
	}
	
	/**
	 * Get the full tag/value pairs collection
	 * 
	 * @param useOverrides
	 * 			Overriding from tag to value (e.g. 0 to male in a gender selection).
	 * 
	 * @return
	 * 			Map of tag/value pairs with all tag/values from the request data (inclusive
	 * 			not to be used, inactive and disabled for waiting for response), so all tags.
	 * */
	public Tags getAllTags( boolean useOverrides ) {
		
		if ( values.size() != tags.size() )
			return null;
		
		Map<String, String> all = new HashMap<String, String>();
		for ( int i = 0; i < tags.size(); i++ )
			all.put( tags.get( i ), getValue( i, useOverrides ) );
		
		return new Tags( all );
		
	}
	
	private String getValue( int index, boolean useOverrides ) {
		
		if ( index >= 0 && index < values.size() ) {

			String tag = getTagName( index );
			//Deactivated and not touched input, absolutely ignoring
			if ( activation.indexOf( tag ) != -1 && !tag.equals( activator ) )
				return null;
			//Active tag and/or buttonPressed or buttonPressed stuff, remember data, even when empty!
			String value = (String)J.onNull( 
					values.get( index ), 
					( tag.equals( activator ) ) ? "" : null );
			if ( value != null ) {
				
				String override = ( useOverrides ) ? overrides.get( tag ) : null;
				// A fixed override wins over the value sent in the request. Otherwise the option
				// index is mapped back to its real value.
				value = (String)J.onNull( override, getOptionValue( tag, value ) );
			
			}
			
			return value;
		
		}
		
		return null;
		
	}
	
	
	/**
	 * Returns the value of an input.
	 * @param tagName
	 * 			Own tag/caption name in this tag collection.
	 * @return
	 * 			Value of the input (may be localized if available)
	 * 			or null if any error occurs.
	 * */
	public String get( String tagName ) {
		
		// Looks up by caption. An unknown caption gives index -1, and so null.
		return getValue( tags.indexOf( tagName ), true );
		
	}
	
	
	/**
	 * Returns the value of an input.
	 * @param tagName
	 * 			Own tag/caption name in this tag collection.
	 * @param override
	 * 			If true, the overridden value will returned, if there is one.
	 * @return
	 * 			Value of the input (may be localized if available)
	 * 			or null if any error occurs.
	 * */
	public String get( String tagName, boolean override ) {
		
		return getValue( tags.indexOf( tagName ), override );
		
	}
	
	
	/**
	 * Get the activator tag that must be present in the request to refresh the contents of the input data from request
	 * (otherwise, only non-active tags will be read. This tag has not to be appended to
	 * the tag collection! It can be used to define for enabled input fields.
	 * 
	 * @return
	 * 			The activator tag, constructed by the tag prefix and an "x"-char.
	 * */
	public String getActivatorTag() {
		
		return prefix + "x";
		
	}

	/**
	 * Clear all tag and values and get a new, cleared tag/value collection. The activator tag will at least exist
	 * (cannot be removed or reset).
	 * */
	public void clear() {
		
		values.clear();
		tags.clear();
		overrides.clear();
		activation.clear();
		categories.clear();
		
		add( getActivatorTag() );
		
	}
		
	
	private String getTagName( int index ) {
		
		return prefix + index;
		
	}
	
}
