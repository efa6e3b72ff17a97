/*
 * Shows a dialog that lists the given timings as editable rows and, on Apply, writes each row's
 * MinTime and Note back to its timing's entity as one undoable step. The constructor builds one
 * TimingRow per timing, records which Timing each row belongs to in map, and sorts the rows.
 * actionPerformed then looks up each row's view again and passes it to updateTiming. Every write
 * ends in the three-argument updateTiming, which the undo events also call, so Apply, undo and
 * redo share one update path.
 */
package de.norvovex.projectPlanning.gui5;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.ExtendedActionListener;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.DocumentLink;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.ValueList;
import com.cyteto.v20.gui.Geometry;
import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnType;
import com.cyteto.v20.gui.cgi.list.EditorType;
import com.cyteto.v20.gui.cgi.list.ListColumn;
import com.cyteto.v20.gui.cgi.list.config.SimpleColumnConfig;
import com.cyteto.v20.gui.gui5.Gui5Application;
import com.cyteto.v20.gui.gui5.Gui5Ref;
import com.cyteto.v20.gui.gui5.views.Gui5EnabledView;
import com.cyteto.v20.gui.gui5.views.NewDocumentLink;
import com.cyteto.v20.gui.view.FieldComponent;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.SortOrder;

import de.norvovex.pmkernel.document.ProjectTimingDocument;

