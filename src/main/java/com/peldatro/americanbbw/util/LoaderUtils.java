/*
 * Temporarily replaces a container's content with a progress view. Showing hides the container's
 * visible children and inserts a loader at index 0; hiding removes that loader and restores the
 * children. Both methods look for their own loader only at index 0, so a view inserted ahead of it
 * keeps it from being detected or removed.
 */
package com.peldatro.americanbbw.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldatro.americanbbw.R;
import com.peldatro.americanbbw.widgets.exImageRotator;
import com.peldatro.americanbbw.widgets.exLoader;

public class LoaderUtils {

	/**
	 * Showing hides only the children that are currently VISIBLE and tags them. Restoring re-shows
	 * only tagged GONE children, so children that were already hidden stay hidden. Restoring
	 * clears the tag; hiding overwrites any earlier tag.
	 */
	public static void setChildrenVisibility(ViewGroup vg, boolean hide) {
		View child = null;
		for (int i = 0; i < vg.getChildCount(); i++) {
			child = vg.getChildAt(i);
			if (hide) {
				if (child.getVisibility() == View.VISIBLE) {
					child.setVisibility(View.GONE);
					child.setTag(hide);
				}
			} else if (Boolean.TRUE.equals(child.getTag())
					&& child.getVisibility() == View.GONE) {
				child.setVisibility(View.VISIBLE);
				child.setTag(null);
			}
		}
	}

	public static boolean showLoader(View view, boolean visible) {
		// Returns false when the view is not a ViewGroup or a loader is already at index 0, and
		// true whenever it adds or clears one.
		boolean ret = false;
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			if (visible) {
				if (vg.getChildCount() > 0
						&& vg.getChildAt(0) instanceof exLoader) {
					return ret;
				}
				// Children are hidden before the loader is added, so the loader itself is never
				// tagged or hidden.
				setChildrenVisibility(vg, visible);
				// Inflated with attachToRoot false so it can be inserted at index 0 through
				// addView.
				exLoader loader = (exLoader) LayoutInflater.from(
						vg.getContext()).inflate(R.layout.ex_loader, vg, false);
				vg.addView(loader, 0);

				ret = true;
			} else {
				if (vg.getChildCount() > 0) {
					View firstChild = vg.getChildAt(0);
					if (firstChild instanceof exLoader) {
						vg.removeView(firstChild);
					}
				}
				setChildrenVisibility(vg, visible);

				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Like showLoader, this adds no second rotator while one is at index 0.
	 */
	public static void showImageLoader(View view, boolean visible) {
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			if (visible) {
				if (vg.getChildCount() > 0
						&& vg.getChildAt(0) instanceof exImageRotator) {
					return;
				}
				setChildrenVisibility(vg, visible);
				exImageRotator loader = (exImageRotator) LayoutInflater.from(
						vg.getContext()).inflate(R.layout.ex_loader_image, vg,
						false);
				vg.addView(loader, 0);
				loader.startRotating();
			} else {
				if (vg.getChildCount() > 0) {
					View firstChild = vg.getChildAt(0);
					if (firstChild instanceof exImageRotator) {
						((exImageRotator) firstChild).stopRotating();
						vg.removeView(firstChild);
					}
				}
				setChildrenVisibility(vg, visible);
			}
		}
	}


}
