/*
 * Builds a holder for the activity_audio_meldarex layout that gives typed access to its
 * RelativeLayout root and six child views. Both inflate overloads create the view tree and pass
 * its root to bind. bind looks up each child by id, stops at the first one that is absent, and
 * calls the constructor only once all six are found. Callers then use getRoot as the content view
 * and the public fields instead of calling findViewById.
 */
package com.qualebex.inmatecanteen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualebex.inmatecanteen.R;

/**
 * Holds the views of activity_audio_meldarex. The constructor is private and reached only from bind,
 * so every field is non-null once an instance exists.
 */
public final class ActivityAudioMeldarexBinding implements ViewBinding {
  /**
   * This field's type matches the cast in bind, so a layout whose root is not a RelativeLayout
   * makes bind throw ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton btnEndCall;

  @NonNull
  public final TextView callStatus;

  @NonNull
  public final TextView callTimer;

  @NonNull
  public final FloatingActionButton muteActionFab;

  @NonNull
  public final ImageView remoteParticipantAvatar;

  @NonNull
  public final TextView remoteParticipantName;

  private ActivityAudioMeldarexBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton btnEndCall, @NonNull TextView callStatus,
      @NonNull TextView callTimer, @NonNull FloatingActionButton muteActionFab,
      @NonNull ImageView remoteParticipantAvatar, @NonNull TextView remoteParticipantName) {
    this.rootView = rootView;
    this.btnEndCall = btnEndCall;
    this.callStatus = callStatus;
    this.callTimer = callTimer;
    this.muteActionFab = muteActionFab;
    this.remoteParticipantAvatar = remoteParticipantAvatar;
    this.remoteParticipantName = remoteParticipantName;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent means the root's layout_ attributes from XML are not turned into
   * LayoutParams, and the returned root is left detached.
   */
  @NonNull
  public static ActivityAudioMeldarexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so parent only supplies LayoutParams; the root is
   * added here instead. Passing attachToParent true therefore requires a non-null parent, because
   * addView is called on it.
   */
  @NonNull
  public static ActivityAudioMeldarexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_audio_meldarex, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Views are looked up in field order. For example, if call_timer is absent, the block is left
   * with id still holding R.id.call_timer, so the message names that id and the two later views
   * are not searched.
   */
  @NonNull
  public static ActivityAudioMeldarexBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_end_call;
      FloatingActionButton btnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCall == null) {
        break missingId;
      }

      id = R.id.call_status;
      TextView callStatus = ViewBindings.findChildViewById(rootView, id);
      if (callStatus == null) {
        break missingId;
      }

      id = R.id.call_timer;
      TextView callTimer = ViewBindings.findChildViewById(rootView, id);
      if (callTimer == null) {
        break missingId;
      }

      id = R.id.mute_action_fab;
      FloatingActionButton muteActionFab = ViewBindings.findChildViewById(rootView, id);
      if (muteActionFab == null) {
        break missingId;
      }

      id = R.id.remote_participant_avatar;
      ImageView remoteParticipantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (remoteParticipantAvatar == null) {
        break missingId;
      }

      id = R.id.remote_participant_name;
      TextView remoteParticipantName = ViewBindings.findChildViewById(rootView, id);
      if (remoteParticipantName == null) {
        break missingId;
      }

      // The cast happens only after every lookup has succeeded, so a missing child is reported
      // before a wrong root type could raise ClassCastException.
      return new ActivityAudioMeldarexBinding((RelativeLayout) rootView, btnEndCall, callStatus,
          callTimer, muteActionFab, remoteParticipantAvatar, remoteParticipantName);
    }
    // This line is reached only through a break. getResourceName gives the full package:type/entry
    // name, which makes the message clearer than the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
