// Stand-in for androidx.viewbinding.ViewBinding (the view-binding runtime interface, not served by
// Maven Central): the one method the generated bindings implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
