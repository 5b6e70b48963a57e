/*
 * Runs the server side of the client integrity check. beginVerification stores a PendingCheck,
 * arms a timeout and sends an encrypted challenge. handleResponse gathers the upload chunks, then
 * decrypts and validates the report on the worker pool. The outcome comes back to the server
 * thread through server.execute, where the client is accepted or disconnected. tick drives
 * periodic rechecks from per-connection deadlines. pendingChecks, recheckDeadlines and
 * lastOutcomes are plain maps, so timeout and worker callbacks reach them only after hopping to
 * the server thread.
 */
package fr.elrerex.integrity.server

import fr.elrerex.integrity.IntegrityMod
import fr.elrerex.integrity.service.IntegrityService
import fr.elrerex.integrity.config.IntegrityStores
import fr.elrerex.integrity.config.ServerConfig
import fr.elrerex.integrity.network.ChallengePayload
import fr.elrerex.integrity.codec.UploadSession
import fr.elrerex.integrity.codec.ChallengeCipher
import fr.elrerex.integrity.codec.ChallengeCipher.ChallengeSession
import fr.elrerex.integrity.expectations.ServerExpectations
import fr.elrerex.integrity.diff.ReferenceStore
import fr.elrerex.integrity.diff.ReferenceDiff
import fr.elrerex.integrity.model.HistoryEntry
import fr.elrerex.integrity.model.InventoryReport
import fr.elrerex.integrity.model.PlayerHistory
import fr.elrerex.integrity.model.ReferenceManifest
import fr.elrerex.integrity.model.UploadChunk
import fr.elrerex.integrity.model.ValidationResult
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking
import net.minecraft.SharedConstants
import net.minecraft.network.chat.Component
import net.minecraft.server.MinecraftServer
import net.minecraft.server.network.ServerCommonPacketListenerImpl
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl
import net.minecraft.server.network.ServerGamePacketListenerImpl
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit

/** Coordonne la session, l'exécution hors tick, l'historique et la configuration serveur. */
class IntegrityServer(val server: MinecraftServer) : AutoCloseable {
    val configPath = server.serverDirectory.resolve("config/integrity/server.json5")
    private val configStore = IntegrityStores.server(configPath)
    /**
     * Holds a snapshot copy of the store's data, so edits to the store do not reach running logic
     * until activateReference or reloadConfig replaces the whole object.
     */
    var config: ServerConfig = configStore.data.copy()
        private set

    private val referenceStore = ReferenceStore(server.serverDirectory)
    private val history = PlayerHistoryStore(server.serverDirectory.resolve("config/integrity/history"))
    /**
     * Build properties plus this mod's own JAR. They are checked once in init and passed to every
     * validation.
     */
    private val jarInfo = ServerExpectations.defaultCached.copy(integrityJar = IntegrityMod.JAR)
    /**
     * Two daemon threads shared by report validation, reference generation and history writes, so
     * all of that work stays off the tick thread.
     */
    private val workers = Executors.newFixedThreadPool(2, ::newWorkerThread)
    private val timeouts = Executors.newSingleThreadScheduledExecutor(::newTimeoutThread)
    private val pendingChecks = HashMap<ServerCommonPacketListenerImpl, PendingCheck>()
    private val recheckDeadlines = HashMap<ServerGamePacketListenerImpl, Long>()
    /**
     * Insertion-ordered so that recordOutcome can evict the oldest entry and describeStatus lists
     * outcomes from oldest to newest.
     */
    private val lastOutcomes = linkedMapOf<UUID, String>()

    /**
     * This reads config through isEnforced, so it must stay below the config initializer. A bad or
     * mismatched active reference throws here and fails construction.
     */
    var reference: ReferenceManifest? = if (isEnforced) loadActiveReference(config) else null
        private set
    @Volatile private var closing = false
    private var tickCounter = 0

    /**
     * True on dedicated servers; on an integrated server, only when enforceSingleplayer is set.
     */
    val isEnforced: Boolean get() = !server.isSingleplayer() || config.enforceSingleplayer

    init {
        if (isEnforced && reference == null) {
            IntegrityMod.LOGGER.warn("No active client reference. Connections are refused until /integrity reference generate <id> and activate <id> succeed.")
        }
        if (isEnforced && !config.allowDevelopmentClients && (jarInfo.clientSha1 == null || jarInfo.integrityVersion == null)) {
            IntegrityMod.LOGGER.error("{} is missing or incomplete in this JAR; every client is refused until allowDevelopmentClients is true", ServerExpectations.PROPERTIES_RESOURCE)
        }
        if (isEnforced && !config.allowDevelopmentClients && jarInfo.integrityJar == null) {
            IntegrityMod.LOGGER.error("Integrity does not run from a JAR; no client can authenticate its own until allowDevelopmentClients is true")
        }
    }

