/*
 * Builds and holds typed references to the 39 views of the activation layout: text views, buttons,
 * linear containers, a ProgressBar, a GridLayout and one EditText. Either inflate overload creates
 * the view tree and passes its root to bind. bind resolves each view by id in a fixed order and
 * only then calls the private constructor. The first missing id stops the chain with a
 * NullPointerException naming it, so a returned binding has no null fields. The root must be a
 * ScrollView, since bind casts it.
 */
package com.elvarex.cloudstream3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.elvarex.cloudstream3.R;

/**
 * ViewBinding for the Wolf TV activation screen.
 */
public final class ActivityWolfActivationBinding implements ViewBinding {
    /**
     * Private and returned by getRoot; it is the object given to bind, cast to ScrollView only
     * after every child lookup has passed.
     */
    private final ScrollView rootView;
    /**
     * All 39 view fields are final and set only by the constructor. They are non-null because bind
     * constructs the binding only after each lookup has succeeded, and none of them is the root
     * itself, since lookups search only its children.
     */
    public final MaterialButton wolfActivationActivate;
    /**
     * Boxes, content, info and side are bound as LinearLayout, so the layout must declare each of
     * them as a LinearLayout or a subclass, or bind fails with ClassCastException.
     */
    public final LinearLayout wolfActivationBoxes;
    public final LinearLayout wolfActivationContent;
    public final TextView wolfActivationDevice;
    public final MaterialButton wolfActivationExit;
    public final TextView wolfActivationHint;
    public final LinearLayout wolfActivationInfo;
    public final MaterialButton wolfActivationLanguage;
    public final TextView wolfActivationMessage;
    public final MaterialButton wolfActivationPaste;
    /**
     * The only ProgressBar in the binding; like every other field it must exist in the layout for
     * bind to succeed.
     */
    public final ProgressBar wolfActivationProgress;
    public final LinearLayout wolfActivationSide;
    public final TextView wolfActivationSubtitle;
    public final TextView wolfActivationTitle;
    /**
     * Six digit TextViews, bound from wolf_digit_1 through wolf_digit_6 in that order. The binding
     * only holds them, and any text they show is set by callers.
     */
    public final TextView wolfDigit1;
    public final TextView wolfDigit2;
    public final TextView wolfDigit3;
    public final TextView wolfDigit4;
    public final TextView wolfDigit5;
    public final TextView wolfDigit6;
    /**
     * Ten keypad buttons, wolfKey0 to wolfKey9, each bound from its own id. They are looked up
     * from the root, not from wolfKeypad, so bind does not require them to sit inside the grid.
     */
    public final MaterialButton wolfKey0;
    public final MaterialButton wolfKey1;
    public final MaterialButton wolfKey2;
    public final MaterialButton wolfKey3;
    public final MaterialButton wolfKey4;
    public final MaterialButton wolfKey5;
    public final MaterialButton wolfKey6;
    public final MaterialButton wolfKey7;
    public final MaterialButton wolfKey8;
    public final MaterialButton wolfKey9;
    /**
     * Clear and delete are buttons like the digit keys, bound separately after key 9.
     */
    public final MaterialButton wolfKeyClear;
    public final MaterialButton wolfKeyDelete;
    /**
     * The grid container of the keypad; it is bound like any other view and adds no behaviour
     * here.
     */
    public final GridLayout wolfKeypad;
    /**
     * bind requires each email-step and code-action view in the layout whatever its visibility,
     * since a lookup also finds views that are not shown.
     */
    public final MaterialButton wolfLoginChangeEmail;
    public final LinearLayout wolfLoginCodeActions;
    /**
     * The single EditText in the binding, the only field typed for text input; every other text
     * field is a plain TextView.
     */
    public final EditText wolfLoginEmail;
    public final LinearLayout wolfLoginEmailStep;
    public final MaterialButton wolfLoginResend;
    public final MaterialButton wolfLoginSend;

