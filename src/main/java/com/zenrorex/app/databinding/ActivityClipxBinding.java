/*
 * Binds the views of one activity layout to typed fields. Each inflate overload builds the view
 * tree from the layout resource and hands its root to bind, which fetches every required child by
 * id and passes them all to the private constructor. The constructor only stores references, so a
 * binding exists only when every lookup succeeded, and callers can use its fields without null
 * checks. The root view is held twice, as rootView and as main, and both refer to the same
 * ConstraintLayout.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

/**
 * Instances are immutable after construction: all thirty fields are final and set once by the
 * constructor, and the view objects they point to are owned by the inflated hierarchy, not copied.
 */
public final class ActivityClipxBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot; it is the same object as the public field main.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnComentarios;

  @NonNull
  public final LinearLayout btnCompartir;

  @NonNull
  public final FrameLayout btnCrearClipx;

  @NonNull
  public final LinearLayout btnLike;

  @NonNull
  public final TextView btnMenuSocialClipx;

  @NonNull
  public final TextView btnPrivacidadClipx;

  @NonNull
  public final LinearLayout btnReaccionar;

  @NonNull
  public final LinearLayout btnViendoClipx;

  @NonNull
  public final ImageButton btnVolver;

  @NonNull
  public final View centroRojoCrearClipx;

  @NonNull
  public final LinearLayout contenedorMenuSocialClipx;

  @NonNull
  public final LinearLayout contenedorUsuarioClipx;

  @NonNull
  public final FrameLayout contenedorVideoClipx;

  @NonNull
  public final AppCompatImageView imgFotoPerfilClipx;

  /**
   * Not looked up by id like the other fields: bind fills it by casting the root view itself.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout panelInfoClipx;

  @NonNull
  public final LinearLayout panelSocialClipx;

  @NonNull
  public final ScrollView scrollSocialClipx;

  @NonNull
  public final TextView txtAudio;

  @NonNull
  public final TextView txtComentarios;

  @NonNull
  public final TextView txtDescripcion;

  @NonNull
  public final TextView txtEstadoFeed;

  @NonNull
  public final TextView txtIconoLike;

  @NonNull
  public final TextView txtLikes;

  @NonNull
  public final TextView txtTituloClipx;

  @NonNull
  public final TextView txtUsuario;

  @NonNull
  public final TextView txtViendoAhoraClipx;

  @NonNull
  public final TextView txtVistas;

  /**
   * A media3 PlayerView; lookup and storage are all this class does with it.
   */
  @NonNull
  public final PlayerView videoClipx;

  /**
   * Private, so the only way to get an instance is through bind, which guarantees every argument
   * is non-null. Arguments are positional, so the parameter order here must match the call in bind
   * exactly, or views of the same type could land in the wrong fields without a compile error.
   */
  private ActivityClipxBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnComentarios, @NonNull LinearLayout btnCompartir,
      @NonNull FrameLayout btnCrearClipx, @NonNull LinearLayout btnLike,
      @NonNull TextView btnMenuSocialClipx, @NonNull TextView btnPrivacidadClipx,
      @NonNull LinearLayout btnReaccionar, @NonNull LinearLayout btnViendoClipx,
      @NonNull ImageButton btnVolver, @NonNull View centroRojoCrearClipx,
      @NonNull LinearLayout contenedorMenuSocialClipx,
      @NonNull LinearLayout contenedorUsuarioClipx, @NonNull FrameLayout contenedorVideoClipx,
      @NonNull AppCompatImageView imgFotoPerfilClipx, @NonNull ConstraintLayout main,
      @NonNull LinearLayout panelInfoClipx, @NonNull LinearLayout panelSocialClipx,
      @NonNull ScrollView scrollSocialClipx, @NonNull TextView txtAudio,
      @NonNull TextView txtComentarios, @NonNull TextView txtDescripcion,
      @NonNull TextView txtEstadoFeed, @NonNull TextView txtIconoLike, @NonNull TextView txtLikes,
      @NonNull TextView txtTituloClipx, @NonNull TextView txtUsuario,
      @NonNull TextView txtViendoAhoraClipx, @NonNull TextView txtVistas,
      @NonNull PlayerView videoClipx) {
    this.rootView = rootView;
    this.btnComentarios = btnComentarios;
    this.btnCompartir = btnCompartir;
    this.btnCrearClipx = btnCrearClipx;
    this.btnLike = btnLike;
    this.btnMenuSocialClipx = btnMenuSocialClipx;
    this.btnPrivacidadClipx = btnPrivacidadClipx;
    this.btnReaccionar = btnReaccionar;
    this.btnViendoClipx = btnViendoClipx;
    this.btnVolver = btnVolver;
    this.centroRojoCrearClipx = centroRojoCrearClipx;
    this.contenedorMenuSocialClipx = contenedorMenuSocialClipx;
    this.contenedorUsuarioClipx = contenedorUsuarioClipx;
    this.contenedorVideoClipx = contenedorVideoClipx;
    this.imgFotoPerfilClipx = imgFotoPerfilClipx;
    this.main = main;
    this.panelInfoClipx = panelInfoClipx;
    this.panelSocialClipx = panelSocialClipx;
    this.scrollSocialClipx = scrollSocialClipx;
    this.txtAudio = txtAudio;
    this.txtComentarios = txtComentarios;
    this.txtDescripcion = txtDescripcion;
    this.txtEstadoFeed = txtEstadoFeed;
    this.txtIconoLike = txtIconoLike;
    this.txtLikes = txtLikes;
    this.txtTituloClipx = txtTituloClipx;
    this.txtUsuario = txtUsuario;
    this.txtViendoAhoraClipx = txtViendoAhoraClipx;
    this.txtVistas = txtVistas;
    this.videoClipx = videoClipx;
  }

  /**
   * Satisfies the ViewBinding contract by returning the top of the inflated layout, the view a
   * caller would attach to a window or parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the layout_ attributes on the layout's root element are not turned
   * into LayoutParams until the caller attaches the view somewhere.
   */
  @NonNull
  public static ActivityClipxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClipxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, because when attaching it returns the parent
    // instead of the layout root, and bind needs the root. The parent, when given, still supplies
    // LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_clipx, parent, false);
    // Attaching is done by hand instead. Passing true with a null parent fails here with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView must be the root of this layout and must be a ConstraintLayout,
   * otherwise the cast for main throws ClassCastException. Each lookup's result is also checked
   * against its declared field type by an implicit cast, so an id bound to a different widget
   * class throws ClassCastException rather than returning null.
   */
  @NonNull
  public static ActivityClipxBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one is reported by its id.
    int id;
    // A labeled block: any break leaves it early and skips the return, landing on the error path
    // with id still holding the failed lookup.
    missingId: {
      // id is assigned before each lookup, not after, so that when a break happens it names the
      // view that was not found.
      id = R.id.btnComentarios;
      // Searches inside rootView for the id; a null result means the view is absent from this
      // layout variant.
      LinearLayout btnComentarios = ViewBindings.findChildViewById(rootView, id);
      if (btnComentarios == null) {
        break missingId;
      }

      id = R.id.btnCompartir;
      LinearLayout btnCompartir = ViewBindings.findChildViewById(rootView, id);
      if (btnCompartir == null) {
        break missingId;
      }

      id = R.id.btnCrearClipx;
      FrameLayout btnCrearClipx = ViewBindings.findChildViewById(rootView, id);
      if (btnCrearClipx == null) {
        break missingId;
      }

      id = R.id.btnLike;
      LinearLayout btnLike = ViewBindings.findChildViewById(rootView, id);
      if (btnLike == null) {
        break missingId;
      }

      id = R.id.btnMenuSocialClipx;
      TextView btnMenuSocialClipx = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuSocialClipx == null) {
        break missingId;
      }

      id = R.id.btnPrivacidadClipx;
      TextView btnPrivacidadClipx = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacidadClipx == null) {
        break missingId;
      }

      id = R.id.btnReaccionar;
      LinearLayout btnReaccionar = ViewBindings.findChildViewById(rootView, id);
      if (btnReaccionar == null) {
        break missingId;
      }

      id = R.id.btnViendoClipx;
      LinearLayout btnViendoClipx = ViewBindings.findChildViewById(rootView, id);
      if (btnViendoClipx == null) {
        break missingId;
      }

      id = R.id.btnVolver;
      ImageButton btnVolver = ViewBindings.findChildViewById(rootView, id);
      if (btnVolver == null) {
        break missingId;
      }

      // Declared as plain View, so any widget class with this id is accepted.
      id = R.id.centroRojoCrearClipx;
      View centroRojoCrearClipx = ViewBindings.findChildViewById(rootView, id);
      if (centroRojoCrearClipx == null) {
        break missingId;
      }

      id = R.id.contenedorMenuSocialClipx;
      LinearLayout contenedorMenuSocialClipx = ViewBindings.findChildViewById(rootView, id);
      if (contenedorMenuSocialClipx == null) {
        break missingId;
      }

      id = R.id.contenedorUsuarioClipx;
      LinearLayout contenedorUsuarioClipx = ViewBindings.findChildViewById(rootView, id);
      if (contenedorUsuarioClipx == null) {
        break missingId;
      }

      id = R.id.contenedorVideoClipx;
      FrameLayout contenedorVideoClipx = ViewBindings.findChildViewById(rootView, id);
      if (contenedorVideoClipx == null) {
        break missingId;
      }

      id = R.id.imgFotoPerfilClipx;
      AppCompatImageView imgFotoPerfilClipx = ViewBindings.findChildViewById(rootView, id);
      if (imgFotoPerfilClipx == null) {
        break missingId;
      }

      // No lookup and no null check are needed because rootView is the non-null argument itself;
      // only the cast can fail.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.panelInfoClipx;
      LinearLayout panelInfoClipx = ViewBindings.findChildViewById(rootView, id);
      if (panelInfoClipx == null) {
        break missingId;
      }

      id = R.id.panelSocialClipx;
      LinearLayout panelSocialClipx = ViewBindings.findChildViewById(rootView, id);
      if (panelSocialClipx == null) {
        break missingId;
      }

      id = R.id.scrollSocialClipx;
      ScrollView scrollSocialClipx = ViewBindings.findChildViewById(rootView, id);
      if (scrollSocialClipx == null) {
        break missingId;
      }

      id = R.id.txtAudio;
      TextView txtAudio = ViewBindings.findChildViewById(rootView, id);
      if (txtAudio == null) {
        break missingId;
      }

      id = R.id.txtComentarios;
      TextView txtComentarios = ViewBindings.findChildViewById(rootView, id);
      if (txtComentarios == null) {
        break missingId;
      }

      id = R.id.txtDescripcion;
      TextView txtDescripcion = ViewBindings.findChildViewById(rootView, id);
      if (txtDescripcion == null) {
        break missingId;
      }

      id = R.id.txtEstadoFeed;
      TextView txtEstadoFeed = ViewBindings.findChildViewById(rootView, id);
      if (txtEstadoFeed == null) {
        break missingId;
      }

      id = R.id.txtIconoLike;
      TextView txtIconoLike = ViewBindings.findChildViewById(rootView, id);
      if (txtIconoLike == null) {
        break missingId;
      }

      id = R.id.txtLikes;
      TextView txtLikes = ViewBindings.findChildViewById(rootView, id);
      if (txtLikes == null) {
        break missingId;
      }

      id = R.id.txtTituloClipx;
      TextView txtTituloClipx = ViewBindings.findChildViewById(rootView, id);
      if (txtTituloClipx == null) {
        break missingId;
      }

      id = R.id.txtUsuario;
      TextView txtUsuario = ViewBindings.findChildViewById(rootView, id);
      if (txtUsuario == null) {
        break missingId;
      }

      id = R.id.txtViendoAhoraClipx;
      TextView txtViendoAhoraClipx = ViewBindings.findChildViewById(rootView, id);
      if (txtViendoAhoraClipx == null) {
        break missingId;
      }

      id = R.id.txtVistas;
      TextView txtVistas = ViewBindings.findChildViewById(rootView, id);
      if (txtVistas == null) {
        break missingId;
      }

      // Twenty-eighth and last lookup; getting past this check means every required view was
      // found.
      id = R.id.videoClipx;
      PlayerView videoClipx = ViewBindings.findChildViewById(rootView, id);
      if (videoClipx == null) {
        break missingId;
      }

      // rootView is cast once more for the private rootView field, giving the same object that
      // main already holds.
      return new ActivityClipxBinding((ConstraintLayout) rootView, btnComentarios, btnCompartir,
          btnCrearClipx, btnLike, btnMenuSocialClipx, btnPrivacidadClipx, btnReaccionar,
          btnViendoClipx, btnVolver, centroRojoCrearClipx, contenedorMenuSocialClipx,
          contenedorUsuarioClipx, contenedorVideoClipx, imgFotoPerfilClipx, main, panelInfoClipx,
          panelSocialClipx, scrollSocialClipx, txtAudio, txtComentarios, txtDescripcion,
          txtEstadoFeed, txtIconoLike, txtLikes, txtTituloClipx, txtUsuario, txtViendoAhoraClipx,
          txtVistas, videoClipx);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name; example: if btnLike is absent, the first three lookups succeed, id becomes
    // R.id.btnLike, the break fires, and the message ends with that resource name. An id unknown
    // to the resources would make this call throw its own exception instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers are not forced to catch it; a missing view is treated as a layout
    // error, not a recoverable state.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
