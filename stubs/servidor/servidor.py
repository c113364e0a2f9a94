#!/usr/bin/env python3
"""ZenroRex replacement backend: a stand-in for the app's PHP backend, for running and testing
the app on this machine (JVM + Robolectric), where the real hosts cannot be reached.

It serves every host the app names (login, servidor, recuperacion, zenrorex-server, perfiles,
zenrorex, api, clipx .example) over HTTPS on 127.0.0.1 only and routes by path:

  /zenrorex/api/<endpoint>.php         JSON / urlencoded / multipart API, as the app's callers send it
  /zenrorex/uploads/<carpeta>/<file>   stored profile photos, banner and event images
  /zenrorex/perfil/index.php?id=N      tiny public page behind the profile deep link

Data lives in SQLite (<dir>/zenrorex.db) and files under <dir>; passwords are PBKDF2-hashed,
sessions are 64-hex tokens (stored hashed), reset codes are "mailed" to the log.
Python 3 standard library only.  Start it through iniciar.sh (certificate, trust store, hosts file).

    python3 servidor.py --dir /tmp/zenrorex-servidor [--puerto 443]
"""
import argparse, base64, datetime as dt, email.message, hashlib, hmac, html, json, logging, os, re
import secrets, shutil, sqlite3, ssl, sys, threading, time, traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST_ARCHIVOS = "servidor.example"     # absolute URLs of banners, events and clips
HOST_FOTOS = "zenrorex.example"        # profile photos (ZenroRexFirebaseService only trusts this one)
SESION_DIAS = 30
CODIGO_MINUTOS = 15
CODIGO_INTENTOS = 5
MAX_JSON = 32 << 20
MAX_IMAGEN = 10 << 20
MAX_VIDEO = 200 << 20
MAX_MINIATURA = 3 << 20
TIPOS_USUARIO = ("conectar", "promocionante")
RE_CORREO = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
RE_HEX64 = re.compile(r"^[0-9a-fA-F]{64}$")

log = logging.getLogger("zenrorex")
DIR = ""        # runtime dir, set in main()

ESQUEMA = """
CREATE TABLE IF NOT EXISTS usuarios (
  id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL, correo TEXT NOT NULL UNIQUE COLLATE NOCASE,
  clave TEXT NOT NULL, proveedor TEXT NOT NULL DEFAULT 'email', nombre_dj TEXT NOT NULL DEFAULT '',
  musica_mezcla TEXT NOT NULL DEFAULT '', foto_perfil TEXT NOT NULL DEFAULT '', tipo_usuario TEXT NOT NULL DEFAULT '',
  tipo_promocionante TEXT, pais TEXT NOT NULL DEFAULT '', estado TEXT NOT NULL DEFAULT '',
  ciudad TEXT NOT NULL DEFAULT '', mostrar_ubicacion INTEGER NOT NULL DEFAULT 0, creado INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS sesiones (
  token_hash TEXT PRIMARY KEY, usuario_id INTEGER NOT NULL REFERENCES usuarios(id), expira INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS codigos_recuperacion (
  usuario_id INTEGER PRIMARY KEY REFERENCES usuarios(id), codigo_hash TEXT NOT NULL,
  expira INTEGER NOT NULL, intentos INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS tokens_fcm (
  token_fcm TEXT PRIMARY KEY, usuario_id INTEGER NOT NULL REFERENCES usuarios(id), actualizado INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS banners (
  id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_id INTEGER NOT NULL UNIQUE REFERENCES usuarios(id),
  diseno INTEGER NOT NULL, titulo TEXT NOT NULL, frase TEXT NOT NULL, detalle TEXT NOT NULL,
  imagen TEXT NOT NULL DEFAULT '', actualizado INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS eventos (
  id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_id INTEGER NOT NULL UNIQUE REFERENCES usuarios(id),
  nombre_evento TEXT NOT NULL, fecha_evento TEXT NOT NULL, hora_evento TEXT NOT NULL, pais TEXT NOT NULL,
  estado TEXT NOT NULL, ciudad TEXT NOT NULL, lugar TEXT NOT NULL, descripcion TEXT NOT NULL,
  imagen TEXT NOT NULL DEFAULT '', actualizado INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS clipx (
  id INTEGER PRIMARY KEY AUTOINCREMENT, usuario_id INTEGER NOT NULL REFERENCES usuarios(id),
  titulo TEXT NOT NULL, descripcion TEXT NOT NULL, xtags TEXT NOT NULL, duracion_segundos INTEGER NOT NULL,
  tipo_publicacion TEXT NOT NULL, token_publicacion TEXT NOT NULL, sha256 TEXT NOT NULL,
  video TEXT NOT NULL, miniatura TEXT NOT NULL DEFAULT '', privacidad TEXT NOT NULL DEFAULT 'publico',
  creado INTEGER NOT NULL, UNIQUE (usuario_id, sha256));
"""


class Fallo(Exception):
    """An expected error: answered as JSON {flag: false, message} with this HTTP status."""
    def __init__(self, estado, mensaje):
        super().__init__(mensaje)
        self.estado, self.mensaje = estado, mensaje


# ---------------------------------------------------------------- helpers

def bd():
    con = sqlite3.connect(os.path.join(DIR, "zenrorex.db"), timeout=15)
    con.row_factory = sqlite3.Row
    con.execute("PRAGMA foreign_keys = ON")
    return con


def ahora():
    return int(time.time())


def hash_clave(clave, sal=None, iteraciones=200_000):
    sal = sal or secrets.token_hex(16)
    h = hashlib.pbkdf2_hmac("sha256", clave.encode(), bytes.fromhex(sal), iteraciones).hex()
    return f"pbkdf2_sha256${iteraciones}${sal}${h}"


