/*
 * Inflates or wraps item_unified_search_result and exposes its poster ImageView and three
 * TextViews as final fields next to the root LinearLayout. inflate always hands the new view to
 * bind, and bind checks the four children in a fixed order, so a returned binding never holds a
 * null view. A missing id, or an id on a view of another class, fails at bind time instead.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/**
 * View binding for a unified search result row: poster, title, meta line and providers line.
 */
public final class ItemUnifiedSearchResultBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView unifiedMeta;

    @NonNull
    public final ImageView unifiedPoster;

    @NonNull
    public final TextView unifiedProviders;

    @NonNull
    public final TextView unifiedTitle;

    private ItemUnifiedSearchResultBinding(@NonNull LinearLayout rootView,
            @NonNull TextView unifiedMeta, @NonNull ImageView unifiedPoster,
            @NonNull TextView unifiedProviders, @NonNull TextView unifiedTitle) {
        this.rootView = rootView;
        this.unifiedMeta = unifiedMeta;
        this.unifiedPoster = unifiedPoster;
        this.unifiedProviders = unifiedProviders;
        this.unifiedTitle = unifiedTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemUnifiedSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemUnifiedSearchResultBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so inflate returns the row itself rather than parent, and the
        // parent only shapes the layout params; with attachToParent true the view is added by
        // hand, which needs a non-null parent.
        View root = inflater.inflate(R.layout.item_unified_search_result, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemUnifiedSearchResultBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run meta, poster, providers, title; id is reassigned before each so the break
        // leaves it on the first child not found. Each cast throws ClassCastException if the id
        // sits on a view of another class.
        missingId: {
            id = R.id.unified_meta;
            TextView unifiedMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (unifiedMeta == null) {
                break missingId;
            }

            id = R.id.unified_poster;
            ImageView unifiedPoster = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (unifiedPoster == null) {
                break missingId;
            }

            id = R.id.unified_providers;
            TextView unifiedProviders = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (unifiedProviders == null) {
                break missingId;
            }

            id = R.id.unified_title;
            TextView unifiedTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (unifiedTitle == null) {
                break missingId;
            }

            // The root cast requires the layout's top view to be a LinearLayout, the type getRoot
            // returns.
            return new ItemUnifiedSearchResultBinding((LinearLayout) rootView, unifiedMeta,
                    unifiedPoster, unifiedProviders, unifiedTitle);
        }
        // Example: with meta and poster present but unified_providers absent, id still holds
        // R.id.unified_providers here and the message names that resource.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
