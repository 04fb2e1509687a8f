/*
 * Holds typed references to the linked-devices screen: its ScrollView root, an empty-state text, a
 * list container and a usage text. inflate builds the layout and then calls bind, which looks up
 * each child by its id. A binding is created only when all three children are found; otherwise
 * bind throws, naming the first view that is missing.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/**
 * ViewBinding for the linked-devices screen (layout activity_wolf_devices).
 */
public final class ActivityWolfDevicesBinding implements ViewBinding {
    private final ScrollView rootView;
    public final TextView wolfDevicesEmpty;
    public final LinearLayout wolfDevicesList;
    public final TextView wolfDevicesUsage;

    private ActivityWolfDevicesBinding(
        ScrollView rootView,
        TextView wolfDevicesEmpty,
        LinearLayout wolfDevicesList,
        TextView wolfDevicesUsage
    ) {
        this.rootView = rootView;
        this.wolfDevicesEmpty = wolfDevicesEmpty;
        this.wolfDevicesList = wolfDevicesList;
        this.wolfDevicesUsage = wolfDevicesUsage;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWolfDevicesBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWolfDevicesBinding inflate(
        @NonNull LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // The layout is inflated unattached and added afterwards, so the root is the inflated view
        // rather than the parent. Passing true for attachToParent needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_wolf_devices, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWolfDevicesBinding bind(@NonNull View rootView) {
        // id is updated before each lookup, so when a lookup fails the exception below names that
        // view; the nested checks stop at the first view that is missing.
        int id = R.id.wolf_devices_empty;
        TextView wolfDevicesEmpty = ViewBindings.findChildViewById(rootView, id);
        if (wolfDevicesEmpty != null) {
            id = R.id.wolf_devices_list;
            LinearLayout wolfDevicesList = ViewBindings.findChildViewById(rootView, id);
            if (wolfDevicesList != null) {
                id = R.id.wolf_devices_usage;
                TextView wolfDevicesUsage = ViewBindings.findChildViewById(rootView, id);
                if (wolfDevicesUsage != null) {
                    // The root is cast to ScrollView, so bind needs the layout's root to be one.
                    return new ActivityWolfDevicesBinding(
                        (ScrollView) rootView,
                        wolfDevicesEmpty,
                        wolfDevicesList,
                        wolfDevicesUsage
                    );
                }
            }
        }
        // Reached only when a lookup returned null; id still holds that view's id, and the message
        // gives its resource name.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