def clave_correcta(clave, guardada):
    _, it, sal, _h = guardada.split("$")
    return hmac.compare_digest(hash_clave(clave, sal, int(it)), guardada)


def sha(texto):
    return hashlib.sha256(texto.encode()).hexdigest()


def texto(d, clave, maximo=255, requerido=None):
    """Trimmed string field; requerido = error message when blank."""
    v = d.get(clave)
    v = "" if v is None else str(v).strip()
    if requerido and not v:
        raise Fallo(400, requerido)
    if len(v) > maximo:
        raise Fallo(400, f"El campo {clave} es demasiado largo (máximo {maximo}).")
    return v


def entero(d, clave, defecto=0):
    v = d.get(clave)
    if isinstance(v, bool):
        return int(v)
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        return defecto


def usuario_existente(con, d):
    uid = entero(d, "usuario_id")
    if uid <= 0:
        raise Fallo(400, "Falta un usuario_id válido.")
    fila = con.execute("SELECT * FROM usuarios WHERE id = ?", (uid,)).fetchone()
    if fila is None:
        raise Fallo(404, "Usuario no encontrado.")
    return fila


def url_archivo(ruta_relativa, host=HOST_ARCHIVOS):
    return f"https://{host}/zenrorex/{ruta_relativa}" if ruta_relativa else ""


def tipo_imagen(cabeza):
    if cabeza[:3] == b"\xff\xd8\xff": return "jpg", "image/jpeg"
    if cabeza[:8] == b"\x89PNG\r\n\x1a\n": return "png", "image/png"
    if cabeza[:4] == b"RIFF" and cabeza[8:12] == b"WEBP": return "webp", "image/webp"
    if cabeza[:4] == b"GIF8": return "gif", "image/gif"
    return "jpg", "image/jpeg"   # unknown bytes (e.g. Robolectric's legacy Bitmap.compress) kept as .jpg


def tipo_por_nombre(nombre):
    return {"jpg": "image/jpeg", "png": "image/png", "webp": "image/webp", "gif": "image/gif",
            "mp4": "video/mp4"}.get(nombre.rsplit(".", 1)[-1].lower(), "application/octet-stream")


def guardar_bytes(carpeta, prefijo, datos):
    """Stores an image under uploads/<carpeta>/ and returns its path relative to /zenrorex/."""
    ext, _ = tipo_imagen(datos[:16])
    nombre = f"{prefijo}_{secrets.token_hex(8)}.{ext}"
    destino = os.path.join(DIR, "uploads", carpeta, nombre)
    with open(destino, "wb") as f:
        f.write(datos)
    return f"uploads/{carpeta}/{nombre}"


def borrar_archivo(ruta_relativa):
    if ruta_relativa:
        try:
            os.remove(os.path.join(DIR, ruta_relativa))
        except OSError:
            pass


def imagen_base64(valor):
    """Decodes a Base64 image ("" -> None = keep the stored one)."""
    valor = (valor or "").strip()
    if not valor:
        return None
    if valor.startswith("data:") and "," in valor:
        valor = valor.split(",", 1)[1]
    try:
        datos = base64.b64decode(re.sub(r"\s+", "", valor), validate=True)
    except ValueError:          # binascii.Error is a ValueError
        raise Fallo(400, "La imagen no es Base64 válido.")
    if not datos:
        raise Fallo(400, "La imagen está vacía.")
    if len(datos) > MAX_IMAGEN:
        raise Fallo(413, "La imagen es demasiado grande (máximo 10 MB).")
    return datos


def sesion(p, requerida):
    """User id behind 'Authorization: Bearer <64 hex>'; None when optional and absent/invalid."""
    cab = p.cabeceras.get("Authorization", "").strip()
    token = cab[7:].strip() if cab.lower().startswith("bearer ") else ""
    if not token:
        if requerida:
            raise Fallo(401, "Falta el token de sesión.")
        return None
    fila = p.con.execute("SELECT usuario_id FROM sesiones WHERE token_hash = ? AND expira > ?",
                         (sha(token), ahora())).fetchone() if RE_HEX64.match(token) else None
    if fila is None and requerida:
        raise Fallo(401, "Sesión inválida o vencida. Inicia sesión de nuevo.")
    return fila["usuario_id"] if fila else None


def usuario_json(u, privado=True):
    datos = {"id": u["id"], "nombre_dj": u["nombre_dj"], "foto_perfil": u["foto_perfil"],
             "musica_mezcla": u["musica_mezcla"], "tipo_usuario": u["tipo_usuario"],
             "tipo_promocionante": u["tipo_promocionante"] or "",
             "mostrar_ubicacion": u["mostrar_ubicacion"], "pais": u["pais"], "estado": u["estado"],
             "ciudad": u["ciudad"]}
    if privado:
        datos.update(nombre=u["nombre"], correo=u["correo"], proveedor=u["proveedor"])
    elif not u["mostrar_ubicacion"]:
        datos.update(pais="", estado="", ciudad="")    # location hidden by its owner
    return datos


# ---------------------------------------------------------------- accounts

def login(p):
    d = p.datos
    correo = texto(d, "correo", 190, "Escribe tu correo.")
    clave = str(d.get("password") or "")
    if not clave:
        raise Fallo(400, "Escribe tu contraseña.")
    u = p.con.execute("SELECT * FROM usuarios WHERE correo = ?", (correo,)).fetchone()
    if u is None:
        hash_clave(clave)   # same work as a real check
        raise Fallo(401, "Correo o contraseña incorrectos.")
    if not clave_correcta(clave, u["clave"]):
        raise Fallo(401, "Correo o contraseña incorrectos.")
    token = secrets.token_hex(32)
    expira = ahora() + SESION_DIAS * 86400
    p.con.execute("DELETE FROM sesiones WHERE expira <= ?", (ahora(),))
    p.con.execute("INSERT INTO sesiones (token_hash, usuario_id, expira) VALUES (?, ?, ?)",
                  (sha(token), u["id"], expira))
    return {"success": True, "message": "Inicio de sesión correcto.", "token": token,
            "token_expira_en": dt.datetime.fromtimestamp(expira).strftime("%Y-%m-%d %H:%M:%S"),
            "usuario": usuario_json(u)}


