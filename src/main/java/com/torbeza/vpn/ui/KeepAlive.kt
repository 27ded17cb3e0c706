/*
 * Builds the screen and the banner that help keep the VPN from being stopped in the background by
 * battery management. The device maker is matched once from build properties into Brand, which
 * supplies a heading and a manual step list. KeepAlivePage shows live power status, a button to
 * the system VPN settings, and maker-specific buttons that try explicit settings activities
 * through openFirst. Status values are re-read on a fixed delay inside state producers, so they
 * change after the user returns from system settings. BatteryWarning uses the same check and also
 * hides itself once the user marks it as done, storing that choice in the app settings.
 */
package com.torbeza.vpn.ui

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbeza.vpn.KalaApp
import kotlinx.coroutines.delay

/**
 * Tests keywords as substrings, and the first row that matches wins in the order written. If the
 * manufacturer string holds a keyword from the second row and the brand holds one from the fourth,
 * the result is the second row. A string that holds no keyword at all yields OTHER.
 */
private fun detectBrand(): Brand {
    // Both fields are joined so that a keyword in either one counts, and lowercase() makes the
    // match case-insensitive against the lowercase keywords.
    val s = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
    return when {
        listOf("xiaomi", "redmi", "poco").any { it in s } -> Brand.XIAOMI
        "samsung" in s -> Brand.SAMSUNG
        listOf("huawei", "honor").any { it in s } -> Brand.HUAWEI
        listOf("oppo", "realme", "oneplus").any { it in s } -> Brand.OPPO
        listOf("vivo", "iqoo").any { it in s } -> Brand.VIVO
        listOf("tecno", "infinix", "itel", "transsion").any { it in s } -> Brand.TRANSSION
        else -> Brand.OTHER
    }
}

