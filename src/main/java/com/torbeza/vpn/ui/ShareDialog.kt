/*
 * The export dialog: seals a configuration as KALA1 text (ConfigCrypto) for chosen devices, with a
 * password, or open, with its limits (expiry, import deadline, device count, hidden, reshare,
 * description); then copy, share as a file, or show as a QR code. A server profile's export is
 * counted first (autoExport: use-export). The DateTimeField picks a date then a time.
 */
package com.torbeza.vpn.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.torbeza.vpn.local.ConfigCrypto
import com.torbeza.vpn.local.ConfigMeta
import com.torbeza.vpn.auth.DeviceKey
import com.torbeza.vpn.local.LocalConfig
import java.util.UUID

/**
 * mode stores an ordinal of ConfigCrypto.Mode. ShareDialog and shareDialogGenerateCounted both
 * index ConfigCrypto.Mode.entries with it.
 */
internal fun setShareDialogMode(mode: MutableIntState, m: Int) { mode.intValue = m }
internal fun setShareDialogCodes(codes: MutableState<String>, v: String) { codes.value = v }
internal fun setShareDialogDescription(description: MutableState<String>, v: String) { description.value = v }
internal fun setShareDialogExpiresMs(expiresMs: MutableState<Long?>, v: Long?) { expiresMs.value = v }
internal fun getShareDialogExportName(exportName: MutableState<String>): String = exportName.value
internal fun setShareDialogExportName(exportName: MutableState<String>, v: String) { exportName.value = v }
internal fun setShareDialogHide(hide: MutableState<Boolean>, v: Boolean) { hide.value = v }
internal fun setShareDialogImportByMs(importByMs: MutableState<Long?>, v: Long?) { importByMs.value = v }
internal fun setShareDialogIncludeMe(includeMe: MutableState<Boolean>, v: Boolean) { includeMe.value = v }
internal fun setShareDialogLimitDevices(limitDevices: MutableState<Boolean>, v: Boolean) { limitDevices.value = v }
internal fun setShareDialogLimitImport(limitImport: MutableState<Boolean>, v: Boolean) { limitImport.value = v }
internal fun setShareDialogPassword(password: MutableState<String>, v: String) { password.value = v }
internal fun setShareDialogReshare(reshare: MutableState<Boolean>, v: Boolean) { reshare.value = v }
internal fun getShareDialogShowQr(showQr: MutableState<Boolean>): Boolean = showQr.value
internal fun setShareDialogShowQr(showQr: MutableState<Boolean>, v: Boolean) { showQr.value = v }
internal fun getDateTimeFieldPickedDate(pickedDate: MutableState<Long?>): Long? = pickedDate.value
internal fun setDateTimeFieldPickedDate(pickedDate: MutableState<Long?>, v: Long?) { pickedDate.value = v }
internal fun setDateTimeFieldStep(step: MutableIntState, v: Int) { step.intValue = v }

/**
 * Seals cfg with the dialog's choices into result; a server profile's export (autoExport) is
 * counted by the server first. consumed marks that this dialog has produced its text.
 */
internal fun shareDialogGenerateCounted(
    autoExport: Boolean, vm: AppViewModel, inheritedEnd: Long?, cfg: LocalConfig,
    error: MutableState<String?>, result: MutableState<String?>, showQr: MutableState<Boolean>,
    exportName: MutableState<String>, expiresMs: MutableState<Long?>, limitImport: MutableState<Boolean>,
    importByMs: MutableState<Long?>, limitDevices: MutableState<Boolean>, devicesText: MutableState<String>,
    hide: MutableState<Boolean>, reshare: MutableState<Boolean>, description: MutableState<String>,
    mode: MutableIntState, codes: MutableState<String>, includeMe: MutableState<Boolean>,
    password: MutableState<String>, consumed: MutableState<Boolean>,
) {
    // Throws if the stored index is outside the enum's entries.
    val sealMode = ConfigCrypto.Mode.entries[mode.intValue]
    // Codes are split on newlines, commas and spaces, and blanks are dropped. Recipients are
    // parsed whatever the mode, so an unreadable code left in the field sets the error and stops
    // generation even in password or open mode.
    val recipients = runCatching {
        codes.value.split('\n', ',', ' ').map { it.trim() }.filter { it.isNotEmpty() }
            .map { ConfigCrypto.spkiFromDeviceCode(it) } + listOfNotNull(if (includeMe.value) DeviceKey.spki() else null)
    }.getOrElse { error.value = "Code appareil invalide."; return }
    // When the device limit is off, devices is 0. Non-numeric text also gives 0, which then fails
    // the 1..1000 check below.
    val devices = if (limitDevices.value) devicesText.value.toIntOrNull() ?: 0 else 0
    // The first failing check wins. For example, in DEVICES mode with no codes, only the
    // missing-code error is shown, even if the device count is also wrong.
    error.value = when {
        sealMode == ConfigCrypto.Mode.DEVICES && recipients.isEmpty() -> "Ajoutez au moins un code appareil."
        sealMode == ConfigCrypto.Mode.PASSWORD && password.value.length < 6 -> "Mot de passe : 6 caractères au moins."
        limitDevices.value && devices !in 1..1000 -> "Nombre d'appareils : entre 1 et 1000."
        limitImport.value && importByMs.value == null -> "Choisissez la date limite d'import."
        else -> null
    }
    // error is set by every call, so a successful call also clears a previous message.
    if (error.value != null) return
    // The expiry is the earlier of the chosen date and the source's own end. For example, chosen
    // null with inherited X gives X, and chosen Y earlier than X gives Y, so an export never
    // outlives its source.
    val meta = ConfigMeta(
        expiresMs = listOfNotNull(expiresMs.value, inheritedEnd).minOrNull(),
        hide = hide.value, reshare = reshare.value, note = description.value,
        origin = cfg.meta.origin,
        importByMs = if (limitImport.value) importByMs.value else null,
        maxDevices = devices, fileId = if (devices > 0) "pro_" + UUID.randomUUID() else "",
    )
    // Kept as a lambda so that, for a counted export, sealing runs only after the server accepts
    // the export.
    val seal = {
        result.value = ConfigCrypto.seal(
            ConfigCrypto.Payload(exportName.value.ifBlank { cfg.name }, cfg.protocol, cfg.cfg, meta),
            sealMode, recipients, password.value.takeIf { sealMode == ConfigCrypto.Mode.PASSWORD },
        )
        showQr.value = false
        consumed.value = true
    }
    // When the server refuses, its message becomes the error and no text is produced.
    if (autoExport) vm.useExport(onOk = seal, onFail = { error.value = it }) else seal()
}