def registro(p):
    d = p.datos
    nombre = texto(d, "nombre", 120, "Escribe tu nombre.")
    correo = texto(d, "correo", 190, "Escribe tu correo.")
    clave = str(d.get("password") or "")
    if not RE_CORREO.match(correo):
        raise Fallo(400, "El correo no es válido.")
    if len(clave) < 6:
        raise Fallo(400, "La contraseña debe tener al menos 6 caracteres.")
    if p.con.execute("SELECT 1 FROM usuarios WHERE correo = ?", (correo,)).fetchone():
        raise Fallo(409, "Ese correo ya está registrado.")
    cur = p.con.execute("INSERT INTO usuarios (nombre, correo, clave, creado) VALUES (?, ?, ?, ?)",
                        (nombre, correo, hash_clave(clave), ahora()))
    return {"success": True, "message": "Cuenta creada correctamente.",
            "usuario": {"id": cur.lastrowid, "nombre": nombre, "correo": correo}}


def solicitar_recuperacion(p):
    correo = texto(p.datos, "correo", 190, "Escribe tu correo.")
    if not RE_CORREO.match(correo):
        raise Fallo(400, "El correo no es válido.")
    u = p.con.execute("SELECT id, correo FROM usuarios WHERE correo = ?", (correo,)).fetchone()
    if u is None:
        raise Fallo(404, "No hay ninguna cuenta con ese correo.")
    codigo = f"{secrets.randbelow(10**6):06d}"
    p.con.execute("INSERT OR REPLACE INTO codigos_recuperacion (usuario_id, codigo_hash, expira, intentos) "
                  "VALUES (?, ?, ?, 0)", (u["id"], sha(f"{u['id']}:{codigo}"), ahora() + CODIGO_MINUTOS * 60))
    log.info("CORREO a %s: tu código es %s (vence en %d minutos)", u["correo"], codigo, CODIGO_MINUTOS)
    return {"success": True, "message": "Te enviamos un código de 6 dígitos a tu correo."}


def restablecer_password(p):
    d = p.datos
    correo = texto(d, "correo", 190, "Falta el correo.")
    codigo = texto(d, "codigo", 16, "Escribe el código.")
    clave = str(d.get("password") or "")
    if not re.fullmatch(r"\d{6}", codigo):
        raise Fallo(400, "El código debe tener 6 dígitos.")
    if len(clave) < 6:
        raise Fallo(400, "La contraseña debe tener al menos 6 caracteres.")
    fila = p.con.execute("SELECT c.* FROM codigos_recuperacion c JOIN usuarios u ON u.id = c.usuario_id "
                         "WHERE u.correo = ?", (correo,)).fetchone()
    if fila is None or fila["expira"] <= ahora() or fila["intentos"] >= CODIGO_INTENTOS:
        raise Fallo(400, "El código no es válido o ya venció. Solicita uno nuevo.")
    uid = fila["usuario_id"]
    if not hmac.compare_digest(sha(f"{uid}:{codigo}"), fila["codigo_hash"]):
        p.con.execute("UPDATE codigos_recuperacion SET intentos = intentos + 1 WHERE usuario_id = ?", (uid,))
        p.con.commit()
        raise Fallo(400, "El código es incorrecto.")
    p.con.execute("UPDATE usuarios SET clave = ? WHERE id = ?", (hash_clave(clave), uid))
    p.con.execute("DELETE FROM codigos_recuperacion WHERE usuario_id = ?", (uid,))
    p.con.execute("DELETE FROM sesiones WHERE usuario_id = ?", (uid,))   # log out everywhere
    return {"success": True, "message": "Tu contraseña se actualizó. Ya puedes iniciar sesión."}


# ---------------------------------------------------------------- profile

def ubicacion(d):
    pais = texto(d, "pais", 100, "Escribe tu país.")
    estado = texto(d, "estado", 100)
    ciudad = texto(d, "ciudad", 100, "Escribe tu ciudad.")
    return pais, estado, ciudad, 1 if entero(d, "mostrar_ubicacion") == 1 else 0


def tipo_usuario(d):
    tipo = texto(d, "tipo_usuario", 40, "Falta el tipo de usuario.")
    if tipo not in TIPOS_USUARIO:
        raise Fallo(400, "Tipo de usuario no válido.")
    return tipo


def actualizar_preferencias_usuario(p):
    u = usuario_existente(p.con, p.datos)
    tipo = tipo_usuario(p.datos)
    p.con.execute("UPDATE usuarios SET tipo_usuario = ?, pais = ?, estado = ?, ciudad = ?, mostrar_ubicacion = ? "
                  "WHERE id = ?", (tipo, *ubicacion(p.datos), u["id"]))
    return {"success": True, "message": "Preferencias guardadas."}


def actualizar_perfil(p):
    d = p.datos
    u = usuario_existente(p.con, d)
    nombre_dj = texto(d, "nombre_dj", 80, "Escribe tu nombre público.")
    musica = texto(d, "musica_mezcla", 300)
    tipo = tipo_usuario(d)
    promo = texto(d, "tipo_promocionante", 80) if tipo == "promocionante" else ""
    p.con.execute("UPDATE usuarios SET nombre_dj = ?, musica_mezcla = ?, tipo_usuario = ?, tipo_promocionante = ?, "
                  "pais = ?, estado = ?, ciudad = ?, mostrar_ubicacion = ? WHERE id = ?",
                  (nombre_dj, musica, tipo, promo or None, *ubicacion(d), u["id"]))
    u = p.con.execute("SELECT * FROM usuarios WHERE id = ?", (u["id"],)).fetchone()
    return {"success": True, "message": "Perfil guardado.", "usuario": usuario_json(u)}


