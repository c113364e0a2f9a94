/*
 * Exposes eleven views of R.layout.activity_restablecer_password through final typed fields so
 * callers avoid findViewById and casts. The inflate overloads inflate the layout and pass its root
 * to bind. bind resolves each child by id in declaration order and constructs the binding only
 * when every one is found. If any lookup fails, binding stops and a NullPointerException names the
 * first id that was not found.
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

public final class ActivityRestablecerPasswordBinding implements ViewBinding {
  /**
   * Top-level view handed back by getRoot(). It is only known to be a ConstraintLayout through the
   * cast in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnCambiarPassword;

  /**
   * A TextView rather than a button type, so callers get only TextView and View methods through
   * this field.
   */
  @NonNull
  public final TextView btnRegresarRestablecer;

  @NonNull
  public final LinearLayout formularioRestablecer;

  @NonNull
  public final ImageView imgFondoRestablecer;

  @NonNull
  public final ImageView logoRestablecer;

  @NonNull
  public final TextView txtAvisoCodigo;

  @NonNull
  public final EditText txtCodigoRecuperacion;

  @NonNull
  public final EditText txtConfirmarNuevaPassword;

  @NonNull
  public final EditText txtNuevaPassword;

  @NonNull
  public final TextView txtSubtituloRestablecer;

  @NonNull
  public final TextView txtTituloRestablecer;

  private ActivityRestablecerPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnCambiarPassword, @NonNull TextView btnRegresarRestablecer,
      @NonNull LinearLayout formularioRestablecer, @NonNull ImageView imgFondoRestablecer,
      @NonNull ImageView logoRestablecer, @NonNull TextView txtAvisoCodigo,
      @NonNull EditText txtCodigoRecuperacion, @NonNull EditText txtConfirmarNuevaPassword,
      @NonNull EditText txtNuevaPassword, @NonNull TextView txtSubtituloRestablecer,
      @NonNull TextView txtTituloRestablecer) {
    this.rootView = rootView;
    this.btnCambiarPassword = btnCambiarPassword;
    this.btnRegresarRestablecer = btnRegresarRestablecer;
    this.formularioRestablecer = formularioRestablecer;
    this.imgFondoRestablecer = imgFondoRestablecer;
    this.logoRestablecer = logoRestablecer;
    this.txtAvisoCodigo = txtAvisoCodigo;
    this.txtCodigoRecuperacion = txtCodigoRecuperacion;
    this.txtConfirmarNuevaPassword = txtConfirmarNuevaPassword;
    this.txtNuevaPassword = txtNuevaPassword;
    this.txtSubtituloRestablecer = txtSubtituloRestablecer;
    this.txtTituloRestablecer = txtTituloRestablecer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRestablecerPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: layout_ attributes on the root are not resolved and the
    // view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRestablecerPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the call return the inflated root rather than
    // parent, while parent still shapes the root's layout params. When attachToParent is true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_restablecer_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRestablecerPasswordBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every lookup first writes its id into id, so a null result that breaks out of this block
    // leaves the offending id available below. Order matters only for which id is reported.
    // Example: if txtNuevaPassword is absent, eight lookups succeed, the ninth returns null, and
    // txtSubtituloRestablecer and txtTituloRestablecer are never searched.
    missingId: {
      id = R.id.btnCambiarPassword;
      AppCompatButton btnCambiarPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnCambiarPassword == null) {
        break missingId;
      }

      id = R.id.btnRegresarRestablecer;
      TextView btnRegresarRestablecer = ViewBindings.findChildViewById(rootView, id);
      if (btnRegresarRestablecer == null) {
        break missingId;
      }

      id = R.id.formularioRestablecer;
      LinearLayout formularioRestablecer = ViewBindings.findChildViewById(rootView, id);
      if (formularioRestablecer == null) {
        break missingId;
      }

      id = R.id.imgFondoRestablecer;
      ImageView imgFondoRestablecer = ViewBindings.findChildViewById(rootView, id);
      if (imgFondoRestablecer == null) {
        break missingId;
      }

      id = R.id.logoRestablecer;
      ImageView logoRestablecer = ViewBindings.findChildViewById(rootView, id);
      if (logoRestablecer == null) {
        break missingId;
      }

      id = R.id.txtAvisoCodigo;
      TextView txtAvisoCodigo = ViewBindings.findChildViewById(rootView, id);
      if (txtAvisoCodigo == null) {
        break missingId;
      }

      id = R.id.txtCodigoRecuperacion;
      EditText txtCodigoRecuperacion = ViewBindings.findChildViewById(rootView, id);
      if (txtCodigoRecuperacion == null) {
        break missingId;
      }

      id = R.id.txtConfirmarNuevaPassword;
      EditText txtConfirmarNuevaPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtConfirmarNuevaPassword == null) {
        break missingId;
      }

      id = R.id.txtNuevaPassword;
      EditText txtNuevaPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtNuevaPassword == null) {
        break missingId;
      }

      id = R.id.txtSubtituloRestablecer;
      TextView txtSubtituloRestablecer = ViewBindings.findChildViewById(rootView, id);
      if (txtSubtituloRestablecer == null) {
        break missingId;
      }

      id = R.id.txtTituloRestablecer;
      TextView txtTituloRestablecer = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloRestablecer == null) {
        break missingId;
      }

      // The cast comes only after all eleven ids have resolved, so a root of the wrong class is
      // detected after the child checks, as a ClassCastException rather than the missing-view
      // error.
      return new ActivityRestablecerPasswordBinding((ConstraintLayout) rootView, btnCambiarPassword,
          btnRegresarRestablecer, formularioRestablecer, imgFondoRestablecer, logoRestablecer,
          txtAvisoCodigo, txtCodigoRecuperacion, txtConfirmarNuevaPassword, txtNuevaPassword,
          txtSubtituloRestablecer, txtTituloRestablecer);
    }
    // Turns the last id tried into its full package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
