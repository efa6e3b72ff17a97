/*
 * Builds the "Forum" module with three entity descriptors, for topics, forum entries and
 * conversations, each tied to ProjectileBackend.
 */
package de.norvovex.api.model.module;

import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;

import de.norvovex.api.ProjectileBackend;
import de.norvovex.api.forum.Conversation;
import de.norvovex.api.forum.ConversationResource;
import de.norvovex.api.forum.ForumEntry;
import de.norvovex.api.forum.ForumEntryFilter;
import de.norvovex.api.forum.ForumEntryResource;
import de.norvovex.api.forum.Topic;
import de.norvovex.api.forum.TopicFilter;
import de.norvovex.api.forum.TopicResource;

/**
 * Module for Forum.
 */
public class ForumModule extends Module {
	
	public ForumModule () throws SecurityException, NoSuchMethodException {
		super ();
		
		name = "Forum";
		// Topic passes null as its name, as does Conversation below. Only ForumEntry is named,
		// with "ForumEntries" as an extra string.
		entities.add ( new Entity ( ProjectileBackend.class, Topic.class, TopicFilter.class, TopicResource.class, true, false, true, false, false, null ) );
		entities.add ( new Entity ( ProjectileBackend.class, ForumEntry.class, ForumEntryFilter.class, ForumEntryResource.class, true, true, true, true, true, "ForumEntry", "ForumEntries" ) );
		// Conversation has no filter class, so null is passed in the filter position. Its only
		// true flag is the third.
		entities.add ( new Entity ( ProjectileBackend.class, Conversation.class, null, ConversationResource.class, false, false, true, false, false, null ) );
	}

}