def subir_foto_perfil(p):
    u = usuario_existente(p.con, p.datos)
    foto = p.archivos.get("foto")
    if foto is None or foto["tam"] == 0:
        raise Fallo(400, "No llegó ninguna foto.")
    if foto["tam"] > MAX_IMAGEN:
        raise Fallo(413, "La foto es demasiado grande (máximo 10 MB).")
    with open(foto["ruta"], "rb") as f:
        ruta = guardar_bytes("perfiles", f"u{u['id']}", f.read())
    url = url_archivo(ruta, HOST_FOTOS)
    anterior = u["foto_perfil"]
    p.con.execute("UPDATE usuarios SET foto_perfil = ? WHERE id = ?", (url, u["id"]))
    if anterior.startswith(f"https://{HOST_FOTOS}/zenrorex/uploads/perfiles/"):
        borrar_archivo(anterior.split("/zenrorex/", 1)[1])
    return {"success": True, "message": "Foto de perfil guardada.", "foto_perfil": url}


def obtener_perfil(p):
    u = usuario_existente(p.con, p.datos)
    return {"success": True, "message": "Perfil encontrado.", "usuario": usuario_json(u, privado=False)}


def registrar_token_fcm(p):
    uid = sesion(p, requerida=True)
    token_fcm = texto(p.datos, "token_fcm", 4096, "Falta el token FCM.")
    p.con.execute("INSERT INTO tokens_fcm (token_fcm, usuario_id, actualizado) VALUES (?, ?, ?) "
                  "ON CONFLICT(token_fcm) DO UPDATE SET usuario_id = excluded.usuario_id, "
                  "actualizado = excluded.actualizado", (token_fcm, uid, ahora()))
    return {"success": True, "message": "Dispositivo registrado."}


# ---------------------------------------------------------------- events, banners, promotions

def banner_json(b):
    return {"id": b["id"], "usuario_id": b["usuario_id"], "diseno": b["diseno"], "titulo": b["titulo"],
            "frase": b["frase"], "detalle": b["detalle"], "imagen": url_archivo(b["imagen"])}


def guardar_banner(p):
    d = p.datos
    u = usuario_existente(p.con, d)
    diseno = entero(d, "diseno", 1)
    if diseno not in (1, 2, 3):
        raise Fallo(400, "Diseño de banner no válido.")
    titulo = texto(d, "titulo", 80, "Escribe el título del banner.")
    frase, detalle = texto(d, "frase", 160), texto(d, "detalle", 300)
    datos = imagen_base64(d.get("imagen_banner_base64"))
    previo = p.con.execute("SELECT imagen FROM banners WHERE usuario_id = ?", (u["id"],)).fetchone()
    imagen = previo["imagen"] if previo else ""
    if datos is not None:
        imagen = guardar_bytes("banners", f"b{u['id']}", datos)
    p.con.execute("INSERT INTO banners (usuario_id, diseno, titulo, frase, detalle, imagen, actualizado) "
                  "VALUES (?, ?, ?, ?, ?, ?, ?) ON CONFLICT(usuario_id) DO UPDATE SET diseno = excluded.diseno, "
                  "titulo = excluded.titulo, frase = excluded.frase, detalle = excluded.detalle, "
                  "imagen = excluded.imagen, actualizado = excluded.actualizado",
                  (u["id"], diseno, titulo, frase, detalle, imagen, ahora()))
    if previo and datos is not None:
        borrar_archivo(previo["imagen"])
    b = p.con.execute("SELECT * FROM banners WHERE usuario_id = ?", (u["id"],)).fetchone()
    return {"success": True, "message": "Banner guardado correctamente.", "banner": banner_json(b)}


def obtener_mi_banner(p):
    u = usuario_existente(p.con, p.datos)
    b = p.con.execute("SELECT * FROM banners WHERE usuario_id = ?", (u["id"],)).fetchone()
    if b is None:
        return {"success": True, "tiene_banner": False, "message": "Todavía no tienes banner."}
    return {"success": True, "tiene_banner": True, "banner": banner_json(b)}


def obtener_promociones(p):
    # Every saved banner (with its owner's name and photo), newest first; ?usuario_id=N filters.
    uid = entero(p.datos, "usuario_id")
    filas = p.con.execute(
        "SELECT b.*, u.nombre_dj, u.foto_perfil FROM banners b JOIN usuarios u ON u.id = b.usuario_id "
        "WHERE b.titulo <> '' AND (? = 0 OR b.usuario_id = ?) ORDER BY b.actualizado DESC, b.id DESC LIMIT 50",
        (uid, uid)).fetchall()
    return {"ok": True, "promociones": [dict(banner_json(b), nombre_dj=b["nombre_dj"],
                                             foto_perfil=b["foto_perfil"]) for b in filas]}


def evento_activo(fecha):
    return fecha >= dt.date.today().isoformat()


def evento_json(e):
    return {"id": e["id"], "usuario_id": e["usuario_id"], "nombre_evento": e["nombre_evento"],
            "fecha_evento": e["fecha_evento"], "hora_evento": e["hora_evento"], "pais": e["pais"],
            "estado": e["estado"], "ciudad": e["ciudad"], "lugar": e["lugar"], "descripcion": e["descripcion"],
            "imagen": url_archivo(e["imagen"]), "activo": evento_activo(e["fecha_evento"])}


def mis_eventos(p):
    u = usuario_existente(p.con, p.datos)
    e = p.con.execute("SELECT * FROM eventos WHERE usuario_id = ?", (u["id"],)).fetchone()
    if e is None:
        return {"success": True, "existe_evento": False, "activo": False, "eventos": []}
    return {"success": True, "existe_evento": True, "activo": evento_activo(e["fecha_evento"]),
            "eventos": [evento_json(e)]}


