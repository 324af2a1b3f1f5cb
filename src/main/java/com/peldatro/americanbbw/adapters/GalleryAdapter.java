/*
 * Holds gallery items for an exListView and also patches the rows already on screen when like or
 * comment counts change. updateLikers and addComment first change the count on the matching
 * oGallery. They then walk the list view's current children and push the new value into each
 * tGalleryItem with that photo ID, without a full redraw. Rows not on screen pick up the new count
 * when getView binds them again.
 */
package com.peldatro.americanbbw.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oGallery;
import com.peldatro.americanbbw.templates.tGalleryItem;
import com.peldatro.americanbbw.widgets.exListView;

import java.util.ArrayList;

public class GalleryAdapter extends ArrayAdapter {

    private ArrayList<oGallery> galleryItems;
    private exListView listView;
    private LayoutInflater inflater;

    public GalleryAdapter(exListView view, ArrayList<oGallery> mGalleryItems){
        super(view.getContext(), 0, mGalleryItems);
        this.listView  = view;
        this.galleryItems = mGalleryItems;
        this. inflater = LayoutInflater.from(view.getContext());
    }

    /**
     * Adds or removes one like on the first item whose mID matches, never going below zero, and
     * returns the new count. For example, 4 with like=true gives 5, and 0 with like=false gives
     * -1, which is clamped to 0. An unknown ID also returns 0 and leaves every row unchanged.
     */
    public int updateLikers(int mID, boolean like){

        int ret = 0;
        boolean found = false;

        for (oGallery gallery : this.galleryItems) {
            if (gallery.mID == mID) {
                gallery.mLikers = like ? gallery.mLikers + 1 : gallery.mLikers - 1;

                if (gallery.mLikers < 0) gallery.mLikers = 0;

                ret = gallery.mLikers;
                found = true;

                break;
            }
        }

        if (!found) return 0;

        // getChildCount covers only the rows the list view currently holds, not every item in the
        // adapter.
        for (int i = 0; i < listView.getChildCount(); i++) {
            View v = listView.getChildAt(i);
            if (v instanceof tGalleryItem) {

                tGalleryItem g = (tGalleryItem) v;

                if (g.getPhotoID() == mID) {
                    g.setLikeCount(ret);
                    g.setLikeDrawable(like);
                }
            }
        }

        return ret;

    }

    public oGallery getGallery(int pos){
        return galleryItems.get(pos);
    }

    /**
     * The ID arrives as text; a non-numeric ID throws NumberFormatException, which the catch
     * swallows, so no count changes.
     */
    public void addComment(String mID){
        try {
            int id = Integer.parseInt(mID);

            oGallery found = null;

            for (oGallery gallery : this.galleryItems) {
                if (gallery.mID == id) {
                    gallery.mCmts++;
                    found = gallery;
                    break;
                }
            }

            if (found == null) return;

            for (int i = 0; i < listView.getChildCount(); i++) {
                View v = listView.getChildAt(i);
                if (v instanceof tGalleryItem) {

                    tGalleryItem g = (tGalleryItem) v;

                    if (g.getPhotoID() == id)
                        g.setCmtCount(found.mCmts);
                }
            }
        }catch (Exception ignore){}
    }

    @Override
    public int getCount() {
        // galleryItems must be non-null here and in getGallery, neither of which checks for null.
        return this.galleryItems.size();
    }

    @Override
    public Object getItem(int i) {
        return getGallery(i);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            View view = convertView;
            oGallery p = getGallery(position);

            if (view == null)
                view = inflater.inflate(R.layout.template_gallery_item, null);

            // The template's root must be a tGalleryItem for this cast; an exception here or in
            // bind lands in the catch.
            tGalleryItem g = (tGalleryItem) view;
            g.bind(p);

            return g;
        }catch (Exception e){
            return null;
        }
    }
}
