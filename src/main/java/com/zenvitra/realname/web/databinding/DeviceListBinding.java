/*
 * View binding for the device_list layout: a LinearLayout root holding a confirm button, two text
 * views, a RecyclerView and a refresh icon. The inflate overloads inflate R.layout.device_list and
 * delegate to bind. bind looks each child up by id in a fixed order and throws a
 * NullPointerException naming the first id it cannot find. All fields are final and set once in
 * the private constructor.
 */
package com.zenvitra.realname.web.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.zenvitra.realname.web.R;

public final class DeviceListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final TextView empty;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final RecyclerView pairedDevices;

  @NonNull
  public final ImageView refreshIcon;

  /**
   * Reached only from bind, after all five lookups have succeeded, so no field is ever null.
   */
  private DeviceListBinding(@NonNull LinearLayout rootView, @NonNull Button confirmButton,
      @NonNull TextView empty, @NonNull TextView emptyView, @NonNull RecyclerView pairedDevices,
      @NonNull ImageView refreshIcon) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.empty = empty;
    this.emptyView = emptyView;
    this.pairedDevices = pairedDevices;
    this.refreshIcon = refreshIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching and then calling addView keeps the returned root as the layout's
    // own LinearLayout, which bind casts.
    View root = inflater.inflate(R.layout.device_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so after a break it holds exactly the id that was not
    // found.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first miss; if both confirm_button and empty are
      // absent, only confirm_button is reported.
      id = R.id.confirm_button;
      Button confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.empty_view;
      TextView emptyView = rootView.findViewById(id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.paired_devices;
      RecyclerView pairedDevices = rootView.findViewById(id);
      if (pairedDevices == null) {
        break missingId;
      }

      id = R.id.refresh_icon;
      ImageView refreshIcon = rootView.findViewById(id);
      if (refreshIcon == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, otherwise a ClassCastException
      // is thrown.
      return new DeviceListBinding((LinearLayout) rootView, confirmButton, empty, emptyView,
          pairedDevices, refreshIcon);
    }
    // getResourceName gives the full resource name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
