package fr.elrerex.integrity.validation

import fr.elrerex.integrity.GAME
import fr.elrerex.integrity.codec.FileHasher
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.entry
import fr.elrerex.integrity.expectations.ServerExpectations
import fr.elrerex.integrity.model.InventoryEntry
import fr.elrerex.integrity.model.LoadedMod
import fr.elrerex.integrity.model.MixinConfigReport
import fr.elrerex.integrity.model.ModReference
import fr.elrerex.integrity.model.OriginKind
import fr.elrerex.integrity.model.PreLaunchSnapshot
import fr.elrerex.integrity.model.RuntimeReport
import fr.elrerex.integrity.model.SelectedPack
import fr.elrerex.integrity.report
import fr.elrerex.integrity.runtime
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/**
 * Feeds HandshakeValidator an empty reference and a client report that always holds mods/extra.jar
 * for mod extra, plus a runtime report. Each test varies one aspect, such as protocol and
 * versions, launch properties and JVM options, the game jar, loaded mods against the inventory,
 * the pre-launch snapshot, mixins and references aimed at Integrity, the jar HMAC and selected
 * resource packs. It asserts the exact French reasons, where an empty list means accepted.
 */
class HandshakeValidatorTest {
    /**
     * Game version, game jar SHA-1 and Integrity version all match runtime(), so the baseline
     * yields no reason.
     */
    private val info = ServerExpectations(GAME, "1".repeat(40), "2.0.0")

    private fun reasons(
        runtime: RuntimeReport?,
        vararg extra: InventoryEntry,
        config: ServerConfig = ServerConfig(),
        info: ServerExpectations = this.info,
        key: ByteArray? = null,
    ) = HandshakeValidator.validate(report(), report(entry("mods/extra.jar", modId = "extra"), *extra, runtime = runtime), config, info, key)

    /**
     * Extra mods go into both the current list and the pre-launch snapshot, so the snapshot
     * comparison does not add its own reason.
     */
    private fun loading(vararg mods: LoadedMod) = runtime().let { it.copy(mods = it.mods + mods, preLaunch = PreLaunchSnapshot(it.mods + mods)) }

    @Test
    fun `protocol, versions and development clients`() {
        assertEquals(emptyList(), reasons(runtime()))
        assertEquals(listOf("Le client n'a pas transmis son relevé d'exécution."), reasons(null))
        assertEquals(listOf("Protocole Integrity 1 refusé ; ce serveur parle le protocole 2."), reasons(runtime().copy(protocolVersion = 1)))
        assertEquals(listOf("Integrity 2.0.0 est requis ; le client est en 1.0.0."), reasons(runtime().copy(integrityVersion = "1.0.0")))
        // A server with no known Integrity version refuses even a matching client.
        assertEquals(listOf("Le serveur ne connaît pas sa propre version d'Integrity."), reasons(runtime(), info = info.copy(integrityVersion = null)))
        assertEquals(listOf("Minecraft $GAME est requis ; le client exécute 1.20."), reasons(runtime().copy(minecraftVersion = "1.20")))
        // One development client trips three checks: the flag, the fabric.development property and
        // the missing game jar.
        val dev = runtime().copy(developmentEnvironment = true, fabricProperties = mapOf("fabric.development" to "true"), gameJars = emptyList())
        assertEquals(
            listOf("Client de développement refusé (fabric.development).", "Propriété de développement refusée : fabric.development.", "Jar du jeu inattendu : aucun."),
            reasons(dev),
        )
        // allowDevelopmentClients lifts all three reasons.
        assertEquals(emptyList(), reasons(dev, config = ServerConfig(allowDevelopmentClients = true)))
    }

    @Test
    fun `launch properties, JVM options and the game jar`() {
        // fabric.log.level and fabric.noGui pass, fabric.addMods and fabric.debug.* are refused,
        // and any other fabric.* key is refused as unknown.
        val properties = listOf("fabric.addMods", "fabric.debug.x", "fabric.log.level", "fabric.noGui", "fabric.other").associateWith { "" }
        assertEquals(
            listOf("Propriété de lancement refusée : fabric.addMods.", "Propriété de lancement refusée : fabric.debug.x.", "Propriété de lancement inconnue refusée : fabric.other."),
            reasons(runtime().copy(fabricProperties = properties)),
        )
        val arguments = listOf("-javaagent:x.jar", "-Dfabric.addMods=a", "-Dfabric.debug.y=1", "-Dother=1", "-Xmx1G")
        // Three of the five arguments are refused, and only the count is checked.
        assertEquals(3, reasons(runtime().copy(jvmArguments = arguments)).size)
        // The reason shows the first 12 characters of the unexpected SHA-1.
        assertEquals(listOf("Jar du jeu inattendu : 222222222222."), reasons(runtime("2".repeat(40))))
        assertEquals(listOf("Le serveur ne connaît pas l'empreinte attendue du jar du jeu."), reasons(runtime(), info = info.copy(clientSha1 = null)))
    }

