/*
 * Runs end-to-end checks in one JVM. A single client game is booted once from a prepared game
 * directory holding integrity.jar, extra.jar, a selected resource pack and the modpack identity.
 * Each test starts its own dedicated server in a fresh temporary directory, seeds it with a copy
 * of that client directory, generates reference base from it and activates it. The client then
 * joins over loopback. Outcomes are read from the same player history store the server writes,
 * polled with await because checks finish asynchronously.
 */
package fr.elrerex.integrity

import fr.elrerex.integrity.diff.ReferenceStore
import fr.elrerex.integrity.model.HistoryEntry
import fr.elrerex.integrity.network.PayloadRegistrar
import fr.elrerex.integrity.server.PlayerHistoryStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import net.fabricmc.loader.impl.FabricLoaderImpl
import net.minecraft.client.Minecraft
import net.minecraft.server.dedicated.DedicatedServer
import net.minecraft.server.permissions.PermissionSet

/** The mod on the host stand-ins: a client game and dedicated servers in this JVM, joined over loopback. */
class HostTest {
    /**
     * Pairs a started dedicated server with its directory. history opens the store under that
     * directory, so checks() sees what the server recorded for ALICE.
     */
    private class Server(val dir: Path, val game: DedicatedServer) : AutoCloseable {
        val history = PlayerHistoryStore(dir.resolve(PlayerHistoryStore.DIRECTORY_NAME))

        /**
         * The output goes to a thread-safe list because some commands, such as reference
         * generation, answer later from another thread. Callers poll the returned list with await
         * instead of reading it at once.
         */
        fun run(line: String): List<String> = CopyOnWriteArrayList<String>().also { game.runCommand(line, it::add) }

        /**
         * With no history file yet, this yields an empty list rather than null.
         */
        fun checks(): List<HistoryEntry> = history.load(ALICE)?.entries.orEmpty()

        override fun close() = game.stop()
    }

    /**
     * Makes 20 probes per second, 50 ms apart, so the default of 20 seconds means 400 tries. The
     * first non-null result is returned through the non-local return out of repeat; if none comes,
     * the test fails.
     */
    private fun <T> await(what: String, seconds: Int = 20, probe: () -> T?): T {
        repeat(seconds * 20) { probe()?.let { return it }; Thread.sleep(50) }
        fail("Timed out waiting for $what")
    }

    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    private fun server(config: String? = null): Server {
        val dir = Files.createTempDirectory(root, "server")
        // The client directory is copied as the reference client's .minecraft, so base matches the
        // client as it stands now. Tests that change GAME_DIR must undo the change.
        GAME_DIR.copyToRecursively(dir.resolve("integrity/reference-client/modpack/.minecraft").createDirectories(), followLinks = false)
        // The config is written before the server starts, so the server reads it at startup.
        config?.let { dir.resolve("config/integrity").createDirectories().resolve("server.json5").writeText(it) }
        // join connects to game.port instead of a fixed number.
        val server = Server(dir, DedicatedServer(dir, 0).apply { start() })
        val output = server.run("integrity reference generate base")
        // Generation replies asynchronously, so activation waits for the line reporting that the
        // reference was generated.
        await("generation") { output.firstOrNull { "générée" in it } }
        // Activating here means every test starts with base active.
        assertEquals(listOf("Référence base activée. Les joueurs sont revérifiés."), server.run("integrity reference activate base"))
        return server
    }

    /**
     * Waits up to 20 000 ms for alice to reach play and fails the test otherwise.
     */
    private fun join(server: Server) = client.connect("127.0.0.1", server.game.port).also { assertTrue(it.awaitPlay(20_000), "alice joins") }

    @Test
    fun `the pre-launch snapshot records the loaded mods`() {
        // The snapshot is filled when the client boots in the companion init, before any test
        // runs. Its ids are the two jars written into mods plus fabricloader, java and minecraft.
        val mods = IntegrityPreLaunch.snapshot!!.mods.associateBy { it.id }
        assertEquals(setOf("extra", "fabricloader", "integrity", "java", "minecraft"), mods.keys)
        assertEquals(listOf("mods/integrity.jar"), mods.getValue("integrity").paths)
    }

