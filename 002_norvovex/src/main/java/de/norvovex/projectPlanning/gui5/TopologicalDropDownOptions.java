/*
 * Reorders drop-down options so that each occupation appears directly after its parent,
 * depth-first, and indents occupation labels by their depth. getOptions loads every option into an
 * Occupation cached in all, takes those with depth 0 as roots, and walks each root's children in
 * option order through add. getDisplayValue reads the same all map, so labels are indented only
 * for links a getOptions call has already cached; any other link gets depth 0.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.DefaultDropDownOptions;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.lang.SimpleObjectAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopologicalDropDownOptions extends DefaultDropDownOptions {
	

	/**
	 * Wraps one option's loaded document. Parent and depth are computed lazily and cached; all is
	 * the shared cache of occupations that are options.
	 */
	private class Occupation {
		
		private DocumentLink link;
		private SimpleObjectAdapter<Occupation> parent;
		private Integer depth;
		private Document document;
		private Map<DocumentLink, Occupation> all;
		private ValueList options;
		
		
		public Occupation(DocumentLink link, Map<DocumentLink, Occupation> all, ValueList options) throws DataNotFoundException {
			this.link = link;
			this.document = application.load(link);
			this.all = all;
			this.options = options;
		}
		
		
		private Occupation getParent() {
			
			// The adapter marks the parent as resolved, so a root's null parent is cached as well
			// and the document is not read again.
			if( parent == null )
			{
				DocumentLink parentLink = document.documentLinkValue("ParentOccupation");
				if( parentLink == null )
					parent = new SimpleObjectAdapter<Occupation>( null );
				else
				{
					Occupation parentOccupation = all.get( parentLink );
					if( parentOccupation != null )
						parent = new SimpleObjectAdapter<TopologicalDropDownOptions.Occupation>( parentOccupation );
					else
					{
						try
						{
							// A parent that is not itself an option is loaded only to climb past
							// it, and its own parent is used instead. Example: option A under
							// non-option B under option C gives A the parent C and depth 1. If B
							// cannot be loaded, A becomes a root.
							parentOccupation = new Occupation( parentLink, all, options );
							/* this also takes parents higher in hierarchy */
							parent = new SimpleObjectAdapter<TopologicalDropDownOptions.Occupation>( parentOccupation.getParent() );
						}
						catch( DataNotFoundException ex )
						{
							parent = new SimpleObjectAdapter<TopologicalDropDownOptions.Occupation>( null );
						}
					}
				}
			}
			
			return (Occupation) parent.get();
		}
		
		
		public int getDepth() {
			
			if( depth == null )
			{
				Occupation parentOccupation = getParent();
				depth = parentOccupation == null ? 0 : parentOccupation.getDepth() + 1;
			}
			
			return depth;
		}
		
		
		/**
		 * Scans every cached occupation on each call, then returns the matches in the order they
		 * appear in options, not in map order.
		 */
		public List<Occupation> getChildren() {
			
			Set<DocumentLink> set = new HashSet<DocumentLink>();
			
			for( Occupation child : all.values() )
			{
				Occupation parentOccupation = child.getParent();
				if( parentOccupation != null  &&  parentOccupation.link.equals( link ) )
					set.add( child.link );
			}
			
			List<Occupation> list = new ArrayList<Occupation>();
			for( Value value : options )
			{
				DocumentLink dl = value.documentLinkValue();
				if( set.contains( dl ) )
					list.add( all.get( dl ) );
			}
			
			return list;
		}

	}
	
	
	/**
	 * Kept across getOptions calls and read by getDisplayValue, which only finds depths for links
	 * getOptions has put here.
	 */
	private Map<DocumentLink, Occupation> all = new HashMap<DocumentLink, Occupation>();


	public TopologicalDropDownOptions(View view, String fieldName) {
		super(view, fieldName);
	}
	
	
	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.DefaultDropDownOptions#getOptions()
	 */
	@Override
	public ValueList getOptions() {
		
		ValueList options = super.getOptions();
		
		for( Value value : options )
		{
			DocumentLink link = value.documentLinkValue();
			try
			{
				Occupation occupation = new Occupation( link, all, options );
				all.put(link, occupation);
			} 
			catch ( DataNotFoundException ex )
			{
				application.log( ex );
			}
		}
		
		Set<DocumentLink> tops = new HashSet<DocumentLink>();
		for( Occupation occupation : all.values() )
			if( occupation.getDepth() == 0 )
				tops.add( occupation.link );
		
		ValueList sorted = new ValueList();
		// Roots are visited in their original option order, and each is followed depth-first by
		// its subtree.
		for( Value value: options )
		{
			DocumentLink link = value.documentLinkValue();
			if( tops.contains( link ) )
			{
				Occupation occupation = all.get( link );
				add( sorted, occupation );
			}
		}
		
		return sorted;
	}


	/**
	 * Adds occupation and all children, depth-first
	 * @param sorted
	 * @param occupation
	 */
	private void add(ValueList sorted, Occupation occupation) {
		
		sorted.add( occupation.link );
		
		for( Occupation child : occupation.getChildren() )
			add( sorted, child );
	}


	/* (non-Javadoc)
	 * @see com.cyteto.v20.gui.DefaultDropDownOptions#getDisplayValue(com.cyteto.v20.document.Document, java.lang.String)
	 */
	@Override
	public LocalizeableObject getDisplayValue(Document document, String fieldName) {
		
		LocalizeableObject displayValue = super.getDisplayValue( document, fieldName );
		
		if( "Occupation".equals( fieldName ) )
		{
			String prepend = "";
			
			Occupation occupation = all.get( document.createDocumentLink() );
			int depth = occupation == null ? 0 : occupation.getDepth();

			// Adds two non-breaking spaces per level, so depth 2 gets four. Roots and unknown
			// links are left unchanged.
			for( int i = 0; i < depth; i++ )
				prepend += "&nbsp;&nbsp;";
			
			if( !prepend.isEmpty() )
				displayValue = Loc.prepend( prepend, displayValue );
		}
		
		return displayValue;
	}

}
