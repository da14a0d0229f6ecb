/*
 * View binding for the device_name layout, a LinearLayout root holding a name TextView, an icon
 * ImageView and a status TextView. The inflate methods inflate R.layout.device_name and pass the
 * root to bind. bind finds the three children by id in order and either builds the binding or
 * throws a NullPointerException naming the first missing id.
 */
package com.zenvitra.realname.web.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.zenvitra.realname.web.R;

public final class DeviceNameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemDeviceName;

  @NonNull
  public final ImageView itemIcon;

  @NonNull
  public final TextView itemStatus;

  private DeviceNameBinding(@NonNull LinearLayout rootView, @NonNull TextView itemDeviceName,
      @NonNull ImageView itemIcon, @NonNull TextView itemStatus) {
    this.rootView = rootView;
    this.itemDeviceName = itemDeviceName;
    this.itemIcon = itemIcon;
    this.itemStatus = itemStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceNameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceNameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added manually, so bind sees the layout root; attachToParent
    // true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.device_name, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceNameBinding bind(@NonNull View rootView) {
    // id tracks the lookup in progress, so the error after a break names the exact view that is
    // absent.
    int id;
    missingId: {
      id = R.id.item_device_name;
      TextView itemDeviceName = rootView.findViewById(id);
      if (itemDeviceName == null) {
        break missingId;
      }

      id = R.id.item_icon;
      ImageView itemIcon = rootView.findViewById(id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_status;
      TextView itemStatus = rootView.findViewById(id);
      if (itemStatus == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed; each child's declared type is
      // also enforced when findViewById's result is assigned.
      return new DeviceNameBinding((LinearLayout) rootView, itemDeviceName, itemIcon, itemStatus);
    }
    // Builds the message from the resource name of the id that failed, such as an entry for
    // item_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