def crear_evento(p):
    d = p.datos
    u = usuario_existente(p.con, d)
    nombre = texto(d, "nombre_evento", 120, "Escribe el nombre del evento.")
    fecha = texto(d, "fecha_evento", 10, "Selecciona la fecha del evento.")
    hora = texto(d, "hora_evento", 8, "Selecciona la hora del evento.")
    try:
        fecha = dt.date.fromisoformat(fecha).isoformat()
    except ValueError:
        raise Fallo(400, "La fecha debe tener el formato AAAA-MM-DD.")
    m = re.fullmatch(r"(\d{1,2}):(\d{2})(?::(\d{2}))?", hora)
    if not m or int(m[1]) > 23 or int(m[2]) > 59 or int(m[3] or 0) > 59:
        raise Fallo(400, "La hora debe tener el formato HH:MM:SS.")
    hora = f"{int(m[1]):02d}:{m[2]}:{m[3] or '00'}"
    if not evento_activo(fecha):
        raise Fallo(400, "La fecha del evento no puede ser anterior a hoy.")
    pais, estado, ciudad = (texto(d, "pais", 100, "Escribe el país."), texto(d, "estado", 100),
                            texto(d, "ciudad", 100, "Escribe la ciudad."))
    lugar, descripcion = texto(d, "lugar", 200), texto(d, "descripcion", 1000)
    datos = imagen_base64(d.get("imagen_evento_base64"))
    previo = p.con.execute("SELECT imagen FROM eventos WHERE usuario_id = ?", (u["id"],)).fetchone()
    imagen = previo["imagen"] if previo else ""
    if datos is not None:
        imagen = guardar_bytes("eventos", f"e{u['id']}", datos)
    p.con.execute("INSERT INTO eventos (usuario_id, nombre_evento, fecha_evento, hora_evento, pais, estado, ciudad, "
                  "lugar, descripcion, imagen, actualizado) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
                  "ON CONFLICT(usuario_id) DO UPDATE SET nombre_evento = excluded.nombre_evento, "
                  "fecha_evento = excluded.fecha_evento, hora_evento = excluded.hora_evento, pais = excluded.pais, "
                  "estado = excluded.estado, ciudad = excluded.ciudad, lugar = excluded.lugar, "
                  "descripcion = excluded.descripcion, imagen = excluded.imagen, actualizado = excluded.actualizado",
                  (u["id"], nombre, fecha, hora, pais, estado, ciudad, lugar, descripcion, imagen, ahora()))
    if previo and datos is not None:
        borrar_archivo(previo["imagen"])
    e = p.con.execute("SELECT * FROM eventos WHERE usuario_id = ?", (u["id"],)).fetchone()
    return {"success": True, "creado": previo is None, "evento": evento_json(e),
            "message": "Evento guardado correctamente." if previo is None else "Evento actualizado correctamente."}


# ---------------------------------------------------------------- ClipX

def clip_json(c):
    base = f"https://{HOST_ARCHIVOS}/zenrorex/api/clipx/servir_video_clipx.php?id={c['id']}"
    return {"id": c["id"], "usuario_id": c["usuario_id"], "titulo": c["titulo"], "descripcion": c["descripcion"],
            "xtags": c["xtags"], "duracion_segundos": c["duracion_segundos"], "privacidad": c["privacidad"],
            "video": base + "&tipo=video", "miniatura": base + "&tipo=miniatura" if c["miniatura"] else "",
            "creado_en": dt.datetime.fromtimestamp(c["creado"]).strftime("%Y-%m-%d %H:%M:%S")}


def obtener_videos_perfil(p):
    d = p.datos
    u = usuario_existente(p.con, d)
    visor = sesion(p, requerida=False)          # the owner also sees non-public clips
    limite = min(max(entero(d, "limite", 24), 1), 50)
    antes = entero(d, "antes_id")
    filas = p.con.execute("SELECT * FROM clipx WHERE usuario_id = ? AND (privacidad = 'publico' OR ? = usuario_id) "
                          "AND (? <= 0 OR id < ?) ORDER BY id DESC LIMIT ?",
                          (u["id"], visor or 0, antes, antes, limite + 1)).fetchall()
    hay_mas = len(filas) > limite
    filas = filas[:limite]
    return {"success": True, "message": "Videos del perfil.", "videos": [clip_json(c) for c in filas],
            "siguiente_antes_id": filas[-1]["id"] if hay_mas else None}


def servir_video_clipx(p):
    cid, tipo = entero(p.datos, "id"), texto(p.datos, "tipo", 20) or "video"
    if tipo not in ("video", "miniatura"):
        raise Fallo(400, "tipo debe ser video o miniatura.")
    c = p.con.execute("SELECT * FROM clipx WHERE id = ?", (cid,)).fetchone()
    if c is None or not c[tipo]:
        raise Fallo(404, "Video no encontrado." if c is None else "Este video no tiene miniatura.")
    if c["privacidad"] != "publico" and sesion(p, requerida=True) != c["usuario_id"]:
        raise Fallo(403, "Este video es privado.")
    p.manejador.enviar_archivo(os.path.join(DIR, c[tipo]),
                               "video/mp4" if tipo == "video" else tipo_por_nombre(c[tipo]))


