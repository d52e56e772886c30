// Stand-in for the camera library's characteristics wrapper over the platform's CameraCharacteristics.
package characteristics

import android.hardware.camera2.CameraCharacteristics

class CharacteristicsCompat(private val characteristics: CameraCharacteristics) {
    fun get(key: CameraCharacteristics.Key<*>): Any? = characteristics.get(key)
}
