/*
 * Holds typed references to the 25 descendant views of the activity_clipx_studio_publico layout
 * and to its LinearLayout root, so callers can reach each view without looking it up by id. An
 * instance comes only from inflate, which builds the view tree from that layout and hands it to
 * bind, or from calling bind directly on a tree inflated elsewhere. bind looks up each id among
 * the root's descendants in a fixed order. It stops at the first id that is absent and names it in
 * the error. All fields are final, so the references stay tied to the tree that was bound.
 */
package com.zenrorex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenrorex.app.ClipxTrimTimelineView;
import com.zenrorex.app.R;

public final class ActivityClipxStudioPublicoBinding implements ViewBinding {
  /**
   * The view passed to bind, cast to LinearLayout. getRoot returns it, and after inflate it is the
   * top of the tree built from the layout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button studioActualizarModelo;

  @NonNull
  public final Button studioConfirmar;

  @NonNull
  public final ScrollView studioContenedorDesplazable;

  @NonNull
  public final Button studioEditorVolver;

  @NonNull
  public final TextView studioEstado;

  @NonNull
  public final Button studioGenerar;

  @NonNull
  public final Button studioMenuHerramientas;

  @NonNull
  public final EditText studioOrden;

  @NonNull
  public final LinearLayout studioPanelEditor;

  @NonNull
  public final LinearLayout studioPanelRecorte;

  @NonNull
  public final LinearLayout studioPanelScan;

  @NonNull
  public final TextView studioPaso;

  @NonNull
  public final Button studioPlay;

  @NonNull
  public final TextView studioRango;

  @NonNull
  public final TextView studioRespuesta;

  @NonNull
  public final Button studioScanContinuar;

  @NonNull
  public final TextView studioScanDetalle;

  @NonNull
  public final TextView studioScanEstado;

  @NonNull
  public final ProgressBar studioScanProgreso;

  @NonNull
  public final Button studioScanVolver;

  @NonNull
  public final Button studioSeleccionar;

  @NonNull
  public final TextView studioSinVideo;

  /**
   * Typed as ClipxTrimTimelineView, so the view under studioTimeline in the layout must be that
   * class or a subclass. A view of another class there makes bind fail with a ClassCastException
   * instead of reaching the missing-view error.
   */
  @NonNull
  public final ClipxTrimTimelineView studioTimeline;

  @NonNull
  public final TextView studioTitulo;

  @NonNull
  public final VideoView studioVideo;

