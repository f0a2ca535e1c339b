/*
 * Binds the fragment_browser layout: a FrameLayout root that must contain a FrameLayout with id
 * offline and a WebView with id webview. inflate inflates detached, optionally adds the root to
 * the parent, then calls bind, which looks up both children and builds the binding only if both
 * are found.
 */
package com.ixlanex.immobilier.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixlanex.immobilier.R;

public final class FragmentBrowserBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout offline;

  @NonNull
  public final WebView webview;

  private FragmentBrowserBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout offline,
      @NonNull WebView webview) {
    this.rootView = rootView;
    this.offline = offline;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root itself, which bind needs; returning the
    // parent would break the lookups and cast.
    View root = inflater.inflate(R.layout.fragment_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBrowserBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.offline;
      // Yields null when no descendant has this id, which sends control to the throw below.
      FrameLayout offline = ViewBindings.findChildViewById(rootView, id);
      if (offline == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      // The root must be a FrameLayout, otherwise this cast throws ClassCastException.
      return new FragmentBrowserBinding((FrameLayout) rootView, offline, webview);
    }
    // Reached only after a failed lookup, so id holds the first missing view's id; if offline is
    // absent the message ends with its full resource name, such as package:id/offline.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
