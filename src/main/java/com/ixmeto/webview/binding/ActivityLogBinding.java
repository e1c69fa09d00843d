/*
 * Binds the log screen's layout. It finds the edit text, the top and bottom image views, the
 * recycler view, the switch and the toolbar once, and keeps them as typed fields next to the root
 * LinearLayout. Callers either inflate the layout through inflate or pass an already inflated view
 * to bind. Both paths end in bind, which throws as soon as any of the six views is absent.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeto.webview.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * View binding of layout/activity_log.xml, written in the form view binding generates.
 */
public final class ActivityLogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etLog;

  @NonNull
  public final ImageView ivBottom;

  @NonNull
  public final ImageView ivTop;

  @NonNull
  public final RecyclerView rvLog;

  @NonNull
  public final SwitchCompat swLog;

  @NonNull
  public final XsToolBar xsToolbar;

  private ActivityLogBinding(@NonNull LinearLayout rootView, @NonNull EditText etLog, @NonNull ImageView ivBottom, @NonNull ImageView ivTop, @NonNull RecyclerView rvLog, @NonNull SwitchCompat swLog, @NonNull XsToolBar xsToolbar) {
    this.rootView = rootView;
    this.etLog = etLog;
    this.ivBottom = ivBottom;
    this.ivTop = ivTop;
    this.rvLog = rvLog;
    this.swLog = swLog;
    this.xsToolbar = xsToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is always inflated detached, so the parent only supplies layout params. When
    // attachToParent is true, the root is added explicitly, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    String missingId;
    // Each lookup breaks out of this labelled block at the first absent view and records that
    // field's name. Only when all six views are found does the block return a binding.
    missing: {
      EditText etLog = rootView.findViewById(R.id.et_log);
      if (etLog == null) {
        missingId = "etLog";
        break missing;
      }

      ImageView ivBottom = rootView.findViewById(R.id.iv_bottom);
      if (ivBottom == null) {
        missingId = "ivBottom";
        break missing;
      }

      ImageView ivTop = rootView.findViewById(R.id.iv_top);
      if (ivTop == null) {
        missingId = "ivTop";
        break missing;
      }

      RecyclerView rvLog = rootView.findViewById(R.id.rv_log);
      if (rvLog == null) {
        missingId = "rvLog";
        break missing;
      }

      SwitchCompat swLog = rootView.findViewById(R.id.sw_log);
      if (swLog == null) {
        missingId = "swLog";
        break missing;
      }

      XsToolBar xsToolbar = rootView.findViewById(R.id.xs_toolbar);
      if (xsToolbar == null) {
        missingId = "xsToolbar";
        break missing;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActivityLogBinding((LinearLayout) rootView, etLog, ivBottom, ivTop, rvLog, swLog, xsToolbar);
    }
    // Reached only through a break, so missingId is always set. For example, a layout without
    // R.id.sw_log gives a message ending in swLog.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