    fun beginVerification(impl: ServerCommonPacketListenerImpl, send: (ChallengePayload) -> Unit, skip: () -> Unit) {
        // A second call for a connection that already has a check in flight is ignored, so the
        // existing check and its timeout stay untouched.
        if (closing || pendingChecks.containsKey(impl)) return
        if (!isEnforced) {
            skip()
            return
        }
        val ref = reference
        if (ref == null) {
            impl.disconnect(Component.literal(NO_REFERENCE_MESSAGE))
            return
        }
        // Caps concurrent checks at 128; any extra connection is refused outright and is not
        // queued.
        if (pendingChecks.size >= MAX_PENDING_CHECKS) {
            impl.disconnect(Component.literal("Integrity : trop de v\u00e9rifications en cours. R\u00e9essaie dans un instant."))
            return
        }
        try {
            // The check keeps its own copy of the config, so a reload mid-check cannot change the
            // limits used to create the challenge or validate the answer.
            val settings = config.copy()
            val session = ChallengeCipher.createChallenge(settings.maxElements, settings.maxScanBytes, settings.scannedCategories())
            val upload = UploadSession(
                sessionId = session.challenge.id,
                startTime = System.nanoTime(),
                timeoutNanos = TimeUnit.SECONDS.toNanos(settings.timeoutSeconds.toLong()),
            )
            val pending = PendingCheck(session, upload, ref, settings, skip)
            // The entry is stored before the timeout is scheduled and the request sent, so
            // onTimeout and handleResponse always find it.
            pendingChecks[impl] = pending
            // The timeout closure captures this exact PendingCheck, which lets onTimeout ignore it
            // if a newer check has replaced it.
            pending.timeoutTask = timeouts.schedule(
                { onTimeout(impl, pending) },
                settings.timeoutSeconds.toLong(),
                TimeUnit.SECONDS,
            )
            send(ChallengePayload(session.challenge))
        } catch (exception: Exception) {
            IntegrityMod.LOGGER.error("Cannot start client verification", exception)
            // Any failure while building the challenge disconnects the client and clears any entry
            // already stored for it.
            disconnectWith(impl, "Impossible de d\u00e9marrer la v\u00e9rification.")
        }
    }

    fun handleResponse(impl: ServerCommonPacketListenerImpl, chunk: UploadChunk) {
        // A chunk that arrives without a pending check is treated as a protocol error, and the
        // connection is closed.
        val pending = pendingChecks[impl] ?: return disconnectWith(impl, "R\u00e9ponse re\u00e7ue sans contr\u00f4le en cours.")
        val payload = try {
            pending.upload.accept(chunk, System.nanoTime())
        } catch (exception: Exception) {
            IntegrityMod.LOGGER.warn("Invalid verification response for {}: {}", impl.owner.id(), exception.message)
            disconnectWith(impl, "R\u00e9ponse invalide, ancienne ou incompl\u00e8te.")
            // A null result from accept ends the call without action, leaving the check pending
            // for later chunks.
            return
        } ?: return
        val player = impl.owner
        val uuid = player.id()
        pending.future = CompletableFuture
            .supplyAsync({
                val report = pending.session.decryptResponse(payload)
                ReportPair(
                    report = report,
                    result = IntegrityService.validate(
                        pending.manifest.report,
                        report,
                        pending.serverConfig,
                        uuid,
                        jarInfo,
                        pending.session.challenge.nonce,
                    ),
                )
            }, workers)
            .whenComplete { checked, error ->
                // Le résultat est traité sur le thread du serveur
                if (!closing) server.execute {
                    // The check may have been removed or replaced while the worker ran, for
                    // example by a timeout, a disconnect or refreshPendingChecks. A stale result
                    // is then dropped.
                    if (pendingChecks[impl] !== pending) return@execute
                    val completedAt = System.nanoTime()
                    when {
                        // Expiry is tested before the result, so even a valid report that finished
                        // past the deadline gets the client disconnected.
                        pending.upload.isExpired(completedAt) ->
                            disconnectWith(impl, "Le d\u00e9lai de v\u00e9rification est d\u00e9pass\u00e9.")
                        error != null -> {
                            IntegrityMod.LOGGER.warn("Cannot decrypt or validate client report for {}", uuid, error)
                            disconnectWith(impl, "La r\u00e9ponse de contr\u00f4le ne peut pas \u00eatre v\u00e9rifi\u00e9e.")
                        }
                        !checked.result.accepted -> {
                            recordOutcome(uuid, checked.result.playerMessage())
                            recordHistory(
                                impl = impl,
                                uuid = uuid,
                                reference = pending.manifest,
                                checked = checked,
                                outcome = (checked.result.problems + checked.result.violations.map { violation -> "${violation.path} : ${violation.kind}" }).joinToString(" ; "),
                            )
                            IntegrityMod.LOGGER.warn("Client {} rejected: problems={}, violations={}", uuid, checked.result.problems, checked.result.violations)
                            // The prefix is stripped because disconnectWith adds "Integrity : "
                            // again.
                            disconnectWith(impl, checked.result.playerMessage().removePrefix("Integrity : "))
                        }
                        else -> {
                            // For acceptance, the check is removed and its timeout cancelled
                            // before the callback runs. For a configuration-phase check, that
                            // callback is the skip action that lets login continue.
                            pending.upload.complete(completedAt)
                            pendingChecks.remove(impl)
                            pending.timeoutTask?.cancel(false)
                            // Only in-game connections get a next deadline; configuration-phase
                            // connections are scheduled later through onPlayerJoin.
                            if (impl is ServerGamePacketListenerImpl) scheduleNextRecheck(impl)
                            recordOutcome(uuid, "conforme à ${pending.manifest.id}")
                            recordHistory(impl, uuid, pending.manifest, checked, "conforme")
                            IntegrityMod.LOGGER.info("Client {} verified against reference {}", uuid, pending.manifest.id)
                            pending.callback()
                        }
                    }
                }
            }
    }

