/*
 * Binds the fragment_wolf_quran_player layout, a FrameLayout root with twenty-two required views,
 * to typed final fields. The two-argument inflate loads the layout detached, adds it to the parent
 * only when asked, and passes the root to bind. bind looks up each id under the root in field
 * order, stops at the first null and throws naming that id, and otherwise builds the object
 * through the private constructor. The fields hold the views as found; the binding sets no
 * listeners, text or values on any of them.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Holds the views of the fragment_wolf_quran_player layout (the Quran player), whose root is a FrameLayout. */
public final class FragmentWolfQuranPlayerBinding implements ViewBinding {
  /**
   * Exposed through getRoot; held as a FrameLayout because bind casts the root to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView wolfQuranPlayerAmbient;

  /**
   * One of six ImageButton fields, with forward, next, play, previous and stop; ImageButton is not
   * a TextView subclass, so these have no text methods.
   */
  @NonNull
  public final ImageButton wolfQuranPlayerBack;

  /**
   * Typed as Button, a TextView subclass, like the choose and mode fields; it is a different view
   * from the ImageView under wolf_quran_player_bg.
   */
  @NonNull
  public final Button wolfQuranPlayerBackground;

  /**
   * The ImageView under wolf_quran_player_bg; the binding loads no image into it.
   */
  @NonNull
  public final ImageView wolfQuranPlayerBg;

  @NonNull
  public final Button wolfQuranPlayerChoose;

  @NonNull
  public final TextView wolfQuranPlayerDetail;

  /**
   * Declared as plain View, so only View methods are reachable without a cast.
   */
  @NonNull
  public final View wolfQuranPlayerDim;

  @NonNull
  public final TextView wolfQuranPlayerDuration;

  @NonNull
  public final TextView wolfQuranPlayerFavorite;

  @NonNull
  public final ImageButton wolfQuranPlayerForward;

  @NonNull
  public final Button wolfQuranPlayerMode;

  @NonNull
  public final ImageButton wolfQuranPlayerNext;

  /**
   * Held as a LinearLayout container; since bind searches the whole tree below the root, the other
   * views are found whether or not they sit inside it.
   */
  @NonNull
  public final LinearLayout wolfQuranPlayerPanel;

  @NonNull
  public final ImageButton wolfQuranPlayerPlay;

  /**
   * wolfQuranPlayerPosition and wolfQuranPlayerDuration are separate TextViews; the binding writes
   * no text into either.
   */
  @NonNull
  public final TextView wolfQuranPlayerPosition;

  @NonNull
  public final ImageButton wolfQuranPlayerPrevious;

  @NonNull
  public final TextView wolfQuranPlayerReciter;

  /**
   * Typed as SeekBar; the binding sets no range, progress or listener on it.
   */
  @NonNull
  public final SeekBar wolfQuranPlayerSeek;

  @NonNull
  public final TextView wolfQuranPlayerSleep;

  @NonNull
  public final TextView wolfQuranPlayerStatus;

  @NonNull
  public final ImageButton wolfQuranPlayerStop;

  @NonNull
  public final TextView wolfQuranPlayerSurah;

