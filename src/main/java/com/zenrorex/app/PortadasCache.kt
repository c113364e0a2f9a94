/*
 * LRU cache of Bitmaps keyed by String, holding at most 12 entries.
 */
package com.zenrorex.app

import android.graphics.Bitmap
import android.util.LruCache

internal class PortadasCache :
    LruCache<String, Bitmap>(12)