/** Lance le premier intent réussi de la liste ; à défaut, les réglages de l'app. */
private fun openFirst(context: Context, vararg intents: Intent) {
    // Tries each intent in order and stops at the first whose startActivity call does not throw. A
    // missing or non-exported explicit component throws, runCatching catches it, and the next
    // candidate is tried. With no intents, the loop is skipped and the fallback runs directly.
    for (intent in intents) {
        val ok = runCatching {
            // NEW_TASK lets the start succeed even when the context is not an Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        if (ok) return
    }
    // This is the last resort, the app's own details page in system settings. A failure here is
    // swallowed, so a tap can end with nothing opened.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.packageName),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Builds an explicit intent with no action, targeting only the given package and activity class.
 * The maker-specific buttons below use it.
 */
private fun cls(pkg: String, name: String): Intent = Intent().setComponent(ComponentName(pkg, name))

@Composable
fun KeepAlivePage() {
    val context = LocalContext.current
    val powerManager = context.getSystemService(PowerManager::class.java)
    val activityManager = context.getSystemService(ActivityManager::class.java)
    // remember limits detection to the first composition; build fields do not change while the
    // process runs.
    val brand = remember { detectBrand() }

    // Surveillé en continu : reflète ce que l'utilisateur a coché dans les réglages.
    val ignoringBatteryOpt by produceStateStarted(
        initialValue = powerManager.isIgnoringBatteryOptimizations(context.packageName),
    ) {
        // Polls every 1.5 s because the user changes this setting in another screen and comes
        // back. The loop ends only when the producer's coroutine is cancelled, which delay
        // honours.
        while (true) {
            value = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            delay(1500)
        }
    }
    // Starts at false, so the status line reads as unrestricted until the first poll.
    val bgRestricted by produceStateStarted(initialValue = false) {
        while (true) {
            // runCatching turns any failure of the call into false, so the screen then reports no
            // restriction.
            value = runCatching { activityManager.isBackgroundRestricted }.getOrDefault(false)
            delay(1500)
        }
    }
    // Priorité accordée par Android (5 = exempté … 45 = restreint), null si indisponible.
    val standbyBucket = remember {
        runCatching {
            context.getSystemService(UsageStatsManager::class.java).appStandbyBucket
        }.getOrNull()
    }

    Text(
        text = "Certains téléphones ferment les VPN en arrière-plan pour économiser la batterie. " +
            "Ces réglages l'empêchent. À faire une seule fois.",
        color = Kala.textDim,
        fontSize = 12.sp,
    )

    AliveSection(Modifier.fillMaxWidth()) {
        Text("État actuel", fontWeight = FontWeight.SemiBold)
        Text(
            text = if (ignoringBatteryOpt) "Optimisation de la batterie désactivée pour Kala vpn"
            else "Optimisation de la batterie active pour Kala vpn",
            modifier = Modifier.padding(top = 8.dp),
            color = if (ignoringBatteryOpt) Kala.green else Kala.red,
            fontSize = 12.sp,
        )
        Text(
            text = if (!bgRestricted) "Aucune restriction en arrière-plan" else "Restriction en arrière-plan active",
            modifier = Modifier.padding(top = 8.dp),
            color = if (!bgRestricted) Kala.green else Kala.red,
            fontSize = 12.sp,
        )
        // Niveau App Standby, affiché à titre indicatif.
        if (standbyBucket != null) {
            // Maps the platform's standby bucket constants to words. Any value not listed is shown
            // as its raw number; for example 50 prints "50".
            val bucketLabel = when (standbyBucket) {
                5 -> "exempté"
                10 -> "actif"
                20 -> "usage régulier"
                30 -> "fréquent"
                40 -> "rare (à vérifier)"
                45 -> "restreint"
                else -> standbyBucket.toString()
            }
            Text(
                text = "Priorité donnée par Android : $bucketLabel",
                modifier = Modifier.padding(top = 8.dp),
                color = Kala.textDim,
                fontSize = 12.sp,
            )
        }
        // The request button appears only while optimisation is still active and disappears on the
        // next poll after the user accepts. If the dialog cannot start, openFirst falls back to
        // the app details screen.
        if (!ignoringBatteryOpt) {
            Button(
                onClick = {
                    openFirst(
                        context,
                        // Dialogue système en un tap.
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + context.packageName),
                        ),
                    )
                },
                modifier = Modifier.padding(top = 8.dp),
            ) { Text("Ignorer l'optimisation de la batterie") }
        }
    }

    AliveSection(Modifier.fillMaxWidth()) {
        Text("VPN toujours activé (recommandé)", fontWeight = FontWeight.SemiBold)
        Text(
            text = "Android relance alors lui-même le VPN si le téléphone ferme l'application, " +
                "sans rien faire de votre côté.",
            modifier = Modifier.padding(top = 8.dp),
            color = Kala.textDim,
            fontSize = 12.sp,
        )
        Text("1. Appuyez sur le bouton, puis sur l'icône de réglages à côté de Kala vpn.", modifier = Modifier.padding(top = 8.dp), fontSize = 12.sp)
        Text("2. Activez « VPN toujours activé ».", modifier = Modifier.padding(top = 8.dp), fontSize = 12.sp)
        // The distinct colour marks the one step that asks the user to leave an option off rather
        // than turn it on.
        Text(
            text = "3. Laissez « Bloquer les connexions sans VPN » DÉSACTIVÉ.",
            modifier = Modifier.padding(top = 8.dp),
            color = Kala.gold,
            fontSize = 12.sp,
        )
        // ACTION_VPN_SETTINGS is a platform action, so no maker candidates are listed. openFirst
        // still covers a failure by opening the app details page.
        Button(
            onClick = { openFirst(context, Intent(Settings.ACTION_VPN_SETTINGS)) },
            modifier = Modifier.padding(top = 8.dp),
        ) { Text("Ouvrir les réglages VPN") }
    }

    AliveSection(Modifier.fillMaxWidth()) {
        Text(brand.label, fontWeight = FontWeight.SemiBold)
        // Steps are printed in list order with their embedded numbers, one Text each.
        brand.steps.forEach { Text(it, modifier = Modifier.padding(top = 8.dp), fontSize = 12.sp) }
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only five makers get a direct button. Where a button lists two activities, they are
            // tried in order, and the second one is used only if the first throws.
            when (brand) {
                Brand.XIAOMI -> {
                    Button(onClick = {
                        openFirst(context, cls("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
                    }) { Text("Autoriser le démarrage automatique") }
                    // The extras name this app's package and label for the target screen. Whether
                    // that activity reads them depends on the activity.
                    OutlinedButton(onClick = {
                        openFirst(
                            context,
                            cls("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                                .putExtra("package_name", context.packageName)
                                .putExtra("package_label", "Kala vpn"),
                        )
                    }) { Text("Économie de batterie → Kala vpn → Aucune restriction") }
                }
                Brand.HUAWEI -> Button(onClick = {
                    openFirst(
                        context,
                        cls("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        cls("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                    )
                }) { Text("Ouvrir les apps protégées / batterie") }
                Brand.SAMSUNG -> Button(onClick = {
                    openFirst(
                        context,
                        cls("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
                        cls("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"),
                    )
                }) { Text("Ouvrir les réglages batterie") }
                Brand.OPPO -> Button(onClick = {
                    openFirst(
                        context,
                        cls("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                        cls("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                    )
                }) { Text("Ouvrir la gestion de l'autostart") }
                Brand.VIVO -> Button(onClick = {
                    openFirst(
                        context,
                        cls("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                        cls("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
                    )
                }) { Text("Ouvrir le lancement en arrière-plan") }
                else -> Unit
            }
            // No intents are passed, so openFirst goes straight to its fallback, the app's details
            // screen.
            OutlinedButton(onClick = { openFirst(context) }) { Text("Ouvrir les réglages de l'app Kala vpn") }
        }
    }

    AliveSection(Modifier.fillMaxWidth()) {
        Text("Si le VPN se coupe encore", fontWeight = FontWeight.SemiBold)
        Text(
            text = "Rouvrez Kala vpn une fois pour relancer la connexion.",
            color = Kala.textDim,
            fontSize = 12.sp,
        )
    }
}

/**
 * Bandeau affiché tant que l'optimisation de la batterie reste active pour
 * Kala vpn et que l'utilisateur ne l'a pas masqué.
 *
 * Boutons :
 *  - "Ignorer l'optimisation de la batterie" → dialogue système qui autorise
 *    Kala vpn à tourner en arrière-plan.
 *  - "Déjà réglé" → masque le bandeau ; ce choix est mémorisé dans les réglages.
 */
@Composable
fun BatteryWarning(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Assumes the application object is KalaApp; the cast throws otherwise. remember keeps one
    // reference across recompositions.
    val settings = remember { (context.applicationContext as KalaApp).settings }
    val powerManager = context.getSystemService(PowerManager::class.java)

    // Seeded once from settings. Later changes come only from the "Déjà réglé" button, which
    // updates both this state and the stored flag.
    var dismissed by remember { mutableStateOf(settings.batteryWarningDismissed) }
    val ignoringBatteryOpt by produceStateStarted(
        initialValue = powerManager.isIgnoringBatteryOptimizations(context.packageName),
    ) {
        while (true) {
            value = powerManager.isIgnoringBatteryOptimizations(context.packageName)
            // Polls every 3 s, half as often as the keep-alive page, for the same reason of
            // picking up changes made in system settings.
            delay(3000)
        }
    }

    // Hides the banner when either condition holds. Polling continues, so if optimisation becomes
    // active again and the user has not dismissed the banner, it reappears.
    if (ignoringBatteryOpt || dismissed) return

    KalaCard(modifier = modifier.fillMaxWidth(), highlight = true) {
        Text("Le téléphone peut fermer le VPN", fontWeight = FontWeight.SemiBold)
        Text(
            text = "Android indique que l'optimisation de la batterie reste active pour Kala vpn. " +
                "Si vous avez déjà choisi « Pas de restriction » dans les réglages de votre " +
                "téléphone, appuyez sur « Déjà réglé ».",
            modifier = Modifier.padding(top = 8.dp),
            color = Kala.textDim,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                onClick = {
                    openFirst(
                        context,
                        Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + context.packageName),
                        ),
                    )
                },
            ) { Text("Ignorer l'optimisation de la batterie") }
            OutlinedButton(
                onClick = {
                    settings.batteryWarningDismissed = true
                    dismissed = true
                },
            ) { Text("Déjà réglé") }
        }
    }
}

@Composable
private fun AliveSection(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Each section gets vertical padding and 8 dp between children. A divider is always appended
    // after the content, including after the last section.
    Column(
        modifier = modifier.padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
        HorizontalDivider(color = Kala.cardBorder)
    }
}
