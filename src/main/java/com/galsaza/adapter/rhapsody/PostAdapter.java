package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;

import com.galsaza.model.rhapsody.PostItem;

import java.util.List;

/** Napster editorial posts: picture and title; display mode 2 shows them as grid cells. */
public class PostAdapter extends ItemAdapter<PostItem> {

    public PostAdapter(Fragment fragment) {
        super(fragment);
    }

    public void setPosts(List<PostItem> posts) {
        setItems(posts);
    }

    public void setDisplayMode(int mode) {
        gridStyle = mode == 2;
    }

    @Override
    String title(PostItem item) {
        return item.title;
    }

    @Override
    String imageUrl(PostItem item) {
        return item.imageUrl;
    }
}