    /**
     * Private so that bind stays the only caller. Many parameters share a type, such as six
     * TextViews in a row for the digits, so the compiler cannot catch two swapped arguments; the
     * call in bind must keep the same order as this list.
     */
    private ActivityWolfActivationBinding(ScrollView rootView, MaterialButton wolfActivationActivate, LinearLayout wolfActivationBoxes, LinearLayout wolfActivationContent, TextView wolfActivationDevice, MaterialButton wolfActivationExit, TextView wolfActivationHint, LinearLayout wolfActivationInfo, MaterialButton wolfActivationLanguage, TextView wolfActivationMessage, MaterialButton wolfActivationPaste, ProgressBar wolfActivationProgress, LinearLayout wolfActivationSide, TextView wolfActivationSubtitle, TextView wolfActivationTitle, TextView wolfDigit1, TextView wolfDigit2, TextView wolfDigit3, TextView wolfDigit4, TextView wolfDigit5, TextView wolfDigit6, MaterialButton wolfKey0, MaterialButton wolfKey1, MaterialButton wolfKey2, MaterialButton wolfKey3, MaterialButton wolfKey4, MaterialButton wolfKey5, MaterialButton wolfKey6, MaterialButton wolfKey7, MaterialButton wolfKey8, MaterialButton wolfKey9, MaterialButton wolfKeyClear, MaterialButton wolfKeyDelete, GridLayout wolfKeypad, MaterialButton wolfLoginChangeEmail, LinearLayout wolfLoginCodeActions, EditText wolfLoginEmail, LinearLayout wolfLoginEmailStep, MaterialButton wolfLoginResend, MaterialButton wolfLoginSend) {
        // Plain one-to-one copies: each parameter goes to the field of the same name, with no
        // checks here because bind has already rejected nulls.
        this.rootView = rootView;
        this.wolfActivationActivate = wolfActivationActivate;
        this.wolfActivationBoxes = wolfActivationBoxes;
        this.wolfActivationContent = wolfActivationContent;
        this.wolfActivationDevice = wolfActivationDevice;
        this.wolfActivationExit = wolfActivationExit;
        this.wolfActivationHint = wolfActivationHint;
        this.wolfActivationInfo = wolfActivationInfo;
        this.wolfActivationLanguage = wolfActivationLanguage;
        this.wolfActivationMessage = wolfActivationMessage;
        this.wolfActivationPaste = wolfActivationPaste;
        this.wolfActivationProgress = wolfActivationProgress;
        this.wolfActivationSide = wolfActivationSide;
        this.wolfActivationSubtitle = wolfActivationSubtitle;
        this.wolfActivationTitle = wolfActivationTitle;
        // Digit boxes keep their numbering: parameter wolfDigitN goes to field wolfDigitN.
        this.wolfDigit1 = wolfDigit1;
        this.wolfDigit2 = wolfDigit2;
        this.wolfDigit3 = wolfDigit3;
        this.wolfDigit4 = wolfDigit4;
        this.wolfDigit5 = wolfDigit5;
        this.wolfDigit6 = wolfDigit6;
        this.wolfKey0 = wolfKey0;
        this.wolfKey1 = wolfKey1;
        this.wolfKey2 = wolfKey2;
        this.wolfKey3 = wolfKey3;
        this.wolfKey4 = wolfKey4;
        this.wolfKey5 = wolfKey5;
        this.wolfKey6 = wolfKey6;
        this.wolfKey7 = wolfKey7;
        this.wolfKey8 = wolfKey8;
        this.wolfKey9 = wolfKey9;
        this.wolfKeyClear = wolfKeyClear;
        this.wolfKeyDelete = wolfKeyDelete;
        this.wolfKeypad = wolfKeypad;
        this.wolfLoginChangeEmail = wolfLoginChangeEmail;
        this.wolfLoginCodeActions = wolfLoginCodeActions;
        this.wolfLoginEmail = wolfLoginEmail;
        this.wolfLoginEmailStep = wolfLoginEmailStep;
        this.wolfLoginResend = wolfLoginResend;
        this.wolfLoginSend = wolfLoginSend;
    }

