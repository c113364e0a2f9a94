/*
 * Binds the view tree of R.layout.activity_recuperar_password to nine typed final fields so screen
 * code can use those views directly. The inflate overloads build the tree and pass its root to
 * bind. bind resolves every child by id in a fixed order and calls the private constructor only
 * when all of them are present; otherwise it throws, naming the first id not found. The fields
 * hold the views inside the tree, so changes made through them show on screen.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityRecuperarPasswordBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnEnviarCodigo;

  /**
   * Declared as a TextView rather than a button class, so only TextView and View methods are
   * reachable through this field.
   */
  @NonNull
  public final TextView btnRegresarRecuperar;

  @NonNull
  public final LinearLayout formularioRecuperar;

  @NonNull
  public final ImageView imgFondoRecuperar;

  @NonNull
  public final ImageView logoRecuperar;

  @NonNull
  public final EditText txtCorreoRecuperar;

  @NonNull
  public final TextView txtInfoRecuperar;

  @NonNull
  public final TextView txtSubtituloRecuperar;

  @NonNull
  public final TextView txtTituloRecuperar;

  private ActivityRecuperarPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnEnviarCodigo, @NonNull TextView btnRegresarRecuperar,
      @NonNull LinearLayout formularioRecuperar, @NonNull ImageView imgFondoRecuperar,
      @NonNull ImageView logoRecuperar, @NonNull EditText txtCorreoRecuperar,
      @NonNull TextView txtInfoRecuperar, @NonNull TextView txtSubtituloRecuperar,
      @NonNull TextView txtTituloRecuperar) {
    this.rootView = rootView;
    this.btnEnviarCodigo = btnEnviarCodigo;
    this.btnRegresarRecuperar = btnRegresarRecuperar;
    this.formularioRecuperar = formularioRecuperar;
    this.imgFondoRecuperar = imgFondoRecuperar;
    this.logoRecuperar = logoRecuperar;
    this.txtCorreoRecuperar = txtCorreoRecuperar;
    this.txtInfoRecuperar = txtInfoRecuperar;
    this.txtSubtituloRecuperar = txtSubtituloRecuperar;
    this.txtTituloRecuperar = txtTituloRecuperar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecuperarPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to be resolved against, and the
    // view is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRecuperarPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the new root, not parent, which is what bind
    // needs. parent is still passed so the root's layout params are built for it. The root is
    // added by hand afterwards, and that step requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_recuperar_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecuperarPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before the lookup, so after a null result breaks out of this block,
    // id still names the missing view. Checks run in field order and stop at the first gap. For
    // example, if formularioRecuperar is absent, the two button lookups pass, the third returns
    // null, and the remaining six are never tried.
    missingId: {
      id = R.id.btnEnviarCodigo;
      AppCompatButton btnEnviarCodigo = ViewBindings.findChildViewById(rootView, id);
      if (btnEnviarCodigo == null) {
        break missingId;
      }

      id = R.id.btnRegresarRecuperar;
      TextView btnRegresarRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (btnRegresarRecuperar == null) {
        break missingId;
      }

      id = R.id.formularioRecuperar;
      LinearLayout formularioRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (formularioRecuperar == null) {
        break missingId;
      }

      id = R.id.imgFondoRecuperar;
      ImageView imgFondoRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (imgFondoRecuperar == null) {
        break missingId;
      }

      id = R.id.logoRecuperar;
      ImageView logoRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (logoRecuperar == null) {
        break missingId;
      }

      id = R.id.txtCorreoRecuperar;
      EditText txtCorreoRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (txtCorreoRecuperar == null) {
        break missingId;
      }

      id = R.id.txtInfoRecuperar;
      TextView txtInfoRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (txtInfoRecuperar == null) {
        break missingId;
      }

      id = R.id.txtSubtituloRecuperar;
      TextView txtSubtituloRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (txtSubtituloRecuperar == null) {
        break missingId;
      }

      id = R.id.txtTituloRecuperar;
      TextView txtTituloRecuperar = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloRecuperar == null) {
        break missingId;
      }

      return new ActivityRecuperarPasswordBinding((ConstraintLayout) rootView, btnEnviarCodigo,
          btnRegresarRecuperar, formularioRecuperar, imgFondoRecuperar, logoRecuperar,
          txtCorreoRecuperar, txtInfoRecuperar, txtSubtituloRecuperar, txtTituloRecuperar);
    }
    // getResourceName turns the numeric id into its full package:id/entry name, which is appended
    // to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