/** A QR code of text, drawn black on white. */
@Composable
internal fun QrImage(text: String, sizeDp: Int = 240) {
    // Keyed on text, so the 512×512 matrix is encoded again only when the sealed text changes.
    val bitmap = remember(text) {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512)
        Bitmap.createBitmap(m.width, m.height, Bitmap.Config.RGB_565).apply {
            // -1 is opaque white in ARGB. RGB_565 has no alpha channel, so both colours are stored
            // fully opaque.
            for (x in 0 until m.width) for (y in 0 until m.height) setPixel(x, y, if (m[x, y]) 0xFF000000.toInt() else -1)
        }
    }
    Image(bitmap.asImageBitmap(), "QR", Modifier.size(sizeDp.dp))
}

/**
 * Shows a form until result holds text; from then on it shows only the sealed text and its
 * actions. All state is remembered per dialog instance, and its starting values come from cfg.
 */
@Composable
internal fun ShareDialog(vm: AppViewModel, cfg: LocalConfig, autoExport: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // The source's own expiry serves both as the default expiry and as the upper bound applied by
    // shareDialogGenerateCounted.
    val inheritedEnd = cfg.meta.expiresMs
    val error = remember { mutableStateOf<String?>(null) }
    val result = remember { mutableStateOf<String?>(null) }
    val showQr = remember { mutableStateOf(false) }
    val exportName = remember { mutableStateOf(cfg.name) }
    val expiresMs = remember { mutableStateOf(inheritedEnd) }
    val limitImport = remember { mutableStateOf(false) }
    val importByMs = remember { mutableStateOf<Long?>(null) }
    val limitDevices = remember { mutableStateOf(false) }
    val devicesText = remember { mutableStateOf("1") }
    val hide = remember { mutableStateOf(cfg.meta.hide) }
    val reshare = remember { mutableStateOf(cfg.meta.reshare) }
    val description = remember { mutableStateOf(cfg.meta.note) }
    // The dialog starts in password mode.
    val mode = remember { mutableIntStateOf(ConfigCrypto.Mode.PASSWORD.ordinal) }
    val codes = remember { mutableStateOf("") }
    val includeMe = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val consumed = remember { mutableStateOf(false) }
    // Holds the toggle that shows or hides the extra options; it is flipped as a Boolean below.
    val details = remember(ShareDetailsStateInit)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text("Partager « ${cfg.name} »") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                val text = result.value
                if (text != null) {
                    // Shows at most 4 lines; the copy, file and QR actions always use the full
                    // text.
                    Text(text, fontSize = 10.sp, maxLines = 4)
                    Row {
                        TextButton(onClick = ShareDialogCopyAction(clipboard, text, vm)) { Text("Copier") }
                        TextButton(onClick = ShareDialogShareFileAction(ctx, text, exportName)) { Text("Fichier") }
                        TextButton(onClick = ShareDialogToggleQrAction(showQr)) { Text("QR") }
                    }
                    if (showQr.value) QrImage(text)
                    // Returns early so that the form below is not drawn once text has been
                    // produced.
                    return@Column
                }
                OutlinedTextField(exportName.value, ShareDialogExportNameChanged(exportName), label = { Text("Nom du fichier") }, singleLine = true)
                // Each label's index is stored as the mode ordinal, so this list's order must
                // follow ConfigCrypto.Mode.entries.
                listOf("Appareils choisis", "Mot de passe", "Ouvert").forEachIndexed { i, label ->
                    Row(Modifier.clickable(onClick = ShareDialogModeSelected(i, mode)), verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(mode.intValue == i, ShareDialogModeSelected(i, mode)); Text(label)
                    }
                }
                when (ConfigCrypto.Mode.entries[mode.intValue]) {
                    ConfigCrypto.Mode.DEVICES -> {
                        OutlinedTextField(codes.value, ShareDialogCodesChanged(codes), label = { Text("Codes appareils (KALA-ID1:…)") })
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(includeMe.value, ShareDialogIncludeMeChanged(includeMe)); Text("Inclure cet appareil")
                        }
                    }
                    ConfigCrypto.Mode.PASSWORD ->
                        OutlinedTextField(password.value, ShareDialogPasswordChanged(password), label = { Text("Mot de passe du fichier") }, singleLine = true)
                    ConfigCrypto.Mode.OPEN -> Text("Tout détenteur du texte pourra l'importer.", fontSize = 12.sp)
                }
                TextButton(onClick = { details.value = !details.value }) { Text(if (details.value) "Moins d'options" else "Plus d'options") }
                if (details.value) {
                    // Its starting value is the inherited expiry, and it can be moved or cleared.
                    DateTimeField("Expire le", expiresMs.value, ShareDialogExpiresChanged(expiresMs))
                    if (expiresMs.value != null) TextButton(onClick = ShareDialogExpiresCleared(expiresMs)) { Text("Sans expiration") }
                    SwitchRow("Date limite d'import", limitImport.value, ShareDialogLimitImportChanged(limitImport))
                    // A date picked here is kept when the switch is turned off, but generation
                    // ignores it unless limitImport is on.
                    if (limitImport.value) DateTimeField("Importer avant", importByMs.value, ShareDialogImportByChanged(importByMs))
                    SwitchRow("Limiter les appareils", limitDevices.value, ShareDialogLimitDevicesChanged(limitDevices))
                    // The raw text is validated only when Générer is pressed.
                    if (limitDevices.value) OutlinedTextField(devicesText.value, DevicesTextUpdater(devicesText), label = { Text("Appareils") }, singleLine = true)
                    SwitchRow("Masquer les paramètres", hide.value, ShareDialogHideChanged(hide))
                    SwitchRow("Repartage autorisé", reshare.value, ShareDialogReshareChanged(reshare))
                    OutlinedTextField(description.value, ShareDialogDescriptionChanged(description), label = { Text("Description") })
                }
                // Set by shareDialogGenerateCounted, either from validation or from a refused
                // server export.
                error.value?.let { Text(it, color = Kala.red, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            if (result.value == null) TextButton(onClick = ShareDialogGenerate(
                autoExport, vm, inheritedEnd, cfg, error, result, showQr, exportName, expiresMs, limitImport, importByMs,
                limitDevices, devicesText, hide, reshare, description, mode, codes, includeMe, password, consumed,
            )) { Text("Générer") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Fermer") } },
    )
}

/** A labelled switch across the width, as the settings and the dialogs draw them. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f)); Switch(checked, onChange) }

/** A date then a time; step 0 shows the value, 1 the date picker, 2 the time picker. */
@Composable
internal fun DateTimeField(label: String, value: Long?, onChange: (Long?) -> Unit) {
    // Acts as a small state machine: 0 is idle, 1 shows the date picker and 2 shows the time
    // picker. The Suivant, OK and dismiss handlers move between these steps.
    val step = remember { mutableIntStateOf(0) }
    // Holds the date chosen in step 1 until the time is confirmed in step 2.
    val pickedDate = remember { mutableStateOf<Long?>(null) }
    OutlinedButton(onClick = { setDateTimeFieldStep(step, 1) }) {
        // Shown in French day/month/year format in the device's time zone; "—" when no value is
        // set.
        Text("$label : " + (value?.let { java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.FRANCE).format(java.util.Date(it)) } ?: "—"))
    }
    if (step.intValue == 1) {
        val state = rememberDatePickerState(initialSelectedDateMillis = value)
        DatePickerDialog(
            onDismissRequest = DateTimeFieldDismiss(step),
            confirmButton = { TextButton(onClick = DateTimeFieldDateSelected(state, pickedDate, step)) { Text("Suivant") } },
            dismissButton = { TextButton(onClick = DateTimeFieldCancel(step)) { Text("Annuler") } },
        ) { DatePicker(state) }
    }
    if (step.intValue == 2) {
        // Starts at the picker's default time, not at the time of the current value.
        val ts = rememberTimePickerState()
        AlertDialog(
            onDismissRequest = DateTimeFieldDismiss(step),
            text = { TimePicker(ts) },
            confirmButton = { TextButton(onClick = DateTimeFieldTimeConfirm(onChange, pickedDate, ts, step)) { Text("OK") } },
            dismissButton = { TextButton(onClick = DateTimeFieldCancel(step)) { Text("Annuler") } },
        )
    }
}