  /**
   * Private, so every instance comes from bind after each view has been found. The arguments are
   * stored as given and none is checked again here.
   */
  private ActivityClipxStudioPublicoBinding(@NonNull LinearLayout rootView,
      @NonNull Button studioActualizarModelo, @NonNull Button studioConfirmar,
      @NonNull ScrollView studioContenedorDesplazable, @NonNull Button studioEditorVolver,
      @NonNull TextView studioEstado, @NonNull Button studioGenerar,
      @NonNull Button studioMenuHerramientas, @NonNull EditText studioOrden,
      @NonNull LinearLayout studioPanelEditor, @NonNull LinearLayout studioPanelRecorte,
      @NonNull LinearLayout studioPanelScan, @NonNull TextView studioPaso,
      @NonNull Button studioPlay, @NonNull TextView studioRango, @NonNull TextView studioRespuesta,
      @NonNull Button studioScanContinuar, @NonNull TextView studioScanDetalle,
      @NonNull TextView studioScanEstado, @NonNull ProgressBar studioScanProgreso,
      @NonNull Button studioScanVolver, @NonNull Button studioSeleccionar,
      @NonNull TextView studioSinVideo, @NonNull ClipxTrimTimelineView studioTimeline,
      @NonNull TextView studioTitulo, @NonNull VideoView studioVideo) {
    this.rootView = rootView;
    this.studioActualizarModelo = studioActualizarModelo;
    this.studioConfirmar = studioConfirmar;
    this.studioContenedorDesplazable = studioContenedorDesplazable;
    this.studioEditorVolver = studioEditorVolver;
    this.studioEstado = studioEstado;
    this.studioGenerar = studioGenerar;
    this.studioMenuHerramientas = studioMenuHerramientas;
    this.studioOrden = studioOrden;
    this.studioPanelEditor = studioPanelEditor;
    this.studioPanelRecorte = studioPanelRecorte;
    this.studioPanelScan = studioPanelScan;
    this.studioPaso = studioPaso;
    this.studioPlay = studioPlay;
    this.studioRango = studioRango;
    this.studioRespuesta = studioRespuesta;
    this.studioScanContinuar = studioScanContinuar;
    this.studioScanDetalle = studioScanDetalle;
    this.studioScanEstado = studioScanEstado;
    this.studioScanProgreso = studioScanProgreso;
    this.studioScanVolver = studioScanVolver;
    this.studioSeleccionar = studioSeleccionar;
    this.studioSinVideo = studioSinVideo;
    this.studioTimeline = studioTimeline;
    this.studioTitulo = studioTitulo;
    this.studioVideo = studioVideo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same object that bind received. The caller must still place it on screen unless
    // inflate already attached it to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityClipxStudioPublicoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from a container and is not
    // attached, so the caller decides where it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClipxStudioPublicoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. A non-null parent is still used to build the
    // root's layout parameters, and attaching happens separately below.
    View root = inflater.inflate(R.layout.activity_clipx_studio_publico, parent, false);
    // Attaching needs a non-null parent: inflate(inflater, null, true) fails with a
    // NullPointerException at addView. The root is added before bind runs, so if a child is
    // missing and bind throws, the root stays attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityClipxStudioPublicoBinding bind(@NonNull View rootView) {
    // The id of the current lookup is kept so a missing view can be named in the error.
    int id;
    // Each failed lookup below breaks out of this labelled block and skips the return. Code after
    // the block therefore runs only when a view is missing, and id still holds that view's id.
    missingId: {
      id = R.id.studioActualizarModelo;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when nothing matches. The ids are checked in this fixed order, so only the first
      // absent one is reported. For example, if studioOrden and studioPlay were both missing, the
      // error would name studioOrden.
      Button studioActualizarModelo = ViewBindings.findChildViewById(rootView, id);
      if (studioActualizarModelo == null) {
        break missingId;
      }

      id = R.id.studioConfirmar;
      Button studioConfirmar = ViewBindings.findChildViewById(rootView, id);
      if (studioConfirmar == null) {
        break missingId;
      }

      id = R.id.studioContenedorDesplazable;
      ScrollView studioContenedorDesplazable = ViewBindings.findChildViewById(rootView, id);
      if (studioContenedorDesplazable == null) {
        break missingId;
      }

      id = R.id.studioEditorVolver;
      Button studioEditorVolver = ViewBindings.findChildViewById(rootView, id);
      if (studioEditorVolver == null) {
        break missingId;
      }

      id = R.id.studioEstado;
      TextView studioEstado = ViewBindings.findChildViewById(rootView, id);
      if (studioEstado == null) {
        break missingId;
      }

      id = R.id.studioGenerar;
      Button studioGenerar = ViewBindings.findChildViewById(rootView, id);
      if (studioGenerar == null) {
        break missingId;
      }

      id = R.id.studioMenuHerramientas;
      Button studioMenuHerramientas = ViewBindings.findChildViewById(rootView, id);
      if (studioMenuHerramientas == null) {
        break missingId;
      }

      id = R.id.studioOrden;
      EditText studioOrden = ViewBindings.findChildViewById(rootView, id);
      if (studioOrden == null) {
        break missingId;
      }

      id = R.id.studioPanelEditor;
      LinearLayout studioPanelEditor = ViewBindings.findChildViewById(rootView, id);
      if (studioPanelEditor == null) {
        break missingId;
      }

      id = R.id.studioPanelRecorte;
      LinearLayout studioPanelRecorte = ViewBindings.findChildViewById(rootView, id);
      if (studioPanelRecorte == null) {
        break missingId;
      }

      id = R.id.studioPanelScan;
      LinearLayout studioPanelScan = ViewBindings.findChildViewById(rootView, id);
      if (studioPanelScan == null) {
        break missingId;
      }

      id = R.id.studioPaso;
      TextView studioPaso = ViewBindings.findChildViewById(rootView, id);
      if (studioPaso == null) {
        break missingId;
      }

      id = R.id.studioPlay;
      Button studioPlay = ViewBindings.findChildViewById(rootView, id);
      if (studioPlay == null) {
        break missingId;
      }

      id = R.id.studioRango;
      TextView studioRango = ViewBindings.findChildViewById(rootView, id);
      if (studioRango == null) {
        break missingId;
      }

      id = R.id.studioRespuesta;
      TextView studioRespuesta = ViewBindings.findChildViewById(rootView, id);
      if (studioRespuesta == null) {
        break missingId;
      }

      id = R.id.studioScanContinuar;
      Button studioScanContinuar = ViewBindings.findChildViewById(rootView, id);
      if (studioScanContinuar == null) {
        break missingId;
      }

      id = R.id.studioScanDetalle;
      TextView studioScanDetalle = ViewBindings.findChildViewById(rootView, id);
      if (studioScanDetalle == null) {
        break missingId;
      }

      id = R.id.studioScanEstado;
      TextView studioScanEstado = ViewBindings.findChildViewById(rootView, id);
      if (studioScanEstado == null) {
        break missingId;
      }

      id = R.id.studioScanProgreso;
      ProgressBar studioScanProgreso = ViewBindings.findChildViewById(rootView, id);
      if (studioScanProgreso == null) {
        break missingId;
      }

      id = R.id.studioScanVolver;
      Button studioScanVolver = ViewBindings.findChildViewById(rootView, id);
      if (studioScanVolver == null) {
        break missingId;
      }

      id = R.id.studioSeleccionar;
      Button studioSeleccionar = ViewBindings.findChildViewById(rootView, id);
      if (studioSeleccionar == null) {
        break missingId;
      }

      id = R.id.studioSinVideo;
      TextView studioSinVideo = ViewBindings.findChildViewById(rootView, id);
      if (studioSinVideo == null) {
        break missingId;
      }

      id = R.id.studioTimeline;
      ClipxTrimTimelineView studioTimeline = ViewBindings.findChildViewById(rootView, id);
      if (studioTimeline == null) {
        break missingId;
      }

      id = R.id.studioTitulo;
      TextView studioTitulo = ViewBindings.findChildViewById(rootView, id);
      if (studioTitulo == null) {
        break missingId;
      }

      id = R.id.studioVideo;
      VideoView studioVideo = ViewBindings.findChildViewById(rootView, id);
      if (studioVideo == null) {
        break missingId;
      }

      // The root is cast only after all 25 children are found. A root that is not a LinearLayout
      // therefore fails here with a ClassCastException rather than with the missing-view error.
      return new ActivityClipxStudioPublicoBinding((LinearLayout) rootView,
          studioActualizarModelo, studioConfirmar, studioContenedorDesplazable,
          studioEditorVolver, studioEstado, studioGenerar, studioMenuHerramientas, studioOrden,
          studioPanelEditor, studioPanelRecorte, studioPanelScan, studioPaso, studioPlay,
          studioRango, studioRespuesta, studioScanContinuar, studioScanDetalle, studioScanEstado,
          studioScanProgreso, studioScanVolver, studioSeleccionar, studioSinVideo, studioTimeline,
          studioTitulo, studioVideo);
    }
    // getResourceName returns the full package:type/entry form, so a missing studioOrden is
    // reported by a name ending in id/studioOrden.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is an unchecked NullPointerException, so it ends the caller's flow unless the
    // caller catches it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