def crear_clipx(p):
    d = p.datos
    if d.get("accion") == "consultar":
        u = usuario_existente(p.con, d)
        huella = texto(d, "sha256", 64, "Falta el sha256.").lower()
        c = p.con.execute("SELECT id FROM clipx WHERE usuario_id = ? AND sha256 = ?", (u["id"], huella)).fetchone()
        return {"success": True, "publicado": c is not None, "clipx_id": c["id"] if c else 0,
                "message": "Ya publicado." if c else "No publicado todavía."}
    if d.get("accion"):
        raise Fallo(400, "Acción no válida.")
    if not p.es_multipart:
        raise Fallo(400, "La publicación debe enviarse como multipart/form-data.")
    u = usuario_existente(p.con, d)
    titulo = texto(d, "titulo", 150, "Escribe un título.")
    descripcion = texto(d, "descripcion", 2000, "Escribe una descripción.")
    xtags, duracion = texto(d, "xtags", 500), entero(d, "duracion_segundos")
    token = texto(d, "token_publicacion", 100)
    tipo_pub = texto(d, "tipo_publicacion", 40) or "zenrorex_studio"
    huella = texto(d, "sha256", 64, "Falta el sha256.").lower()
    if not RE_HEX64.match(huella):
        raise Fallo(400, "sha256 no válido.")
    if not 1 <= duracion <= 900:
        raise Fallo(400, "La duración debe estar entre 1 y 900 segundos.")
    video, mini = p.archivos.get("video"), p.archivos.get("miniatura")
    if video is None or video["tam"] == 0:
        raise Fallo(400, "No llegó el video.")
    if video["tam"] > MAX_VIDEO:
        raise Fallo(413, "El video supera 200 MB.")
    if mini is not None and mini["tam"] > MAX_MINIATURA:
        raise Fallo(413, "La miniatura supera 3 MB.")
    if video["sha256"] != huella:
        raise Fallo(400, "El video llegó incompleto: su SHA-256 no coincide.")
    previo = p.con.execute("SELECT id FROM clipx WHERE usuario_id = ? AND sha256 = ?", (u["id"], huella)).fetchone()
    if previo:
        return {"success": True, "clipx_id": previo["id"], "ya_existia": True,
                "message": "Este video ya estaba publicado."}
    nombre = f"c{u['id']}_{secrets.token_hex(8)}"
    ruta_video = f"clipx/videos/{nombre}.mp4"
    shutil.move(video["ruta"], os.path.join(DIR, ruta_video))
    ruta_mini = ""
    if mini is not None and mini["tam"] > 0:
        with open(mini["ruta"], "rb") as f:
            ext, _ = tipo_imagen(f.read(16))
        ruta_mini = f"clipx/miniaturas/{nombre}.{ext}"
        shutil.move(mini["ruta"], os.path.join(DIR, ruta_mini))
    try:
        cur = p.con.execute("INSERT INTO clipx (usuario_id, titulo, descripcion, xtags, duracion_segundos, "
                            "tipo_publicacion, token_publicacion, sha256, video, miniatura, creado) "
                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", (u["id"], titulo, descripcion, xtags,
                            duracion, tipo_pub, token, huella, ruta_video, ruta_mini, ahora()))
    except sqlite3.IntegrityError:      # the same clip finished uploading on another thread meanwhile
        borrar_archivo(ruta_video); borrar_archivo(ruta_mini)
        previo = p.con.execute("SELECT id FROM clipx WHERE usuario_id = ? AND sha256 = ?", (u["id"], huella)).fetchone()
        return {"success": True, "clipx_id": previo["id"], "ya_existia": True, "message": "Este video ya estaba publicado."}
    log.info("ClipX %d publicado por usuario %d (%d bytes)", cur.lastrowid, u["id"], video["tam"])
    return {"success": True, "clipx_id": cur.lastrowid, "ya_existia": False,
            "message": "Video publicado correctamente."}


RUTAS = {
    "login.php": login, "registro.php": registro, "solicitar_recuperacion.php": solicitar_recuperacion,
    "restablecer_password.php": restablecer_password,
    "actualizar_preferencias_usuario.php": actualizar_preferencias_usuario,
    "actualizar_perfil.php": actualizar_perfil, "subir_foto_perfil.php": subir_foto_perfil,
    "obtener_perfil.php": obtener_perfil, "registrar_token_fcm.php": registrar_token_fcm,
    "obtener_promociones.php": obtener_promociones, "mis_eventos.php": mis_eventos,
    "obtener_mi_banner.php": obtener_mi_banner, "guardar_banner.php": guardar_banner,
    "crear_evento.php": crear_evento, "clipx/obtener_videos_perfil.php": obtener_videos_perfil,
    "clipx/servir_video_clipx.php": servir_video_clipx, "clipx/crear_clipx.php": crear_clipx,
}
RUTAS_CON_OK = {"obtener_promociones.php"}     # these answer {"ok": ...} instead of {"success": ...}


# ---------------------------------------------------------------- multipart (streamed to disk)

