/*
 * Carries one item's title, text, image URL, artwork and link as public mutable fields, all
 * assigned by the constructor without checks.
 */
package com.symetia.products.telstraone.widgets;

public final class Article {

    public String title;
    public String text;
    public String imageURL;
    public String artwork;
    public String link;

    public Article(String title, String text, String imageURL, String artwork, String link) {
        this.title = title;
        this.text = text;
        this.imageURL = imageURL;
        this.artwork = artwork;
        this.link = link;
    }
}