    /** Planifie le prochain contrôle périodique du joueur. */
    fun onPlayerJoin(impl: ServerGamePacketListenerImpl) {
        if (isEnforced) scheduleNextRecheck(impl)
    }

    fun tick() {
        if (closing || !isEnforced || config.recheckIntervalSeconds == 0) return
        // Deadlines are scanned once every 20 calls, which is about once a second at the normal 20
        // ticks per second.
        if (++tickCounter % 20 != 0) return
        val now = System.nanoTime()
        // Iterates over a copy because sendCheck can disconnect a client, which removes its entry
        // from recheckDeadlines during the loop.
        recheckDeadlines.toMap().forEach { (impl, deadline) ->
            if (impl.isAcceptingMessages && now >= deadline && !pendingChecks.containsKey(impl)) {
                sendCheck(impl)
            }
        }
    }

    /**
     * Unlike recheckPlayer, this ignores recheckIntervalSeconds. The count returned is every
     * online player, including those skipped because a check was already pending.
     */
    fun recheckAllPlayers(): Int {
        if (!isEnforced) return 0
        server.playerList.players.toList().forEach { sendCheck(it.connection) }
        return server.playerList.players.size
    }

    fun recheckPlayer(impl: ServerGamePacketListenerImpl) {
        if (isEnforced && config.recheckIntervalSeconds != 0) sendCheck(impl)
    }

    private fun sendCheck(impl: ServerGamePacketListenerImpl) {
        if (!impl.isAcceptingMessages || pendingChecks.containsKey(impl)) return
        // A client that never registered the play-phase challenge channel cannot answer a recheck,
        // so it is disconnected instead.
        if (!ServerPlayNetworking.canSend(impl, ChallengePayload.TYPE)) {
            disconnectWith(impl, "Le client ne prend pas en charge les contr\u00f4les pendant la partie.")
            return
        }
        // In play the success callback is empty, because nothing waits on it; acceptance only
        // schedules the next deadline.
        beginVerification(impl, { ServerPlayNetworking.send(impl.player, it) }) {}
    }

    private fun scheduleNextRecheck(impl: ServerGamePacketListenerImpl) {
        // An interval of zero turns periodic rechecks off, so any stored deadline is dropped.
        if (config.recheckIntervalSeconds == 0) {
            recheckDeadlines.remove(impl)
            return
        }
        val jitterSeconds = config.effectiveJitterSeconds().toLong()
        val jitterOffset = if (jitterSeconds == 0L) {
            0L
        } else {
            // nextLong has an exclusive upper bound, hence the +1. With jitter 30, the offset
            // falls in -30..30.
            ThreadLocalRandom.current().nextLong(-jitterSeconds, jitterSeconds + 1)
        }
        // Example: interval 300 s and offset -12 give a deadline 288 s from now, measured on the
        // monotonic nanoTime clock.
        recheckDeadlines[impl] = System.nanoTime() + TimeUnit.SECONDS.toNanos(config.recheckIntervalSeconds + jitterOffset)
    }

