/*
 * Wraps an inflated reciter screen layout so callers reach its nine child views through typed
 * final fields instead of repeated id lookups. Either inflate overload builds the view tree and
 * passes it to bind, which resolves each child by id and then builds the instance. bind can also
 * be called directly on a tree inflated elsewhere. An instance holds view references only and
 * keeps no other state.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** Holds the views of the fragment_wolf_quran_reciter layout (one reciter), whose root is a LinearLayout. */
public final class FragmentWolfQuranReciterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wolfQuranReciterContinue;

  @NonNull
  public final TextView wolfQuranReciterFav;

  @NonNull
  public final TextView wolfQuranReciterListTitle;

  @NonNull
  public final TextView wolfQuranReciterName;

  @NonNull
  public final Button wolfQuranReciterPlay;

  @NonNull
  public final TextView wolfQuranReciterSub;

  @NonNull
  public final TextView wolfQuranRecordingFav;

  /**
   * Neither list gets an adapter here, so each shows no rows until the caller attaches one.
   */
  @NonNull
  public final RecyclerView wolfQuranRecordings;

  @NonNull
  public final RecyclerView wolfQuranSurahs;

  /**
   * Only bind calls this, and only after every lookup succeeded, so each field is non-null for the
   * life of the binding.
   */
  private FragmentWolfQuranReciterBinding(@NonNull LinearLayout rootView,
      @NonNull TextView wolfQuranReciterContinue,
      @NonNull TextView wolfQuranReciterFav,
      @NonNull TextView wolfQuranReciterListTitle,
      @NonNull TextView wolfQuranReciterName,
      @NonNull Button wolfQuranReciterPlay,
      @NonNull TextView wolfQuranReciterSub,
      @NonNull TextView wolfQuranRecordingFav,
      @NonNull RecyclerView wolfQuranRecordings,
      @NonNull RecyclerView wolfQuranSurahs) {
    this.rootView = rootView;
    this.wolfQuranReciterContinue = wolfQuranReciterContinue;
    this.wolfQuranReciterFav = wolfQuranReciterFav;
    this.wolfQuranReciterListTitle = wolfQuranReciterListTitle;
    this.wolfQuranReciterName = wolfQuranReciterName;
    this.wolfQuranReciterPlay = wolfQuranReciterPlay;
    this.wolfQuranReciterSub = wolfQuranReciterSub;
    this.wolfQuranRecordingFav = wolfQuranRecordingFav;
    this.wolfQuranRecordings = wolfQuranRecordings;
    this.wolfQuranSurahs = wolfQuranSurahs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWolfQuranReciterBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWolfQuranReciterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout attributes are resolved against it. Attachment is
    // always false here and is done by hand below, so inflate returns the new root rather than the
    // parent.
    View root = inflater.inflate(R.layout.fragment_wolf_quran_reciter, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this throws a NullPointerException, so
      // callers that attach must pass a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /** Ids are checked in field order. The first one missing is named in the NullPointerException. */
  @NonNull
  public static FragmentWolfQuranReciterBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each lookup, so after a break it still holds the id that failed; the code
      // after the block depends on this.
      id = R.id.wolf_quran_reciter_continue;
      // findChildViewById searches the descendants of rootView, not rootView itself. It returns
      // null when rootView is not a ViewGroup, so this first id is then reported missing.
      TextView wolfQuranReciterContinue = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranReciterContinue == null) {
        break missingId;
      }

      id = R.id.wolf_quran_reciter_fav;
      TextView wolfQuranReciterFav = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranReciterFav == null) {
        break missingId;
      }

      id = R.id.wolf_quran_reciter_list_title;
      TextView wolfQuranReciterListTitle = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranReciterListTitle == null) {
        break missingId;
      }

      id = R.id.wolf_quran_reciter_name;
      TextView wolfQuranReciterName = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranReciterName == null) {
        break missingId;
      }

      id = R.id.wolf_quran_reciter_play;
      Button wolfQuranReciterPlay = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranReciterPlay == null) {
        break missingId;
      }

      id = R.id.wolf_quran_reciter_sub;
      TextView wolfQuranReciterSub = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranReciterSub == null) {
        break missingId;
      }

      id = R.id.wolf_quran_recording_fav;
      TextView wolfQuranRecordingFav = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRecordingFav == null) {
        break missingId;
      }

      id = R.id.wolf_quran_recordings;
      RecyclerView wolfQuranRecordings = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranRecordings == null) {
        break missingId;
      }

      id = R.id.wolf_quran_surahs;
      RecyclerView wolfQuranSurahs = ViewBindings.findChildViewById(rootView, id);
      if (wolfQuranSurahs == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout; any other root type throws
      // ClassCastException even when every id was found.
      return new FragmentWolfQuranReciterBinding((LinearLayout) rootView, wolfQuranReciterContinue, wolfQuranReciterFav, wolfQuranReciterListTitle, wolfQuranReciterName, wolfQuranReciterPlay, wolfQuranReciterSub, wolfQuranRecordingFav, wolfQuranRecordings, wolfQuranSurahs);
    }
    // Reached only through a break. If the last lookup failed, getResourceName gives a name such
    // as <package>:id/wolf_quran_surahs; it throws Resources.NotFoundException if the id has no
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
