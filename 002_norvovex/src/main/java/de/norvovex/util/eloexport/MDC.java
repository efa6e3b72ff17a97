/*
 * One metadata record under the root. It holds the template name given to the constructor and
 * variables written as repeated variable elements with no wrapper. It also holds the invoice-only
 * mask, path, full-text flag, short description, description and date, plus an index list and a
 * data element. EloExport fills it field by field; for projects it leaves data null and has
 * XStream omit the index list. Setters keep the text as given, while getters return it escaped
 * with Java string rules, null staying null.
 */
package de.norvovex.util.eloexport;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("mdc")
class MDC {

	@SuppressWarnings("unused")
	private String template;

	@XStreamImplicit(itemFieldName="variable")
	List<Variable> variables = new ArrayList<Variable>();

	@SuppressWarnings("unused")
	private String mask;
	@SuppressWarnings("unused")
	private String path;
	@SuppressWarnings("unused")
	private String fulltext;
	@SuppressWarnings("unused")
	private String shortdesc;
	@SuppressWarnings("unused")
	private String description;
	@SuppressWarnings("unused")
	private String date;
	
	/**
	 * Filled only for invoices; stays empty for other types.
	 */
	List<Index> indexlist = new ArrayList<Index>();
	
	/**
	 * Stays null unless the record is an invoice.
	 */
	Data data;

	public MDC(final String tname) {
		this.template = tname;
	}
	
	public void setTemplate(final String template) {
		this.template=template;
	}
	
	public void setMask(final String mask) {
		this.mask=mask;
	}
	
	public void setPath(final String path) {
		this.path=path;
	}
	
	public void setFulltext(final String fulltext) {
		this.fulltext=fulltext;
	}
	
	public void setShortdesc(final String shortdesc) {
		this.shortdesc=shortdesc;
	}		
	
	public void setDescription(final String description) {
		this.description=description;
	}			
	
	public void setDate(final String date) {
		this.date=date;
	}
	
	public String getMask() {
		String res=null;
		res=Escape.esc(mask);
		return res;
	}
		
	public String getPath() {
		String res=null;
		res=Escape.esc(path);
		return res;
	}
		
	public String getFulltext() {
		String res=null;
		res=Escape.esc(fulltext);
		return res;
	}		
	
	public String getShortdesc() {
		String res=null;
		res=Escape.esc(shortdesc);
		return res;
	}			
	
	public String getDescription() {
		String res=null;
		res=Escape.esc(description);
		return res;
	}			
	
	public String getDate() {
		String res=null;
		res=Escape.esc(date);
		return res;
	}
	
	public String getTemplate() {
		String res=null;
		res=Escape.esc(template);
		return res;
	}

}
