/*
 * Inflates the activity_wolf_update_center layout and holds typed references to its three child
 * views so callers skip repeated id lookups. Both inflate overloads end in bind, which is also the
 * entry point for a view that was inflated elsewhere. bind looks the ids up one at a time. It
 * returns a binding only when all three are found, so no public field of a built object is null,
 * and otherwise it throws NullPointerException naming the missing id.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

/**
 * ViewBinding for the update centre (layout activity_wolf_update_center).
 */
public final class ActivityWolfUpdateCenterBinding implements ViewBinding {
    /**
     * Kept as ScrollView because bind casts the root to that type. A layout whose top element is
     * something else still passes the three child lookups, then fails at the cast with
     * ClassCastException.
     */
    private final ScrollView rootView;
    public final TextView wolfUpdateCenterCurrent;
    public final MaterialButton wolfUpdateCenterInstall;
    public final TextView wolfUpdateCenterStatus;

    private ActivityWolfUpdateCenterBinding(
        ScrollView rootView,
        TextView wolfUpdateCenterCurrent,
        MaterialButton wolfUpdateCenterInstall,
        TextView wolfUpdateCenterStatus
    ) {
        this.rootView = rootView;
        this.wolfUpdateCenterCurrent = wolfUpdateCenterCurrent;
        this.wolfUpdateCenterInstall = wolfUpdateCenterInstall;
        this.wolfUpdateCenterStatus = wolfUpdateCenterStatus;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWolfUpdateCenterBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates detached, so the caller has to place getRoot() into a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWolfUpdateCenterBinding inflate(
        @NonNull LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // Passing parent while asking for no attachment lets the root pick up that parent's layout
        // params. The manual addView below then attaches it, and bind is still handed the layout
        // root and not the parent. A null parent with attachToParent true fails at addView with
        // NullPointerException.
        View root = inflater.inflate(R.layout.activity_wolf_update_center, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWolfUpdateCenterBinding bind(@NonNull View rootView) {
        int id = R.id.wolf_update_center_current;
        TextView wolfUpdateCenterCurrent = ViewBindings.findChildViewById(rootView, id);
        if (wolfUpdateCenterCurrent != null) {
            id = R.id.wolf_update_center_install;
            MaterialButton wolfUpdateCenterInstall = ViewBindings.findChildViewById(rootView, id);
            if (wolfUpdateCenterInstall != null) {
                id = R.id.wolf_update_center_status;
                TextView wolfUpdateCenterStatus = ViewBindings.findChildViewById(rootView, id);
                if (wolfUpdateCenterStatus != null) {
                    return new ActivityWolfUpdateCenterBinding(
                        (ScrollView) rootView,
                        wolfUpdateCenterCurrent,
                        wolfUpdateCenterInstall,
                        wolfUpdateCenterStatus
                    );
                }
            }
        }
        // Here id still holds the id that was being looked up when the chain stopped. Example: if
        // only the status view is missing, id is R.id.wolf_update_center_status and the message
        // ends with id/wolf_update_center_status.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
