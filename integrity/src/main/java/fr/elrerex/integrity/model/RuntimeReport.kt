package fr.elrerex.integrity.model

import kotlinx.serialization.Serializable

/** Relevé d'exécution du client, joint à son inventaire. */
@Serializable
data class RuntimeReport(
    val integrityVersion: String,
    val protocolVersion: Int,
    val loaderVersion: String,
    val minecraftVersion: String,
    val developmentEnvironment: Boolean,
    val jvmArguments: List<String>,
    val fabricProperties: Map<String, String>,
    val gameJars: List<GameJar>,
    val mods: List<LoadedMod>,
    val selectedPacks: List<SelectedPack>,
    val resourcePackDirectory: String,
    val preLaunch: PreLaunchSnapshot?,
    val mixinConfigs: List<MixinConfigReport>,
    val references: List<ModReference>,
    val integrityJarHmac: String?,
)
