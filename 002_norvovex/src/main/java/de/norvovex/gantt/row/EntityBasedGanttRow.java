package de.norvovex.gantt.row;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.locale.LocalizedString;
import com.cyteto.v20.util.range.Ranges;
import com.cyteto.v20.util.range.SimpleRanges;
import com.cyteto.v20.util.time.PersonDayTime;

import de.norvovex.gantt.GanttColors;
import de.norvovex.gantt.GanttRow;
import de.norvovex.pmkernel.Entity;
import de.norvovex.pmkernel.EntityAddress;
import de.norvovex.pmkernel.document.DocumentBasedEntity;

import java.awt.Color;
import java.util.Date;
import java.util.List;

/**
 * A row that shows one project, process, job or milestone. Its id is the entity's address, which
 * the chart also uses to draw the links between rows.
 */
public abstract class EntityBasedGanttRow implements GanttRow {

	protected Entity entity;

	public EntityBasedGanttRow( Entity entity ) {
		this.entity = entity;
	}

	public Entity getEntity() {
		return entity;
	}

	@Override
	public String getId() {
		// The id is built anew on each call, and equals and hashCode rest on it alone, so rows are
		// equal exactly when their entities have the same address.
		return new EntityAddress( entity ).toString();
	}

	@Override
	public boolean getIsLine() {
		return false;
	}

	@Override
	public boolean getBold() {
		return false;
	}

	@Override
	public String getCaption( boolean forEntity ) {
		// The entity is always asked with false, whatever forEntity is.
		return entity.getCaption( false );
	}

	/**
	 * The tracked span (first to last tracking day) is the secondary bar when both ends are known.
	 */
	@Override
	public boolean getShowSecondaryLine() {
		return getStartSecondary() != null && getEndSecondary() != null;
	}

	@Override
	public PersonDayTime getStartSecondary() {
		Date first = findFirstTracking();
		// The 0.0 here and the 1.0 in getEndSecondary make the tracked bar cover the whole first
		// and last day, so a single day of tracking still gives a bar.
		return first == null ? null : new PersonDayTime( first, 0.0 );
	}

	@Override
	public PersonDayTime getEndSecondary() {
		Date last = findLastTracking();
		return last == null ? null : new PersonDayTime( last, 1.0 );
	}

	/**
	 * Rows that don't override these keep null, which leaves getShowSecondaryLine false.
	 */
	protected Date findFirstTracking() {
		return null;
	}

	protected Date findLastTracking() {
		return null;
	}

	@Override
	public Color getColor() {
		return GanttColors.PLANNED_JOB;
	}

	@Override
	public Color getSecondaryColor() {
		return GanttColors.TRACKED_JOB;
	}

	@Override
	public boolean getShowExtraMarkers() {
		return false;
	}

	@Override
	public Color getExtraMarkerColor() {
		return null;
	}

	@Override
	public List<PersonDayTime> getExtraMarkers() {
		return null;
	}

	@Override
	public Ranges<PersonDayTime> getBreaks() {
		// A new empty set on each call, so a caller that changes it affects no other row.
		return new SimpleRanges<PersonDayTime>();
	}

	@Override
	public LocalizedString getState() {
		return entity.getStateValue();
	}

	@Override
	public Color getStateColor() {
		return entity.getStateColor();
	}

	/**
	 * The shown text of a field of the entity's document; null for a field it doesn't hold.
	 */
	@Override
	public String getLocalizedValue( String valuePath ) {
		if ( entity instanceof DocumentBasedEntity ) {
			Document document = ( (DocumentBasedEntity)entity ).getDocument();
			if ( document != null && document.hasValue( valuePath ) ) {
				return document.getLocalizedValue( valuePath );
			}
		}
		return null;
	}

	/**
	 * Two rows of the same entity are equal, so a row marked changed twice is kept once.
	 */
	@Override
	public boolean equals( Object other ) {
		// Only the id counts, so rows of different subclasses for the same entity are equal too.
		return other instanceof EntityBasedGanttRow && getId().equals( ( (EntityBasedGanttRow)other ).getId() );
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

}
