/*
 * Gives typed access to the views of the activity_perfil_publico layout, so callers need no
 * lookups of their own. Either inflate method builds the view tree from that layout and passes its
 * root to bind. bind finds each required view by id under that root and hands them all to the
 * private constructor. Every field is final and set once. If any looked-up view is absent, bind
 * throws instead of returning, so every public field of an existing instance is non-null.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.zenrorex.app.R;

/**
 * Implementing ViewBinding lets code that only knows the interface reach the root through getRoot.
 */
public final class ActivityPerfilPublicoBinding implements ViewBinding {
  /**
   * Holds the view bind was given, cast to ConstraintLayout, which is the same object stored in
   * main.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The view with this id must be a TextView, because bind assigns the lookup result to a TextView
   * variable. A view of another class with the same id fails with a ClassCastException rather than
   * the missing-view error.
   */
  @NonNull
  public final TextView btnCargarMasVideos;

  @NonNull
  public final TextView btnPlayPromocion;

  @NonNull
  public final FrameLayout contenedorBannerZenrorex;

  @NonNull
  public final LinearLayout contenedorCabeceraPerfilPublico;

  @NonNull
  public final LinearLayout contenedorCartelesVideos;

  @NonNull
  public final FrameLayout contenedorFotoPerfilPublico;

  @NonNull
  public final LinearLayout contenidoBannerPromocion;

  @NonNull
  public final ImageView imgBannerPromocion;

  /**
   * Typed as ShapeableImageView, not ImageView, so bind needs the view with this id to be that
   * class or a subclass.
   */
  @NonNull
  public final ShapeableImageView imgFotoPerfil;

