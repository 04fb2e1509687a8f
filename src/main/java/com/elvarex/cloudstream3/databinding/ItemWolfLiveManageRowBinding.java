/*
 * Binds item_wolf_live_manage_row, keeping the detail, name and state TextViews of one manage row
 * beside its LinearLayout root. Creation goes through inflate or directly through bind, and only
 * bind builds the object, after checking that each child is present.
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

/** One manage row: name, detail line and state. */
public final class ItemWolfLiveManageRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView wolfLiveManageDetail;

    @NonNull
    public final TextView wolfLiveManageName;

    /**
     * Every bound field is final and set once in the private constructor, so a binding always
     * refers to the views of the row it was built from.
     */
    @NonNull
    public final TextView wolfLiveManageState;

    private ItemWolfLiveManageRowBinding(@NonNull LinearLayout rootView,
            @NonNull TextView wolfLiveManageDetail, @NonNull TextView wolfLiveManageName,
            @NonNull TextView wolfLiveManageState) {
        this.rootView = rootView;
        this.wolfLiveManageDetail = wolfLiveManageDetail;
        this.wolfLiveManageName = wolfLiveManageName;
        this.wolfLiveManageState = wolfLiveManageState;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWolfLiveManageRowBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWolfLiveManageRowBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // inflate is told not to attach so it returns this row's root for bind; when
        // attachToParent is true addView runs afterwards and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_wolf_live_manage_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWolfLiveManageRowBinding bind(@NonNull View rootView) {
        int id;
        // Lookups go detail, name, state; each first stores its id so the exception after the
        // block can name the child that was missing.
        missingId: {
            id = R.id.wolf_live_manage_detail;
            TextView wolfLiveManageDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveManageDetail == null) {
                break missingId;
            }

            id = R.id.wolf_live_manage_name;
            TextView wolfLiveManageName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveManageName == null) {
                break missingId;
            }

            id = R.id.wolf_live_manage_state;
            TextView wolfLiveManageState = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveManageState == null) {
                break missingId;
            }

            return new ItemWolfLiveManageRowBinding((LinearLayout) rootView, wolfLiveManageDetail,
                    wolfLiveManageName, wolfLiveManageState);
        }
        // Example: a row layout with no wolf_live_manage_state passes detail and name, breaks at
        // the third check, and the message reports the state id's resource name.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
