/*
 * Binds the mini app screen's layout, keeping its two FrameLayout containers and its toolbar as
 * typed fields next to the root LinearLayout. Both inflate overloads inflate activity_mini_app and
 * pass the view to bind. bind looks up each view by id and throws a NullPointerException naming
 * the first one it cannot find.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixmeto.webview.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * View binding of layout/activity_mini_app.xml, written in the form view binding generates.
 */
public final class ActivityMiniAppBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flContainer;

  @NonNull
  public final FrameLayout webContainer;

  @NonNull
  public final XsToolBar xsToolbar;

  private ActivityMiniAppBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flContainer, @NonNull FrameLayout webContainer, @NonNull XsToolBar xsToolbar) {
    this.rootView = rootView;
    this.flContainer = flContainer;
    this.webContainer = webContainer;
    this.xsToolbar = xsToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiniAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiniAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated detached so the parent supplies layout params. With attachToParent true, the root
    // is then added by hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_mini_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiniAppBinding bind(@NonNull View rootView) {
    String missingId;
    // Views are checked in field order, so the first absent id decides the message. Without
    // fl_container, the error names flContainer even if other views are missing too.
    missing: {
      FrameLayout flContainer = rootView.findViewById(R.id.fl_container);
      if (flContainer == null) {
        missingId = "flContainer";
        break missing;
      }

      FrameLayout webContainer = rootView.findViewById(R.id.web_container);
      if (webContainer == null) {
        missingId = "webContainer";
        break missing;
      }

      XsToolBar xsToolbar = rootView.findViewById(R.id.xs_toolbar);
      if (xsToolbar == null) {
        missingId = "xsToolbar";
        break missing;
      }

      // The root view must be a LinearLayout, or the cast throws ClassCastException.
      return new ActivityMiniAppBinding((LinearLayout) rootView, flContainer, webContainer, xsToolbar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
