/*
 * Gives typed access to the activity_audio_tkc layout by holding its RelativeLayout root together
 * with six child views found by id. The inflate overloads create the tree and hand its root to
 * bind. bind checks each child in turn and throws if one is missing, so a returned instance always
 * has every view. After that, callers work with getRoot and the public fields.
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
 * Holds the views of activity_audio_tkc. It has the same ids and view types as the meldarex audio
 * binding. Only bind calls the private constructor, so no field is ever null.
 */
public final class ActivityAudioTkcBinding implements ViewBinding {
  /**
   * A root of any other type than RelativeLayout fails at the cast in bind rather than here.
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

  private ActivityAudioTkcBinding(@NonNull RelativeLayout rootView,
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
   * With no parent, the root gets no LayoutParams from its XML layout_ attributes, and the caller
   * must place the root itself.
   */
  @NonNull
  public static ActivityAudioTkcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attach is always false in the inflater call, so parent is used only to build LayoutParams.
   * Attaching is done afterwards with addView, which needs parent to be non-null whenever
   * attachToParent is true.
   */
  @NonNull
  public static ActivityAudioTkcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_audio_tkc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The first failing lookup ends the search. If remote_participant_avatar is absent, id holds
   * R.id.remote_participant_avatar when the labeled block is left, and remote_participant_name is
   * never looked up.
   */
  @NonNull
  public static ActivityAudioTkcBinding bind(@NonNull View rootView) {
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

      // Every lookup has passed by this point, so the only remaining failure is a
      // ClassCastException when the root is not a RelativeLayout.
      return new ActivityAudioTkcBinding((RelativeLayout) rootView, btnEndCall, callStatus,
          callTimer, muteActionFab, remoteParticipantAvatar, remoteParticipantName);
    }
    // Only a break from the block leads here. The id is turned into its resource name so the
    // exception says which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
