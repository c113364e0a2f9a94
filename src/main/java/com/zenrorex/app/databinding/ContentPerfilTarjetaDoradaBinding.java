/*
 * Wraps R.layout.content_perfil_tarjeta_dorada, a ConstraintLayout-rooted layout, and exposes its
 * single FragmentContainerView as a typed field. inflate builds the tree and hands the root to
 * bind. bind requires that container id to be present beneath the root and otherwise throws a
 * NullPointerException naming it.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

public final class ContentPerfilTarjetaDoradaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView navHostFragmentContentPerfilTarjetaDorada;

  private ContentPerfilTarjetaDoradaBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView navHostFragmentContentPerfilTarjetaDorada) {
    this.rootView = rootView;
    this.navHostFragmentContentPerfilTarjetaDorada = navHostFragmentContentPerfilTarjetaDorada;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPerfilTarjetaDoradaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentPerfilTarjetaDoradaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false so the inflated root is returned rather than parent. A true attachToParent
    // requires a non-null parent for the addView that follows.
    View root = inflater.inflate(R.layout.content_perfil_tarjeta_dorada, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentPerfilTarjetaDoradaBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The resource id uses underscores while the field uses the camel-case form; bind maps one
      // to the other here, so renaming either side means updating this lookup.
      id = R.id.nav_host_fragment_content_perfil_tarjeta_dorada;
      FragmentContainerView navHostFragmentContentPerfilTarjetaDorada =
          ViewBindings.findChildViewById(rootView, id);
      if (navHostFragmentContentPerfilTarjetaDorada == null) {
        break missingId;
      }

      return new ContentPerfilTarjetaDoradaBinding((ConstraintLayout) rootView,
          navHostFragmentContentPerfilTarjetaDorada);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
