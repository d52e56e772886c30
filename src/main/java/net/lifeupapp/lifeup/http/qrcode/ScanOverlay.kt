package net.lifeupapp.lifeup.http.qrcode

import android.content.Context
import android.view.View

/** The layer over the camera preview; its size is the analysis target resolution. */
class ScanOverlay(context: Context) : View(context)
