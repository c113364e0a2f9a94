/*
 * Wraps the view tree of R.layout.activity_perfil_tarjeta_dorada so callers reach its floating
 * action button and toolbar through typed fields instead of repeated findViewById calls. Either
 * inflate overload builds the tree and hands its root to bind. bind looks up each required child
 * and only then calls the private constructor. bind can also be called on a tree that is already
 * inflated.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zenrorex.app.R;

public final class ActivityPerfilTarjetaDoradaBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final CoordinatorLayout main;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityPerfilTarjetaDoradaBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FloatingActionButton fab, @NonNull CoordinatorLayout main,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.fab = fab;
    this.main = main;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPerfilTarjetaDoradaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPerfilTarjetaDoradaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the inflater's return value the inflated root rather than parent,
    // while parent still supplies the root's layout params. With attachToParent true, parent must
    // not be null.
    View root = inflater.inflate(R.layout.activity_perfil_tarjeta_dorada, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPerfilTarjetaDoradaBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      CoordinatorLayout main = (CoordinatorLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityPerfilTarjetaDoradaBinding((CoordinatorLayout) rootView, fab, main,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
