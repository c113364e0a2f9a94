/*
 * Binds the views of the activity_mis_eventos layout, including its buttons, text inputs, images,
 * containers and labels, to typed fields in one immutable object. inflate builds the tree from
 * R.layout.activity_mis_eventos and passes its root to bind. bind looks up every required id in a
 * fixed order and either calls the private constructor with all of them or throws a
 * NullPointerException naming the first missing id. The root must be a LinearLayout and is stored
 * both as rootView for getRoot and as raizMisEventos, so the two always refer to the same view.
 * Fields are public and final, so callers read them directly but cannot replace them after
 * binding.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

public final class ActivityMisEventosBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The btn fields through btnVerEventoPublicidad are typed as TextView, so bind accepts a
   * TextView or any subclass of it under these ids; only btnVolverEventos is declared with a
   * narrower widget type.
   */
  @NonNull
  public final TextView btnCancelarEvento;

  @NonNull
  public final TextView btnCrearNuevoEvento;

  @NonNull
  public final TextView btnGuardarEvento;

  @NonNull
  public final TextView btnImagenEditorBanner;

  @NonNull
  public final TextView btnSeleccionarBanner;

  @NonNull
  public final TextView btnSeleccionarImagenEvento;

  @NonNull
  public final TextView btnVerEventoPublicidad;

  /**
   * Declared as ImageButton rather than TextView, so the layout element with this id must be an
   * ImageButton or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final ImageButton btnVolverEventos;

  /**
   * For each contenedor field, bind checks only that the view exists and has the declared type,
   * not whether it is visible or what children it holds.
   */
  @NonNull
  public final LinearLayout contenedorEditorBanner;

  @NonNull
  public final LinearLayout contenedorEventos;

  @NonNull
  public final LinearLayout contenedorFormularioEvento;

  /**
   * The only FrameLayout field; the element under contenedorImagenAnuncio must be a FrameLayout or
   * a subclass for bind to succeed.
   */
  @NonNull
  public final FrameLayout contenedorImagenAnuncio;

  @NonNull
  public final LinearLayout contenedorPublicidadEventos;

  @NonNull
  public final LinearLayout contenedorSinEventos;

  /**
   * The EditText fields hold the live input widgets, not their contents, so reading their text
   * gives whatever they contain at the moment of the read.
   */
  @NonNull
  public final EditText edtCiudadEvento;

  @NonNull
  public final EditText edtDescripcionEvento;

  @NonNull
  public final EditText edtDetalleEditorBanner;

  @NonNull
  public final EditText edtEstadoEvento;

  @NonNull
  public final EditText edtFraseEditorBanner;

  @NonNull
  public final EditText edtLugarEvento;

  @NonNull
  public final EditText edtNombreEvento;

  @NonNull
  public final EditText edtPaisEvento;

  @NonNull
  public final EditText edtTituloEditorBanner;

  @NonNull
  public final ImageView imgDjPublicidad;

  @NonNull
  public final ImageView imgEditorBanner;

  @NonNull
  public final ImageView imgEventoSeleccionado;

  @NonNull
  public final LinearLayout listaTarjetasEventos;

  /**
   * Not found by id: bind sets it to the root view itself, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout raizMisEventos;

  @NonNull
  public final ScrollView scrollMisEventos;

  @NonNull
  public final TextView txtDescripcionSinEventos;

  @NonNull
  public final TextView txtEtiquetaPublicidad;

  @NonNull
  public final TextView txtMuyProntoPublicidad;

  @NonNull
  public final TextView txtPlaceholderDjPublicidad;

  @NonNull
  public final TextView txtPlaceholderEditorBanner;

  @NonNull
  public final TextView txtPlaceholderImagenEvento;

  @NonNull
  public final TextView txtPublicidadDetalle;

  @NonNull
  public final TextView txtPublicidadEventos;

  @NonNull
  public final TextView txtSeleccionarFechaEvento;

  @NonNull
  public final TextView txtSeleccionarHoraEvento;

  @NonNull
  public final TextView txtSinEventos;

  @NonNull
  public final TextView txtTituloFormularioEvento;

  /**
   * Private, so bind is the only creator. Many parameters share the type TextView or EditText, so
   * two swapped arguments still compile and store the wrong widget in a field; the call in bind
   * has to match this order exactly.
   */
  private ActivityMisEventosBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCancelarEvento, @NonNull TextView btnCrearNuevoEvento,
      @NonNull TextView btnGuardarEvento, @NonNull TextView btnImagenEditorBanner,
      @NonNull TextView btnSeleccionarBanner, @NonNull TextView btnSeleccionarImagenEvento,
      @NonNull TextView btnVerEventoPublicidad, @NonNull ImageButton btnVolverEventos,
      @NonNull LinearLayout contenedorEditorBanner, @NonNull LinearLayout contenedorEventos,
      @NonNull LinearLayout contenedorFormularioEvento,
      @NonNull FrameLayout contenedorImagenAnuncio,
      @NonNull LinearLayout contenedorPublicidadEventos,
      @NonNull LinearLayout contenedorSinEventos, @NonNull EditText edtCiudadEvento,
      @NonNull EditText edtDescripcionEvento, @NonNull EditText edtDetalleEditorBanner,
      @NonNull EditText edtEstadoEvento, @NonNull EditText edtFraseEditorBanner,
      @NonNull EditText edtLugarEvento, @NonNull EditText edtNombreEvento,
      @NonNull EditText edtPaisEvento, @NonNull EditText edtTituloEditorBanner,
      @NonNull ImageView imgDjPublicidad, @NonNull ImageView imgEditorBanner,
      @NonNull ImageView imgEventoSeleccionado, @NonNull LinearLayout listaTarjetasEventos,
      @NonNull LinearLayout raizMisEventos, @NonNull ScrollView scrollMisEventos,
      @NonNull TextView txtDescripcionSinEventos, @NonNull TextView txtEtiquetaPublicidad,
      @NonNull TextView txtMuyProntoPublicidad, @NonNull TextView txtPlaceholderDjPublicidad,
      @NonNull TextView txtPlaceholderEditorBanner, @NonNull TextView txtPlaceholderImagenEvento,
      @NonNull TextView txtPublicidadDetalle, @NonNull TextView txtPublicidadEventos,
      @NonNull TextView txtSeleccionarFechaEvento, @NonNull TextView txtSeleccionarHoraEvento,
      @NonNull TextView txtSinEventos, @NonNull TextView txtTituloFormularioEvento) {
    // Plain assignments with no checks here; the non-null guarantee comes from bind, which rejects
    // every null before calling.
    this.rootView = rootView;
    this.btnCancelarEvento = btnCancelarEvento;
    this.btnCrearNuevoEvento = btnCrearNuevoEvento;
    this.btnGuardarEvento = btnGuardarEvento;
    this.btnImagenEditorBanner = btnImagenEditorBanner;
    this.btnSeleccionarBanner = btnSeleccionarBanner;
    this.btnSeleccionarImagenEvento = btnSeleccionarImagenEvento;
    this.btnVerEventoPublicidad = btnVerEventoPublicidad;
    this.btnVolverEventos = btnVolverEventos;
    this.contenedorEditorBanner = contenedorEditorBanner;
    this.contenedorEventos = contenedorEventos;
    this.contenedorFormularioEvento = contenedorFormularioEvento;
    this.contenedorImagenAnuncio = contenedorImagenAnuncio;
    this.contenedorPublicidadEventos = contenedorPublicidadEventos;
    this.contenedorSinEventos = contenedorSinEventos;
    this.edtCiudadEvento = edtCiudadEvento;
    this.edtDescripcionEvento = edtDescripcionEvento;
    this.edtDetalleEditorBanner = edtDetalleEditorBanner;
    this.edtEstadoEvento = edtEstadoEvento;
    this.edtFraseEditorBanner = edtFraseEditorBanner;
    this.edtLugarEvento = edtLugarEvento;
    this.edtNombreEvento = edtNombreEvento;
    this.edtPaisEvento = edtPaisEvento;
    this.edtTituloEditorBanner = edtTituloEditorBanner;
    this.imgDjPublicidad = imgDjPublicidad;
    this.imgEditorBanner = imgEditorBanner;
    this.imgEventoSeleccionado = imgEventoSeleccionado;
    this.listaTarjetasEventos = listaTarjetasEventos;
    this.raizMisEventos = raizMisEventos;
    this.scrollMisEventos = scrollMisEventos;
    this.txtDescripcionSinEventos = txtDescripcionSinEventos;
    this.txtEtiquetaPublicidad = txtEtiquetaPublicidad;
    this.txtMuyProntoPublicidad = txtMuyProntoPublicidad;
    this.txtPlaceholderDjPublicidad = txtPlaceholderDjPublicidad;
    this.txtPlaceholderEditorBanner = txtPlaceholderEditorBanner;
    this.txtPlaceholderImagenEvento = txtPlaceholderImagenEvento;
    this.txtPublicidadDetalle = txtPublicidadDetalle;
    this.txtPublicidadEventos = txtPublicidadEventos;
    this.txtSeleccionarFechaEvento = txtSeleccionarFechaEvento;
    this.txtSeleccionarHoraEvento = txtSeleccionarHoraEvento;
    this.txtSinEventos = txtSinEventos;
    this.txtTituloFormularioEvento = txtTituloFormularioEvento;
  }

  /**
   * Returns the same LinearLayout that bind received, unchanged.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMisEventosBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the returned root has no parent and the caller is
    // responsible for placing it in a window or view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMisEventosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's own root instead of
    // parent, which is the view bind needs. A non-null parent is still used by LayoutInflater to
    // build the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_mis_eventos, parent, false);
    if (attachToParent) {
      // Attachment happens here rather than inside the inflater; with attachToParent true and a
      // null parent this line throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also usable on a tree inflated elsewhere, provided every required id exists under the given
   * root with a compatible type and the root itself is a LinearLayout.
   */
  @NonNull
  public static ActivityMisEventosBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step sets id before its lookup, so when a break leaves the block, id names exactly the
    // view that was null. A successful run returns from inside the block and never reaches the
    // throw.
    missingId: {
      id = R.id.btnCancelarEvento;
      // The lookup result is cast to the declared type of the local, so an element under this id
      // of an unrelated class throws ClassCastException here instead of reaching the missing-id
      // error.
      TextView btnCancelarEvento = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelarEvento == null) {
        break missingId;
      }

      id = R.id.btnCrearNuevoEvento;
      TextView btnCrearNuevoEvento = ViewBindings.findChildViewById(rootView, id);
      if (btnCrearNuevoEvento == null) {
        break missingId;
      }

      id = R.id.btnGuardarEvento;
      TextView btnGuardarEvento = ViewBindings.findChildViewById(rootView, id);
      if (btnGuardarEvento == null) {
        break missingId;
      }

      id = R.id.btnImagenEditorBanner;
      TextView btnImagenEditorBanner = ViewBindings.findChildViewById(rootView, id);
      if (btnImagenEditorBanner == null) {
        break missingId;
      }

      id = R.id.btnSeleccionarBanner;
      TextView btnSeleccionarBanner = ViewBindings.findChildViewById(rootView, id);
      if (btnSeleccionarBanner == null) {
        break missingId;
      }

      id = R.id.btnSeleccionarImagenEvento;
      TextView btnSeleccionarImagenEvento = ViewBindings.findChildViewById(rootView, id);
      if (btnSeleccionarImagenEvento == null) {
        break missingId;
      }

      id = R.id.btnVerEventoPublicidad;
      TextView btnVerEventoPublicidad = ViewBindings.findChildViewById(rootView, id);
      if (btnVerEventoPublicidad == null) {
        break missingId;
      }

      id = R.id.btnVolverEventos;
      // Cast to ImageButton, the one lookup in this method that does not expect a TextView,
      // layout, image or input widget type.
      ImageButton btnVolverEventos = ViewBindings.findChildViewById(rootView, id);
      if (btnVolverEventos == null) {
        break missingId;
      }

      id = R.id.contenedorEditorBanner;
      LinearLayout contenedorEditorBanner = ViewBindings.findChildViewById(rootView, id);
      if (contenedorEditorBanner == null) {
        break missingId;
      }

      id = R.id.contenedorEventos;
      LinearLayout contenedorEventos = ViewBindings.findChildViewById(rootView, id);
      if (contenedorEventos == null) {
        break missingId;
      }

      id = R.id.contenedorFormularioEvento;
      LinearLayout contenedorFormularioEvento = ViewBindings.findChildViewById(rootView, id);
      if (contenedorFormularioEvento == null) {
        break missingId;
      }

      id = R.id.contenedorImagenAnuncio;
      // A FrameLayout is required here, so a LinearLayout under this id would fail the cast,
      // unlike the surrounding contenedor lookups.
      FrameLayout contenedorImagenAnuncio = ViewBindings.findChildViewById(rootView, id);
      if (contenedorImagenAnuncio == null) {
        break missingId;
      }

      id = R.id.contenedorPublicidadEventos;
      LinearLayout contenedorPublicidadEventos = ViewBindings.findChildViewById(rootView, id);
      if (contenedorPublicidadEventos == null) {
        break missingId;
      }

      id = R.id.contenedorSinEventos;
      LinearLayout contenedorSinEventos = ViewBindings.findChildViewById(rootView, id);
      if (contenedorSinEventos == null) {
        break missingId;
      }

      id = R.id.edtCiudadEvento;
      EditText edtCiudadEvento = ViewBindings.findChildViewById(rootView, id);
      if (edtCiudadEvento == null) {
        break missingId;
      }

      id = R.id.edtDescripcionEvento;
      EditText edtDescripcionEvento = ViewBindings.findChildViewById(rootView, id);
      if (edtDescripcionEvento == null) {
        break missingId;
      }

      id = R.id.edtDetalleEditorBanner;
      EditText edtDetalleEditorBanner = ViewBindings.findChildViewById(rootView, id);
      if (edtDetalleEditorBanner == null) {
        break missingId;
      }

      id = R.id.edtEstadoEvento;
      EditText edtEstadoEvento = ViewBindings.findChildViewById(rootView, id);
      if (edtEstadoEvento == null) {
        break missingId;
      }

      id = R.id.edtFraseEditorBanner;
      EditText edtFraseEditorBanner = ViewBindings.findChildViewById(rootView, id);
      if (edtFraseEditorBanner == null) {
        break missingId;
      }

      id = R.id.edtLugarEvento;
      EditText edtLugarEvento = ViewBindings.findChildViewById(rootView, id);
      if (edtLugarEvento == null) {
        break missingId;
      }

      id = R.id.edtNombreEvento;
      EditText edtNombreEvento = ViewBindings.findChildViewById(rootView, id);
      if (edtNombreEvento == null) {
        break missingId;
      }

      id = R.id.edtPaisEvento;
      EditText edtPaisEvento = ViewBindings.findChildViewById(rootView, id);
      if (edtPaisEvento == null) {
        break missingId;
      }

      id = R.id.edtTituloEditorBanner;
      EditText edtTituloEditorBanner = ViewBindings.findChildViewById(rootView, id);
      if (edtTituloEditorBanner == null) {
        break missingId;
      }

      id = R.id.imgDjPublicidad;
      ImageView imgDjPublicidad = ViewBindings.findChildViewById(rootView, id);
      if (imgDjPublicidad == null) {
        break missingId;
      }

      id = R.id.imgEditorBanner;
      ImageView imgEditorBanner = ViewBindings.findChildViewById(rootView, id);
      if (imgEditorBanner == null) {
        break missingId;
      }

      id = R.id.imgEventoSeleccionado;
      ImageView imgEventoSeleccionado = ViewBindings.findChildViewById(rootView, id);
      if (imgEventoSeleccionado == null) {
        break missingId;
      }

      id = R.id.listaTarjetasEventos;
      // listaTarjetasEventos and contenedorEventos are separate lookups; each must exist on its
      // own, and the binding does not check how they nest inside each other.
      LinearLayout listaTarjetasEventos = ViewBindings.findChildViewById(rootView, id);
      if (listaTarjetasEventos == null) {
        break missingId;
      }

      // The root is cast rather than looked up, and this happens before scrollMisEventos and the
      // later ids are checked. A root of the wrong type therefore fails with ClassCastException
      // even when later views are also missing.
      LinearLayout raizMisEventos = (LinearLayout) rootView;

      id = R.id.scrollMisEventos;
      ScrollView scrollMisEventos = ViewBindings.findChildViewById(rootView, id);
      if (scrollMisEventos == null) {
        break missingId;
      }

      id = R.id.txtDescripcionSinEventos;
      TextView txtDescripcionSinEventos = ViewBindings.findChildViewById(rootView, id);
      if (txtDescripcionSinEventos == null) {
        break missingId;
      }

      id = R.id.txtEtiquetaPublicidad;
      TextView txtEtiquetaPublicidad = ViewBindings.findChildViewById(rootView, id);
      if (txtEtiquetaPublicidad == null) {
        break missingId;
      }

      id = R.id.txtMuyProntoPublicidad;
      TextView txtMuyProntoPublicidad = ViewBindings.findChildViewById(rootView, id);
      if (txtMuyProntoPublicidad == null) {
        break missingId;
      }

      id = R.id.txtPlaceholderDjPublicidad;
      TextView txtPlaceholderDjPublicidad = ViewBindings.findChildViewById(rootView, id);
      if (txtPlaceholderDjPublicidad == null) {
        break missingId;
      }

      id = R.id.txtPlaceholderEditorBanner;
      TextView txtPlaceholderEditorBanner = ViewBindings.findChildViewById(rootView, id);
      if (txtPlaceholderEditorBanner == null) {
        break missingId;
      }

      id = R.id.txtPlaceholderImagenEvento;
      TextView txtPlaceholderImagenEvento = ViewBindings.findChildViewById(rootView, id);
      if (txtPlaceholderImagenEvento == null) {
        break missingId;
      }

      id = R.id.txtPublicidadDetalle;
      TextView txtPublicidadDetalle = ViewBindings.findChildViewById(rootView, id);
      if (txtPublicidadDetalle == null) {
        break missingId;
      }

      id = R.id.txtPublicidadEventos;
      TextView txtPublicidadEventos = ViewBindings.findChildViewById(rootView, id);
      if (txtPublicidadEventos == null) {
        break missingId;
      }

      // The date and time selectors are bound as plain TextView, not EditText like the other event
      // form fields.
      id = R.id.txtSeleccionarFechaEvento;
      TextView txtSeleccionarFechaEvento = ViewBindings.findChildViewById(rootView, id);
      if (txtSeleccionarFechaEvento == null) {
        break missingId;
      }

      id = R.id.txtSeleccionarHoraEvento;
      TextView txtSeleccionarHoraEvento = ViewBindings.findChildViewById(rootView, id);
      if (txtSeleccionarHoraEvento == null) {
        break missingId;
      }

      id = R.id.txtSinEventos;
      TextView txtSinEventos = ViewBindings.findChildViewById(rootView, id);
      if (txtSinEventos == null) {
        break missingId;
      }

      id = R.id.txtTituloFormularioEvento;
      // Last check: if only this view is missing, every earlier lookup has already succeeded and
      // the error names txtTituloFormularioEvento.
      TextView txtTituloFormularioEvento = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloFormularioEvento == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, with raizMisEventos holding the same
      // object as the first argument.
      return new ActivityMisEventosBinding((LinearLayout) rootView, btnCancelarEvento,
          btnCrearNuevoEvento, btnGuardarEvento, btnImagenEditorBanner, btnSeleccionarBanner,
          btnSeleccionarImagenEvento, btnVerEventoPublicidad, btnVolverEventos,
          contenedorEditorBanner, contenedorEventos, contenedorFormularioEvento,
          contenedorImagenAnuncio, contenedorPublicidadEventos, contenedorSinEventos, edtCiudadEvento,
          edtDescripcionEvento, edtDetalleEditorBanner, edtEstadoEvento, edtFraseEditorBanner,
          edtLugarEvento, edtNombreEvento, edtPaisEvento, edtTituloEditorBanner, imgDjPublicidad,
          imgEditorBanner, imgEventoSeleccionado, listaTarjetasEventos, raizMisEventos,
          scrollMisEventos, txtDescripcionSinEventos, txtEtiquetaPublicidad, txtMuyProntoPublicidad,
          txtPlaceholderDjPublicidad, txtPlaceholderEditorBanner, txtPlaceholderImagenEvento,
          txtPublicidadDetalle, txtPublicidadEventos, txtSeleccionarFechaEvento,
          txtSeleccionarHoraEvento, txtSinEventos, txtTituloFormularioEvento);
    }
    // getResourceName turns the stored int id into a name of the form package:id/entry, so the
    // message reads, for example, Missing required view with ID: package:id/btnGuardarEvento.
    // getResourceName itself throws Resources.NotFoundException if the id is not in the resources
    // of the root's context.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing is caught in this class, so this exception propagates out of bind and out of both
    // inflate overloads to their caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
