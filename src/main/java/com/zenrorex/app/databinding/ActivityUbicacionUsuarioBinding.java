/*
 * Binds six views of R.layout.activity_ubicacion_usuario (one button, a CheckBox, three EditText
 * inputs and a TextView) to typed final fields. inflate builds the tree and passes its root to
 * bind. bind looks up each child in a fixed order and constructs the binding only when all six are
 * present. Otherwise it throws a NullPointerException naming the first missing id.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

public final class ActivityUbicacionUsuarioBinding implements ViewBinding {
  /**
   * Root view returned by getRoot(). bind casts it to ConstraintLayout, so a differently rooted
   * layout fails there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton btnContinuarUbicacion;

  /**
   * Typed as CheckBox so its checked state can be read without a cast.
   */
  @NonNull
  public final CheckBox checkMostrarUbicacion;

  @NonNull
  public final EditText edtCiudadUsuario;

  @NonNull
  public final EditText edtEstadoUsuario;

  @NonNull
  public final EditText edtPaisUsuario;

  @NonNull
  public final TextView txtTituloUbicacion;

  private ActivityUbicacionUsuarioBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton btnContinuarUbicacion, @NonNull CheckBox checkMostrarUbicacion,
      @NonNull EditText edtCiudadUsuario, @NonNull EditText edtEstadoUsuario,
      @NonNull EditText edtPaisUsuario, @NonNull TextView txtTituloUbicacion) {
    this.rootView = rootView;
    this.btnContinuarUbicacion = btnContinuarUbicacion;
    this.checkMostrarUbicacion = checkMostrarUbicacion;
    this.edtCiudadUsuario = edtCiudadUsuario;
    this.edtEstadoUsuario = edtEstadoUsuario;
    this.edtPaisUsuario = edtPaisUsuario;
    this.txtTituloUbicacion = txtTituloUbicacion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUbicacionUsuarioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUbicacionUsuarioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so it returns the new root. parent still provides layout
    // params, and when attachToParent is true it must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_ubicacion_usuario, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUbicacionUsuarioBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup so a break out of this block leaves it naming the missing view.
    // Example: if edtEstadoUsuario is missing, the first three lookups succeed, the fourth breaks
    // out, and edtPaisUsuario and txtTituloUbicacion are skipped.
    missingId: {
      id = R.id.btnContinuarUbicacion;
      AppCompatButton btnContinuarUbicacion = ViewBindings.findChildViewById(rootView, id);
      if (btnContinuarUbicacion == null) {
        break missingId;
      }

      id = R.id.checkMostrarUbicacion;
      CheckBox checkMostrarUbicacion = ViewBindings.findChildViewById(rootView, id);
      if (checkMostrarUbicacion == null) {
        break missingId;
      }

      id = R.id.edtCiudadUsuario;
      EditText edtCiudadUsuario = ViewBindings.findChildViewById(rootView, id);
      if (edtCiudadUsuario == null) {
        break missingId;
      }

      id = R.id.edtEstadoUsuario;
      EditText edtEstadoUsuario = ViewBindings.findChildViewById(rootView, id);
      if (edtEstadoUsuario == null) {
        break missingId;
      }

      id = R.id.edtPaisUsuario;
      EditText edtPaisUsuario = ViewBindings.findChildViewById(rootView, id);
      if (edtPaisUsuario == null) {
        break missingId;
      }

      id = R.id.txtTituloUbicacion;
      TextView txtTituloUbicacion = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloUbicacion == null) {
        break missingId;
      }

      return new ActivityUbicacionUsuarioBinding((ConstraintLayout) rootView, btnContinuarUbicacion,
          checkMostrarUbicacion, edtCiudadUsuario, edtEstadoUsuario, edtPaisUsuario,
          txtTituloUbicacion);
    }
    // Converts the failing id to its package:id/entry resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
