/*
 * Binds item_wolf_quran_header, whose single view is its own root, so bind only casts rather than
 * searching children. inflate creates that TextView and passes it to bind in the same way as the
 * other item bindings.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elvarex.cloudstream3.R;

/** Quran header: the root TextView is also the header text. */
public final class ItemWolfQuranHeaderBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    /**
     * Same object as rootView, so setting text through either reference changes the one header
     * view.
     */
    @NonNull
    public final TextView wolfQuranHeaderText;

    private ItemWolfQuranHeaderBinding(@NonNull TextView rootView,
            @NonNull TextView wolfQuranHeaderText) {
        this.rootView = rootView;
        this.wolfQuranHeaderText = wolfQuranHeaderText;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWolfQuranHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWolfQuranHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the returned view as the TextView itself; when attachToParent is true parent
        // must be non-null.
        View root = inflater.inflate(R.layout.item_wolf_quran_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWolfQuranHeaderBinding bind(@NonNull View rootView) {
        // Null is rejected explicitly with the message rootView; a non-null view that is not a
        // TextView fails the cast with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        } else {
            return new ItemWolfQuranHeaderBinding((TextView) rootView, (TextView) rootView);
        }
    }
}
