/*
 * View binding for the layout_tip_view layout, whose root is itself a TipView. getRoot and
 * takePictureTipView both return that same object, so bind needs no child lookup and no missing-id
 * error path. The inflate overloads inflate the layout and delegate to bind.
 */
package com.zenvitra.realname.web.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenvitra.realname.web.R;
import com.jiangdg.media.widget.TipView;

public final class LayoutTipViewBinding implements ViewBinding {
  @NonNull
  private final TipView rootView;

  @NonNull
  public final TipView takePictureTipView;

  private LayoutTipViewBinding(@NonNull TipView rootView, @NonNull TipView takePictureTipView) {
    this.rootView = rootView;
    this.takePictureTipView = takePictureTipView;
  }

  @Override
  @NonNull
  public TipView getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTipViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTipViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added manually, so bind receives the TipView root rather than
    // the parent.
    View root = inflater.inflate(R.layout.layout_tip_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTipViewBinding bind(@NonNull View rootView) {
    // Needed because the casts below pass null through; without this check, a null root would
    // produce a binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is cast twice to the same type, so this field and rootView refer to one object; a
    // root of any other class throws a ClassCastException here.
    TipView takePictureTipView = (TipView) rootView;

    return new LayoutTipViewBinding((TipView) rootView, takePictureTipView);
  }
}
