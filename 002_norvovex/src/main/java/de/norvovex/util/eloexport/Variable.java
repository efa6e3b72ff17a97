/*
 * A named value exported as a variable element. The one-argument constructor leaves the value
 * null, which yields an element carrying only its name attribute.
 */
package de.norvovex.util.eloexport;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;

@XStreamAlias("variable")
@XStreamConverter(SingleValueConverter.class)
class Variable {
    @XStreamAlias("name")
    @XStreamAsAttribute
    public String name;    
    
    private String value;

    Variable(final String name, final String value) {
        this.name = name;
        this.value = value;
    }
    
    Variable(final String name) {
    	this.name = name;
    }
	  
	public String getValue() {
		String res=null;
		res=Escape.esc(value);
		return res;
	}	
    
}
