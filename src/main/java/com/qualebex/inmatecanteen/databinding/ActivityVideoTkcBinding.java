/*
 * Gives typed access to the activity_video_tkc layout by holding its RelativeLayout root, two
 * floating action buttons and two SurfaceViewRenderer surfaces. The inflate overloads build the
 * view tree and pass its root to bind. bind resolves each child by its tkc_ id and throws on the
 * first missing one. The constructor runs only after all four are found.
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

import io.livekit.android.renderer.SurfaceViewRenderer;

/**
 * Holds the views of activity_video_tkc. Its ids all carry the tkc_ prefix, so they differ from
 * the meldarex video layout's. The surfaces are SurfaceViewRenderer.
 */
public final class ActivityVideoTkcBinding implements ViewBinding {
  /**
   * The root must be a RelativeLayout, because bind casts the root view to that type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FloatingActionButton tkcBtnEndCall;

  @NonNull
  public final FloatingActionButton tkcMuteActionFab;

  /**
   * A surface found with this id must be a SurfaceViewRenderer; a view of another class with the
   * same id fails in bind at the assignment.
   */
  @NonNull
  public final SurfaceViewRenderer tkcParticipantTileSurface;

  @NonNull
  public final SurfaceViewRenderer tkcRemoteParticipantTileSurface;

  private ActivityVideoTkcBinding(@NonNull RelativeLayout rootView,
      @NonNull FloatingActionButton tkcBtnEndCall,
      @NonNull FloatingActionButton tkcMuteActionFab,
      @NonNull SurfaceViewRenderer tkcParticipantTileSurface,
      @NonNull SurfaceViewRenderer tkcRemoteParticipantTileSurface) {
    this.rootView = rootView;
    this.tkcBtnEndCall = tkcBtnEndCall;
    this.tkcMuteActionFab = tkcMuteActionFab;
    this.tkcParticipantTileSurface = tkcParticipantTileSurface;
    this.tkcRemoteParticipantTileSurface = tkcRemoteParticipantTileSurface;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's XML layout_ attributes produce no LayoutParams, and the root is
   * returned detached.
   */
  @NonNull
  public static ActivityVideoTkcBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is never left to the inflater; it happens through addView after inflation, so
   * attachToParent true requires a non-null parent.
   */
  @NonNull
  public static ActivityVideoTkcBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video_tkc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each lookup updates id before it searches. If tkc_mute_action_fab is absent, the block breaks
   * with id equal to R.id.tkc_mute_action_fab, and neither surface is looked up.
   */
  @NonNull
  public static ActivityVideoTkcBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.tkc_btn_end_call;
      FloatingActionButton tkcBtnEndCall = ViewBindings.findChildViewById(rootView, id);
      if (tkcBtnEndCall == null) {
        break missingId;
      }

      id = R.id.tkc_mute_action_fab;
      FloatingActionButton tkcMuteActionFab = ViewBindings.findChildViewById(rootView, id);
      if (tkcMuteActionFab == null) {
        break missingId;
      }

      id = R.id.tkc_participant_tile_surface;
      SurfaceViewRenderer tkcParticipantTileSurface = ViewBindings.findChildViewById(rootView, id);
      if (tkcParticipantTileSurface == null) {
        break missingId;
      }

      id = R.id.tkc_remote_participant_tile_surface;
      SurfaceViewRenderer tkcRemoteParticipantTileSurface = ViewBindings.findChildViewById(rootView, id);
      if (tkcRemoteParticipantTileSurface == null) {
        break missingId;
      }

      // Once all four lookups have passed, the only way left to fail is the RelativeLayout cast of
      // the root.
      return new ActivityVideoTkcBinding((RelativeLayout) rootView, tkcBtnEndCall, tkcMuteActionFab,
          tkcParticipantTileSurface, tkcRemoteParticipantTileSurface);
    }
    // This line is reached only through a break. The message uses the resource name of the failed
    // id instead of its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