def leer_multipart(rfile, longitud, boundary, dir_tmp):
    """Parses multipart/form-data from rfile without holding files in memory.
    Returns (campos {name: str}, archivos {name: {ruta, tam, sha256, nombre}})."""
    delim = b"\r\n--" + boundary.encode()
    quedan = [longitud]
    buf = bytearray(b"\r\n")      # so the first delimiter looks like the others

    def llenar():
        if quedan[0] <= 0:
            raise Fallo(400, "Cuerpo multipart incompleto.")
        trozo = rfile.read(min(1 << 16, quedan[0]))
        if not trozo:
            raise Fallo(400, "Cuerpo multipart incompleto.")
        quedan[0] -= len(trozo)
        buf.extend(trozo)

    def copiar_hasta_delim(sumidero):
        while True:
            i = buf.find(delim)
            if i >= 0:
                sumidero(bytes(buf[:i])); del buf[:i + len(delim)]
                return
            corte = len(buf) - len(delim) + 1
            if corte > 0:
                sumidero(bytes(buf[:corte])); del buf[:corte]
            llenar()

    campos, archivos = {}, {}
    copiar_hasta_delim(lambda b: None)     # preamble
    try:
        while True:
            while len(buf) < 2:
                llenar()
            if buf[:2] == b"--":
                break
            while (fin := buf.find(b"\r\n\r\n")) < 0:
                if len(buf) > 16384:
                    raise Fallo(400, "Cabeceras multipart demasiado largas.")
                llenar()
            cabeceras = bytes(buf[:fin]).decode("utf-8", "replace").split("\r\n")[1:]
            del buf[:fin + 4]
            msg = email.message.Message()
            for linea in cabeceras:
                if ":" in linea:
                    k, v = linea.split(":", 1)
                    msg[k.strip()] = v.strip()
            nombre = msg.get_param("name", header="content-disposition") or ""
            archivo = msg.get_param("filename", header="content-disposition")
            if archivo is not None:
                ruta = os.path.join(dir_tmp, secrets.token_hex(12))
                h, tam = hashlib.sha256(), [0]
                with open(ruta, "wb") as f:
                    def a_disco(b):
                        h.update(b); tam[0] += len(b); f.write(b)
                    copiar_hasta_delim(a_disco)
                if nombre in archivos:
                    os.remove(archivos[nombre]["ruta"])
                archivos[nombre] = {"ruta": ruta, "tam": tam[0], "sha256": h.hexdigest(), "nombre": archivo}
            else:
                valor = bytearray()
                def a_memoria(b):
                    if len(valor) + len(b) > (1 << 20):
                        raise Fallo(413, f"El campo {nombre} es demasiado largo.")
                    valor.extend(b)
                copiar_hasta_delim(a_memoria)
                campos[nombre] = valor.decode("utf-8", "replace")
        while quedan[0] > 0:                 # epilogue
            trozo = rfile.read(min(1 << 16, quedan[0]))
            if not trozo:
                break
            quedan[0] -= len(trozo)
    except BaseException:
        for a in archivos.values():
            borrar_tmp(a["ruta"])
        raise
    return campos, archivos


def borrar_tmp(ruta):
    try:
        os.remove(ruta)
    except OSError:
        pass


# ---------------------------------------------------------------- HTTP

class Peticion:
    pass


