/*
 * Sums numeric field values along a dotted path of field names, following document links between
 * steps. The first name is read in the context document. A link value, alone or in a list, is
 * loaded and the next name is read there, while plain values are added if the optional condition
 * holds. ConditionField and ConditionValue together form that condition, and the total is set as
 * the result with Transaction lifetime.
 */
package de.norvovex.figures.basic;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.cache.Lifetime;
import com.cyteto.v20.datastore.DataNotFoundException;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.figures.base.FigureContext;
import com.cyteto.v20.figures.base.JavaFigure;

public class Sum implements JavaFigure {
	
	
	public void run( FigureContext figureContext ) {
		
		Application application = figureContext.getApplication();
		Document document = figureContext.getDocument();
		
		String fieldName = (String)figureContext.get( "Field" );
		
		Condition condition = null;
		
		String conditionField = (String)figureContext.get( "ConditionField" );
		String conditionValue = (String)figureContext.get( "ConditionValue" );
		
		if( conditionField != null && conditionValue != null ) {
			
			// ConditionValue lists alternatives, so "A,B" matches a field equal to A or to B.
			String[] values = conditionValue.split( "\\," );
			
			condition = new Condition( conditionField, values );
		}
		
		// "Lines.Amount" gives [Lines, Amount], and the walk starts at position 0.
		String[] names = fieldName.split( "\\." );
		
		double result = getSum( application, document, names, 0, condition );
		
		figureContext.setLifetime( Lifetime.Transaction );
		figureContext.setResult( new Value( result ) );
	}

	
	
	/**
	 * Example: if Lines holds links to two documents whose Amount is 5 and 7, each link is loaded
	 * and the sum is 12. A null document or a missing field adds 0.
	 */
	private double getSum( Application application, Document document, String[] names, int pos, Condition condition ) {
		
		double sum = 0.0;
		
		if( document != null ) {
			
			int index = document.getIndex( names[pos] );
			
			if( index != -1 ) {
				
				Value value = document.getValueForView( index );
				
				if( !J.isNull( value ) ) {
				
					byte type = value.getType();
					
					// 7: collection of values
					if( type == 7 ) {
						
						ValueList items = value.collectionValue();
						
						for( int i=0; i<items.size(); i++ ) {
							
							Value item = items.get( i );

							// 8: document link
							if( item.getType() == 8 ) {
							
								sum += getSubSum( application, item, names, pos, condition );
								
							} else {
								
								// The condition is tested on the document holding the value, which
								// after a link is the loaded document, not the top one.
								if( condition == null || condition.isValid( document ) ) {
									
									sum += item.doubleValue();
								}
							}
						}
						
					} else if( type == 8 ) {
					
						sum += getSubSum( application, value, names, pos, condition );
						
					} else {
						
						if( condition == null || condition.isValid( document ) ) {
							
							sum += value.doubleValue();
						}
					}
				}
			}
		}
		
		return sum;
	}
	
	
	
	private double getSubSum( Application application, Value link, String[] names, int pos, Condition condition ) {
		
		double sum = 0.0;
		
		// A link is only followed when a name remains after pos. A link at the last name adds
		// nothing, and a document that cannot be loaded adds 0.
		if( names.length > (pos + 1) ) {
		
			try {
				
				Document doc = application.load( link.documentLinkValue() );
			
				sum += getSum( application, doc, names, pos+1, condition );
				
			} catch( DataNotFoundException ex ) {
			}
		}
		
		return sum;		
	}
	
	

	private class Condition {
		
		
		private String field;
		private String[] values;
		
		
		
		public Condition( String field, String[] values ) {
			
			this.field = field;
			this.values = values;
		}
		
		
		
		public boolean isValid( Document document ) {
			
			if( field == null ) {
				
				return true;
			}
			
			for( int i=0; i<values.length; i++ ) {
				
				if( J.equal( document.stringValue( field ), values[i] ) ) {
					
					return true;
				}
			}
			
			return false;
		}
	}
}
