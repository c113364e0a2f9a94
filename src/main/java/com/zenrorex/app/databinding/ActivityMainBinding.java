/*
 * Binds the views of the activity_main layout to typed fields, so callers reach each view without
 * repeating lookups. Either inflate overload builds the view tree from R.layout.activity_main and
 * passes its root to bind. bind looks up each required child id in a fixed order and either builds
 * the immutable binding or throws, naming the first id it could not find. The root itself must be
 * a ConstraintLayout, and it is exposed both through getRoot and as pantallaInicio.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCrearCuenta;

  @NonNull
  public final AppCompatButton btnGoogle;

  @NonNull
  public final AppCompatButton btnIniciarSesion;

  @NonNull
  public final View capaOscura;

  @NonNull
  public final ImageView imgFondo;

  @NonNull
  public final ImageView logoZenrorex;

  @NonNull
  public final LinearLayout panelLogin;

  @NonNull
  public final ConstraintLayout pantallaInicio;

  @NonNull
  public final TextView txtBienvenida;

  /**
   * Private, so bind is the only way to get an instance and every field has passed its null check
   * before it is stored; each field is assigned once and never changes.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCrearCuenta, @NonNull AppCompatButton btnGoogle,
      @NonNull AppCompatButton btnIniciarSesion, @NonNull View capaOscura,
      @NonNull ImageView imgFondo, @NonNull ImageView logoZenrorex,
      @NonNull LinearLayout panelLogin, @NonNull ConstraintLayout pantallaInicio,
      @NonNull TextView txtBienvenida) {
    this.rootView = rootView;
    this.btnCrearCuenta = btnCrearCuenta;
    this.btnGoogle = btnGoogle;
    this.btnIniciarSesion = btnIniciarSesion;
    this.capaOscura = capaOscura;
    this.imgFondo = imgFondo;
    this.logoZenrorex = logoZenrorex;
    this.panelLogin = panelLogin;
    this.pantallaInicio = pantallaInicio;
    this.txtBienvenida = txtBienvenida;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment, so the inflater returns the layout's own root rather
    // than parent. When attachToParent is true the root is added afterwards, so parent must then
    // be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnCrearCuenta;
      // findChildViewById takes its return type from the variable it is assigned to, so a view
      // with this id but of an unrelated class fails here with ClassCastException instead of
      // returning null.
      AppCompatButton btnCrearCuenta = ViewBindings.findChildViewById(rootView, id);
      if (btnCrearCuenta == null) {
        break missingId;
      }

      id = R.id.btnGoogle;
      AppCompatButton btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnIniciarSesion;
      AppCompatButton btnIniciarSesion = ViewBindings.findChildViewById(rootView, id);
      if (btnIniciarSesion == null) {
        break missingId;
      }

      id = R.id.capaOscura;
      View capaOscura = ViewBindings.findChildViewById(rootView, id);
      if (capaOscura == null) {
        break missingId;
      }

      id = R.id.imgFondo;
      ImageView imgFondo = ViewBindings.findChildViewById(rootView, id);
      if (imgFondo == null) {
        break missingId;
      }

      id = R.id.logoZenrorex;
      ImageView logoZenrorex = ViewBindings.findChildViewById(rootView, id);
      if (logoZenrorex == null) {
        break missingId;
      }

      id = R.id.panelLogin;
      LinearLayout panelLogin = ViewBindings.findChildViewById(rootView, id);
      if (panelLogin == null) {
        break missingId;
      }

      // No lookup happens here: the root is cast directly, so a layout whose top element is not a
      // ConstraintLayout fails with ClassCastException, and pantallaInicio and getRoot return the
      // same object.
      ConstraintLayout pantallaInicio = (ConstraintLayout) rootView;

      id = R.id.txtBienvenida;
      TextView txtBienvenida = ViewBindings.findChildViewById(rootView, id);
      if (txtBienvenida == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, btnCrearCuenta, btnGoogle,
          btnIniciarSesion, capaOscura, imgFondo, logoZenrorex, panelLogin, pantallaInicio,
          txtBienvenida);
    }
    // id still holds the id whose lookup returned null, and getResourceName turns it into a full
    // name such as package:id/txtBienvenida for the message. If both btnGoogle and txtBienvenida
    // were missing, the error names btnGoogle, because its check runs first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