    /**
     * Required by ViewBinding; returns the ScrollView root that bind was given, typed more
     * narrowly than the View the interface declares.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityWolfActivationBinding inflate(@NonNull LayoutInflater inflater) {
        // Convenience form with no parent and no attaching, so the root is returned detached and
        // without layout params from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityWolfActivationBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates without attaching. With attaching, LayoutInflater would return the
        // parent, and bind would then search and cast the parent instead of the new ScrollView.
        View root = inflater.inflate(R.layout.activity_wolf_activation, parent, false);
        // Attaching is done by hand and needs a non-null parent; true with a null parent throws a
        // NullPointerException from addView.
        if (attachToParent) {
            parent.addView(root);
        }
        // When attaching, bind runs after addView, so a missing view throws with the root already
        // added to parent.
        return bind(root);
    }

    @NonNull
    public static ActivityWolfActivationBinding bind(@NonNull View rootView) {
        // id always names the lookup in progress, so the throw after the chain reports the failing
        // view. Lookups follow the alphabetical order of the id names. Example: if wolf_digit_4
        // and wolf_key_0 are both absent, activate through digit 3 are found, and id becomes
        // wolf_digit_4. That lookup returns null, control falls to the throw naming wolf_digit_4,
        // and wolf_key_0 is never looked up.
        int id = R.id.wolf_activation_activate;
        // findChildViewById searches the children of rootView and returns the first match. Its
        // type comes from this assignment, so a view with the right id but a different class
        // throws ClassCastException here instead of the missing-view error.
        MaterialButton wolfActivationActivate = ViewBindings.findChildViewById(rootView, id);
        if (wolfActivationActivate != null) {
            id = R.id.wolf_activation_boxes;
            LinearLayout wolfActivationBoxes = ViewBindings.findChildViewById(rootView, id);
            if (wolfActivationBoxes != null) {
                id = R.id.wolf_activation_content;
                LinearLayout wolfActivationContent = ViewBindings.findChildViewById(rootView, id);
                if (wolfActivationContent != null) {
                    id = R.id.wolf_activation_device;
                    TextView wolfActivationDevice = ViewBindings.findChildViewById(rootView, id);
                    if (wolfActivationDevice != null) {
                        id = R.id.wolf_activation_exit;
                        MaterialButton wolfActivationExit = ViewBindings.findChildViewById(rootView, id);
                        if (wolfActivationExit != null) {
                            id = R.id.wolf_activation_hint;
                            TextView wolfActivationHint = ViewBindings.findChildViewById(rootView, id);
                            if (wolfActivationHint != null) {
                                id = R.id.wolf_activation_info;
                                LinearLayout wolfActivationInfo = ViewBindings.findChildViewById(rootView, id);
                                if (wolfActivationInfo != null) {
                                    id = R.id.wolf_activation_language;
                                    MaterialButton wolfActivationLanguage = ViewBindings.findChildViewById(rootView, id);
                                    if (wolfActivationLanguage != null) {
                                        id = R.id.wolf_activation_message;
                                        TextView wolfActivationMessage = ViewBindings.findChildViewById(rootView, id);
                                        if (wolfActivationMessage != null) {
                                            id = R.id.wolf_activation_paste;
                                            MaterialButton wolfActivationPaste = ViewBindings.findChildViewById(rootView, id);
                                            if (wolfActivationPaste != null) {
                                                id = R.id.wolf_activation_progress;
                                                ProgressBar wolfActivationProgress = ViewBindings.findChildViewById(rootView, id);
                                                if (wolfActivationProgress != null) {
                                                    id = R.id.wolf_activation_side;
                                                    LinearLayout wolfActivationSide = ViewBindings.findChildViewById(rootView, id);
                                                    if (wolfActivationSide != null) {
                                                        id = R.id.wolf_activation_subtitle;
                                                        TextView wolfActivationSubtitle = ViewBindings.findChildViewById(rootView, id);
                                                        if (wolfActivationSubtitle != null) {
                                                            id = R.id.wolf_activation_title;
                                                            TextView wolfActivationTitle = ViewBindings.findChildViewById(rootView, id);
                                                            if (wolfActivationTitle != null) {
                                                                // Digit boxes are looked up from 1 to 6; if several
                                                                // are absent, the lowest-numbered one is named in
                                                                // the error.
                                                                id = R.id.wolf_digit_1;
                                                                TextView wolfDigit1 = ViewBindings.findChildViewById(rootView, id);
                                                                if (wolfDigit1 != null) {
                                                                    id = R.id.wolf_digit_2;
                                                                    TextView wolfDigit2 = ViewBindings.findChildViewById(rootView, id);
                                                                    if (wolfDigit2 != null) {
                                                                        id = R.id.wolf_digit_3;
                                                                        TextView wolfDigit3 = ViewBindings.findChildViewById(rootView, id);
                                                                        if (wolfDigit3 != null) {
                                                                            id = R.id.wolf_digit_4;
                                                                            TextView wolfDigit4 = ViewBindings.findChildViewById(rootView, id);
                                                                            if (wolfDigit4 != null) {
                                                                                id = R.id.wolf_digit_5;
                                                                                TextView wolfDigit5 = ViewBindings.findChildViewById(rootView, id);
                                                                                if (wolfDigit5 != null) {
                                                                                    id = R.id.wolf_digit_6;
                                                                                    TextView wolfDigit6 = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (wolfDigit6 != null) {
                                                                                        // Keys follow the digits, in order 0 to 9, then
                                                                                        // clear, delete and finally the keypad grid itself.
                                                                                        id = R.id.wolf_key_0;
                                                                                        MaterialButton wolfKey0 = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (wolfKey0 != null) {
                                                                                            id = R.id.wolf_key_1;
                                                                                            MaterialButton wolfKey1 = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (wolfKey1 != null) {
                                                                                                id = R.id.wolf_key_2;
                                                                                                MaterialButton wolfKey2 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey2 != null) {
                                                                                                id = R.id.wolf_key_3;
                                                                                                MaterialButton wolfKey3 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey3 != null) {
                                                                                                id = R.id.wolf_key_4;
                                                                                                MaterialButton wolfKey4 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey4 != null) {
                                                                                                id = R.id.wolf_key_5;
                                                                                                MaterialButton wolfKey5 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey5 != null) {
                                                                                                id = R.id.wolf_key_6;
                                                                                                MaterialButton wolfKey6 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey6 != null) {
                                                                                                id = R.id.wolf_key_7;
                                                                                                MaterialButton wolfKey7 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey7 != null) {
                                                                                                id = R.id.wolf_key_8;
                                                                                                MaterialButton wolfKey8 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey8 != null) {
                                                                                                id = R.id.wolf_key_9;
                                                                                                MaterialButton wolfKey9 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKey9 != null) {
                                                                                                // Clear comes before delete in name order; either
                                                                                                // one missing is reported before the grid and login
                                                                                                // views are checked.
                                                                                                id = R.id.wolf_key_clear;
                                                                                                MaterialButton wolfKeyClear = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKeyClear != null) {
                                                                                                id = R.id.wolf_key_delete;
                                                                                                MaterialButton wolfKeyDelete = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKeyDelete != null) {
                                                                                                // The grid's own id is checked only after all twelve
                                                                                                // key buttons have been found.
                                                                                                id = R.id.wolf_keypad;
                                                                                                GridLayout wolfKeypad = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfKeypad != null) {
                                                                                                // The login views come last: change email, code
                                                                                                // actions, email field, email step, resend and send,
                                                                                                // again in name order.
                                                                                                id = R.id.wolf_login_change_email;
                                                                                                MaterialButton wolfLoginChangeEmail = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfLoginChangeEmail != null) {
                                                                                                id = R.id.wolf_login_code_actions;
                                                                                                LinearLayout wolfLoginCodeActions = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfLoginCodeActions != null) {
                                                                                                // Bound as EditText; a view with this id must be an
                                                                                                // EditText or a subclass, or the assignment fails
                                                                                                // with ClassCastException.
                                                                                                id = R.id.wolf_login_email;
                                                                                                EditText wolfLoginEmail = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfLoginEmail != null) {
                                                                                                // Container of the email step; found by id like the
                                                                                                // rest, whether or not it currently holds the email
                                                                                                // field.
                                                                                                id = R.id.wolf_login_email_step;
                                                                                                LinearLayout wolfLoginEmailStep = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfLoginEmailStep != null) {
                                                                                                id = R.id.wolf_login_resend;
                                                                                                MaterialButton wolfLoginResend = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfLoginResend != null) {
                                                                                                // Last lookup; passing this check means all 39 views
                                                                                                // were found.
                                                                                                id = R.id.wolf_login_send;
                                                                                                MaterialButton wolfLoginSend = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wolfLoginSend != null) {
                                                                                                    // The ScrollView cast runs only here, after every
                                                                                                    // lookup; a root of another type passes all lookups
                                                                                                    // and then throws ClassCastException. Arguments must
                                                                                                    // stay in the constructor's parameter order.
                                                                                                    return new ActivityWolfActivationBinding((ScrollView) rootView, wolfActivationActivate, wolfActivationBoxes, wolfActivationContent, wolfActivationDevice, wolfActivationExit, wolfActivationHint, wolfActivationInfo, wolfActivationLanguage, wolfActivationMessage, wolfActivationPaste, wolfActivationProgress, wolfActivationSide, wolfActivationSubtitle, wolfActivationTitle, wolfDigit1, wolfDigit2, wolfDigit3, wolfDigit4, wolfDigit5, wolfDigit6, wolfKey0, wolfKey1, wolfKey2, wolfKey3, wolfKey4, wolfKey5, wolfKey6, wolfKey7, wolfKey8, wolfKey9, wolfKeyClear, wolfKeyDelete, wolfKeypad, wolfLoginChangeEmail, wolfLoginCodeActions, wolfLoginEmail, wolfLoginEmailStep, wolfLoginResend, wolfLoginSend);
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
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns id into its
        // "package:type/entry" name, giving the same message form as the account binding.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
