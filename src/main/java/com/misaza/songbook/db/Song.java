/*
 * Carries one song between the database code and the screens as a plain mutable bean. The display
 * title falls back to the stored title, so search markup set on it leaves the stored title
 * unchanged.
 */
package com.misaza.songbook.db;

public class Song {
    Integer id;
    Integer number;
    String title;
    String data;
    String tonality;
    /**
     * Starts false, so a Song filled field by field reads as not favorite until set; being boxed,
     * it can still be set to null.
     */
    Boolean favorite = false;
    String diplayTitle;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public Integer getNumber() { return number; }
    public void setNumber(Integer number) { this.number = number; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getData() { return data; }
    public void setData(String data) { this.data = data; }

    public String getTonality() { return tonality; }
    public void setTonality(String tonality) { this.tonality = tonality; }

    public Boolean getFavorite() { return favorite; }
    public void setFavorite(Boolean favorite) { this.favorite = favorite; }

    // the title as a search shows it; the plain title where no search set one
    public String getDiplayTitle() { return diplayTitle != null ? diplayTitle : title; }
    /**
     * Setting null brings back the plain title.
     */
    public void setDiplayTitle(String diplayTitle) { this.diplayTitle = diplayTitle; }
}
