/*
 * Scans a QR code with the phone's camera: the camera app takes a picture (TakePicturePreview,
 * through the activity's result registry), then ZXing reads the code from it. The text goes to
 * onResult, a failure's reason to onError.
 */
package com.torbeza.vpn.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

internal fun scanQr(ctx: Context, onResult: (String) -> Unit, onError: (String) -> Unit) {
    val activity = ctx as? ComponentActivity ?: return onError("Scan indisponible ici.")
    var launcher: ActivityResultLauncher<Void?>? = null
    launcher = activity.activityResultRegistry.register("kala-scan-qr", ActivityResultContracts.TakePicturePreview()) { photo ->
        launcher?.unregister()
        val text = photo?.let(::readQr)
        if (text != null) onResult(text) else onError(if (photo == null) "Scan annulé." else "Aucun code QR lisible sur la photo.")
    }
    runCatching { launcher.launch(null) }.onFailure { launcher.unregister(); onError("Appareil photo indisponible.") }
}

private fun readQr(photo: Bitmap): String? = runCatching {
    val pixels = IntArray(photo.width * photo.height).also { photo.getPixels(it, 0, photo.width, 0, 0, photo.width, photo.height) }
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(photo.width, photo.height, pixels)))).text
}.getOrNull()

internal class ScanQrResultHandler(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(text: String) = vm.beginImport(text)
}

internal class ScanQrErrorHandler(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(message: String) { vm.message.value = message }
}
