/*
 * Binds the mini program info screen's layout, which holds one recycler view for the list and a
 * toolbar under a root LinearLayout. inflate inflates activity_mini_program_info and passes the
 * view to bind. bind finds both children by id and either returns a binding or throws a
 * NullPointerException naming the first view it could not find.
 */
package com.ixmeto.webview.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmeto.webview.R;
import com.ixmeto.library.view.XsToolBar;

/**
 * View binding of layout/activity_mini_program_info.xml, written in the form view binding generates.
 */
public final class ActivityMiniProgramInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvMiniProgramInfoList;

  @NonNull
  public final XsToolBar xsToolbar;

  private ActivityMiniProgramInfoBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvMiniProgramInfoList, @NonNull XsToolBar xsToolbar) {
    this.rootView = rootView;
    this.rvMiniProgramInfoList = rvMiniProgramInfoList;
    this.xsToolbar = xsToolbar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMiniProgramInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMiniProgramInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Always inflated detached. When attachToParent is true, the root is added to the parent
    // afterwards, so the parent must not be null in that case.
    View root = inflater.inflate(R.layout.activity_mini_program_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMiniProgramInfoBinding bind(@NonNull View rootView) {
    String missingId;
    // The labelled block is left early on the first failed lookup. Checks run list first, then
    // toolbar, so a layout missing both reports rvMiniProgramInfoList.
    missing: {
      RecyclerView rvMiniProgramInfoList = rootView.findViewById(R.id.rv_mini_program_info_list);
      if (rvMiniProgramInfoList == null) {
        missingId = "rvMiniProgramInfoList";
        break missing;
      }

      XsToolBar xsToolbar = rootView.findViewById(R.id.xs_toolbar);
      if (xsToolbar == null) {
        missingId = "xsToolbar";
        break missing;
      }

      // The cast requires the root of activity_mini_program_info to be a LinearLayout, or
      // ClassCastException is thrown.
      return new ActivityMiniProgramInfoBinding((LinearLayout) rootView, rvMiniProgramInfoList, xsToolbar);
    }
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
