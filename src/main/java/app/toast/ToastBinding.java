/*
 * Holds typed references to the toast layout's views, looked up once by id. Both `inflate`
 * overloads inflate without attaching, add the root to the parent themselves if asked, then hand
 * off to `bind`. `bind` checks each required child and casts the root to `LinearLayout`.
 */
package app.toast;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.modules.toast.Ids;
import app.modules.toast.Layouts;

public final class ToastBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView toastImage;

  @NonNull
  public final ProgressBar toastLoading;

  @NonNull
  public final TextView toastText;

  /**
   * `toastLayout` is checked and passed in but not kept in a field.
   */
  private ToastBinding(@NonNull LinearLayout rootView, @NonNull ImageView toastImage,
      @NonNull LinearLayout toastLayout, @NonNull ProgressBar toastLoading,
      @NonNull TextView toastText) {
    this.rootView = rootView;
    this.toastImage = toastImage;
    this.toastLoading = toastLoading;
    this.toastText = toastText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attaching through `addView` rather than `inflate`'s flag means `root` is always the inflated
    // view, never the parent. When `attachToParent` is true, `parent` must be non-null.
    View root = inflater.inflate(Layouts.toast_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first one that is missing is reported by name.
    String missingId;
    missing: {
      ImageView toastImage = rootView.findViewById(Ids.toast_image);
      if (toastImage == null) {
        missingId = "toastImage";
        break missing;
      }

      LinearLayout toastLayout = rootView.findViewById(Ids.toast_layout);
      if (toastLayout == null) {
        missingId = "toastLayout";
        break missing;
      }

      ProgressBar toastLoading = rootView.findViewById(Ids.toast_loading);
      if (toastLoading == null) {
        missingId = "toastLoading";
        break missing;
      }

      TextView toastText = rootView.findViewById(Ids.toast_text);
      if (toastText == null) {
        missingId = "toastText";
        break missing;
      }

      // The root itself must be a `LinearLayout`, or the cast throws `ClassCastException`.
      return new ToastBinding((LinearLayout) rootView, toastImage, toastLayout, toastLoading,
          toastText);
    }
    // Reached only through a break, and the message gives the field name. For example, with no
    // `toast_layout` child it reads "Missing required view with ID: toastLayout".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
