/*
 * Builds a UriMatcher and three parallel lists that share one index per registered entity, filled
 * in registration order.
 */
package com.symetia.products.telstraone.util;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps content URIs to entity classes for a content provider. Each registered entity takes the
 * match codes index*4 (collection "path") and index*4 + 1 (item "path/#"), so match / 4 is its
 * index in entityIds, entityClasses and paths.
 */
public class UriRegistry {

    public final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Holds the ids passed in by callers, which are separate from the match codes.
     */
    public final List<Integer> entityIds = new ArrayList<Integer>();
    public final List<Class<?>> entityClasses = new ArrayList<Class<?>>();
    public final List<String> paths = new ArrayList<String>();

    public final String authority;
    public final Uri baseUri;

    public UriRegistry(String authority) {
        this.authority = authority;
        this.baseUri = Uri.parse("content://" + authority);
    }

    public void register(Class<?> entity, String path, int entityId) {
        // For example, the third call gets index 2, so "path" matches 8 and "path/42" matches 9,
        // and 9 / 4 = 2 finds its class.
        int index = entityIds.size();
        entityIds.add(Integer.valueOf(entityId));
        entityClasses.add(entity);
        paths.add(path);
        uriMatcher.addURI(authority, path, index * 4);
        uriMatcher.addURI(authority, path + "/#", index * 4 + 1);
    }

    public boolean matches(Uri uri) {
        return uriMatcher.match(uri) >= 0;
    }

    public boolean isCollectionUri(Uri uri) {
        // An unmatched URI gives NO_MATCH, which is -1, and -1 % 4 is -1 in Java, so it is not
        // reported as a collection.
        return uriMatcher.match(uri) % 4 == 0;
    }

    public Class<?> getEntityClass(Uri uri) {
        int match = uriMatcher.match(uri);
        return match >= 0 ? entityClasses.get(match / 4) : null;
    }
}
