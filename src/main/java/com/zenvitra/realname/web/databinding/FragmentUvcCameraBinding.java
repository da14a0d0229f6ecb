/*
 * View binding for the fragment_uvc_camera layout, a ConstraintLayout root with twenty-one
 * required children. These include buttons, text views, containers, a ViewStub and the
 * ConstraintLayout helpers Barrier and Group. The inflate overloads inflate the layout and
 * delegate to bind. bind looks up every child in a fixed order and passes them positionally to the
 * private constructor. The first id that cannot be found stops the process with a
 * NullPointerException naming that resource.
 */
package com.zenvitra.realname.web.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;

import com.zenvitra.realname.web.R;
import com.jiangdg.media.widget.CaptureMediaView;
import com.jiangdg.media.widget.PreviewImageView;

public final class FragmentUvcCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a view class from the com.jiangdg.media.widget package; if the layout puts a
   * different view class at this id, the assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final PreviewImageView albumPreviewIv;

  @NonNull
  public final ImageView cameraTypeBtn;

  @NonNull
  public final FrameLayout cameraViewContainer;

  @NonNull
  public final CaptureMediaView captureBtn;

  /**
   * Kept as a plain View, so callers get only View methods unless they cast it.
   */
  @NonNull
  public final View controlPanelLayout;

  @NonNull
  public final TextView frameRateTv;

  @NonNull
  public final ImageView lensFacingBtn1;

  @NonNull
  public final ConstraintLayout modeSwitchLayout;

  @NonNull
  public final ImageView recStateIv;

  @NonNull
  public final TextView recTimeTv;

  @NonNull
  public final ConstraintLayout recTimerLayout;

  @NonNull
  public final TextView recordAudioModeTv;

  @NonNull
  public final TextView recordVideoModeTv;

  @NonNull
  public final ImageView resolutionBtn;

  @NonNull
  public final TextView takePictureModeTv;

  /**
   * Holds the stub itself; once ViewStub.inflate() runs, the stub removes itself from the
   * hierarchy, so the inflated view must be taken from inflate()'s return value rather than this
   * field.
   */
  @NonNull
  public final ViewStub takePictureTipViewStub;

  @NonNull
  public final View toolbarBg;

  /**
   * A Barrier positions itself at an edge of the views it references and draws nothing itself.
   */
  @NonNull
  public final Barrier toolbarBottomBarrier;

  /**
   * A Group applies its visibility and elevation to every view it references, so toggling it shows
   * or hides those views together.
   */
  @NonNull
  public final Group toolbarGroup;

  @NonNull
  public final ImageView uvcLogoIv;

  @NonNull
  public final ImageView voiceBtn;

  /**
   * Parameters follow the field order. Many neighbours share a type, such as ImageView or
   * TextView, so swapping two arguments in the bind call would still compile and silently bind the
   * wrong views.
   */
  private FragmentUvcCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewImageView albumPreviewIv, @NonNull ImageView cameraTypeBtn,
      @NonNull FrameLayout cameraViewContainer, @NonNull CaptureMediaView captureBtn,
      @NonNull View controlPanelLayout, @NonNull TextView frameRateTv,
      @NonNull ImageView lensFacingBtn1, @NonNull ConstraintLayout modeSwitchLayout,
      @NonNull ImageView recStateIv, @NonNull TextView recTimeTv,
      @NonNull ConstraintLayout recTimerLayout, @NonNull TextView recordAudioModeTv,
      @NonNull TextView recordVideoModeTv, @NonNull ImageView resolutionBtn,
      @NonNull TextView takePictureModeTv, @NonNull ViewStub takePictureTipViewStub,
      @NonNull View toolbarBg, @NonNull Barrier toolbarBottomBarrier, @NonNull Group toolbarGroup,
      @NonNull ImageView uvcLogoIv, @NonNull ImageView voiceBtn) {
    this.rootView = rootView;
    this.albumPreviewIv = albumPreviewIv;
    this.cameraTypeBtn = cameraTypeBtn;
    this.cameraViewContainer = cameraViewContainer;
    this.captureBtn = captureBtn;
    this.controlPanelLayout = controlPanelLayout;
    this.frameRateTv = frameRateTv;
    this.lensFacingBtn1 = lensFacingBtn1;
    this.modeSwitchLayout = modeSwitchLayout;
    this.recStateIv = recStateIv;
    this.recTimeTv = recTimeTv;
    this.recTimerLayout = recTimerLayout;
    this.recordAudioModeTv = recordAudioModeTv;
    this.recordVideoModeTv = recordVideoModeTv;
    this.resolutionBtn = resolutionBtn;
    this.takePictureModeTv = takePictureModeTv;
    this.takePictureTipViewStub = takePictureTipViewStub;
    this.toolbarBg = toolbarBg;
    this.toolbarBottomBarrier = toolbarBottomBarrier;
    this.toolbarGroup = toolbarGroup;
    this.uvcLogoIv = uvcLogoIv;
    this.voiceBtn = voiceBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentUvcCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentUvcCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and then calling addView keeps the returned root as the layout's
    // ConstraintLayout, which bind casts.
    View root = inflater.inflate(R.layout.fragment_uvc_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentUvcCameraBinding bind(@NonNull View rootView) {
    // id always holds the id of the lookup just attempted, so the error path can name the view
    // that was missing.
    int id;
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so only one missing id is ever
      // reported even if several are absent.
      id = R.id.albumPreviewIv;
      PreviewImageView albumPreviewIv = rootView.findViewById(id);
      if (albumPreviewIv == null) {
        break missingId;
      }

      id = R.id.cameraTypeBtn;
      ImageView cameraTypeBtn = rootView.findViewById(id);
      if (cameraTypeBtn == null) {
        break missingId;
      }

      id = R.id.cameraViewContainer;
      FrameLayout cameraViewContainer = rootView.findViewById(id);
      if (cameraViewContainer == null) {
        break missingId;
      }

      id = R.id.captureBtn;
      // Declared as CaptureMediaView, so the layout must use that class at captureBtn or the
      // assignment throws a ClassCastException.
      CaptureMediaView captureBtn = rootView.findViewById(id);
      if (captureBtn == null) {
        break missingId;
      }

      id = R.id.controlPanelLayout;
      View controlPanelLayout = rootView.findViewById(id);
      if (controlPanelLayout == null) {
        break missingId;
      }

      id = R.id.frameRateTv;
      TextView frameRateTv = rootView.findViewById(id);
      if (frameRateTv == null) {
        break missingId;
      }

      id = R.id.lensFacingBtn1;
      ImageView lensFacingBtn1 = rootView.findViewById(id);
      if (lensFacingBtn1 == null) {
        break missingId;
      }

      id = R.id.modeSwitchLayout;
      ConstraintLayout modeSwitchLayout = rootView.findViewById(id);
      if (modeSwitchLayout == null) {
        break missingId;
      }

      id = R.id.recStateIv;
      ImageView recStateIv = rootView.findViewById(id);
      if (recStateIv == null) {
        break missingId;
      }

      id = R.id.recTimeTv;
      TextView recTimeTv = rootView.findViewById(id);
      if (recTimeTv == null) {
        break missingId;
      }

      id = R.id.recTimerLayout;
      ConstraintLayout recTimerLayout = rootView.findViewById(id);
      if (recTimerLayout == null) {
        break missingId;
      }

      id = R.id.recordAudioModeTv;
      TextView recordAudioModeTv = rootView.findViewById(id);
      if (recordAudioModeTv == null) {
        break missingId;
      }

      id = R.id.recordVideoModeTv;
      TextView recordVideoModeTv = rootView.findViewById(id);
      if (recordVideoModeTv == null) {
        break missingId;
      }

      id = R.id.resolutionBtn;
      ImageView resolutionBtn = rootView.findViewById(id);
      if (resolutionBtn == null) {
        break missingId;
      }

      id = R.id.takePictureModeTv;
      TextView takePictureModeTv = rootView.findViewById(id);
      if (takePictureModeTv == null) {
        break missingId;
      }

      id = R.id.takePictureTipViewStub;
      // findViewById can return the stub only while it is still in the hierarchy, because a
      // ViewStub sits there until it is inflated.
      ViewStub takePictureTipViewStub = rootView.findViewById(id);
      if (takePictureTipViewStub == null) {
        break missingId;
      }

      id = R.id.toolbarBg;
      View toolbarBg = rootView.findViewById(id);
      if (toolbarBg == null) {
        break missingId;
      }

      id = R.id.toolbarBottomBarrier;
      // Barrier and Group are View subclasses, so findViewById finds them by id like ordinary
      // views.
      Barrier toolbarBottomBarrier = rootView.findViewById(id);
      if (toolbarBottomBarrier == null) {
        break missingId;
      }

      id = R.id.toolbarGroup;
      Group toolbarGroup = rootView.findViewById(id);
      if (toolbarGroup == null) {
        break missingId;
      }

      id = R.id.uvcLogoIv;
      ImageView uvcLogoIv = rootView.findViewById(id);
      if (uvcLogoIv == null) {
        break missingId;
      }

      id = R.id.voiceBtn;
      ImageView voiceBtn = rootView.findViewById(id);
      if (voiceBtn == null) {
        break missingId;
      }

      // The constructor call is positional and must list the lookups in the constructor's
      // parameter order; the root cast requires a ConstraintLayout.
      return new FragmentUvcCameraBinding((ConstraintLayout) rootView, albumPreviewIv, cameraTypeBtn,
          cameraViewContainer, captureBtn, controlPanelLayout, frameRateTv, lensFacingBtn1,
          modeSwitchLayout, recStateIv, recTimeTv, recTimerLayout, recordAudioModeTv,
          recordVideoModeTv, resolutionBtn, takePictureModeTv, takePictureTipViewStub, toolbarBg,
          toolbarBottomBarrier, toolbarGroup, uvcLogoIv, voiceBtn);
    }
    // getResourceName converts the failed id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
