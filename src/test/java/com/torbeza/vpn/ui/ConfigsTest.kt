package com.torbeza.vpn.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torbeza.vpn.auth.DeviceKey
import com.torbeza.vpn.local.ConfigCrypto
import com.torbeza.vpn.local.ConfigMeta
import com.torbeza.vpn.local.LinkParser
import java.security.KeyPairGenerator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Configs page as RootPagerContent shows it, in local mode. */
@RunWith(RobolectricTestRunner::class)
class ConfigsTest : AppUiTest() {
    private val vless = "vless://0b5c1a7e-6a43-4d1f-9a53-1c3f2a7d9e10@127.0.0.1:443?security=none&type=tcp#Essai"
    private val payload = ConfigCrypto.Payload("Scellée", "vless", LinkParser.parse(vless)!!.cfg, ConfigMeta(note = "note d'origine"))

    private fun openConfigs() {
        app.auth.localMode = true
        launch()
        nav("Configs"); waitFor("Configurations locales")
    }

    private fun paste(text: String) {
        rule.onNode(hasSetTextAction() and hasText("Lien vless://", substring = true)).performTextInput(text)
        tap("Importer")
    }

    private fun inDialog(label: String) = tap(label, hasText(label) and hasAnyAncestor(isDialog()))

    private fun typeInDialog(text: String) {
        val field = hasSetTextAction() and hasAnyAncestor(isDialog())
        rule.waitUntil(5_000) { rule.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(field).performTextReplacement(text)
    }

    private fun names() = app.local.all().map { it.name }

    @Test
    fun pastedVlessAndSshLinksAreAddedAndListed() {
        openConfigs()
        paste(vless); waitFor("Ajouter « Essai »"); inDialog("Importer")
        paste("ssh://kala:motdepasse@127.0.0.1:22#Maison"); waitFor("Ajouter « Maison »"); inDialog("Importer")
        waitFor("Maison"); waitFor("ssh")
        assertEquals(listOf("Essai", "Maison"), names().sorted())
    }

    @Test
    fun emptyOrMalformedPasteShowsTheAppsError() {
        openConfigs()
        tap("Importer"); waitFor("Format non reconnu"); inDialog("Fermer")
        paste("bonjour"); waitFor("Format non reconnu")
        assertTrue(names().isEmpty())
    }

    @Test
    fun passwordSealedTextNeedsTheRightPassword() {
        openConfigs()
        val sealed = ConfigCrypto.seal(payload, ConfigCrypto.Mode.PASSWORD, password = "sesame-42")
        paste(sealed); waitFor("protégé par un mot de passe")
        typeInDialog("faux")
        inDialog("Ouvrir"); waitFor("Mot de passe incorrect"); inDialog("Fermer")
        paste(sealed); waitFor("protégé par un mot de passe")
        typeInDialog("sesame-42")
        inDialog("Ouvrir"); waitFor("Ajouter « Scellée »"); inDialog("Importer")
        waitFor("ajoutée")
        assertEquals("note d'origine", app.local.all().single().meta.note)
    }

    @Test
    fun deviceSealedTextImportsOnlyOnItsDevice() {
        openConfigs()
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded
        paste(ConfigCrypto.seal(payload, ConfigCrypto.Mode.DEVICES, listOf(other))); waitFor("appareil")
        inDialog("Fermer")
        paste(ConfigCrypto.seal(payload, ConfigCrypto.Mode.DEVICES, listOf(DeviceKey.spki()))); waitFor("Ajouter « Scellée »")
        inDialog("Importer"); waitFor("ajoutée")
        assertEquals(listOf("Scellée"), names())
    }

    @Test
    fun deleteRemovesAfterConfirm() {
        openConfigs()
        paste(vless); waitFor("Ajouter « Essai »"); inDialog("Importer"); waitFor("ajoutée")
        tap("Supprimer"); waitFor("Supprimer « Essai » ?")
        inDialog("Supprimer")
        assertTrue(names().isEmpty())
    }

    @Test
    fun exportedTextImportsBackWithTheSameSettings() {
        openConfigs()
        paste(vless); waitFor("Ajouter « Essai »"); inDialog("Importer"); waitFor("ajoutée")
        tap("Partager"); waitFor("Partager « Essai »")
        inDialog("Ouvert"); inDialog("Plus d'options")
        rule.onNode(hasSetTextAction() and hasText("Description")).performTextInput("pour la famille")
        inDialog("Générer"); inDialog("Copier")
        val text = app.getSystemService(android.content.ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        inDialog("Fermer")
        paste(text); waitFor("Ajouter « Essai »"); inDialog("Importer"); waitFor("ajoutée")
        val copies = app.local.all()
        assertEquals(2, copies.size)
        assertEquals("pour la famille", copies.last().meta.note)
        assertEquals(JSONObject(copies.first().cfg.toString()).toString(), copies.last().cfg.toString())
    }

    @Test
    fun editorSavesAnSshConfigurationThatListsAndSelects() {
        openConfigs()
        tap("Nouvelle"); inDialog("Créer")
        rule.onNode(hasSetTextAction() and hasText("Nom")).performTextInput("Bureau")
        rule.onNode(hasSetTextAction() and hasText("hôte:port", substring = true)).performTextInput("127.0.0.1:2222@kala:motdepasse")
        inDialog("Enregistrer")
        waitFor("Bureau")
        tap("Bureau", hasText("Bureau") and hasClickAction())
        val saved = app.local.all().single()
        assertEquals("ssh", saved.protocol)
        assertEquals("local:${saved.id}", model().selected.value)
    }

    @Test
    fun aQrCodePhotographedByTheCameraIsImported() {
        openConfigs()
        tap("QR")
        val m = com.google.zxing.qrcode.QRCodeWriter().encode(vless, com.google.zxing.BarcodeFormat.QR_CODE, 300, 300)
        val photo = android.graphics.Bitmap.createBitmap(300, 300, android.graphics.Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (m[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
        // the camera app (a device) answers with its picture
        scenario!!.onActivity { activity ->
            val request = org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivityForResult()
            assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            org.robolectric.Shadows.shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, android.content.Intent().putExtra("data", photo))
        }
        waitFor("Ajouter « Essai »")
    }
}
