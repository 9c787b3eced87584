package com.galsaza.api.rhapsody;

import com.galsaza.model.rhapsody.GenreItem;

import java.util.ArrayList;
import java.util.List;

/** The Napster genres (with their sub-genres) loaded one by one, so a page finds a genre it met before. */
public class GenreCache {

    private static GenreCache instance;

    private final List<GenreItem> genres = new ArrayList<GenreItem>();

    public static synchronized GenreCache getInstance() {
        if (instance == null) {
            instance = new GenreCache();
        }
        return instance;
    }

    public synchronized List<GenreItem> getGenres() {
        return new ArrayList<GenreItem>(genres);
    }

    synchronized void add(GenreItem genre) {
        for (int i = 0; i < genres.size(); i++) {
            if (genres.get(i).id.equals(genre.id)) {
                genres.set(i, genre);
                return;
            }
        }
        genres.add(genre);
    }
}
