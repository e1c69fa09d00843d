/*
 * Binds the web view screen's layout, keeping its FrameLayout container, its
 * ContentLoadingProgressBar and its toolbar as typed fields next to the root LinearLayout. Both
 * inflate overloads inflate activity_webview and hand the view to bind. bind looks up each child
 * by id and throws a NullPointerException naming the first one it cannot find.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import com.ixmeto.webview.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * View binding of layout/activity_webview.xml, written in the form view binding generates.
 */
public final class ActivityWebviewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flContainer;

  @NonNull
  public final ContentLoadingProgressBar webProgress;

  @NonNull
  public final XsToolBar xsToolbar;

  private ActivityWebviewBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flContainer, @NonNull ContentLoadingProgressBar webProgress, @NonNull XsToolBar xsToolbar) {
    this.rootView = rootView;
    this.flContainer = flContainer;
    this.webProgress = webProgress;
    this.xsToolbar = xsToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching, so the parent only lends layout params. attachToParent adds the
    // root explicitly afterwards and then needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    String missingId;
    // Lookups run in field order and break out at the first miss, recording that field's name for
    // the exception below.
    missing: {
      FrameLayout flContainer = rootView.findViewById(R.id.fl_container);
      if (flContainer == null) {
        missingId = "flContainer";
        break missing;
      }

      // The view under web_progress must be a ContentLoadingProgressBar; another view type fails
      // this assignment with ClassCastException.
      ContentLoadingProgressBar webProgress = rootView.findViewById(R.id.web_progress);
      if (webProgress == null) {
        missingId = "webProgress";
        break missing;
      }

      XsToolBar xsToolbar = rootView.findViewById(R.id.xs_toolbar);
      if (xsToolbar == null) {
        missingId = "xsToolbar";
        break missing;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ActivityWebviewBinding((LinearLayout) rootView, flContainer, webProgress, xsToolbar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
