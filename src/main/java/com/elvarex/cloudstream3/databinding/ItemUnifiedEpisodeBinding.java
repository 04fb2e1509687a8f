/*
 * Inflates or wraps the item_unified_episode layout and holds typed references to its root
 * LinearLayout and its title and providers TextViews. Both inflate overloads end in bind, which
 * looks up each required child by id and either builds the binding or throws, so a binding that
 * exists has every one of its views.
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

/**
 * View binding for an episode row of the unified list: a title line and a providers line.
 */
public final class ItemUnifiedEpisodeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView unifiedEpisodeProviders;

    @NonNull
    public final TextView unifiedEpisodeTitle;

    private ItemUnifiedEpisodeBinding(@NonNull LinearLayout rootView,
            @NonNull TextView unifiedEpisodeProviders, @NonNull TextView unifiedEpisodeTitle) {
        this.rootView = rootView;
        this.unifiedEpisodeProviders = unifiedEpisodeProviders;
        this.unifiedEpisodeTitle = unifiedEpisodeTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemUnifiedEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemUnifiedEpisodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's own root, which bind needs, while a
        // non-null parent still supplies layout params; attaching is then done by hand, so parent
        // must not be null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_unified_episode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemUnifiedEpisodeBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block exits early on the first child not found; id is set before each
        // lookup so it still names that child when the throw below runs.
        missingId: {
            id = R.id.unified_episode_providers;
            TextView unifiedEpisodeProviders = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (unifiedEpisodeProviders == null) {
                break missingId;
            }

            id = R.id.unified_episode_title;
            TextView unifiedEpisodeTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (unifiedEpisodeTitle == null) {
                break missingId;
            }

            return new ItemUnifiedEpisodeBinding((LinearLayout) rootView,
                    unifiedEpisodeProviders, unifiedEpisodeTitle);
        }
        // Example: if the layout lacks unified_episode_providers, the first check breaks out with
        // that id, and the message ends with its full resource name from getResourceName.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
