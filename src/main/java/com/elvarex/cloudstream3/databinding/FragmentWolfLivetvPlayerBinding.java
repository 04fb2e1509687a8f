/*
 * Binds the fragment_wolf_livetv_player layout, a FrameLayout root holding a media3 PlayerView and
 * two TextViews, to final fields. inflate loads the layout, attaches it only on request, and calls
 * bind, which finds the three ids in turn and throws naming the first one missing.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Holds the views of fragment_wolf_livetv_player: the video, the channel name and the status line. */
public final class FragmentWolfLivetvPlayerBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a FrameLayout, since bind casts the root to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView wolfLivePlayerStatus;

  @NonNull
  public final TextView wolfLivePlayerTitle;

  /**
   * Typed as the media3 PlayerView, so callers can give it a player without a cast; the binding
   * never sets one.
   */
  @NonNull
  public final PlayerView wolfLivePlayerView;

  private FragmentWolfLivetvPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView wolfLivePlayerStatus, @NonNull TextView wolfLivePlayerTitle, @NonNull PlayerView wolfLivePlayerView) {
    this.rootView = rootView;
    this.wolfLivePlayerStatus = wolfLivePlayerStatus;
    this.wolfLivePlayerTitle = wolfLivePlayerTitle;
    this.wolfLivePlayerView = wolfLivePlayerView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfLivetvPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfLivetvPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent false, so the parent, if any, only supplies layout params until
    // the check below adds the view.
    View root = inflater.inflate(R.layout.fragment_wolf_livetv_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static FragmentWolfLivetvPlayerBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, so the code after the block can name whichever view was
    // missing.
    int id;
    missingId: {
      id = R.id.wolf_live_player_status;
      TextView wolfLivePlayerStatus = ViewBindings.findChildViewById(rootView, id);
      if (wolfLivePlayerStatus == null) {
        break missingId;
      }

      id = R.id.wolf_live_player_title;
      TextView wolfLivePlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfLivePlayerTitle == null) {
        break missingId;
      }

      id = R.id.wolf_live_player_view;
      PlayerView wolfLivePlayerView = ViewBindings.findChildViewById(rootView, id);
      if (wolfLivePlayerView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast even when all three views are found.
      return new FragmentWolfLivetvPlayerBinding((FrameLayout) rootView, wolfLivePlayerStatus, wolfLivePlayerTitle, wolfLivePlayerView);
    }
    // Example: if only wolf_live_player_view is absent, both TextViews are found first and the
    // message names the player view's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
