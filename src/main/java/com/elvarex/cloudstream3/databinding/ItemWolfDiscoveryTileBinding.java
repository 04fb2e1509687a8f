/*
 * Binds item_wolf_discovery_tile under a FrameLayout root, exposing the accent as a plain View and
 * the label as a TextView. Both inflate overloads route through bind, which throws with the
 * missing id rather than returning a partial binding.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Discovery tile: accent view and label. */
public final class ItemWolfDiscoveryTileBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Typed as View, so any widget class may carry this id and no cast can fail for it.
     */
    @NonNull
    public final View wolfTileAccent;

    @NonNull
    public final TextView wolfTileLabel;

    private ItemWolfDiscoveryTileBinding(@NonNull FrameLayout rootView,
            @NonNull View wolfTileAccent, @NonNull TextView wolfTileLabel) {
        this.rootView = rootView;
        this.wolfTileAccent = wolfTileAccent;
        this.wolfTileLabel = wolfTileLabel;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWolfDiscoveryTileBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWolfDiscoveryTileBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the returned view as the tile root for bind; attaching happens afterwards
        // only when asked, and then parent must not be null.
        View root = inflater.inflate(R.layout.item_wolf_discovery_tile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWolfDiscoveryTileBinding bind(@NonNull View rootView) {
        int id;
        // id is assigned before each lookup, so on a break it names the first of accent, then
        // label, that was not found.
        missingId: {
            id = R.id.wolf_tile_accent;
            View wolfTileAccent = ViewBindings.findChildViewById(rootView, id);
            if (wolfTileAccent == null) {
                break missingId;
            }

            id = R.id.wolf_tile_label;
            TextView wolfTileLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfTileLabel == null) {
                break missingId;
            }

            // The root must be a FrameLayout or this cast throws ClassCastException.
            return new ItemWolfDiscoveryTileBinding((FrameLayout) rootView, wolfTileAccent,
                    wolfTileLabel);
        }
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
