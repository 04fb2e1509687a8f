/*
 * Binds item_wolf_live_channel, holding the five child views of one channel card (initials, logo,
 * meta, name and star) under a FrameLayout root. Callers get a binding from inflate, which creates
 * the view, or from bind, which wraps an existing one; either way bind confirms every child exists
 * before the private constructor runs. The fields are final, so a binding stays tied to the card
 * it was built from.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** One live channel card: initials, logo, name, meta and star. */
public final class ItemWolfLiveChannelBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final TextView wolfLiveCardInitials;

    @NonNull
    public final ImageView wolfLiveCardLogo;

    @NonNull
    public final TextView wolfLiveCardMeta;

    @NonNull
    public final TextView wolfLiveCardName;

    @NonNull
    public final TextView wolfLiveCardStar;

    private ItemWolfLiveChannelBinding(@NonNull FrameLayout rootView,
            @NonNull TextView wolfLiveCardInitials, @NonNull ImageView wolfLiveCardLogo,
            @NonNull TextView wolfLiveCardMeta, @NonNull TextView wolfLiveCardName,
            @NonNull TextView wolfLiveCardStar) {
        this.rootView = rootView;
        this.wolfLiveCardInitials = wolfLiveCardInitials;
        this.wolfLiveCardLogo = wolfLiveCardLogo;
        this.wolfLiveCardMeta = wolfLiveCardMeta;
        this.wolfLiveCardName = wolfLiveCardName;
        this.wolfLiveCardStar = wolfLiveCardStar;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemWolfLiveChannelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemWolfLiveChannelBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false returns the card's own root rather than parent, which bind needs; parent
        // still supplies layout params, and when attachToParent is true it must be non-null for
        // addView.
        View root = inflater.inflate(R.layout.item_wolf_live_channel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemWolfLiveChannelBinding bind(@NonNull View rootView) {
        int id;
        // The five lookups run initials, logo, meta, name, star; each assigns id first so the
        // break carries the first missing one out of the block.
        missingId: {
            id = R.id.wolf_live_card_initials;
            TextView wolfLiveCardInitials = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveCardInitials == null) {
                break missingId;
            }

            id = R.id.wolf_live_card_logo;
            // The logo is cast to ImageView while the other four are cast to TextView, so a layout
            // that puts this id on another widget class makes this cast throw ClassCastException.
            ImageView wolfLiveCardLogo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveCardLogo == null) {
                break missingId;
            }

            id = R.id.wolf_live_card_meta;
            TextView wolfLiveCardMeta = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveCardMeta == null) {
                break missingId;
            }

            id = R.id.wolf_live_card_name;
            TextView wolfLiveCardName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveCardName == null) {
                break missingId;
            }

            id = R.id.wolf_live_card_star;
            TextView wolfLiveCardStar = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (wolfLiveCardStar == null) {
                break missingId;
            }

            // Reached only when all five lookups returned non-null views; the root cast requires a
            // FrameLayout.
            return new ItemWolfLiveChannelBinding((FrameLayout) rootView, wolfLiveCardInitials,
                    wolfLiveCardLogo, wolfLiveCardMeta, wolfLiveCardName, wolfLiveCardStar);
        }
        // Example: if name and star are both absent, the name check breaks first, so only
        // wolf_live_card_name appears in the message.
        String missingId2 = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId2));
    }
}
