/*
 * Gives typed access to the views of the activity_perfil_sonidero layout: buttons, a checkbox,
 * five text inputs, loading indicators and labels. inflate builds the tree from that layout and
 * passes its root to bind. bind looks up 28 views by id under the root in field order and uses the
 * root itself as main. It then passes all of them to the private constructor. A single absent view
 * makes bind throw, naming that view's resource, so an instance exists only with every field
 * non-null. Fields are final and never reassigned.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

/**
 * Only bind creates instances, and inflate delegates to it, so the null checks there guard every
 * object of this class.
 */
public final class ActivityPerfilSonideroBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to ConstraintLayout; main holds the same object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAgregarFoto;

  @NonNull
  public final TextView btnCamaraPerfil;

  /**
   * The view with this id must be an AppCompatButton or a subclass. A plain Button with the same
   * id fails the assignment in bind with a ClassCastException.
   */
  @NonNull
  public final AppCompatButton btnContinuarPerfil;

  @NonNull
  public final TextView btnRegresarPerfil;

  /**
   * Must be a CheckBox, because bind assigns its lookup result to a CheckBox variable.
   */
  @NonNull
  public final CheckBox checkMostrarUbicacionPerfil;

  @NonNull
  public final ImageView imgFotoPerfil;

  @NonNull
  public final ImageView imgLoadingZenrorex;

  /**
   * Typed as plain View, so any view class with this id satisfies the lookup in bind.
   */
  @NonNull
  public final View lineaTituloPerfil;

  /**
   * Not looked up by id: bind casts rootView for it, so main and getRoot return the same view.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final FrameLayout panelFotoPerfil;

  @NonNull
  public final FrameLayout panelLoadingPerfil;

  /**
   * The view with this id must be a ProgressBar or a subclass.
   */
  @NonNull
  public final ProgressBar progressPerfil;

  @NonNull
  public final ScrollView scrollPerfil;

  @NonNull
  public final TextView txtAyudaMusica;

  @NonNull
  public final TextView txtAyudaNombrePublico;

  /**
   * This is one of five txt fields typed as EditText rather than TextView; the others are
   * txtEstadoPerfil, txtMusicaMezcla, txtNombreDj and txtPaisPerfil. The declared type, not the
   * prefix, shows which ones take typed input.
   */
  @NonNull
  public final EditText txtCiudadPerfil;

  @NonNull
  public final EditText txtEstadoPerfil;

  @NonNull
  public final TextView txtEtiquetaMusica;

  @NonNull
  public final TextView txtEtiquetaNombrePublico;

  @NonNull
  public final TextView txtLoadingDetallePerfil;

  @NonNull
  public final TextView txtLoadingPerfil;

  @NonNull
  public final EditText txtMusicaMezcla;

  @NonNull
  public final EditText txtNombreDj;

  @NonNull
  public final EditText txtPaisPerfil;

  @NonNull
  public final TextView txtRedSocial;

  @NonNull
  public final TextView txtSubtituloPerfil;

  @NonNull
  public final TextView txtTituloPerfil;

  @NonNull
  public final TextView txtYaCasi;

  @NonNull
  public final TextView txtYaCasiSubtitulo;

  /**
   * Private, so arguments reach it only after bind has found each of them; the order matches the
   * fields.
   */
  private ActivityPerfilSonideroBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnAgregarFoto, @NonNull TextView btnCamaraPerfil,
      @NonNull AppCompatButton btnContinuarPerfil, @NonNull TextView btnRegresarPerfil,
      @NonNull CheckBox checkMostrarUbicacionPerfil, @NonNull ImageView imgFotoPerfil,
      @NonNull ImageView imgLoadingZenrorex, @NonNull View lineaTituloPerfil,
      @NonNull ConstraintLayout main, @NonNull FrameLayout panelFotoPerfil,
      @NonNull FrameLayout panelLoadingPerfil, @NonNull ProgressBar progressPerfil,
      @NonNull ScrollView scrollPerfil, @NonNull TextView txtAyudaMusica,
      @NonNull TextView txtAyudaNombrePublico, @NonNull EditText txtCiudadPerfil,
      @NonNull EditText txtEstadoPerfil, @NonNull TextView txtEtiquetaMusica,
      @NonNull TextView txtEtiquetaNombrePublico, @NonNull TextView txtLoadingDetallePerfil,
      @NonNull TextView txtLoadingPerfil, @NonNull EditText txtMusicaMezcla,
      @NonNull EditText txtNombreDj, @NonNull EditText txtPaisPerfil,
      @NonNull TextView txtRedSocial, @NonNull TextView txtSubtituloPerfil,
      @NonNull TextView txtTituloPerfil, @NonNull TextView txtYaCasi,
      @NonNull TextView txtYaCasiSubtitulo) {
    this.rootView = rootView;
    this.btnAgregarFoto = btnAgregarFoto;
    this.btnCamaraPerfil = btnCamaraPerfil;
    this.btnContinuarPerfil = btnContinuarPerfil;
    this.btnRegresarPerfil = btnRegresarPerfil;
    this.checkMostrarUbicacionPerfil = checkMostrarUbicacionPerfil;
    this.imgFotoPerfil = imgFotoPerfil;
    this.imgLoadingZenrorex = imgLoadingZenrorex;
    this.lineaTituloPerfil = lineaTituloPerfil;
    this.main = main;
    this.panelFotoPerfil = panelFotoPerfil;
    this.panelLoadingPerfil = panelLoadingPerfil;
    this.progressPerfil = progressPerfil;
    this.scrollPerfil = scrollPerfil;
    this.txtAyudaMusica = txtAyudaMusica;
    this.txtAyudaNombrePublico = txtAyudaNombrePublico;
    this.txtCiudadPerfil = txtCiudadPerfil;
    this.txtEstadoPerfil = txtEstadoPerfil;
    this.txtEtiquetaMusica = txtEtiquetaMusica;
    this.txtEtiquetaNombrePublico = txtEtiquetaNombrePublico;
    this.txtLoadingDetallePerfil = txtLoadingDetallePerfil;
    this.txtLoadingPerfil = txtLoadingPerfil;
    this.txtMusicaMezcla = txtMusicaMezcla;
    this.txtNombreDj = txtNombreDj;
    this.txtPaisPerfil = txtPaisPerfil;
    this.txtRedSocial = txtRedSocial;
    this.txtSubtituloPerfil = txtSubtituloPerfil;
    this.txtTituloPerfil = txtTituloPerfil;
    this.txtYaCasi = txtYaCasi;
    this.txtYaCasiSubtitulo = txtYaCasiSubtitulo;
  }

  /**
   * Returns the view handed to bind, typed as the ConstraintLayout it was cast to.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to inflate with a null parent and false, so the layout root gets no layout params
   * from a parent.
   */
  @NonNull
  public static ActivityPerfilSonideroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPerfilSonideroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent only as a source of layout params; the false argument leaves attaching
    // to the addView call below.
    View root = inflater.inflate(R.layout.activity_perfil_sonidero, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookup happens after any attach, so if bind throws, root stays added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPerfilSonideroBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A lookup that returns null breaks out of this labeled block with id set to the id that
    // failed. The code after the block turns id into a resource name for the exception. The return
    // inside is reached only when all 28 lookups succeed.
    missingId: {
      // Lookups run in field order, and the first absent view ends the search. If txtAyudaMusica
      // and txtNombreDj were both absent, only txtAyudaMusica would be named.
      id = R.id.btnAgregarFoto;
      TextView btnAgregarFoto = ViewBindings.findChildViewById(rootView, id);
      if (btnAgregarFoto == null) {
        break missingId;
      }

      id = R.id.btnCamaraPerfil;
      TextView btnCamaraPerfil = ViewBindings.findChildViewById(rootView, id);
      if (btnCamaraPerfil == null) {
        break missingId;
      }

      id = R.id.btnContinuarPerfil;
      // findChildViewById returns the found view as whatever type the variable asks for, so a view
      // of another class with this id throws ClassCastException here rather than breaking out of
      // the block.
      AppCompatButton btnContinuarPerfil = ViewBindings.findChildViewById(rootView, id);
      if (btnContinuarPerfil == null) {
        break missingId;
      }

      id = R.id.btnRegresarPerfil;
      TextView btnRegresarPerfil = ViewBindings.findChildViewById(rootView, id);
      if (btnRegresarPerfil == null) {
        break missingId;
      }

      id = R.id.checkMostrarUbicacionPerfil;
      CheckBox checkMostrarUbicacionPerfil = ViewBindings.findChildViewById(rootView, id);
      if (checkMostrarUbicacionPerfil == null) {
        break missingId;
      }

      id = R.id.imgFotoPerfil;
      ImageView imgFotoPerfil = ViewBindings.findChildViewById(rootView, id);
      if (imgFotoPerfil == null) {
        break missingId;
      }

      id = R.id.imgLoadingZenrorex;
      ImageView imgLoadingZenrorex = ViewBindings.findChildViewById(rootView, id);
      if (imgLoadingZenrorex == null) {
        break missingId;
      }

      id = R.id.lineaTituloPerfil;
      // Plain View type, so this lookup fails only when no view under rootView has the id.
      View lineaTituloPerfil = ViewBindings.findChildViewById(rootView, id);
      if (lineaTituloPerfil == null) {
        break missingId;
      }

      // Reached after the eight lookups above. This cast throws ClassCastException if the layout
      // root is not a ConstraintLayout, which is a different error from the missing-view one.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.panelFotoPerfil;
      FrameLayout panelFotoPerfil = ViewBindings.findChildViewById(rootView, id);
      if (panelFotoPerfil == null) {
        break missingId;
      }

      id = R.id.panelLoadingPerfil;
      FrameLayout panelLoadingPerfil = ViewBindings.findChildViewById(rootView, id);
      if (panelLoadingPerfil == null) {
        break missingId;
      }

      id = R.id.progressPerfil;
      ProgressBar progressPerfil = ViewBindings.findChildViewById(rootView, id);
      if (progressPerfil == null) {
        break missingId;
      }

      id = R.id.scrollPerfil;
      ScrollView scrollPerfil = ViewBindings.findChildViewById(rootView, id);
      if (scrollPerfil == null) {
        break missingId;
      }

      id = R.id.txtAyudaMusica;
      TextView txtAyudaMusica = ViewBindings.findChildViewById(rootView, id);
      if (txtAyudaMusica == null) {
        break missingId;
      }

      id = R.id.txtAyudaNombrePublico;
      TextView txtAyudaNombrePublico = ViewBindings.findChildViewById(rootView, id);
      if (txtAyudaNombrePublico == null) {
        break missingId;
      }

      id = R.id.txtCiudadPerfil;
      // An EditText is needed here, matching the field type.
      EditText txtCiudadPerfil = ViewBindings.findChildViewById(rootView, id);
      if (txtCiudadPerfil == null) {
        break missingId;
      }

      id = R.id.txtEstadoPerfil;
      EditText txtEstadoPerfil = ViewBindings.findChildViewById(rootView, id);
      if (txtEstadoPerfil == null) {
        break missingId;
      }

      id = R.id.txtEtiquetaMusica;
      TextView txtEtiquetaMusica = ViewBindings.findChildViewById(rootView, id);
      if (txtEtiquetaMusica == null) {
        break missingId;
      }

      id = R.id.txtEtiquetaNombrePublico;
      TextView txtEtiquetaNombrePublico = ViewBindings.findChildViewById(rootView, id);
      if (txtEtiquetaNombrePublico == null) {
        break missingId;
      }

      id = R.id.txtLoadingDetallePerfil;
      TextView txtLoadingDetallePerfil = ViewBindings.findChildViewById(rootView, id);
      if (txtLoadingDetallePerfil == null) {
        break missingId;
      }

      id = R.id.txtLoadingPerfil;
      TextView txtLoadingPerfil = ViewBindings.findChildViewById(rootView, id);
      if (txtLoadingPerfil == null) {
        break missingId;
      }

      id = R.id.txtMusicaMezcla;
      EditText txtMusicaMezcla = ViewBindings.findChildViewById(rootView, id);
      if (txtMusicaMezcla == null) {
        break missingId;
      }

      id = R.id.txtNombreDj;
      EditText txtNombreDj = ViewBindings.findChildViewById(rootView, id);
      if (txtNombreDj == null) {
        break missingId;
      }

      id = R.id.txtPaisPerfil;
      EditText txtPaisPerfil = ViewBindings.findChildViewById(rootView, id);
      if (txtPaisPerfil == null) {
        break missingId;
      }

      id = R.id.txtRedSocial;
      TextView txtRedSocial = ViewBindings.findChildViewById(rootView, id);
      if (txtRedSocial == null) {
        break missingId;
      }

      id = R.id.txtSubtituloPerfil;
      TextView txtSubtituloPerfil = ViewBindings.findChildViewById(rootView, id);
      if (txtSubtituloPerfil == null) {
        break missingId;
      }

      id = R.id.txtTituloPerfil;
      TextView txtTituloPerfil = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloPerfil == null) {
        break missingId;
      }

      id = R.id.txtYaCasi;
      TextView txtYaCasi = ViewBindings.findChildViewById(rootView, id);
      if (txtYaCasi == null) {
        break missingId;
      }

      // Last lookup; passing this check means every required view was found.
      id = R.id.txtYaCasiSubtitulo;
      TextView txtYaCasiSubtitulo = ViewBindings.findChildViewById(rootView, id);
      if (txtYaCasiSubtitulo == null) {
        break missingId;
      }

      // rootView is cast a second time for the rootView field, so the object holds the root twice,
      // as rootView and as main.
      return new ActivityPerfilSonideroBinding((ConstraintLayout) rootView, btnAgregarFoto,
          btnCamaraPerfil, btnContinuarPerfil, btnRegresarPerfil, checkMostrarUbicacionPerfil,
          imgFotoPerfil, imgLoadingZenrorex, lineaTituloPerfil, main, panelFotoPerfil,
          panelLoadingPerfil, progressPerfil, scrollPerfil, txtAyudaMusica, txtAyudaNombrePublico,
          txtCiudadPerfil, txtEstadoPerfil, txtEtiquetaMusica, txtEtiquetaNombrePublico,
          txtLoadingDetallePerfil, txtLoadingPerfil, txtMusicaMezcla, txtNombreDj, txtPaisPerfil,
          txtRedSocial, txtSubtituloPerfil, txtTituloPerfil, txtYaCasi, txtYaCasiSubtitulo);
    }
    // This runs only after a break. For example, a missing txtNombreDj gives "Missing required
    // view with ID: com.zenrorex.app:id/txtNombreDj".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than null being returned, so callers of bind and
    // inflate never receive a binding with an absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
