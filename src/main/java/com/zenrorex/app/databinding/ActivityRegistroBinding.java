/*
 * Gives typed access to eleven views of R.layout.activity_registro, among them four EditText
 * inputs, a ScrollView and a LinearLayout. inflate builds the hierarchy and delegates to bind.
 * bind checks that each expected id exists beneath the root before the private constructor stores
 * the references. A missing view therefore shows up as a NullPointerException at binding time, not
 * later when a field is first used.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

public final class ActivityRegistroBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnRegistrar;

  /**
   * Typed as TextView, not as a button class, so only TextView and View methods are available
   * through it.
   */
  @NonNull
  public final TextView btnRegresar;

  @NonNull
  public final LinearLayout formularioRegistro;

  @NonNull
  public final ImageView imgFondoRegistro;

  @NonNull
  public final ImageView logoRegistro;

  @NonNull
  public final ScrollView scrollRegistro;

  @NonNull
  public final EditText txtConfirmarPassword;

  @NonNull
  public final EditText txtCorreo;

  @NonNull
  public final EditText txtNombre;

  @NonNull
  public final EditText txtPassword;

  @NonNull
  public final TextView txtTituloRegistro;

  private ActivityRegistroBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnRegistrar, @NonNull TextView btnRegresar,
      @NonNull LinearLayout formularioRegistro, @NonNull ImageView imgFondoRegistro,
      @NonNull ImageView logoRegistro, @NonNull ScrollView scrollRegistro,
      @NonNull EditText txtConfirmarPassword, @NonNull EditText txtCorreo,
      @NonNull EditText txtNombre, @NonNull EditText txtPassword,
      @NonNull TextView txtTituloRegistro) {
    this.rootView = rootView;
    this.btnRegistrar = btnRegistrar;
    this.btnRegresar = btnRegresar;
    this.formularioRegistro = formularioRegistro;
    this.imgFondoRegistro = imgFondoRegistro;
    this.logoRegistro = logoRegistro;
    this.scrollRegistro = scrollRegistro;
    this.txtConfirmarPassword = txtConfirmarPassword;
    this.txtCorreo = txtCorreo;
    this.txtNombre = txtNombre;
    this.txtPassword = txtPassword;
    this.txtTituloRegistro = txtTituloRegistro;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegistroBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_ attributes are not applied and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegistroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is passed as false so the inflater returns the new root instead of parent, and parent
    // is still used to build the root's layout params. Adding the root by hand afterwards needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_registro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegistroBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // ViewBindings.findChildViewById searches the root's descendants for each id in turn. id is
    // assigned first so a failed lookup leaves it set for the error below. Example: if
    // scrollRegistro is missing, the first five lookups succeed, the sixth returns null, and the
    // block exits. txtConfirmarPassword and the later views are never checked.
    missingId: {
      id = R.id.btnRegistrar;
      AppCompatButton btnRegistrar = ViewBindings.findChildViewById(rootView, id);
      if (btnRegistrar == null) {
        break missingId;
      }

      id = R.id.btnRegresar;
      TextView btnRegresar = ViewBindings.findChildViewById(rootView, id);
      if (btnRegresar == null) {
        break missingId;
      }

      id = R.id.formularioRegistro;
      LinearLayout formularioRegistro = ViewBindings.findChildViewById(rootView, id);
      if (formularioRegistro == null) {
        break missingId;
      }

      id = R.id.imgFondoRegistro;
      ImageView imgFondoRegistro = ViewBindings.findChildViewById(rootView, id);
      if (imgFondoRegistro == null) {
        break missingId;
      }

      id = R.id.logoRegistro;
      ImageView logoRegistro = ViewBindings.findChildViewById(rootView, id);
      if (logoRegistro == null) {
        break missingId;
      }

      id = R.id.scrollRegistro;
      ScrollView scrollRegistro = ViewBindings.findChildViewById(rootView, id);
      if (scrollRegistro == null) {
        break missingId;
      }

      id = R.id.txtConfirmarPassword;
      EditText txtConfirmarPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtConfirmarPassword == null) {
        break missingId;
      }

      id = R.id.txtCorreo;
      EditText txtCorreo = ViewBindings.findChildViewById(rootView, id);
      if (txtCorreo == null) {
        break missingId;
      }

      id = R.id.txtNombre;
      EditText txtNombre = ViewBindings.findChildViewById(rootView, id);
      if (txtNombre == null) {
        break missingId;
      }

      id = R.id.txtPassword;
      EditText txtPassword = ViewBindings.findChildViewById(rootView, id);
      if (txtPassword == null) {
        break missingId;
      }

      id = R.id.txtTituloRegistro;
      TextView txtTituloRegistro = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloRegistro == null) {
        break missingId;
      }

      // Reached only once all eleven lookups returned non-null, which is what lets every field
      // carry @NonNull.
      return new ActivityRegistroBinding((ConstraintLayout) rootView, btnRegistrar, btnRegresar,
          formularioRegistro, imgFondoRegistro, logoRegistro, scrollRegistro, txtConfirmarPassword,
          txtCorreo, txtNombre, txtPassword, txtTituloRegistro);
    }
    // Resolves the id of the first missing view to its package:id/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