    @Test
    fun `loaded mods against the inventory`() {
        assertEquals(listOf("Mod chargé hors du dossier mods : x (other/x.jar)."), reasons(loading(LoadedMod("x", "1", OriginKind.PATH, listOf("other/x.jar")))))
        assertEquals(listOf("Mod chargé absent de l'inventaire : x (mods/x.jar)."), reasons(loading(LoadedMod("x", "1", OriginKind.PATH, listOf("mods/x.jar")))))
        // The entry carries version 1.0 from entry(), while the loaded mod reports 2.
        assertEquals(
            listOf("Mod chargé différent du fichier inventorié : x (mods/x.jar)."),
            reasons(loading(LoadedMod("x", "2", OriginKind.PATH, listOf("mods/x.jar"))), entry("mods/x.jar", 'b', "x")),
        )
        // An inventoried jar with a mod id that no loaded mod claims is reported.
        assertEquals(listOf("Mod présent mais non chargé : mods/y.jar."), reasons(runtime(), entry("mods/y.jar", 'c', "y")))
        // A nested mod whose parent extra is loaded passes; a missing parent is refused.
        assertEquals(emptyList(), reasons(loading(LoadedMod("n", "1", OriginKind.NESTED, parent = "extra"))))
        assertEquals(listOf("Mod imbriqué sans parent chargé : n."), reasons(loading(LoadedMod("n", "1", OriginKind.NESTED, parent = "gone"))))
        assertEquals(listOf("Mod chargé d'origine inconnue : u."), reasons(loading(LoadedMod("u", "1", OriginKind.UNKNOWN))))
    }

    @Test
    fun `launch snapshot, mixins and references to Integrity`() {
        assertEquals(listOf("L'instantané du lancement manque ; le journal du client donne la cause."), reasons(runtime().copy(preLaunch = null)))
        // An empty snapshot differs from the current mod list.
        assertEquals(listOf("La liste des mods a changé depuis le lancement."), reasons(runtime().copy(preLaunch = PreLaunchSnapshot())))
        val mixins = listOf(MixinConfigReport("extra", "extra.mixins.json", listOf("fr.elrerex.integrity.IntegrityMod", "net.minecraft.X")))
        // Only the target in the Integrity package is reported, not net.minecraft.X.
        assertEquals(listOf("Mixin visant Integrity : extra (extra.mixins.json, fr.elrerex.integrity.IntegrityMod)."), reasons(runtime().copy(mixinConfigs = mixins)))
        assertEquals(
            listOf("Mod faisant référence à Integrity : extra (a/B.class)."),
            reasons(runtime().copy(references = listOf(ModReference("extra", "a/B.class")))),
        )
    }

    @Test
    fun `the Integrity jar is authenticated with the challenge key`(@TempDir dir: Path) {
        val jar = Files.writeString(dir.resolve("integrity.jar"), "jar")
        // The HMAC is computed over the jar file with this key. Any other key, such as the one
        // passed next, gives a mismatch.
        val key = ByteArray(32) { it.toByte() }
        val signed = runtime().copy(integrityJarHmac = FileHasher.computeHmac(jar, key))
        val withJar = info.copy(integrityJar = jar)
        assertEquals(emptyList(), reasons(signed, info = withJar, key = key))
        assertEquals(listOf("Le JAR Integrity du client n'est pas celui du serveur."), reasons(signed, info = withJar, key = ByteArray(32)))
        // A client sending no HMAC is refused when the server has its own jar to compare.
        assertEquals(listOf("Le client n'a pas authentifié son JAR Integrity."), reasons(runtime(), info = withJar, key = key))
        // Without integrityJar in the expectations, the server cannot check the HMAC.
        assertEquals(listOf("Le serveur ne peut pas authentifier son JAR Integrity."), reasons(signed, key = key))
    }

    @Test
    fun `selected resource packs come from the inventoried folder`() {
        val packs = listOf(SelectedPack("vanilla", "BUILT_IN"), SelectedPack("file/in.zip", "DEFAULT"), SelectedPack("file/out.zip", "DEFAULT"))
        val reasons = reasons(runtime().copy(selectedPacks = packs, resourcePackDirectory = "elsewhere"), entry("resourcepacks/in.zip"))
        // vanilla passes as built-in and file/in.zip matches the inventoried resourcepacks/in.zip.
        // file/out.zip is not inventoried, and a pack directory other than resourcepacks is
        // reported.
        assertEquals(listOf("Resourcepack sélectionné hors de l'inventaire : file/out.zip.", "Dossier des resourcepacks déplacé : elsewhere."), reasons)
        // Dropping the out-of-inventory pack and keeping the default directory clears both
        // reasons.
        assertTrue(reasons(runtime().copy(selectedPacks = packs.take(2)), entry("resourcepacks/in.zip")).isEmpty())
    }
}