    fun onDisconnect(impl: ServerCommonPacketListenerImpl) {
        // Closing the pending check closes the upload, cancels the timeout and interrupts the
        // worker task.
        pendingChecks.remove(impl)?.close()
        // Deadlines exist only for in-game connections, so other listener types have nothing to
        // remove here.
        if (impl is ServerGamePacketListenerImpl) recheckDeadlines.remove(impl)
    }
    fun generateReferenceAsync(id: String): CompletableFuture<ReferenceManifest> {
        // The config is copied on the calling thread so that the worker builds the reference from
        // a stable snapshot.
        val snapshot = config.copy()
        return CompletableFuture.supplyAsync({ referenceStore.create(id, snapshot) }, workers)
    }
    fun activateReference(id: String) {
        // Loading and the version check run before any state changes, so a bad id throws and
        // leaves the active reference as it was.
        val manifest = referenceStore.load(id, config.maxElements)
        checkMinecraftVersion(manifest, config)
        val previous = configStore.data.activeReference
        configStore.setValue(ServerConfig::activeReference, id)
        try {
            configStore.saveImmediate()
        } catch (exception: Exception) {
            // If the file cannot be saved, the store's in-memory value is reverted so that it
            // still matches disk, and the error is rethrown to the caller.
            configStore.setValue(ServerConfig::activeReference, previous)
            throw exception
        }
        config = configStore.data.copy()
        reference = manifest
        // Checks started against the old reference are cut, and every online player is challenged
        // again against the new one.
        refreshPendingChecks()
        recheckAllPlayers()
    }

    fun reloadConfig() {
        // The file is first read into a temporary store, closed by use, so that a parse or
        // reference error throws before the live store is touched.
        val replacement = IntegrityStores.server(configPath).use { it.data.copy() }
        val replacementReference = if (server.isSingleplayer && !replacement.enforceSingleplayer) null else loadActiveReference(replacement)
        configStore.reloadFromFile()
        // Guards against the file being edited between the two reads. On a mismatch, the live
        // config and reference are kept.
        require(configStore.data == replacement) { "Configuration changed while reloading" }
        config = replacement
        reference = replacementReference
        refreshPendingChecks()
        recheckAllPlayers()
    }

    fun listReferences(): List<String> = referenceStore.listIds()
    fun compareReferences(baseline: String, candidate: String): ReferenceDiff = IntegrityService.diff(
        referenceStore.load(baseline, config.maxElements).report,
        referenceStore.load(candidate, config.maxElements).report,
    )
    fun getHistory(uuid: UUID): PlayerHistory? = history.load(uuid)

    fun describeStatus(): String {
        val enforcement = if (isEnforced) "actif" else "désactivé en solo ou LAN"
        val referenceId = reference?.id ?: "aucune"
        val gameVersion = SharedConstants.getCurrentVersion().id()
        val devClients = if (config.allowDevelopmentClients) "tolérés" else "refusés"
        val inFlight = pendingChecks.size
        val recent = lastOutcomes.entries.joinToString("\n") { "${it.key} : ${it.value}" }
        return "Contr\u00f4le : $enforcement. R\u00e9f\u00e9rence : $referenceId. Minecraft : $gameVersion. Clients de d\u00e9veloppement : $devClients. Contr\u00f4les en cours : $inFlight.\n$recent"
    }

    private fun refreshPendingChecks() {
        // Iterates over a copy of the keys, because each disconnect removes its own entry from
        // pendingChecks.
        pendingChecks.keys.toList().forEach {
            disconnectWith(it, "La r\u00e9f\u00e9rence ou les r\u00e8gles ont chang\u00e9. Reconnecte-toi pour un nouveau contr\u00f4le.")
        }
    }

    private fun loadActiveReference(config: ServerConfig): ReferenceManifest? {
        // A blank id means no reference is active, and the function returns null without touching
        // the store.
        val id = config.activeReference.ifBlank { return null }
        return referenceStore.load(id, config.maxElements).also { checkMinecraftVersion(it, config) }
    }