    @Test
    fun `a matching client joins and a differing one is refused, both noted`() = server().use { server ->
        val connection = join(server)
        // The first check lands in the history asynchronously, and it must be accepted.
        assertTrue(await("history") { server.checks().singleOrNull() }.accepted)
        val lines = server.run("integrity history alice").single().lines()
        assertEquals("alice ($ALICE) : 1 contrôle(s) noté(s), du plus récent au plus ancien.", lines[0])
        assertTrue(lines[1].endsWith(" accepté : conforme (Integrity 2.0.0, Loader ${FabricLoaderImpl.VERSION}, Minecraft $GAME, 1 canaux)"), lines[1])
        connection.disconnect()
        // A file added after base was generated makes the next inventory differ. The finally block
        // removes it so later servers, which copy GAME_DIR, still match.
        val added = GAME_DIR.resolve("mods/cheat.txt").also { it.writeText("x") }
        try {
            val reason = client.connect("127.0.0.1", server.game.port).awaitDisconnect(20_000)
            assertEquals("Integrity : installation non conforme.\nmods/cheat.txt : ajout non autorisé", reason)
        } finally {
            added.deleteIfExists()
        }
        // The refused check is the second entry. Its summary uses the deviation name ADDED, while
        // the disconnect reason is the French text.
        val refused = await("history") { server.checks().getOrNull(1) }
        assertEquals(false to "mods/cheat.txt : ADDED", refused.accepted to refused.summary)
    }

    @Test
    fun `a client without the challenge channel is refused on configuration`() = server().use { server ->
        assertEquals(
            "Integrity est requis côté client pour rejoindre ce serveur.",
            client.connect("127.0.0.1", server.game.port, emptySet(), emptySet()).awaitDisconnect(20_000),
        )
        // A client advertising only CHALLENGE_ID in the third argument is treated as an older
        // Integrity and gets a version message rather than the missing-mod message.
        assertEquals(
            "Integrity 1.0.x est trop ancien pour ce serveur ; installe Integrity 2.0.0.",
            client.connect("127.0.0.1", server.game.port, setOf(PayloadRegistrar.CHALLENGE_ID), emptySet()).awaitDisconnect(20_000),
        )
    }

    @Test
    fun `a joined player is checked again on command, respawn and level change`() = server().use { server ->
        val connection = join(server)
        await("first check") { server.checks().singleOrNull() }
        // Each trigger adds one history entry, so the command, the respawn and the level change
        // fill indexes 1, 2 and 3 in turn.
        assertEquals(listOf("Vérification demandée pour 1 joueur(s)."), server.run("integrity check"))
        await("check") { server.checks().getOrNull(1) }
        server.run("respawn alice")
        await("respawn check") { server.checks().getOrNull(2) }
        server.run("travel alice")
        assertTrue(await("level change check") { server.checks().getOrNull(3) }.accepted)
        // Every recheck was accepted, so the connection is still open.
        assertTrue(connection.isOpen)
        connection.disconnect()
    }

    @Test
    fun `the periodic recheck sends a new check`() = server("""{ "recheckIntervalSeconds": 30, "recheckJitterSeconds": 0 }""").use { server ->
        val connection = join(server)
        await("first check") { server.checks().singleOrNull() }
        assertTrue(await("periodic check", 45) { server.checks().getOrNull(1) }.accepted)
        connection.disconnect()
    }

    @Test
    fun `admin commands`() = server().use { server ->
        val status = "Contrôle : actif. Référence : base. Minecraft : $GAME. Clients de développement : refusés. Contrôles en cours : 0."
        assertEquals(status, server.run("integrity").single().lines().first())
        // The bare command and the status subcommand with a leading slash give the same first
        // line.
        assertEquals(status, server.run("/integrity status").single().lines().first())
        assertEquals(listOf("Vérification demandée pour 0 joueur(s)."), server.run("integrity check"))
        val generated = server.run("integrity reference generate next")
        assertEquals(
            "Référence next générée : 3 élément(s). Active-la avec /integrity reference activate next.",
            await("generation") { generated.getOrNull(1) },
        )
        val again = server.run("integrity reference generate next")
        // Reusing an id is refused, and the ReferenceStore message is embedded in the French
        // reply.
        assertEquals("La génération a échoué (Reference already exists; use a new identifier: next). Vérifie la copie client et integrity-modpack.json, puis consulte le journal du serveur.", await("refusal") { again.getOrNull(1) })
        assertEquals(listOf("base, next"), server.run("integrity reference list"))
        // next comes from the same client copy as base, so the diff is empty.
        assertEquals(listOf("De base vers next : Aucune différence."), server.run("integrity reference diff base next"))
        assertEquals(listOf("Référence next activée. Les joueurs sont revérifiés."), server.run("integrity reference activate next"))
        // The lookup takes a UUID, and no check has been noted since nobody joined this server.
        assertEquals(listOf("Aucun contrôle noté pour $ALICE ($ALICE)."), server.run("integrity history $ALICE"))
        assertTrue(server.run("integrity history bob").single().startsWith("Integrity : opération refusée (Unknown player bob;"))
        assertEquals(listOf("Règles et référence rechargées. Les joueurs sont revérifiés."), server.run("integrity reload"))
        server.dir.resolve("config/integrity/server.json5").writeText("""{ "timeoutSeconds": 1, "maxElements": 0 }""")
        // The rewritten config sets two invalid values, and the refusal names both fields.
        val refused = server.run("integrity reload").single()
        assertTrue("opération refusée" in refused && "timeoutSeconds" in refused && "maxElements" in refused, refused)
        // The failed reload kept next active.
        assertTrue(server.run("integrity status").single().contains("Référence : next."))
        val player = CopyOnWriteArrayList<String>()
        // A source with no permissions gets no integrity command, so the call returns 0 and the
        // feedback is the unknown-command error.
        assertEquals(0, server.game.runCommand("integrity status", server.game.createCommandSourceStack(PermissionSet.NO_PERMISSIONS, player::add)))
        assertTrue(player.single().startsWith("Unknown or incomplete command"), player.single())
    }

