/*
 * Gives typed access to the activity_video_meldarex layout's RelativeLayout root, its two floating
 * action buttons and its two video surfaces. Inflating creates the tree, and bind then finds each
 * child by id. A missing child aborts bind with an exception that names its id, so a returned
 * instance holds all four views. Callers hand the two surfaces to the video library and use
 * getRoot as the content view.
 */
package com.qualebex.inmatecanteen.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualebex.inmatecanteen.R;
import com.twilio.video.VideoView;

/**
 * Holds the views of activity_video_meldarex. The two tile surfaces are the imported
 * com.twilio.video VideoView, not android.widget.VideoView. The layout must declare that class.
 */
public final class ActivityVideoMeldarexBinding implements ViewBinding {
  /**
   * This field's type must match the layout's root element, since bind casts the root to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton btnEndCall;

  @NonNull
  public final FloatingActionButton muteActionFab;

  @NonNull
  public final VideoView participantTileSurface;

  @NonNull
  public final VideoView remoteParticipantTileSurface;

  private ActivityVideoMeldarexBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton btnEndCall, @NonNull FloatingActionButton muteActionFab,
      @NonNull VideoView participantTileSurface,
      @NonNull VideoView remoteParticipantTileSurface) {
    this.rootView = rootView;
    this.btnEndCall = btnEndCall;
    this.muteActionFab = muteActionFab;
    this.participantTileSurface = participantTileSurface;
    this.remoteParticipantTileSurface = remoteParticipantTileSurface;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoMeldarexBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, so parent only supplies LayoutParams. The later addView means
   * attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityVideoMeldarexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video_meldarex, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Children are looked up in field order. For example, if participant_tile_surface is missing, id
   * still holds R.id.participant_tile_surface when the block breaks, and
   * remote_participant_tile_surface is not searched.
   */
  @NonNull
  public static ActivityVideoMeldarexBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btn_end_call;
      FloatingActionButton btnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (btnEndCall == null) {
        break missingId;
      }

      id = R.id.mute_action_fab;
      FloatingActionButton muteActionFab = ViewBindings.findChildViewById(rootView, id);
      if (muteActionFab == null) {
        break missingId;
      }

      id = R.id.participant_tile_surface;
      // This statement assigns the found view to the library's VideoView type. A view with this id
      // that is of a different class would fail at this assignment rather than return null.
      VideoView participantTileSurface = ViewBindings.findChildViewById(rootView, id);
      if (participantTileSurface == null) {
        break missingId;
      }

      id = R.id.remote_participant_tile_surface;
      VideoView remoteParticipantTileSurface = ViewBindings.findChildViewById(rootView, id);
      if (remoteParticipantTileSurface == null) {
        break missingId;
      }

      // The root is cast only after all four views are found, so a missing child is reported ahead
      // of any wrong root type.
      return new ActivityVideoMeldarexBinding((RelativeLayout) rootView, btnEndCall, muteActionFab,
          participantTileSurface, remoteParticipantTileSurface);
    }
    // This line is reached only by a break. getResourceName turns the last id tried into a
    // readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