    private fun checkMinecraftVersion(manifest: ReferenceManifest, config: ServerConfig) {
        // Runs only when requireSameMinecraft is set. The exception propagates to the caller, so
        // construction, activation and reload all fail on a mismatch.
        if (config.requireSameMinecraft && manifest.report.pack.minecraftVersion != SharedConstants.getCurrentVersion().id()) {
            throw IllegalArgumentException("Client reference Minecraft version differs from the server")
        }
    }

    private fun onTimeout(impl: ServerCommonPacketListenerImpl, pending: PendingCheck) {
        // Runs on the timeout thread and only hands work to the server thread. After close it does
        // nothing.
        if (!closing) server.execute {
            if (pendingChecks[impl] === pending) {
                disconnectWith(impl, "Le d\u00e9lai de v\u00e9rification est d\u00e9pass\u00e9.")
            }
        }
    }

    private fun disconnectWith(impl: ServerCommonPacketListenerImpl, reason: String) {
        // The state is cleared before the disconnect, so the tick loop and late worker results
        // find no entry for this connection.
        onDisconnect(impl)
        impl.disconnect(Component.literal("Integrity : $reason"))
    }

    private fun recordOutcome(uuid: UUID, outcome: String) {
        // Removing the key first moves a repeated UUID to the newest position. The while loop then
        // evicts the oldest entries beyond 256.
        lastOutcomes.remove(uuid)
        lastOutcomes[uuid] = outcome
        while (lastOutcomes.size > 256) lastOutcomes.remove(lastOutcomes.keys.first())
    }

    private fun recordHistory(
        impl: ServerCommonPacketListenerImpl,
        uuid: UUID,
        reference: ReferenceManifest,
        checked: ReportPair,
        outcome: String,
    ) {
        // Records the sorted channel ids the client can receive in its current phase, capped at
        // 256 entries.
        val channels = when (impl) {
            is ServerGamePacketListenerImpl -> ServerPlayNetworking.getSendable(impl)
            is ServerConfigurationPacketListenerImpl -> ServerConfigurationNetworking.getSendable(impl)
            else -> emptySet()
        }.map { it.toString() }.sorted().take(256)
        val runtime = checked.report.runtime
        val name = impl.owner.name()
        val entry = HistoryEntry(
            at = Instant.now().toString(),
            accepted = checked.result.accepted,
            summary = outcome.take(1_000),
            referenceId = reference.id,
            integrityVersion = runtime?.integrityVersion,
            loaderVersion = runtime?.loaderVersion,
            minecraftVersion = runtime?.minecraftVersion,
            channels = channels,
        )
        // The disk write runs on a worker thread. A failure is only logged, and the player's
        // outcome is not affected.
        workers.execute {
            try {
                history.append(uuid, name, entry)
            } catch (exception: Exception) {
                IntegrityMod.LOGGER.warn("Cannot record the control of {}", uuid, exception)
            }
        }
    }

    override fun close() {
        // The flag is set first, so that worker completions and timeouts arriving during shutdown
        // skip server.execute.
        closing = true
        pendingChecks.values.forEach { it.close() }
        pendingChecks.clear()
        recheckDeadlines.clear()
        // shutdownNow interrupts running tasks and discards queued ones, including history writes
        // that have not started yet.
        timeouts.shutdownNow()
        workers.shutdownNow()
        configStore.close()
    }

    /**
     * Owns every resource of one in-flight check. timeoutTask and future are attached after
     * construction, so they start as null.
     */
    private class PendingCheck(
        val session: ChallengeSession,
        val upload: UploadSession,
        val manifest: ReferenceManifest,
        val serverConfig: ServerConfig,
        val callback: () -> Unit,
    ) : AutoCloseable {
        var timeoutTask: ScheduledFuture<*>? = null
        var future: CompletableFuture<*>? = null

        override fun close() {
            upload.close()
            timeoutTask?.cancel(false)
            // The worker future is cancelled with interruption, unlike the timeout task, which is
            // only cancelled.
            future?.cancel(true)
        }
    }

    private class ReportPair(val report: InventoryReport, val result: ValidationResult)

    private companion object {
        const val NO_REFERENCE_MESSAGE = "Integrity : aucune r\u00e9f\u00e9rence client n'est activ\u00e9e. Contacte l'administrateur."
        const val MAX_PENDING_CHECKS = 128

        /**
         * Daemon threads, so the pools never keep the JVM alive after the server stops.
         */
        fun newWorkerThread(runnable: Runnable) = Thread(runnable, "integrity-server-worker").apply { isDaemon = true }
        fun newTimeoutThread(runnable: Runnable) = Thread(runnable, "integrity-server-timeout").apply { isDaemon = true }
    }
}