    @Test
    fun `the client export writes a manifest the server activates`() = server().use { server ->
        val feedback = CopyOnWriteArrayList<String>()
        client.runCommand("/integrityclient export mine", feedback::add)
        // The export result is read at index 1 of the feedback.
        assertTrue(await("export") { feedback.getOrNull(1) }.startsWith("Integrity : manifeste mine exporté, 3 élément(s)"))
        // The second argument is the bound that StoresTest shows rejecting a one-entry manifest at
        // 0.
        val manifest = ReferenceStore(GAME_DIR, ReferenceStore.EXPORT_DIR).load("mine", 10_000)
        // The exported file is copied into the server's references directory, which is where
        // activate looks it up.
        Files.copy(GAME_DIR.resolve("${ReferenceStore.EXPORT_DIR}/mine.json"), server.dir.resolve("${ReferenceStore.REFERENCES_DIR}/mine.json"))
        assertEquals(listOf("Référence mine activée. Les joueurs sont revérifiés."), server.run("integrity reference activate mine"))
        // The export describes the same installation as base, so the diff is empty.
        assertEquals(listOf("De base vers mine : Aucune différence."), server.run("integrity reference diff base mine"))
        assertEquals(PACK, manifest.report.pack)
    }

    companion object {
        /**
         * One temporary root holds the client directory and every server directory for the whole
         * class.
         */
        private val root: Path = Files.createTempDirectory("integrity-host")
        private val GAME_DIR: Path = root.resolve("client")
        /**
         * The offline-mode UUID, name-based from "OfflinePlayer:alice", which is the identity
         * alice joins with.
         */
        private val ALICE: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:alice".toByteArray())
        /**
         * Every file is written before FabricLoaderImpl.boot so the loader and the later scans see
         * them. The game instance is created only after boot.
         */
        private val client: Minecraft by lazy {
            val mods = GAME_DIR.resolve("mods").createDirectories()
            java.util.zip.ZipOutputStream(Files.newOutputStream(mods.resolve("integrity.jar"))).use { jar ->
                jar.putNextEntry(java.util.zip.ZipEntry("fabric.mod.json"))
                // integrity.jar carries the test resource fabric.mod.json, which is what puts
                // integrity into the pre-launch snapshot.
                HostTest::class.java.getResourceAsStream("/fabric.mod.json")!!.use { it.transferTo(jar) }
            }
            modJar(mods.resolve("extra.jar"), "extra", "1.0")
            GAME_DIR.resolve("resourcepacks").createDirectories().resolve("pack.zip").writeText("pack")
            // The selected pack file/pack.zip matches resourcepacks/pack.zip, so the selected-pack
            // check finds it in the inventory.
            GAME_DIR.resolve("options.txt").writeText("lang:fr_fr\nresourcePacks:[\"vanilla\",\"file/pack.zip\"]\n")
            // This identity equals PACK, which the export test compares against.
            GAME_DIR.resolve("integrity-modpack.json").writeText("""{"id":"pack","version":"1","minecraftVersion":"$GAME"}""")
            FabricLoaderImpl.boot(GAME_DIR, true)
            Minecraft(GAME_DIR, "alice")
        }

        /**
         * Touching client at class initialisation boots the game before any test, including the
         * snapshot test that reads IntegrityPreLaunch.
         */
        init {
            client
        }
    }
}
