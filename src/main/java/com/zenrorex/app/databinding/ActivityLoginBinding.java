/*
 * Holds typed references to the 10 descendant views of the activity_login layout and to its
 * ConstraintLayout root. inflate builds the tree and passes it to bind. bind looks up each id in a
 * fixed order, throws a NullPointerException naming the first one it cannot find, and otherwise
 * wraps all the views in a new instance.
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

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as AppCompatButton, so the view under btnEntrar must be that class or a subclass, or
   * bind fails with a ClassCastException.
   */
  @NonNull
  public final AppCompatButton btnEntrar;

  @NonNull
  public final TextView btnOlvidePassword;

  @NonNull
  public final TextView btnRegresarLogin;

  @NonNull
  public final LinearLayout formularioLogin;

  @NonNull
  public final ImageView imgFondoLogin;

  @NonNull
  public final ImageView logoLogin;

  @NonNull
  public final ScrollView scrollLogin;

  @NonNull
  public final EditText txtCorreoLogin;

  @NonNull
  public final EditText txtPasswordLogin;

  @NonNull
  public final TextView txtTituloLogin;

  /**
   * Private, so every instance comes from bind with all ten views already found.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton btnEntrar,
      @NonNull TextView btnOlvidePassword, @NonNull TextView btnRegresarLogin,
      @NonNull LinearLayout formularioLogin, @NonNull ImageView imgFondoLogin,
      @NonNull ImageView logoLogin, @NonNull ScrollView scrollLogin,
      @NonNull EditText txtCorreoLogin, @NonNull EditText txtPasswordLogin,
      @NonNull TextView txtTituloLogin) {
    this.rootView = rootView;
    this.btnEntrar = btnEntrar;
    this.btnOlvidePassword = btnOlvidePassword;
    this.btnRegresarLogin = btnRegresarLogin;
    this.formularioLogin = formularioLogin;
    this.imgFondoLogin = imgFondoLogin;
    this.logoLogin = logoLogin;
    this.scrollLogin = scrollLogin;
    this.txtCorreoLogin = txtCorreoLogin;
    this.txtPasswordLogin = txtPasswordLogin;
    this.txtTituloLogin = txtTituloLogin;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the root. A non-null parent only shapes the root's layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent true with a null parent throws a NullPointerException at addView. A
    // successful add happens before bind, so the root stays attached even if bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The id of the current lookup is kept so a missing view can be named in the error.
    int id;
    // Breaking out of this block skips the return, so reaching the code after it means the view
    // under the current id was not found.
    missingId: {
      id = R.id.btnEntrar;
      // The lookups run in the order written and stop at the first null. For example, if both
      // txtCorreoLogin and txtTituloLogin were missing, only txtCorreoLogin would be named.
      AppCompatButton btnEntrar = ViewBindings.findChildViewById(rootView, id);
      if (btnEntrar == null) {
        break missingId;
      }

      id = R.id.btnOlvidePassword;
      TextView btnOlvidePassword = ViewBindings.findChildViewById(rootView, id);
      if (btnOlvidePassword == null) {
        break missingId;
      }

      id = R.id.btnRegresarLogin;
      TextView btnRegresarLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnRegresarLogin == null) {
        break missingId;
      }

      id = R.id.formularioLogin;
      LinearLayout formularioLogin = ViewBindings.findChildViewById(rootView, id);
      if (formularioLogin == null) {
        break missingId;
      }

      id = R.id.imgFondoLogin;
      ImageView imgFondoLogin = ViewBindings.findChildViewById(rootView, id);
      if (imgFondoLogin == null) {
        break missingId;
      }

      id = R.id.logoLogin;
      ImageView logoLogin = ViewBindings.findChildViewById(rootView, id);
      if (logoLogin == null) {
        break missingId;
      }

      id = R.id.scrollLogin;
      ScrollView scrollLogin = ViewBindings.findChildViewById(rootView, id);
      if (scrollLogin == null) {
        break missingId;
      }

      id = R.id.txtCorreoLogin;
      EditText txtCorreoLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtCorreoLogin == null) {
        break missingId;
      }

      id = R.id.txtPasswordLogin;
      EditText txtPasswordLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtPasswordLogin == null) {
        break missingId;
      }

      id = R.id.txtTituloLogin;
      TextView txtTituloLogin = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloLogin == null) {
        break missingId;
      }

      // The root is cast only after every child is found. A root that is not a ConstraintLayout
      // fails here with a ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, btnEntrar, btnOlvidePassword,
          btnRegresarLogin, formularioLogin, imgFondoLogin, logoLogin, scrollLogin,
          txtCorreoLogin, txtPasswordLogin, txtTituloLogin);
    }
    // getResourceName gives the package:type/entry form of the id that failed, which the exception
    // message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
