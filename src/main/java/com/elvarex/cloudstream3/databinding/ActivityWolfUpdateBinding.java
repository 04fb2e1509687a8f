/*
 * Binds the activity_wolf_update layout to typed fields: a ScrollView root, five TextViews, two
 * MaterialButtons and a ProgressBar. Both inflate methods inflate the layout and hand the root to
 * bind. bind looks up each child by id in a fixed order and stops at the first one it cannot find,
 * throwing with that view's resource name. Instances are made only through bind, so every field of
 * an existing binding is non-null.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

/**
 * ViewBinding for the Wolf TV update screen.
 */
public final class ActivityWolfUpdateBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns it as a ScrollView rather than
     * a plain View.
     */
    private final ScrollView rootView;
    public final TextView wolfUpdateBody;
    public final MaterialButton wolfUpdateInstall;
    public final MaterialButton wolfUpdateLater;
    public final TextView wolfUpdateNotes;
    public final ProgressBar wolfUpdateProgress;
    public final TextView wolfUpdateStatus;
    public final TextView wolfUpdateTitle;
    public final TextView wolfUpdateVersion;

    /**
     * Private: the only caller is bind, and only after all eight lookups succeed.
     */
    private ActivityWolfUpdateBinding(
        ScrollView rootView,
        TextView wolfUpdateBody,
        MaterialButton wolfUpdateInstall,
        MaterialButton wolfUpdateLater,
        TextView wolfUpdateNotes,
        ProgressBar wolfUpdateProgress,
        TextView wolfUpdateStatus,
        TextView wolfUpdateTitle,
        TextView wolfUpdateVersion
    ) {
        this.rootView = rootView;
        this.wolfUpdateBody = wolfUpdateBody;
        this.wolfUpdateInstall = wolfUpdateInstall;
        this.wolfUpdateLater = wolfUpdateLater;
        this.wolfUpdateNotes = wolfUpdateNotes;
        this.wolfUpdateProgress = wolfUpdateProgress;
        this.wolfUpdateStatus = wolfUpdateStatus;
        this.wolfUpdateTitle = wolfUpdateTitle;
        this.wolfUpdateVersion = wolfUpdateVersion;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWolfUpdateBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent and false mean the view is built without a parent and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWolfUpdateBinding inflate(
        @NonNull LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // Always inflates with attach set to false and adds the view itself below. Inflating with
        // attach set to true would return the parent instead of the layout root, and bind would
        // then search the wrong view.
        View root = inflater.inflate(R.layout.activity_wolf_update, parent, false);
        // When attachToParent is true, parent must be non-null, or addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWolfUpdateBinding bind(@NonNull View rootView) {
        // id is set before each lookup so that, on failure, it holds the id of the first missing
        // view. For example, if body and install are found but later is not, id is still
        // wolf_update_later when the throw below runs.
        int id = R.id.wolf_update_body;
        TextView wolfUpdateBody = ViewBindings.findChildViewById(rootView, id);
        if (wolfUpdateBody != null) {
            id = R.id.wolf_update_install;
            MaterialButton wolfUpdateInstall = ViewBindings.findChildViewById(rootView, id);
            if (wolfUpdateInstall != null) {
                id = R.id.wolf_update_later;
                MaterialButton wolfUpdateLater = ViewBindings.findChildViewById(rootView, id);
                if (wolfUpdateLater != null) {
                    id = R.id.wolf_update_notes;
                    TextView wolfUpdateNotes = ViewBindings.findChildViewById(rootView, id);
                    if (wolfUpdateNotes != null) {
                        id = R.id.wolf_update_progress;
                        ProgressBar wolfUpdateProgress = ViewBindings.findChildViewById(rootView, id);
                        if (wolfUpdateProgress != null) {
                            id = R.id.wolf_update_status;
                            TextView wolfUpdateStatus = ViewBindings.findChildViewById(rootView, id);
                            if (wolfUpdateStatus != null) {
                                id = R.id.wolf_update_title;
                                TextView wolfUpdateTitle = ViewBindings.findChildViewById(rootView, id);
                                if (wolfUpdateTitle != null) {
                                    id = R.id.wolf_update_version;
                                    TextView wolfUpdateVersion = ViewBindings.findChildViewById(rootView, id);
                                    if (wolfUpdateVersion != null) {
                                        // The checks are all-or-nothing, so reaching here means all
                                        // eight child views were found. The cast still throws
                                        // ClassCastException if rootView is not a ScrollView.
                                        return new ActivityWolfUpdateBinding(
                                            (ScrollView) rootView,
                                            wolfUpdateBody,
                                            wolfUpdateInstall,
                                            wolfUpdateLater,
                                            wolfUpdateNotes,
                                            wolfUpdateProgress,
                                            wolfUpdateStatus,
                                            wolfUpdateTitle,
                                            wolfUpdateVersion
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null. getResourceName turns the numeric id into its
        // resource name for the message. A failed bind always throws and never returns null.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
