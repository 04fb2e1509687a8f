/*
 * Binds item_wolf_catalog_lane, giving callers the count and title TextViews and the RecyclerView
 * of one lane, all found beneath a LinearLayout root. The inflate overloads only create the view
 * and defer to bind, which either finds all three children or throws, so the fields never need
 * null checks.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** One catalog lane: count, title and a recycler. */
public final class ItemWolfCatalogLaneBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView wolfLaneCount;

    /**
     * Only the view is bound; nothing here sets an adapter or layout manager on it.
     */
    @NonNull
    public final RecyclerView wolfLaneRecycler;

    @NonNull
    public final TextView wolfLaneTitle;

    private ItemWolfCatalogLaneBinding(@NonNull LinearLayout rootView,
            @NonNull TextView wolfLaneCount, @NonNull RecyclerView wolfLaneRecycler,
            @NonNull TextView wolfLaneTitle) {
        this.rootView = rootView;
        this.wolfLaneCount = wolfLaneCount;
        this.wolfLaneRecycler = wolfLaneRecycler;
        this.wolfLaneTitle = wolfLaneTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWolfCatalogLaneBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWolfCatalogLaneBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false returns the lane root itself for bind, while parent
        // still provides layout params; attachToParent true then adds it by hand and requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.item_wolf_catalog_lane, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWolfCatalogLaneBinding bind(@NonNull View rootView) {
        int id;
        // Children are checked as count, recycler, title; id is updated before each lookup so a
        // break leaves it naming the child that was not found.
        missingId: {
            id = R.id.wolf_lane_count;
            TextView wolfLaneCount = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLaneCount == null) {
                break missingId;
            }

            id = R.id.wolf_lane_recycler;
            RecyclerView wolfLaneRecycler = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLaneRecycler == null) {
                break missingId;
            }

            id = R.id.wolf_lane_title;
            TextView wolfLaneTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLaneTitle == null) {
                break missingId;
            }

            return new ItemWolfCatalogLaneBinding((LinearLayout) rootView, wolfLaneCount,
                    wolfLaneRecycler, wolfLaneTitle);
        }
        // Example: a layout without wolf_lane_recycler passes the count check, breaks at the
        // recycler, and the exception text ends with that id's resource name.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