class Manejador(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ZenroRexLocal/1.0"
    timeout = 180

    def setup(self):
        super().setup()
        self.request.settimeout(self.timeout)
        self.request.do_handshake()     # TLS handshake on this thread, not in accept()

    def log_message(self, formato, *args):
        host = self.headers.get("Host", "-") if getattr(self, "headers", None) else "-"
        log.info("%s %s", host, formato % args)

    def do_GET(self):
        self.atender()

    def do_POST(self):
        self.atender()

    def do_HEAD(self):
        self.solo_cabeceras = True
        self.atender()

    def responder(self, estado, cuerpo, tipo="application/json; charset=utf-8", extra=None):
        datos = cuerpo if isinstance(cuerpo, bytes) else json.dumps(cuerpo, ensure_ascii=False).encode()
        self.send_response(estado)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(datos)))
        self.send_header("Cache-Control", "no-store")
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        if self.close_connection:
            self.send_header("Connection", "close")
        self.end_headers()
        if not getattr(self, "solo_cabeceras", False):
            self.wfile.write(datos)

    def enviar_archivo(self, ruta, tipo):
        """Sends a stored file, honouring a single 'Range: bytes=a-b'."""
        if not os.path.isfile(ruta):
            raise Fallo(404, "Archivo no encontrado.")
        total = os.path.getsize(ruta)
        inicio, fin, estado = 0, total - 1, 200
        rango = self.headers.get("Range", "")
        m = re.fullmatch(r"\s*bytes=(\d*)-(\d*)\s*", rango)
        if m and (m[1] or m[2]):
            if m[1]:
                inicio, fin = int(m[1]), min(int(m[2]), total - 1) if m[2] else total - 1
            else:
                inicio = max(total - int(m[2]), 0)
            if inicio > fin or inicio >= total:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{total}")
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            estado = 206
        self.send_response(estado)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(fin - inicio + 1))
        self.send_header("Accept-Ranges", "bytes")
        if estado == 206:
            self.send_header("Content-Range", f"bytes {inicio}-{fin}/{total}")
        self.end_headers()
        if getattr(self, "solo_cabeceras", False):
            return
        with open(ruta, "rb") as f:
            f.seek(inicio)
            quedan = fin - inicio + 1
            while quedan > 0:
                trozo = f.read(min(1 << 16, quedan))
                if not trozo:
                    break
                self.wfile.write(trozo)
                quedan -= len(trozo)

    def leer_cuerpo(self, p):
        """Fills p.datos (query + body fields) and p.archivos from the request."""
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            self.close_connection = True
            raise Fallo(411, "Se necesita Content-Length.")
        longitud = int(self.headers.get("Content-Length") or 0)
        tipo = self.headers.get("Content-Type", "")
        msg = email.message.Message()
        msg["content-type"] = tipo or "application/octet-stream"
        p.es_multipart = msg.get_content_type() == "multipart/form-data"
        if longitud <= 0:
            return
        if p.es_multipart:
            boundary = msg.get_param("boundary")
            if not boundary or longitud > MAX_VIDEO + MAX_MINIATURA + (1 << 20):
                self.close_connection = True
                raise Fallo(413 if boundary else 400, "Cuerpo multipart no válido o demasiado grande.")
            campos, p.archivos = leer_multipart(self.rfile, longitud, boundary, os.path.join(DIR, "tmp"))
            p.datos.update(campos)
            return
        if longitud > MAX_JSON:
            self.close_connection = True
            raise Fallo(413, "El cuerpo de la petición es demasiado grande.")
        crudo = self.rfile.read(longitud)
        texto_cuerpo = crudo.decode(msg.get_content_charset() or "utf-8", "replace").lstrip("\ufeff")
        if msg.get_content_type() == "application/x-www-form-urlencoded":
            p.datos.update({k: v[0] for k, v in parse_qs(texto_cuerpo, keep_blank_values=True).items()})
        elif texto_cuerpo.strip():
            try:
                cuerpo = json.loads(texto_cuerpo)
            except ValueError:
                raise Fallo(400, "El cuerpo no es JSON válido.")
            if not isinstance(cuerpo, dict):
                raise Fallo(400, "Se esperaba un objeto JSON.")
            p.datos.update(cuerpo)

    def atender(self):
        url = urlsplit(self.path)
        ruta = url.path
        p = Peticion()
        p.manejador, p.cabeceras, p.archivos, p.es_multipart = self, self.headers, {}, False
        p.datos = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        nombre = ruta[len("/zenrorex/api/"):] if ruta.startswith("/zenrorex/api/") else None
        bandera = "ok" if nombre in RUTAS_CON_OK else "success"
        p.con = None
        try:
            if ruta.startswith("/zenrorex/uploads/") and self.command in ("GET", "HEAD"):
                return self.servir_upload(ruta)
            if ruta == "/zenrorex/perfil/index.php":
                return self.pagina_perfil(p)
            if nombre not in RUTAS:
                self.leer_o_cerrar()
                raise Fallo(404, "Ruta no encontrada.")
            try:
                self.leer_cuerpo(p)
            except BaseException:
                self.close_connection = True    # the rest of the body may be unread
                raise
            p.con = bd()
            respuesta = RUTAS[nombre](p)
            p.con.commit()
            if respuesta is not None:
                self.responder(200, respuesta)
        except Fallo as e:
            if p.con:
                p.con.rollback()
            log.info("  -> %d %s", e.estado, e.mensaje)
            self.responder(e.estado, {bandera: False, "message": e.mensaje})
        except (ConnectionError, TimeoutError, ssl.SSLError) as e:
            log.info("  conexión cortada: %s", e)
            self.close_connection = True
        except Exception:
            if p.con:
                p.con.rollback()
            log.error("ERROR en %s\n%s", ruta, traceback.format_exc())
            self.close_connection = True
            self.responder(500, {bandera: False, "message": "Error interno del servidor."})
        finally:
            if p.con:
                p.con.close()
            for a in p.archivos.values():
                borrar_tmp(a["ruta"])       # files moved into place are already gone

    def leer_o_cerrar(self):
        n = int(self.headers.get("Content-Length") or 0)
        if 0 < n <= MAX_JSON:
            self.rfile.read(n)
        elif n:
            self.close_connection = True

    def servir_upload(self, ruta):
        partes = ruta[len("/zenrorex/uploads/"):].split("/")
        if (len(partes) != 2 or partes[0] not in ("perfiles", "banners", "eventos")
                or not re.fullmatch(r"[A-Za-z0-9_.-]+", partes[1]) or partes[1].startswith(".")):
            raise Fallo(404, "Archivo no encontrado.")
        self.enviar_archivo(os.path.join(DIR, "uploads", *partes), tipo_por_nombre(partes[1]))

    def pagina_perfil(self, p):
        self.leer_o_cerrar()
        con = bd()
        try:
            u = con.execute("SELECT * FROM usuarios WHERE id = ?", (entero(p.datos, "id"),)).fetchone()
        finally:
            con.close()
        if u is None:
            return self.responder(404, b"<h1>Perfil no encontrado</h1>", "text/html; charset=utf-8")
        foto = f'<img src="{html.escape(u["foto_perfil"])}" width="160">' if u["foto_perfil"] else ""
        pagina = (f"<!doctype html><meta charset=utf-8><title>{html.escape(u['nombre_dj'] or 'ZenroRex')}</title>"
                  f"{foto}<h1>{html.escape(u['nombre_dj'] or 'DJ / SONIDERO')}</h1>"
                  f"<p>{html.escape(u['musica_mezcla'])}</p>")
        self.responder(200, pagina.encode(), "text/html; charset=utf-8")


class Servidor(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        log.info("conexión fallida desde %s: %s", client_address[0], sys.exc_info()[1])


def preparar(directorio):
    global DIR
    DIR = os.path.abspath(directorio)
    for sub in ("uploads/perfiles", "uploads/banners", "uploads/eventos", "clipx/videos", "clipx/miniaturas", "tmp"):
        os.makedirs(os.path.join(DIR, sub), exist_ok=True)
    for viejo in os.listdir(os.path.join(DIR, "tmp")):
        borrar_tmp(os.path.join(DIR, "tmp", viejo))
    con = bd()
    con.execute("PRAGMA journal_mode = WAL")
    con.executescript(ESQUEMA)
    con.close()


def main():
    ap = argparse.ArgumentParser(description="ZenroRex replacement backend (HTTPS on 127.0.0.1).")
    ap.add_argument("--dir", default="/tmp/zenrorex-servidor", help="runtime dir (db, files, cert)")
    ap.add_argument("--puerto", type=int, default=443)
    ap.add_argument("--cert", help="PEM certificate (default <dir>/cert.pem)")
    ap.add_argument("--key", help="PEM key (default <dir>/key.pem)")
    a = ap.parse_args()
    logging.basicConfig(level=logging.INFO, stream=sys.stdout, format="%(asctime)s %(message)s")
    preparar(a.dir)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(a.cert or os.path.join(DIR, "cert.pem"), a.key or os.path.join(DIR, "key.pem"))
    servidor = Servidor(("127.0.0.1", a.puerto), Manejador)
    # The TLS handshake runs on the request's own thread, not in accept().
    servidor.socket = ctx.wrap_socket(servidor.socket, server_side=True, do_handshake_on_connect=False)
    log.info("ZenroRex servidor en https://127.0.0.1:%d  (datos en %s)", a.puerto, DIR)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        servidor.server_close()


if __name__ == "__main__":
    main()
