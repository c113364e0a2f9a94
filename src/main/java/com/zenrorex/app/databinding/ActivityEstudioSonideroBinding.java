/*
 * Holds typed references to the views of the activity_estudio_sonidero layout, built either by
 * inflate or by bind on an existing tree. bind finds 15 descendant views by id in a fixed order,
 * stops at the first absent one and names it in a NullPointerException. raizEstudioSonidero works
 * differently: it is the root itself, so it is taken from the view passed in rather than searched
 * for. It is the same object that getRoot returns.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.R;

public final class ActivityEstudioSonideroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as TextView even though the name starts with btn. bind asks for a TextView, so any
   * TextView or subclass under this id satisfies it.
   */
  @NonNull
  public final TextView btnEliminarPistaEstudio;

  @NonNull
  public final Button btnEstudioAgregarMp3;

  @NonNull
  public final Button btnEstudioBpm;

  @NonNull
  public final Button btnEstudioCrear;

  @NonNull
  public final Button btnEstudioPlay;

  @NonNull
  public final Button btnEstudioStop;

  @NonNull
  public final TextView btnProyectosEstudio;

  @NonNull
  public final LinearLayout cabeceraDjEstudio;

  @NonNull
  public final LinearLayout contenedorPistas;

  @NonNull
  public final LinearLayout contenedorTimeline;

  @NonNull
  public final LinearLayout filaReproduccionEstudio;

  @NonNull
  public final ImageView imgPerfilDjEstudio;

  /**
   * Refers to the same LinearLayout as rootView, so both names reach the root.
   */
  @NonNull
  public final LinearLayout raizEstudioSonidero;

  @NonNull
  public final HorizontalScrollView scrollTimeline;

  @NonNull
  public final TextView txtNombreDjEstudio;

  @NonNull
  public final TextView txtTiempoEstudio;

  /**
   * Private, so instances exist only after bind has found every view. The values are stored as
   * given.
   */
  private ActivityEstudioSonideroBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnEliminarPistaEstudio, @NonNull Button btnEstudioAgregarMp3,
      @NonNull Button btnEstudioBpm, @NonNull Button btnEstudioCrear, @NonNull Button btnEstudioPlay,
      @NonNull Button btnEstudioStop, @NonNull TextView btnProyectosEstudio,
      @NonNull LinearLayout cabeceraDjEstudio, @NonNull LinearLayout contenedorPistas,
      @NonNull LinearLayout contenedorTimeline, @NonNull LinearLayout filaReproduccionEstudio,
      @NonNull ImageView imgPerfilDjEstudio, @NonNull LinearLayout raizEstudioSonidero,
      @NonNull HorizontalScrollView scrollTimeline, @NonNull TextView txtNombreDjEstudio,
      @NonNull TextView txtTiempoEstudio) {
    this.rootView = rootView;
    this.btnEliminarPistaEstudio = btnEliminarPistaEstudio;
    this.btnEstudioAgregarMp3 = btnEstudioAgregarMp3;
    this.btnEstudioBpm = btnEstudioBpm;
    this.btnEstudioCrear = btnEstudioCrear;
    this.btnEstudioPlay = btnEstudioPlay;
    this.btnEstudioStop = btnEstudioStop;
    this.btnProyectosEstudio = btnProyectosEstudio;
    this.cabeceraDjEstudio = cabeceraDjEstudio;
    this.contenedorPistas = contenedorPistas;
    this.contenedorTimeline = contenedorTimeline;
    this.filaReproduccionEstudio = filaReproduccionEstudio;
    this.imgPerfilDjEstudio = imgPerfilDjEstudio;
    this.raizEstudioSonidero = raizEstudioSonidero;
    this.scrollTimeline = scrollTimeline;
    this.txtNombreDjEstudio = txtNombreDjEstudio;
    this.txtTiempoEstudio = txtTiempoEstudio;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEstudioSonideroBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEstudioSonideroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the root itself. A non-null parent only supplies layout
    // parameters here.
    View root = inflater.inflate(R.layout.activity_estudio_sonidero, parent, false);
    // Requires a non-null parent when attachToParent is true, or addView throws a
    // NullPointerException. Because the root is added before bind runs, it stays attached even if
    // bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEstudioSonideroBinding bind(@NonNull View rootView) {
    // The id of the current lookup is kept so a missing view can be named in the error.
    int id;
    // A failed lookup breaks out of this block, leaving id set to the view that was not found. The
    // code after the block only builds the error.
    missingId: {
      id = R.id.btnEliminarPistaEstudio;
      // findChildViewById returns null when no descendant has the id. The checks run in the order
      // written, so the earliest missing view is the one reported.
      TextView btnEliminarPistaEstudio = ViewBindings.findChildViewById(rootView, id);
      if (btnEliminarPistaEstudio == null) {
        break missingId;
      }

      id = R.id.btnEstudioAgregarMp3;
      Button btnEstudioAgregarMp3 = ViewBindings.findChildViewById(rootView, id);
      if (btnEstudioAgregarMp3 == null) {
        break missingId;
      }

      id = R.id.btnEstudioBpm;
      Button btnEstudioBpm = ViewBindings.findChildViewById(rootView, id);
      if (btnEstudioBpm == null) {
        break missingId;
      }

      id = R.id.btnEstudioCrear;
      Button btnEstudioCrear = ViewBindings.findChildViewById(rootView, id);
      if (btnEstudioCrear == null) {
        break missingId;
      }

      id = R.id.btnEstudioPlay;
      Button btnEstudioPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnEstudioPlay == null) {
        break missingId;
      }

      id = R.id.btnEstudioStop;
      Button btnEstudioStop = ViewBindings.findChildViewById(rootView, id);
      if (btnEstudioStop == null) {
        break missingId;
      }

      id = R.id.btnProyectosEstudio;
      TextView btnProyectosEstudio = ViewBindings.findChildViewById(rootView, id);
      if (btnProyectosEstudio == null) {
        break missingId;
      }

      id = R.id.cabeceraDjEstudio;
      LinearLayout cabeceraDjEstudio = ViewBindings.findChildViewById(rootView, id);
      if (cabeceraDjEstudio == null) {
        break missingId;
      }

      id = R.id.contenedorPistas;
      LinearLayout contenedorPistas = ViewBindings.findChildViewById(rootView, id);
      if (contenedorPistas == null) {
        break missingId;
      }

      id = R.id.contenedorTimeline;
      LinearLayout contenedorTimeline = ViewBindings.findChildViewById(rootView, id);
      if (contenedorTimeline == null) {
        break missingId;
      }

      id = R.id.filaReproduccionEstudio;
      LinearLayout filaReproduccionEstudio = ViewBindings.findChildViewById(rootView, id);
      if (filaReproduccionEstudio == null) {
        break missingId;
      }

      id = R.id.imgPerfilDjEstudio;
      ImageView imgPerfilDjEstudio = ViewBindings.findChildViewById(rootView, id);
      if (imgPerfilDjEstudio == null) {
        break missingId;
      }

      // The root is taken directly because findChildViewById skips rootView itself. A lookup by
      // the root's own id would return null and wrongly trigger the missing-view error. This cast
      // runs before the remaining lookups, so a root that is not a LinearLayout throws a
      // ClassCastException even if later views are also missing.
      LinearLayout raizEstudioSonidero = (LinearLayout) rootView;

      id = R.id.scrollTimeline;
      HorizontalScrollView scrollTimeline = ViewBindings.findChildViewById(rootView, id);
      if (scrollTimeline == null) {
        break missingId;
      }

      id = R.id.txtNombreDjEstudio;
      TextView txtNombreDjEstudio = ViewBindings.findChildViewById(rootView, id);
      if (txtNombreDjEstudio == null) {
        break missingId;
      }

      id = R.id.txtTiempoEstudio;
      TextView txtTiempoEstudio = ViewBindings.findChildViewById(rootView, id);
      if (txtTiempoEstudio == null) {
        break missingId;
      }

      // rootView is cast again and passed alongside raizEstudioSonidero, so both fields end up
      // holding the same object.
      return new ActivityEstudioSonideroBinding((LinearLayout) rootView,
          btnEliminarPistaEstudio, btnEstudioAgregarMp3, btnEstudioBpm, btnEstudioCrear,
          btnEstudioPlay, btnEstudioStop, btnProyectosEstudio, cabeceraDjEstudio,
          contenedorPistas, contenedorTimeline, filaReproduccionEstudio, imgPerfilDjEstudio,
          raizEstudioSonidero, scrollTimeline, txtNombreDjEstudio, txtTiempoEstudio);
    }
    // Turns the last id tried into its package:type/entry name. For example, a missing
    // scrollTimeline gives a message ending in id/scrollTimeline.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
