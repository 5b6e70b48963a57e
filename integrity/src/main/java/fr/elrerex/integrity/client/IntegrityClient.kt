/*
 * Answers the server's integrity challenges by scanning the game directory on one background
 * thread, encrypting the report and sending it back in chunks, in both the configuration and play
 * phases. Only one answer is in flight at a time. `active` holds its owning listener, challenge id
 * and future. A newer challenge cancels the older scan, and a disconnect of the owning listener
 * cancels it too. Replies leave from the game thread only if that scan is still current and the
 * connection still accepts messages. The same worker also runs a command that exports the local
 * inventory as a reference manifest.
 */
package fr.elrerex.integrity.client

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.StringArgumentType
import fr.elrerex.integrity.IntegrityMod
import fr.elrerex.integrity.inventory.FileHashCache
import fr.elrerex.integrity.cache.ModIntegrityScanner
import fr.elrerex.integrity.codec.ChallengeCipher
import fr.elrerex.integrity.codec.ProtocolCodec
import fr.elrerex.integrity.config.IntegrityStores
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.network.ChallengePayload
import fr.elrerex.integrity.network.ChunkPayload
import fr.elrerex.integrity.diff.ReferenceStore
import fr.elrerex.integrity.model.ControlChallenge
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.PackIdentity
import fr.elrerex.integrity.model.ReferenceManifest
import fr.elrerex.integrity.model.SelectedPack
import fr.elrerex.integrity.service.IntegrityService
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback
import net.fabricmc.fabric.api.client.command.v2.ClientCommands
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.SharedConstants
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.repository.PackSource
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class IntegrityClient : ClientModInitializer {
    /**
     * Owner is the packet listener that received the challenge. It is compared by identity, so a
     * scan started on an earlier connection never matches a later one.
     */
    private data class Scan(val owner: Any, val id: UUID, val future: FutureTask<Unit>)

    /**
     * A single daemon thread runs scans and exports one after another, never in parallel, and it
     * does not keep the JVM alive at exit.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "integrity-client-scan").also { it.isDaemon = true }
    }
    /**
     * Network receivers and disconnect events write this, and the game thread reads it before
     * sending. Atomic operations keep each replace-and-cancel step consistent.
     */
    private val active = AtomicReference<Scan?>()
    /**
     * Scans and exports share this cache. Both run only on the worker thread, so these calls never
     * touch it concurrently.
     */
    private val cache = FileHashCache()

    override fun onInitializeClient() {
        // Resolving the bridge here reports a missing or duplicate implementation at startup. The
        // failure is not fatal: `notify` catches it again for each toast and only logs it.
        runCatching { ClientBridge.getBridge() }.onFailure { error ->
            IntegrityMod.LOGGER.error(
                "No client bridge for this game version; the verification progress will not be displayed", error
            )
        }

        // The same handler serves both phases. `isAccepting` is passed as a lambda, so the
        // connection state is checked at send time, not when the challenge arrives.
        ClientConfigurationNetworking.registerGlobalReceiver(ChallengePayload.TYPE) { payload, context ->
            val listener = context.packetListener()
            handle(listener, payload.challenge, context.responseSender()) { listener.isAcceptingMessages() }
        }
        ClientPlayNetworking.registerGlobalReceiver(ChallengePayload.TYPE) { payload, context ->
            val listener = context.player().connection
            handle(listener, payload.challenge, context.responseSender()) { listener.isAcceptingMessages() }
        }
        // `cancel` stops the scan only if this listener owns it, so disconnecting from another
        // connection leaves the current scan running.
        ClientConfigurationConnectionEvents.DISCONNECT.register { listener, _ -> cancel(listener) }
        ClientPlayConnectionEvents.DISCONNECT.register { listener, _ -> cancel(listener) }
        // Clearing `active` first stops any queued game-thread send from matching. The running
        // scan is then interrupted before the worker shuts down.
        ClientLifecycleEvents.CLIENT_STOPPING.register {
            active.getAndSet(null)?.future?.cancel(true)
            worker.shutdownNow()
        }
        ClientCommandRegistrationCallback.EVENT.register { dispatcher, _ ->
            dispatcher.register(
                ClientCommands.literal("integrityclient").then(
                    ClientCommands.literal("export").then(
                        ClientCommands.argument("id", StringArgumentType.word()).executes { context ->
                            export(context.source, StringArgumentType.getString(context, "id"))
                        }
                    )
                )
            )
        }
    }

    private fun handle(
        owner: Any,
        challenge: ControlChallenge,
        sender: PacketSender,
        isAccepting: () -> Boolean
    ) {
        val minecraft = Minecraft.getInstance()
        // Packs are collected before the task is queued. If reading them fails or times out, the
        // report is built with an empty pack list instead of aborting.
        val packs = runCatching { selectedPacks(minecraft) }
            .getOrElse { error ->
                IntegrityMod.LOGGER.warn("Cannot list the selected resource packs", error)
                emptyList()
            }
        // Read eagerly. A failure leaves it null rather than stopping the answer.
        val packDirectory = runCatching { minecraft.resourcePackDirectory }.getOrNull()
        val task = FutureTask {
            try {
                IntegrityMod.LOGGER.info("Verifying client installation for control {}", challenge.id)
                val gameVersion = SharedConstants.getCurrentVersion().id()
                val report = try {
                    val gameDir = FabricLoader.getInstance().gameDir
                    // The pack identity must match the running game version. On a mismatch,
                    // `require` throws an IllegalArgumentException, and the generic catch below
                    // turns it into an error report.
                    val identity = IntegrityStores.pack(gameDir, expected = false).also { loaded ->
                        require(loaded.minecraftVersion == gameVersion) {
                            "integrity-modpack.json differs from the running Minecraft version"
                        }
                    }
                    // Scan limits and categories come from the challenge, and the runtime part of
                    // the report is replaced by a scan bound to the challenge nonce. Progress
                    // toasts appear only at multiples of `PROGRESS_STEP`: with total 10, done 4
                    // and 8 show counts and done 10 shows the final message.
                    IntegrityService.scan(
                        path = gameDir,
                        identity = identity,
                        config = ServerConfig(
                            maxElements = challenge.maxElements,
                            maxScanBytes = challenge.maxScanBytes
                        ),
                        categories = challenge.scannedCategories,
                        cache = cache,
                        onProgress = { done, total ->
                            if (done == total) {
                                notify(minecraft, "Installation vérifiée, envoi de la réponse.")
                            } else if (done % PROGRESS_STEP == 0) {
                                notify(minecraft, "Vérification de l'installation : $done/$total")
                            }
                        }
                    ).copy(runtime = ModIntegrityScanner.buildReport(gameDir, packs, packDirectory, challenge.nonce))
                } catch (_: InterruptedException) {
                    // The scan was cancelled by a newer control or a disconnect: nothing is sent
                    return@FutureTask
                } catch (error: Exception) {
                    IntegrityMod.LOGGER.warn("Client inventory scan failed", error)
                    notify(minecraft, "La vérification locale a échoué ; voir le journal du jeu.")
                    // The server still receives an answer, carrying an unknown identity and an
                    // error text, rather than silence.
                    InventoryReport(
                        PackIdentity("unknown", "unknown", gameVersion),
                        error = "Local verification failed"
                    )
                }
                // The encrypted report is split into chunks tagged with the challenge id so the
                // server can reassemble it.
                val chunks = ProtocolCodec.splitIntoChunks(challenge.id, ChallengeCipher.encryptReport(challenge, report))
                minecraft.execute {
                    val current = active.get()
                    // Cancelling only interrupts the thread, so a scan that finishes anyway is
                    // filtered out here. Chunks go out only if this exact listener and challenge
                    // are still current and the connection is open.
                    if (current?.owner === owner && current.id == challenge.id && isAccepting()) {
                        chunks.forEach { sender.sendPacket(ChunkPayload(it)) }
                    }
                }
            } catch (error: Exception) {
                // This is reached when encryption, chunking or scheduling fails. The client
                // disconnects instead of sending an unprotected report, and only the challenge id
                // is compared.
                IntegrityMod.LOGGER.warn("Cannot answer Integrity control", error)
                minecraft.execute {
                    val current = active.get()
                    if (current?.id == challenge.id && isAccepting()) {
                        sender.disconnect(Component.literal("Integrity : impossible de protéger la réponse de contrôle."))
                    }
                }
            }
        }
        // The scan is published before it is queued, so a disconnect arriving right away can find
        // and cancel it. The previous scan is interrupted.
        active.getAndSet(Scan(owner, challenge.id, task))?.future?.cancel(true)
        worker.execute(task)
    }

    private fun cancel(owner: Any) {
        active.get()?.takeIf { it.owner === owner }?.also { current ->
            if (active.compareAndSet(current, null)) {
                current.future.cancel(true)
            }
        }
    }

    private fun selectedPacks(minecraft: Minecraft): List<SelectedPack> {
        // On the game thread, read directly, because submitting and then waiting would block that
        // thread on itself. Otherwise wait at most 10 seconds; a timeout throws, and `handle`
        // catches it.
        if (minecraft.isSameThread) return readSelectedPacks(minecraft)
        return minecraft.submit<List<SelectedPack>> { readSelectedPacks(minecraft) }
            .get(10, TimeUnit.SECONDS)
    }

    companion object {
        /**
         * A single toast id makes each progress message replace the previous one.
         */
        private val TOAST = SystemToast.SystemToastId()
        private const val PROGRESS_STEP = 4
    }

    /**
     * Toasts are updated on the game thread, and failures are only logged so they never interrupt
     * the scan.
     */
    private fun notify(minecraft: Minecraft, text: String) {
        minecraft.execute {
            try {
                SystemToast.addOrUpdate(
                    ClientBridge.getBridge().toastManager(minecraft),
                    TOAST,
                    Component.literal("Integrity"),
                    Component.literal(text)
                )
            } catch (error: Exception) {
                IntegrityMod.LOGGER.warn("Cannot display the verification progress", error)
            }
        }
    }

    /**
     * Returns success at once while the export runs later on the worker, behind any scan already
     * queued. Feedback is posted back to the game thread.
     */
    private fun export(source: FabricClientCommandSource, id: String): Int {
        val minecraft = source.client
        source.sendFeedback(Component.literal("Integrity : export de l'inventaire $id en cours..."))
        worker.execute {
            try {
                val gameDir = FabricLoader.getInstance().gameDir
                // Exporting uses the default scan settings and an identity loaded with `expected =
                // true`, unlike a challenge answer.
                val identity = IntegrityStores.pack(gameDir, expected = true)
                val report = IntegrityService.scan(gameDir, identity, cache = cache)
                // Manifests go under config/integrity/export, and the user is told to copy them to
                // the server's references.
                val store = ReferenceStore(gameDir, "config/integrity/export")
                val exported = store.save(
                    ReferenceManifest(id, Instant.now().toString(), report)
                )
                minecraft.execute {
                    source.sendFeedback(Component.literal(
                        "Integrity : manifeste $id exporté, ${exported.report.entries.size} élément(s) : " +
                            "${store.pathOf(id)}. " +
                            "Copie-le dans config/integrity/references du serveur, puis active-le."
                    ))
                }
            } catch (error: Exception) {
                IntegrityMod.LOGGER.warn("Cannot export the local inventory", error)
                minecraft.execute {
                    source.sendError(Component.literal(
                        "Integrity : export impossible (${error.message}). " +
                            "Vérifie integrity-modpack.json et le journal du jeu."
                    ))
                }
            }
        }
        return Command.SINGLE_SUCCESS
    }

    private fun readSelectedPacks(minecraft: Minecraft): List<SelectedPack> =
        minecraft.resourcePackRepository.selectedPacks.map { pack ->
            val source = when (pack.packSource) {
                PackSource.DEFAULT -> "DEFAULT"
                PackSource.BUILT_IN -> "BUILT_IN"
                PackSource.FEATURE -> "FEATURE"
                PackSource.WORLD -> "WORLD"
                PackSource.SERVER -> "SERVER"
                else -> "OTHER"
            }
            SelectedPack(pack.id, source)
        }
}
