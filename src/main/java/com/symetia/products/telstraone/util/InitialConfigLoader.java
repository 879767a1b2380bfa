/*
 * Builds four in-memory feeds from seeded database tables and stores each one in ObjectStore under
 * its content type. Each table is read in full with Cupboard, in its DEFAULT_SORT order. buildFeed
 * runs every item's post-populated processing before the feed is stored, so stored items are in
 * the same state as processed network items. An empty table still stores a feed, with empty
 * content.
 */
package com.symetia.products.telstraone.util;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symetia.products.telstraone.db.data.AboutPanel;
import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.db.data.NewsCategories;
import com.symetia.products.telstraone.db.data.SportCategories;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the defaults seeded in the database into the ObjectStore at every start, as the feeds the
 * server would send ("config", "config_newscategories", "config_sportscategories" and
 * "aboutPanel"), so the drawer and the about panel have content before the network answers. A
 * feed from the server replaces its default when it arrives, and ContentManager never deletes
 * these types from the ObjectStore when they expire.
 */
public class InitialConfigLoader {

	public static void initDefaults(Context context) {
		// Only fields marked with @Expose survive the toJsonTree/fromJson round trip below, so a
		// row field without that annotation never reaches the ContentCategory.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		// config: one ConfigData holding the seeded application sections
		ConfigData configData = new ConfigData();
		// All section rows go into one ConfigData, so the config feed always holds exactly one
		// item however many sections are seeded.
		configData.applicationSections = new ArrayList<>(cupboard().withContext(context)
				.query(ApplicationSections.CONTENT_URI, ApplicationSections.class)
				.orderBy(ApplicationSections.DEFAULT_SORT).list());
		ArrayList<INetworkSupplied> configContent = new ArrayList<>();
		configContent.add(configData);
		ObjectStore.put("config", buildFeed("config", ServiceUrls.getConfigUrl(), configContent, context));

		// The category feeds hold ContentCategory items, read from the rows' exposed fields as
		// from the server's JSON.
		ArrayList<INetworkSupplied> newsContent = new ArrayList<>();
		for (NewsCategories row : cupboard().withContext(context)
				.query(NewsCategories.CONTENT_URI, NewsCategories.class)
				.orderBy(NewsCategories.DEFAULT_SORT).list()) {
			// Going through a JSON tree rather than a cast turns a category row into a
			// ContentCategory by matching exposed field names.
			newsContent.add(gson.fromJson(gson.toJsonTree(row), ContentCategory.class));
		}
		ObjectStore.put(NewsCategories.PATH, buildFeed(NewsCategories.PATH, ServiceUrls.getConfigUrl(), newsContent, context));

		ArrayList<INetworkSupplied> sportContent = new ArrayList<>();
		for (SportCategories row : cupboard().withContext(context)
				.query(SportCategories.CONTENT_URI, SportCategories.class)
				.orderBy(SportCategories.DEFAULT_SORT).list()) {
			sportContent.add(gson.fromJson(gson.toJsonTree(row), ContentCategory.class));
		}
		ObjectStore.put(SportCategories.PATH, buildFeed(SportCategories.PATH, ServiceUrls.getConfigUrl(), sportContent, context));

		List<AboutPanel> aboutRows = cupboard().withContext(context)
				.query(AboutPanel.CONTENT_URI, AboutPanel.class)
				.orderBy(AboutPanel.DEFAULT_SORT).list();
		// Unlike the other three feeds, which carry the config URL, the about feed carries the
		// about URL.
		ObjectStore.put(AboutPanel.PATH, buildFeed(AboutPanel.PATH, ServiceUrls.getAboutUrl(),
				new ArrayList<INetworkSupplied>(aboutRows), context));
	}

	/**
	 * Runs each item's post-populated processing, as ContentManager does for the server's items
	 * (a ConfigData without a feedbackSurvey does nothing there).
	 */
	private static ContentFeed buildFeed(String contentType, String contentUrl, ArrayList<INetworkSupplied> content, Context context) {
		// Processing runs on the passed list itself, which then becomes the feed's content without
		// a copy.
		for (INetworkSupplied item : content) {
			item.doPostPopulatedProcessing(context);
		}
		ContentFeed feed = new ContentFeed();
		feed.contentType = contentType;
		feed.contentURL = contentUrl;
		feed.content = content;
		return feed;
	}
}