import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TimingDialog extends View implements ExtendedActionListener {
	
	/**
	 * Keyed by the Gui5Ref built from each row's NewDocumentLink. actionPerformed finds a row's
	 * Timing by the ref of the row's view, so the two refs must compare equal.
	 */
	private Map<Gui5Ref, Gui5ProjectPlanning.Timing> map = new HashMap<Gui5Ref, Gui5ProjectPlanning.Timing>();
	private Undo undo;

	
	/**
	 * Holds the before and after values of one timing so Undo can switch between them. It must be
	 * created before the entity is changed, because the old values are read from the entity when
	 * it is constructed.
	 */
	private class ChangeTimingEvent extends Undo.Event {

		private Gui5ProjectPlanning.Timing timing;
		private int oldMinTime, newMinTime;
		private String oldNote, newNote;
		
		public ChangeTimingEvent(Gui5ProjectPlanning.Timing timing, Document timingRow) {
			this.timing = timing;
			ProjectTimingDocument ptd = (ProjectTimingDocument) timing.entity;
			oldMinTime = ptd.getMinTime();
			oldNote = ptd.getNote();
			newMinTime = timingRow.intValue("MinTime");
			newNote = timingRow.stringValue("Note");
		}

		/* (non-Javadoc)
		 * @see de.norvovex.projectPlanning.gui5.Undo.Event#undo()
		 */
		@Override
		void undo() {
			TimingDialog.this.updateTiming(timing, oldMinTime, oldNote);
		}

		/* (non-Javadoc)
		 * @see de.norvovex.projectPlanning.gui5.Undo.Event#redo()
		 */
		@Override
		void redo() {
			TimingDialog.this.updateTiming(timing, newMinTime, newNote);
		}
		
		/**
		 * Lists only the fields that differ, so an Apply that changed nothing gives just the
		 * header line. Objects.equals keeps null notes from causing an error.
		 */
		String debug() {
			String dbg = "'"+ timing.ref +"' changed: ";
			if(oldMinTime != newMinTime){
				dbg += "\n MinTime: "+ oldMinTime +" > "+ newMinTime;
			}
			if(!Objects.equals(oldNote, newNote)){
				dbg += "\n Note: "+ oldNote +" > "+ newNote;
			}
			return dbg;
		}
	}
	
	
	public TimingDialog(List<Gui5ProjectPlanning.Timing> timings, Application application, Undo undo) {
		
		super(application, new Gui5Ref(TimingDialog.class));
		
		ValueList timingValues = new ValueList();
		Gui5Application app = (Gui5Application) application;
		this.undo = undo;
		int idx=0;
		
		for(Gui5ProjectPlanning.Timing t : timings){
			// The first document of the timing entity is the source of the MinTime and Note copied
			// into the row.
			Document trow = (Document) ((ProjectTimingDocument) t.entity).getDocuments().get(0);
			Value prevId=null, nextId=null;
			
			// Both views are looked up in one try. If the prev lookup fails, both ids stay null;
			// if only the next lookup fails, prevId is kept and nextId stays null. The row is
			// built either way.
			try{
				prevId = app.getView(t.prev, false).getFieldValue("preIdx");
				nextId = app.getView(t.next, false).getFieldValue("preIdx");
			}
			catch(Exception e){}
				
			trow = createRow(trow, prevId, nextId);
			
			// idx counts rows in the order of the timings list, before sorting, so a row's index
			// need not match its final position.
			DocumentLink dl = new NewDocumentLink("Timings", idx++, getRef(), trow);
			map.put(new Gui5Ref(dl), t);
			timingValues.add(dl);
		}
		
		// Rows are ordered by JobA; rows without a JobA value come first.
		timingValues.sort(new Comparator<Value>() {
			public int compare(Value v1, Value v2) {
				Document d1 = v1.documentLinkValue().checkDocument();
				Document d2 = v2.documentLinkValue().checkDocument();
				Value a = d1.getValue("JobA"), b = d2.getValue("JobA");
				if(a == null || b == null)
					return(a == b ? 0 : (a == null ? -1 : 1));
				return(a.compareTo(b)); 
			}
		});
		
		setActionListener(this);
		getDocument().addValue("Timings", new Value(timingValues));
		getDocument().getField("Timings").setProperty("Width", new Value(700));
		getDocument().getField("Timings").setProperty("Height", new Value(300));
		
		Geometry g = new Geometry();
		
		FieldComponent c = addField(g, "Timings");
		c.setColumnConfig(createColumnConfig());
		
		g = g.newLine();
		
		addButton(g, new LocalizedString("Document", "Apply").toString(application), null, null, "actionEvent:apply");
		
		g = g.next();
		
		addButton(g, new LocalizedString("Document", "Cancel").toString(application), null, null, "actionEvent:cancel");
	}


	public void actionPerformed(ActionEvent e) throws Exception {
		
		String action = e.getActionCommand();
		View v = (View) e.getSource();
		Document d = v.getDocument();

		if(action.equals("apply")) {
			
			ValueList values = d.collectionValue("Timings");
			
			// start and end wrap all rows into one Undo group, so a single undo reverts the whole
			// Apply. With three rows, three ChangeTimingEvents are recorded, even for unchanged
			// rows, and undone in reverse order.
			undo.start(); //BEGIN
			
			for(Value value : values){
				Gui5Ref ref = new Gui5Ref((DocumentLink) value.documentLinkValue());
				Gui5EnabledView tv = ((Gui5Application) application).getView(ref, false);
				updateTiming(tv.getDocument(), map.get(tv.getRef()));
			}
				
			undo.end(); //END
		}
		
		else if(action.equals("cancel")) {

		}
		
		// The dialog closes after Apply, after Cancel and after any other command.
		close();
		
	}
	
	
	private ColumnConfig createColumnConfig() {
		
		SimpleColumnConfig cfg = new SimpleColumnConfig(application);
		
		cfg.add(createColumn("JobA"));
		cfg.add(createColumn("JobB"));
		cfg.add(createColumn("MinTime"));
		cfg.add(createColumn("Note"));
		
		return(cfg);
	}
	
	
	private ListColumn createColumn(String key) {
		
		// JobA and JobB come from the neighbouring views and are shown read-only; only MinTime and
		// Note can be edited, as text.
		boolean isJobA = key.equals("JobA");
		boolean isJobB = key.equals("JobB");
		
		// JobA is marked ascending, which matches the order the constructor sorts the rows into.
		SortOrder sop = isJobA ? SortOrder.ASCENDING : SortOrder.UNSORTED;
		
		ListColumn column = new ListColumn(key, new LocalizedString("Document", key), sop, null, null, ColumnType.VALUE, null, false, EditorType.Text, null);
		column.setEnabled(!isJobA && !isJobB);
		
		return(column);
	}
	
	
	private Document createRow(Document timingDocument, Value prevId, Value nextId) {
		
		String[] attribs = new String[] {"JobA", "JobB", "MinTime", "Note"};
		
		// A new document is built instead of editing the timing document, so edits stay in the
		// dialog until Apply copies them back.
		Document timingRow = new Document(application);
		timingRow.setType("TimingRow");
			
		for(String s : attribs){
			if(s.equals("JobA"))
				timingRow.addValue(s, prevId);
			else if(s.equals("JobB"))
				timingRow.addValue(s, nextId);
			else
				timingRow.addValue(s, timingDocument.getValue(s));
		}

		return(timingRow);
	}

	/*************************************************
	 * Here is where the real update takes place.
	 * 
	 * @param source edited timing row
	 * @param timing timing to update
	 */
	private void updateTiming(Document source, Gui5ProjectPlanning.Timing timing){
		
		/* save old values for undo before changing */
		undo.add(new ChangeTimingEvent(timing, source));
		
		/* update */
		updateTiming(timing, source.intValue("MinTime"), source.stringValue("Note"));
	}
	
	/* just set the new values */
	private void updateTiming(Gui5ProjectPlanning.Timing timing, int minTime, String note){		
		// The entity's values are set first, so the buffer recomputation and update() both run
		// after the new MinTime and Note are in place.
		ProjectTimingDocument ptd = (ProjectTimingDocument) timing.entity;
		ptd.setMinTime(minTime);
		ptd.setNote(note);
		timing.buffer = timing.getBuffer();
		timing.update();
	}
}