  /**
   * Takes the root plus all twenty-two views in field order; only bind calls it, after every
   * lookup has returned non-null.
   */
  private FragmentWolfQuranPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView wolfQuranPlayerAmbient,
      @NonNull ImageButton wolfQuranPlayerBack,
      @NonNull Button wolfQuranPlayerBackground,
      @NonNull ImageView wolfQuranPlayerBg,
      @NonNull Button wolfQuranPlayerChoose,
      @NonNull TextView wolfQuranPlayerDetail,
      @NonNull View wolfQuranPlayerDim,
      @NonNull TextView wolfQuranPlayerDuration,
      @NonNull TextView wolfQuranPlayerFavorite,
      @NonNull ImageButton wolfQuranPlayerForward,
      @NonNull Button wolfQuranPlayerMode,
      @NonNull ImageButton wolfQuranPlayerNext,
      @NonNull LinearLayout wolfQuranPlayerPanel,
      @NonNull ImageButton wolfQuranPlayerPlay,
      @NonNull TextView wolfQuranPlayerPosition,
      @NonNull ImageButton wolfQuranPlayerPrevious,
      @NonNull TextView wolfQuranPlayerReciter,
      @NonNull SeekBar wolfQuranPlayerSeek,
      @NonNull TextView wolfQuranPlayerSleep,
      @NonNull TextView wolfQuranPlayerStatus,
      @NonNull ImageButton wolfQuranPlayerStop,
      @NonNull TextView wolfQuranPlayerSurah) {
    this.rootView = rootView;
    this.wolfQuranPlayerAmbient = wolfQuranPlayerAmbient;
    this.wolfQuranPlayerBack = wolfQuranPlayerBack;
    this.wolfQuranPlayerBackground = wolfQuranPlayerBackground;
    this.wolfQuranPlayerBg = wolfQuranPlayerBg;
    this.wolfQuranPlayerChoose = wolfQuranPlayerChoose;
    this.wolfQuranPlayerDetail = wolfQuranPlayerDetail;
    this.wolfQuranPlayerDim = wolfQuranPlayerDim;
    this.wolfQuranPlayerDuration = wolfQuranPlayerDuration;
    this.wolfQuranPlayerFavorite = wolfQuranPlayerFavorite;
    this.wolfQuranPlayerForward = wolfQuranPlayerForward;
    this.wolfQuranPlayerMode = wolfQuranPlayerMode;
    this.wolfQuranPlayerNext = wolfQuranPlayerNext;
    this.wolfQuranPlayerPanel = wolfQuranPlayerPanel;
    this.wolfQuranPlayerPlay = wolfQuranPlayerPlay;
    this.wolfQuranPlayerPosition = wolfQuranPlayerPosition;
    this.wolfQuranPlayerPrevious = wolfQuranPlayerPrevious;
    this.wolfQuranPlayerReciter = wolfQuranPlayerReciter;
    this.wolfQuranPlayerSeek = wolfQuranPlayerSeek;
    this.wolfQuranPlayerSleep = wolfQuranPlayerSleep;
    this.wolfQuranPlayerStatus = wolfQuranPlayerStatus;
    this.wolfQuranPlayerStop = wolfQuranPlayerStop;
    this.wolfQuranPlayerSurah = wolfQuranPlayerSurah;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfQuranPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfQuranPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets it supply the root's layout params without attaching;
    // attaching happens only in the check below.
    View root = inflater.inflate(R.layout.fragment_wolf_quran_player, parent, false);
    if (attachToParent) {
      // With attachToParent true the parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static FragmentWolfQuranPlayerBinding bind(@NonNull View rootView) {
    // Lives outside the labeled block so the code after it can read whichever id was being tried
    // when a break left the block.
    int id;
    missingId: {
      id = R.id.wolf_quran_player_ambient;
      // findChildViewById is generic, so the assigned local's type is checked on return: a view of
      // the wrong class under this id throws a ClassCastException rather than returning null.
      TextView wolfQuranPlayerAmbient = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerAmbient == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_back;
      ImageButton wolfQuranPlayerBack = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerBack == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_background;
      Button wolfQuranPlayerBackground = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerBackground == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_bg;
      ImageView wolfQuranPlayerBg = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerBg == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_choose;
      Button wolfQuranPlayerChoose = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerChoose == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_detail;
      TextView wolfQuranPlayerDetail = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerDetail == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_dim;
      // Assigned to a plain View, so any kind of view under wolf_quran_player_dim passes this
      // step.
      View wolfQuranPlayerDim = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerDim == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_duration;
      TextView wolfQuranPlayerDuration = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerDuration == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_favorite;
      TextView wolfQuranPlayerFavorite = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerFavorite == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_forward;
      ImageButton wolfQuranPlayerForward = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerForward == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_mode;
      Button wolfQuranPlayerMode = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerMode == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_next;
      ImageButton wolfQuranPlayerNext = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerNext == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_panel;
      // The panel is looked up like the rest; finding it does not narrow the search, and each
      // later id is still searched from rootView.
      LinearLayout wolfQuranPlayerPanel = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerPanel == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_play;
      ImageButton wolfQuranPlayerPlay = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerPlay == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_position;
      TextView wolfQuranPlayerPosition = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerPosition == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_previous;
      ImageButton wolfQuranPlayerPrevious = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerPrevious == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_reciter;
      TextView wolfQuranPlayerReciter = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerReciter == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_seek;
      SeekBar wolfQuranPlayerSeek = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerSeek == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_sleep;
      TextView wolfQuranPlayerSleep = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerSleep == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_status;
      TextView wolfQuranPlayerStatus = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerStatus == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_stop;
      ImageButton wolfQuranPlayerStop = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerStop == null) {
        break missingId;
      }

      id = R.id.wolf_quran_player_surah;
      TextView wolfQuranPlayerSurah = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranPlayerSurah == null) {
        break missingId;
      }

      // Reached only when all twenty-two lookups succeed; the cast then requires a FrameLayout
      // root.
      return new FragmentWolfQuranPlayerBinding((FrameLayout) rootView, wolfQuranPlayerAmbient, wolfQuranPlayerBack, wolfQuranPlayerBackground, wolfQuranPlayerBg, wolfQuranPlayerChoose, wolfQuranPlayerDetail, wolfQuranPlayerDim, wolfQuranPlayerDuration, wolfQuranPlayerFavorite, wolfQuranPlayerForward, wolfQuranPlayerMode, wolfQuranPlayerNext, wolfQuranPlayerPanel, wolfQuranPlayerPlay, wolfQuranPlayerPosition, wolfQuranPlayerPrevious, wolfQuranPlayerReciter, wolfQuranPlayerSeek, wolfQuranPlayerSleep, wolfQuranPlayerStatus, wolfQuranPlayerStop, wolfQuranPlayerSurah);
    }
    // Example: if wolf_quran_player_seek and wolf_quran_player_stop were both missing, seventeen
    // lookups succeed, the break at seek stops the search, and id still holds
    // R.id.wolf_quran_player_seek. Only its resource name is reported, and stop is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