  /**
   * Not found by id: bind takes it from rootView itself, so it always refers to the same view
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ScrollView scrollPerfil;

  @NonNull
  public final LinearLayout seccionMultimediaPublica;

  @NonNull
  public final TextView txtDescripcionPublica;

  @NonNull
  public final TextView txtEstadoMultimediaPublica;

  @NonNull
  public final TextView txtEtiquetaPromocion;

  @NonNull
  public final TextView txtFechaPromocion;

  @NonNull
  public final TextView txtLugarPromocion;

  @NonNull
  public final TextView txtNombrePromocion;

  @NonNull
  public final TextView txtNombrePublico;

  @NonNull
  public final TextView txtUbicacionPublica;

  @NonNull
  public final TextView txtVerEventoPromocion;

  /**
   * Private, so instances only come from bind, which has checked every argument for null before
   * calling. Arguments follow field order.
   */
  private ActivityPerfilPublicoBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnCargarMasVideos, @NonNull TextView btnPlayPromocion,
      @NonNull FrameLayout contenedorBannerZenrorex,
      @NonNull LinearLayout contenedorCabeceraPerfilPublico,
      @NonNull LinearLayout contenedorCartelesVideos,
      @NonNull FrameLayout contenedorFotoPerfilPublico,
      @NonNull LinearLayout contenidoBannerPromocion, @NonNull ImageView imgBannerPromocion,
      @NonNull ShapeableImageView imgFotoPerfil, @NonNull ConstraintLayout main,
      @NonNull ScrollView scrollPerfil, @NonNull LinearLayout seccionMultimediaPublica,
      @NonNull TextView txtDescripcionPublica, @NonNull TextView txtEstadoMultimediaPublica,
      @NonNull TextView txtEtiquetaPromocion, @NonNull TextView txtFechaPromocion,
      @NonNull TextView txtLugarPromocion, @NonNull TextView txtNombrePromocion,
      @NonNull TextView txtNombrePublico, @NonNull TextView txtUbicacionPublica,
      @NonNull TextView txtVerEventoPromocion) {
    this.rootView = rootView;
    this.btnCargarMasVideos = btnCargarMasVideos;
    this.btnPlayPromocion = btnPlayPromocion;
    this.contenedorBannerZenrorex = contenedorBannerZenrorex;
    this.contenedorCabeceraPerfilPublico = contenedorCabeceraPerfilPublico;
    this.contenedorCartelesVideos = contenedorCartelesVideos;
    this.contenedorFotoPerfilPublico = contenedorFotoPerfilPublico;
    this.contenidoBannerPromocion = contenidoBannerPromocion;
    this.imgBannerPromocion = imgBannerPromocion;
    this.imgFotoPerfil = imgFotoPerfil;
    this.main = main;
    this.scrollPerfil = scrollPerfil;
    this.seccionMultimediaPublica = seccionMultimediaPublica;
    this.txtDescripcionPublica = txtDescripcionPublica;
    this.txtEstadoMultimediaPublica = txtEstadoMultimediaPublica;
    this.txtEtiquetaPromocion = txtEtiquetaPromocion;
    this.txtFechaPromocion = txtFechaPromocion;
    this.txtLugarPromocion = txtLugarPromocion;
    this.txtNombrePromocion = txtNombrePromocion;
    this.txtNombrePublico = txtNombrePublico;
    this.txtUbicacionPublica = txtUbicacionPublica;
    this.txtVerEventoPromocion = txtVerEventoPromocion;
  }

  /**
   * Returns the view that was passed to bind, typed as ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as passing no parent and false, so the layout root's layout_ attributes are not turned
   * into layout params, because there is no parent to build them against.
   */
  @NonNull
  public static ActivityPerfilPublicoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPerfilPublicoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so that parent can supply layout params for root;
    // attaching, if wanted, is done just below with addView.
    View root = inflater.inflate(R.layout.activity_perfil_publico, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a failed lookup throws with root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityPerfilPublicoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the id it tried,
    // so the code after the block can name the missing view. Only a full set of views reaches the
    // return inside.
    missingId: {
      // Lookups run in field order, and the first missing view stops the rest, so only that one is
      // reported even when several are absent.
      id = R.id.btnCargarMasVideos;
      // findChildViewById searches the views under rootView and gives null when none has this id.
      TextView btnCargarMasVideos = ViewBindings.findChildViewById(rootView, id);
      if (btnCargarMasVideos == null) {
        break missingId;
      }

      id = R.id.btnPlayPromocion;
      TextView btnPlayPromocion = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPromocion == null) {
        break missingId;
      }

      id = R.id.contenedorBannerZenrorex;
      FrameLayout contenedorBannerZenrorex = ViewBindings.findChildViewById(rootView, id);
      if (contenedorBannerZenrorex == null) {
        break missingId;
      }

      id = R.id.contenedorCabeceraPerfilPublico;
      LinearLayout contenedorCabeceraPerfilPublico = ViewBindings.findChildViewById(rootView, id);
      if (contenedorCabeceraPerfilPublico == null) {
        break missingId;
      }

      id = R.id.contenedorCartelesVideos;
      LinearLayout contenedorCartelesVideos = ViewBindings.findChildViewById(rootView, id);
      if (contenedorCartelesVideos == null) {
        break missingId;
      }

      id = R.id.contenedorFotoPerfilPublico;
      FrameLayout contenedorFotoPerfilPublico = ViewBindings.findChildViewById(rootView, id);
      if (contenedorFotoPerfilPublico == null) {
        break missingId;
      }

      id = R.id.contenidoBannerPromocion;
      LinearLayout contenidoBannerPromocion = ViewBindings.findChildViewById(rootView, id);
      if (contenidoBannerPromocion == null) {
        break missingId;
      }

      id = R.id.imgBannerPromocion;
      ImageView imgBannerPromocion = ViewBindings.findChildViewById(rootView, id);
      if (imgBannerPromocion == null) {
        break missingId;
      }

      id = R.id.imgFotoPerfil;
      ShapeableImageView imgFotoPerfil = ViewBindings.findChildViewById(rootView, id);
      if (imgFotoPerfil == null) {
        break missingId;
      }

      // The root itself serves as main, with no child lookup. This cast throws ClassCastException
      // if the root is not a ConstraintLayout, and it is reached only after the nine lookups above
      // succeed.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.scrollPerfil;
      ScrollView scrollPerfil = ViewBindings.findChildViewById(rootView, id);
      if (scrollPerfil == null) {
        break missingId;
      }

      id = R.id.seccionMultimediaPublica;
      LinearLayout seccionMultimediaPublica = ViewBindings.findChildViewById(rootView, id);
      if (seccionMultimediaPublica == null) {
        break missingId;
      }

      id = R.id.txtDescripcionPublica;
      TextView txtDescripcionPublica = ViewBindings.findChildViewById(rootView, id);
      if (txtDescripcionPublica == null) {
        break missingId;
      }

      id = R.id.txtEstadoMultimediaPublica;
      TextView txtEstadoMultimediaPublica = ViewBindings.findChildViewById(rootView, id);
      if (txtEstadoMultimediaPublica == null) {
        break missingId;
      }

      id = R.id.txtEtiquetaPromocion;
      TextView txtEtiquetaPromocion = ViewBindings.findChildViewById(rootView, id);
      if (txtEtiquetaPromocion == null) {
        break missingId;
      }

      id = R.id.txtFechaPromocion;
      TextView txtFechaPromocion = ViewBindings.findChildViewById(rootView, id);
      if (txtFechaPromocion == null) {
        break missingId;
      }

      id = R.id.txtLugarPromocion;
      TextView txtLugarPromocion = ViewBindings.findChildViewById(rootView, id);
      if (txtLugarPromocion == null) {
        break missingId;
      }

      id = R.id.txtNombrePromocion;
      TextView txtNombrePromocion = ViewBindings.findChildViewById(rootView, id);
      if (txtNombrePromocion == null) {
        break missingId;
      }

      id = R.id.txtNombrePublico;
      TextView txtNombrePublico = ViewBindings.findChildViewById(rootView, id);
      if (txtNombrePublico == null) {
        break missingId;
      }

      id = R.id.txtUbicacionPublica;
      TextView txtUbicacionPublica = ViewBindings.findChildViewById(rootView, id);
      if (txtUbicacionPublica == null) {
        break missingId;
      }

      id = R.id.txtVerEventoPromocion;
      TextView txtVerEventoPromocion = ViewBindings.findChildViewById(rootView, id);
      if (txtVerEventoPromocion == null) {
        break missingId;
      }

      // rootView is cast again for the rootView field, so rootView and main end up as the same
      // object.
      return new ActivityPerfilPublicoBinding((ConstraintLayout) rootView, btnCargarMasVideos,
          btnPlayPromocion, contenedorBannerZenrorex, contenedorCabeceraPerfilPublico,
          contenedorCartelesVideos, contenedorFotoPerfilPublico, contenidoBannerPromocion,
          imgBannerPromocion, imgFotoPerfil, main, scrollPerfil, seccionMultimediaPublica,
          txtDescripcionPublica, txtEstadoMultimediaPublica, txtEtiquetaPromocion,
          txtFechaPromocion, txtLugarPromocion, txtNombrePromocion, txtNombrePublico,
          txtUbicacionPublica, txtVerEventoPromocion);
    }
    // This is reached only through a break. The full name looks like
    // "com.zenrorex.app:id/txtNombrePublico", which gives the message "Missing required view with
    // ID: com.zenrorex.app:id/txtNombrePublico".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here rather than returning null means no caller ever holds a binding with an absent
    // view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
