/*
 * Holds the file part of an invoice record, a document string and its file name, both returned
 * Java-escaped by the getters.
 */
package de.norvovex.util.eloexport;

public class Data {
	
	private String document;
	
	private String documentname;
	
	public void setDocument(final String document) {
		this.document=document;
	}
	
	public void setDocumentname(final String documentname) {
		this.documentname=documentname;
	}
	
	public String getDocument() {
		String res=null;
		res=Escape.esc(document);
		return res;
	}
	
	public String getDocumentname() {
		String res=null;
		res=Escape.esc(documentname);
		return res;
	}	

}
