/*
 * Inflates the animetv_language_chooser layout and keeps its two buttons alongside a LinearLayout
 * root. inflate passes the new root to bind. bind either returns an object with both buttons set
 * or throws NullPointerException naming the id it could not find.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elvarex.cloudstream3.R;

/** The first-run language chooser (animetv_language_chooser): Arabic and English. */
public final class AnimetvLanguageChooserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button animetvLanguageArabic;

  @NonNull
  public final Button animetvLanguageEnglish;

  private AnimetvLanguageChooserBinding(@NonNull LinearLayout rootView,
      @NonNull Button animetvLanguageArabic, @NonNull Button animetvLanguageEnglish) {
    this.rootView = rootView;
    this.animetvLanguageArabic = animetvLanguageArabic;
    this.animetvLanguageEnglish = animetvLanguageEnglish;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AnimetvLanguageChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AnimetvLanguageChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.animetv_language_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AnimetvLanguageChooserBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block is an early exit. Any failed lookup breaks out past the return and lands
    // on the throw, and a full run returns from inside the block. The label and the String
    // declared after it share a name without clashing, because Java keeps labels in a separate
    // namespace.
    missingId: {
      id = R.id.animetv_language_arabic;
      Button animetvLanguageArabic = ViewBindings.findChildViewById(rootView, id);
      if (animetvLanguageArabic == null) {
        break missingId;
      }

      id = R.id.animetv_language_english;
      Button animetvLanguageEnglish = ViewBindings.findChildViewById(rootView, id);
      if (animetvLanguageEnglish == null) {
        break missingId;
      }

      return new AnimetvLanguageChooserBinding((LinearLayout) rootView, animetvLanguageArabic,
          animetvLanguageEnglish);
    }
    // Example: with the Arabic button present and the English one absent, id was last set to
    // R.id.animetv_language_english, so getResourceName gives a name ending in
    // id/animetv_language_english.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
