package org.tellabex.torch.controller

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.tellabex.torch.utils.AppLog

/**
 * Switches the camera's flash unit as a torch.
 */
class TorchController(context: Context) {

    companion object {
        /** The one controller that the screens and the service share. */
        var instance: TorchController? = null
    }

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var torchOn = false

    fun isTorchOn(): Boolean = torchOn

    fun setTorchOn(on: Boolean) {
        try {
            val cameraId = cameraManager.cameraIdList.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
            if (cameraId == null) {
                AppLog.log("No camera with a flash unit")
                return
            }
            cameraManager.setTorchMode(cameraId, on)
            torchOn = on
        } catch (e: CameraAccessException) {
            AppLog.logException(e)
        }
    }
}
