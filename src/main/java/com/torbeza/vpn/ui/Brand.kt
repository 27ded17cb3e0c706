/*
 * Maps each supported phone family to a display label and an ordered list of setup instructions
 * that keep Kala vpn able to start and stay running in the background. Each step is a plain string
 * with its step number written into the text itself. The list order and the numbering must
 * therefore be kept matched by hand. OTHER carries generic instructions for devices outside the
 * named families.
 */
package com.torbeza.vpn.ui

/**
 * Marques de téléphone reconnues, avec les étapes à suivre pour que Kala vpn
 * puisse démarrer et rester actif en arrière-plan.
 */
internal enum class Brand(val label: String, val steps: List<String>) {
    /**
     * Steps 1 and 2 refer to buttons by position, as the one below and the second one, so their
     * order is tied to the buttons shown alongside these steps.
     */
    XIAOMI("Xiaomi / Redmi / POCO", listOf(
        "1. Démarrage automatique : activez-le pour Kala vpn (bouton ci-dessous).",
        "2. Économie de batterie : choisissez « Aucune restriction » pour Kala vpn (deuxième bouton).",
        "3. Applications récentes : appuyez longuement sur Kala vpn puis sur le cadenas.",
        "4. Réglages › Paramètres supplémentaires › Options pour les développeurs (activées en touchant 7 fois « Version » dans À propos du téléphone) : désactivez « Optimisation HyperOS » (ou « Optimisation MIUI »), puis redémarrez.",
        "5. Si disponible : désactivez « Mémoire étendue » et « Libérer automatiquement la mémoire ».",
    )),
    SAMSUNG("Samsung", listOf(
        "1. Réglages › Batterie › Limites d'utilisation en arrière-plan : retirez Kala vpn de « Applications en veille » et « en veille profonde ».",
        "2. Ajoutez Kala vpn à « Applications jamais en veille ».",
        "3. Applications récentes : touchez l'icône de Kala vpn puis « Garder ouverte ».",
    )),
    HUAWEI("Huawei / Honor", listOf(
        "1. Lancement d'applications : Kala vpn en « Gérer manuellement », avec démarrage automatique, activité secondaire et exécution en arrière-plan.",
        "2. Batterie › Applications protégées : activez Kala vpn.",
    )),
    OPPO("Oppo / Realme / OnePlus", listOf(
        "1. Démarrage automatique : activez Kala vpn.",
        "2. Batterie › Utilisation de la batterie par appli : « Autoriser l'activité en arrière-plan ».",
        "3. Applications récentes : verrouillez Kala vpn.",
    )),
    VIVO("Vivo / iQOO", listOf(
        "1. Démarrage automatique : activez Kala vpn.",
        "2. Batterie › Consommation en arrière-plan : autorisez Kala vpn.",
    )),
    /**
     * One constant covers three brands, so the label lists them all and a single set of steps
     * applies to each.
     */
    TRANSSION("Tecno / Infinix / itel", listOf(
        "1. Gestionnaire du téléphone › Démarrage automatique : activez Kala vpn.",
        "2. Batterie › Kala vpn › Aucune restriction.",
        "3. Applications récentes : verrouillez Kala vpn.",
    )),
    /**
     * These are generic fallback steps, with alternative setting names in parentheses because the
     * exact menu label varies between phones.
     */
    OTHER("Votre téléphone", listOf(
        "1. Batterie › Kala vpn › « Sans restriction » (ou « Ne pas optimiser »).",
        "2. Autorisez le démarrage automatique et l'activité en arrière-plan si le téléphone le propose.",
        "3. Applications récentes : verrouillez Kala vpn.",
    )),
}
