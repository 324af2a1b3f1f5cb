/*
 * Shows one image full screen in a zoomable PhotoView, with a back icon. The drawable given to the
 * three-argument constructor is set on the view when it is created, while name and path go into
 * the arguments bundle.
 */
package com.peldatro.americanbbw.controllers;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bluelinelabs.conductor.Controller;
import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.util.BundleBuilder;
import com.github.chrisbanes.photoview.PhotoView;

public class PhotoZoomController extends Controller {

    private PhotoView photoView;
    private Drawable image;

    public PhotoZoomController(Bundle args) {
        super(args);
    }

    /**
     * Name and path are stored in the argument bundle, but the drawable is held only in the image
     * field.
     */
    public PhotoZoomController(String path, String name, Drawable drawable) {
        this(new BundleBuilder(new Bundle()).putString("name", name).putString("path", path).getBundle());
        this.image = drawable;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.controller_zoom, container, false);
        photoView = view.findViewById(R.id.photo);
        photoView.setImageDrawable(image);
        View back = view.findViewById(R.id.icon_back);
        // Back goes through the activity, so it behaves like the system back key.
        back.setOnClickListener((view1 -> getActivity().onBackPressed()));
        return view;
    }
}
