/*
 * Binds item_wolf_live_group, exposing the badge, name and count TextViews of a group row under a
 * LinearLayout root. inflate builds the view and passes it to bind; bind resolves all three ids
 * and throws on the first one absent, so a binding is never returned with a missing view.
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

/** A live group row: badge, name and count. */
public final class ItemWolfLiveGroupBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView wolfLiveGroupBadge;

    @NonNull
    public final TextView wolfLiveGroupCount;

    @NonNull
    public final TextView wolfLiveGroupName;

    private ItemWolfLiveGroupBinding(@NonNull LinearLayout rootView,
            @NonNull TextView wolfLiveGroupBadge, @NonNull TextView wolfLiveGroupCount,
            @NonNull TextView wolfLiveGroupName) {
        this.rootView = rootView;
        this.wolfLiveGroupBadge = wolfLiveGroupBadge;
        this.wolfLiveGroupCount = wolfLiveGroupCount;
        this.wolfLiveGroupName = wolfLiveGroupName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWolfLiveGroupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWolfLiveGroupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToRoot false inflate returns the row itself, not parent, so bind receives the
        // right view; parent only provides layout params and must be non-null when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.item_wolf_live_group, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWolfLiveGroupBinding bind(@NonNull View rootView) {
        int id;
        // Order is badge, count, name; id is set ahead of each search so that breaking out leaves
        // it on the child that failed.
        missingId: {
            id = R.id.wolf_live_group_badge;
            TextView wolfLiveGroupBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveGroupBadge == null) {
                break missingId;
            }

            id = R.id.wolf_live_group_count;
            TextView wolfLiveGroupCount = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveGroupCount == null) {
                break missingId;
            }

            id = R.id.wolf_live_group_name;
            TextView wolfLiveGroupName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveGroupName == null) {
                break missingId;
            }

            // All three lookups succeeded here; the root must be a LinearLayout to match getRoot's
            // type.
            return new ItemWolfLiveGroupBinding((LinearLayout) rootView, wolfLiveGroupBadge,
                    wolfLiveGroupCount, wolfLiveGroupName);
        }
        // Example: a layout with badge and name but no wolf_live_group_count breaks at the second
        // check, and the message ends with that resource name.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
