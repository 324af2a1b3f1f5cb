/*
 * Shows a list of oGalleryComment, each in a tGalleryCmt row inflated from one template.
 * notifyDataSetChanged first sorts the constructor's list in place, by mID from high to low, and
 * then lets the base class redraw. So the order on screen follows the IDs rather than insertion
 * order.
 */
package com.peldatro.americanbbw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.objects.oGalleryComment;
import com.peldatro.americanbbw.templates.tGalleryCmt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GalleryCommentAdapter extends ArrayAdapter{

    private ArrayList<oGalleryComment> comments;
    private LayoutInflater inflater;

    public GalleryCommentAdapter(Context context, ArrayList<oGalleryComment> mComments){
        super(context, 0, mComments);
        this.comments = mComments;
        this.inflater = LayoutInflater.from(this.getContext());
    }

    public oGalleryComment getComment(int pos){
        // Null only when the list itself is null; an out-of-range position throws
        // IndexOutOfBoundsException.
        return comments != null ? comments.get(pos) : null;
    }

    @Override
    public int getCount() {
        return this.comments != null ? comments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getComment(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        oGalleryComment comment = getComment(position);
        View view = convertView;

        if (view == null)
            view = this.inflater.inflate(R.layout.template_gallery_comment, null);

        // A view that is not a tGalleryCmt is returned without being bound.
        if (view instanceof tGalleryCmt) {
            tGalleryCmt c = (tGalleryCmt) view;
            c.bind(comment);
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        Collections.sort(comments, new Comparator<oGalleryComment>() {
            @Override
            public int compare(oGalleryComment p1, oGalleryComment p2) {
                if (p1 == null) return 1;
                if (p2 == null) return 1;
                // Descending by mID: IDs 3, 7, 5 end up as 7, 5, 3.
                return p1.mID > p2.mID ? -1 : 1;
            }
        });
        super.notifyDataSetChanged();
    }
}
