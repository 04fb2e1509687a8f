/*
 * Builds and holds typed references to the views of the account layout, so callers reach each view
 * through a field instead of repeated id lookups. Either inflate overload creates the view tree
 * and hands its root to bind. bind looks up ten descendants by id in a fixed order and only then
 * calls the private constructor. A missing view stops the lookups at once and raises a
 * NullPointerException naming that id, so a returned binding never holds a null reference. The
 * root must be a ScrollView, since bind casts it.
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

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

/**
 * ViewBinding for the Wolf TV account screen.
 */
public final class ActivityWolfAccountBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which the ViewBinding interface requires; it
     * is the same object passed to bind, cast to ScrollView.
     */
    private final ScrollView rootView;
    /**
     * Each public view field is final and assigned once in the constructor, and bind builds an
     * instance only after every lookup returned non-null, so these can be used without null
     * checks.
     */
    public final TextView wolfAccountDeviceValue;
    public final TextView wolfAccountDevicesValue;
    public final TextView wolfAccountEmailValue;
    public final TextView wolfAccountExpiryValue;
    public final MaterialButton wolfAccountLogout;
    public final TextView wolfAccountMessage;
    public final TextView wolfAccountRemainingValue;
    public final LinearLayout wolfAccountSignedIn;
    public final TextView wolfAccountStatusValue;
    public final TextView wolfAccountTitle;

    /**
     * Private so that bind is the only way to build an instance, which keeps the non-null
     * guarantee of the fields.
     */
    private ActivityWolfAccountBinding(
        ScrollView rootView,
        TextView wolfAccountDeviceValue,
        TextView wolfAccountDevicesValue,
        TextView wolfAccountEmailValue,
        TextView wolfAccountExpiryValue,
        MaterialButton wolfAccountLogout,
        TextView wolfAccountMessage,
        TextView wolfAccountRemainingValue,
        LinearLayout wolfAccountSignedIn,
        TextView wolfAccountStatusValue,
        TextView wolfAccountTitle
    ) {
        this.rootView = rootView;
        this.wolfAccountDeviceValue = wolfAccountDeviceValue;
        this.wolfAccountDevicesValue = wolfAccountDevicesValue;
        this.wolfAccountEmailValue = wolfAccountEmailValue;
        this.wolfAccountExpiryValue = wolfAccountExpiryValue;
        this.wolfAccountLogout = wolfAccountLogout;
        this.wolfAccountMessage = wolfAccountMessage;
        this.wolfAccountRemainingValue = wolfAccountRemainingValue;
        this.wolfAccountSignedIn = wolfAccountSignedIn;
        this.wolfAccountStatusValue = wolfAccountStatusValue;
        this.wolfAccountTitle = wolfAccountTitle;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWolfAccountBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attaching, so the returned root is detached and gets no
        // layout params generated from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWolfAccountBinding inflate(
        @NonNull LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // Inflates with attachToParent false even when attaching is wanted. When asked to attach,
        // LayoutInflater returns the parent instead of the new view, and bind must receive the
        // inflated ScrollView itself.
        View root = inflater.inflate(R.layout.activity_wolf_account, parent, false);
        // Attaching needs a non-null parent; passing true with a null parent fails at addView with
        // a NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityWolfAccountBinding bind(@NonNull View rootView) {
        // id always holds the id of the lookup in progress, so the exception at the end can name
        // the view that failed. Lookups run in the order device, devices, email, expiry, logout,
        // message, remaining, signed-in, status, title, and only the first missing one is
        // reported.
        int id = R.id.wolf_account_device_value;
        // findChildViewById searches the children of rootView, not rootView itself. Its result
        // type comes from this assignment, so a view with this id but of another class fails with
        // ClassCastException rather than the missing-view error.
        TextView wolfAccountDeviceValue = ViewBindings.findChildViewById(rootView, id);
        if (wolfAccountDeviceValue != null) {
            id = R.id.wolf_account_devices_value;
            TextView wolfAccountDevicesValue = ViewBindings.findChildViewById(rootView, id);
            if (wolfAccountDevicesValue != null) {
                id = R.id.wolf_account_email_value;
                TextView wolfAccountEmailValue = ViewBindings.findChildViewById(rootView, id);
                if (wolfAccountEmailValue != null) {
                    id = R.id.wolf_account_expiry_value;
                    TextView wolfAccountExpiryValue = ViewBindings.findChildViewById(rootView, id);
                    if (wolfAccountExpiryValue != null) {
                        id = R.id.wolf_account_logout;
                        MaterialButton wolfAccountLogout = ViewBindings.findChildViewById(rootView, id);
                        if (wolfAccountLogout != null) {
                            id = R.id.wolf_account_message;
                            TextView wolfAccountMessage = ViewBindings.findChildViewById(rootView, id);
                            if (wolfAccountMessage != null) {
                                id = R.id.wolf_account_remaining_value;
                                TextView wolfAccountRemainingValue = ViewBindings.findChildViewById(rootView, id);
                                if (wolfAccountRemainingValue != null) {
                                    id = R.id.wolf_account_signed_in;
                                    LinearLayout wolfAccountSignedIn = ViewBindings.findChildViewById(rootView, id);
                                    if (wolfAccountSignedIn != null) {
                                        id = R.id.wolf_account_status_value;
                                        TextView wolfAccountStatusValue = ViewBindings.findChildViewById(rootView, id);
                                        if (wolfAccountStatusValue != null) {
                                            id = R.id.wolf_account_title;
                                            TextView wolfAccountTitle = ViewBindings.findChildViewById(rootView, id);
                                            if (wolfAccountTitle != null) {
                                                // The cast runs only after all ten lookups succeed;
                                                // a root of another class passes the lookups and
                                                // then fails here with ClassCastException.
                                                return new ActivityWolfAccountBinding(
                                                    (ScrollView) rootView,
                                                    wolfAccountDeviceValue,
                                                    wolfAccountDevicesValue,
                                                    wolfAccountEmailValue,
                                                    wolfAccountExpiryValue,
                                                    wolfAccountLogout,
                                                    wolfAccountMessage,
                                                    wolfAccountRemainingValue,
                                                    wolfAccountSignedIn,
                                                    wolfAccountStatusValue,
                                                    wolfAccountTitle
                                                );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the failed id into its
        // "package:type/entry" name for the message.
        throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    }
}
