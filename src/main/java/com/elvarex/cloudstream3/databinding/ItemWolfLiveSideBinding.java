/*
 * Binds item_wolf_live_side, holding the count and label TextViews of a side card under a
 * LinearLayout root. Both inflate overloads hand the inflated view to bind, which either finds
 * both children or throws.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Side card: count and label. */
public final class ItemWolfLiveSideBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView wolfLiveSideCount;

    @NonNull
    public final TextView wolfLiveSideLabel;

    private ItemWolfLiveSideBinding(@NonNull LinearLayout rootView,
            @NonNull TextView wolfLiveSideCount, @NonNull TextView wolfLiveSideLabel) {
        this.rootView = rootView;
        this.wolfLiveSideCount = wolfLiveSideCount;
        this.wolfLiveSideLabel = wolfLiveSideLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWolfLiveSideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWolfLiveSideBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot stays false so the returned view is the card root bind expects; parent
        // supplies layout params only and must be non-null if attachToParent is true.
        View root = inflater.inflate(R.layout.item_wolf_live_side, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWolfLiveSideBinding bind(@NonNull View rootView) {
        int id;
        // Count is looked up before label; id is reassigned ahead of each so a break leaves it
        // naming the first one missing.
        missingId: {
            id = R.id.wolf_live_side_count;
            TextView wolfLiveSideCount = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveSideCount == null) {
                break missingId;
            }

            id = R.id.wolf_live_side_label;
            TextView wolfLiveSideLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveSideLabel == null) {
                break missingId;
            }

            // The root cast throws ClassCastException unless the layout's top view is a
            // LinearLayout.
            return new ItemWolfLiveSideBinding((LinearLayout) rootView, wolfLiveSideCount,
                    wolfLiveSideLabel);
        }
        // Example: if only wolf_live_side_label is missing, the count check passes and the message
        // names the label id.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
