/*
 * Registers the admin-only /integrity command tree through Fabric's registration callback and
 * sends each subcommand to the IntegrityServer session that ServerStateRegistry holds for the
 * command's server. Most subcommands go through runOperation: it builds a chat message from the
 * session and replies with it, or logs any exception and sends a failure message with a short
 * reason from describeError. Reference generation works differently. It replies at once, waits on
 * a future, and hands the outcome back to the server thread. There it is reported only if the
 * server is still running and the same session is still registered. Replies return
 * Command.SINGLE_SUCCESS, and failures caught here return 0.
 */
package fr.elrerex.integrity.command

import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType.getString
import com.mojang.brigadier.arguments.StringArgumentType.word
import com.mojang.brigadier.context.CommandContext
import fr.elrerex.integrity.IntegrityMod
import fr.elrerex.integrity.config.IntegrityStores
import fr.elrerex.integrity.server.IntegrityServer
import fr.elrerex.integrity.server.ServerStateRegistry
import fr.elrerex.integrity.model.ReferenceManifest
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.commands.CommandSourceStack
import net.minecraft.commands.Commands
import net.minecraft.network.chat.Component
import net.minecraft.server.permissions.Permissions
import java.util.UUID
import java.util.concurrent.CompletionException

object IntegrityCommands {
    /**
     * Caps how many entries playerHistoryText prints; the header still gives the full count, so 25
     * stored entries show as "25" followed by the 10 newest.
     */
    private const val historyLimit = 10

    /**
     * Adds the tree each time the callback fires; the callback's other two arguments are ignored.
     */
    fun register() {
        CommandRegistrationCallback.EVENT.register { dispatcher: CommandDispatcher<CommandSourceStack>, _, _ ->
            registerCommands(dispatcher)
        }
    }

    /** Seuls les administrateurs peuvent utiliser ces commandes. */
    private fun registerCommands(dispatcher: CommandDispatcher<CommandSourceStack>) {
        // The requires check sits on the root literal, so every child is refused for sources
        // without admin permission. "history", "reference" and its "generate", "activate" and
        // "diff" children have no executes of their own, so they fail to parse without their
        // arguments.
        dispatcher.register(
            Commands.literal("integrity")
                .requires { it.permissions().hasPermission(Permissions.COMMANDS_ADMIN) }
                .executes(::showRoot)
                .then(Commands.literal("status").executes(::showStatus))
                .then(Commands.literal("reload").executes(::reloadCommand))
                .then(Commands.literal("check").executes(::checkCommand))
                .then(
                    Commands.literal("history")
                        .then(Commands.argument("player", word()).executes(::historyCommand))
                )
                .then(
                    Commands.literal("reference")
                        .then(Commands.literal("list").executes(::listReferences))
                        .then(
                            Commands.literal("generate")
                                .then(Commands.argument("id", word()).executes(::generateCommand))
                        )
                        .then(
                            Commands.literal("activate")
                                .then(Commands.argument("id", word()).executes(::activateCommand))
                        )
                        .then(
                            Commands.literal("diff")
                                .then(
                                    Commands.argument("before", word()).then(
                                        Commands.argument("after", word()).executes(::diffCommand)
                                    )
                                )
                        )
                )
        )
    }

    /**
     * The root and "status" give the same reply; they call reply directly, so an exception here is
     * not logged or turned into a failure message by this class.
     */
    private fun showRoot(context: CommandContext<CommandSourceStack>): Int =
        reply(context.source, session(context.source).describeStatus())

    private fun showStatus(context: CommandContext<CommandSourceStack>): Int =
        reply(context.source, session(context.source).describeStatus())

    private fun reloadCommand(context: CommandContext<CommandSourceStack>): Int = runOperation(context.source) {
        reloadMessage(it)
    }

    private fun reloadMessage(session: IntegrityServer): String {
        // If reloadConfig throws, the success text below is never returned and runOperation
        // reports the failure instead.
        session.reloadConfig()
        return "Règles et référence rechargées. Les joueurs sont revérifiés."
    }

    private fun checkCommand(context: CommandContext<CommandSourceStack>): Int = runOperation(context.source) {
        checkMessage(it)
    }

    /**
     * Sends every connected player a new check and reports how many players were sent one.
     */
    private fun checkMessage(session: IntegrityServer) =
        "Vérification demandée pour ${session.recheckAllPlayers()} joueur(s)."

    private fun historyCommand(context: CommandContext<CommandSourceStack>): Int = runOperation(context.source) {
        historyMessage(context, it)
    }

    private fun historyMessage(context: CommandContext<CommandSourceStack>, session: IntegrityServer) =
        playerHistoryText(session, getString(context, "player"))

    private fun playerHistoryText(session: IntegrityServer, playerName: String): String {
        // Name lookup covers only connected players; the UUID parse is the fallback, so an offline
        // player is reachable only by UUID. Input such as "abc" matches neither, and the message
        // of this exception is what describeError shows in chat.
        val target = session.server.playerList.getPlayerByName(playerName)
        val uuid = target?.uuid
            ?: runCatching { UUID.fromString(playerName) }.getOrNull()
            ?: throw IllegalArgumentException("Unknown player $playerName; give the name of a connected player or a UUID")
        // A player with no recorded history gets a normal reply, not a failure.
        val history = session.getHistory(uuid) ?: return "Aucun contrôle noté pour $playerName ($uuid)."
        // asReversed plus take gives the newest entries first, as the header says, assuming
        // entries are stored oldest first. The channel count is always appended, so each line ends
        // in parentheses, for example " (3 canaux)" when all three versions are null.
        val recent = history.entries.asReversed().take(historyLimit).map { p ->
            val versions = listOfNotNull(
                p.integrityVersion?.let { "Integrity $it" },
                p.loaderVersion?.let { "Loader $it" },
                p.minecraftVersion?.let { "Minecraft $it" }
            ) + "${p.channels.size} canaux"
            "${p.at} ${if (p.accepted) "accepté" else "refusé"} : ${p.summary}${versions.joinToString(", ", " (", ")")}"
        }
        // Falls back to the typed text when the history has no stored name.
        return "${history.name ?: playerName} ($uuid) : ${history.entries.size} contrôle(s) noté(s), du plus récent au plus ancien.\n${recent.joinToString("\n")}"
    }

    private fun listReferences(context: CommandContext<CommandSourceStack>): Int = runOperation(context.source) {
        referenceList(it)
    }

    private fun referenceList(session: IntegrityServer): String {
        // An empty list joins to an empty string, which ifEmpty replaces with the "none generated"
        // message.
        val refs = session.listReferences().joinToString(", ")
        return refs.ifEmpty { "Aucune référence générée." }
    }

    private fun generateCommand(context: CommandContext<CommandSourceStack>): Int =
        generateReference(context.source, getString(context, "id"))

    /**
     * Not wrapped in runOperation. An exception from the session lookup or from starting
     * generation propagates, while later failures arrive through whenComplete. The returned
     * success only means the job started.
     */
    private fun generateReference(source: CommandSourceStack, id: String): Int {
        val session = session(source)
        reply(source, "Génération de la référence $id en cours...")
        val future = session.generateReferenceAsync(id)
        // The callback may run on the thread that completes the future, so onGenerated moves the
        // work back to the server thread.
        future.whenComplete { manifest, error -> onGenerated(source, session, id, manifest, error) }
        return Command.SINGLE_SUCCESS
    }

    private fun activateCommand(context: CommandContext<CommandSourceStack>): Int = runOperation(context.source) {
        activateReference(context, it)
    }

    private fun activateReference(context: CommandContext<CommandSourceStack>, session: IntegrityServer): String {
        val id = getString(context, "id")
        // An unknown or invalid id is expected to throw here, and runOperation then reports it
        // instead of the activation text.
        session.activateReference(id)
        return "Référence $id activée. Les joueurs sont revérifiés."
    }

    private fun diffCommand(context: CommandContext<CommandSourceStack>): Int = runOperation(context.source) {
        diffReport(context, it)
    }

    private fun diffReport(context: CommandContext<CommandSourceStack>, session: IntegrityServer): String {
        val before = getString(context, "before")
        val after = getString(context, "after")
        return "De $before vers $after : ${session.compareReferences(before, after).render()}"
    }

    /**
     * Looked up on every call, so each command uses whatever session is currently registered for
     * that server.
     */
    private fun session(source: CommandSourceStack): IntegrityServer =
        ServerStateRegistry.get(source.server)

    private fun reply(source: CommandSourceStack, message: String): Int {
        // false keeps the message from being broadcast to other operators.
        source.sendSuccess({ literal(message) }, false)
        return Command.SINGLE_SUCCESS
    }

    // Exécute une opération d'administration ; un échec est journalisé et signalé dans le chat.
    private fun runOperation(source: CommandSourceStack, operation: (IntegrityServer) -> String): Int =
        try {
            // The session lookup runs inside the try, so a missing session is reported like any
            // other failure.
            reply(source, operation(session(source)))
        } catch (error: Exception) {
            IntegrityMod.LOGGER.error("Integrity administration operation failed", error)
            source.sendFailure(
                literal("Integrity : opération refusée${describeError(error)}. Consulte le journal du serveur pour le détail.")
            )
            // Zero tells Brigadier the command did not succeed.
            0
        }

    // Seul le message d'une IllegalArgumentException ou IllegalStateException (éventuellement enveloppée
    // dans une CompletionException) est montré ; sinon rien n'est ajouté.
    private fun describeError(error: Throwable): String {
        // Unwraps a single level only. A CompletionException around IllegalStateException("x")
        // yields " (x)"; a RuntimeException, or a wrapped exception without a message, yields "".
        val cause = (error as? CompletionException)?.cause ?: error
        return when {
            (cause is IllegalArgumentException || cause is IllegalStateException) && cause.message != null -> " (${cause.message})"
            else -> ""
        }
    }

    /**
     * Repasse sur le thread du serveur, sauf si celui-ci est arrêté.
     */
    private fun onGenerated(
        source: CommandSourceStack,
        session: IntegrityServer,
        id: String,
        manifest: ReferenceManifest?,
        error: Throwable?
    ) {
        // Once the server has stopped, the outcome is dropped, and even a generation error goes
        // unlogged.
        if (source.server.isStopped) return
        // execute queues the report onto the server thread, where chat and registry access happen.
        source.server.execute { finishGeneration(source, session, error, id, manifest) }
    }

    /**
     * Rapporte l'issue de la génération, seulement si la session est toujours celle du serveur.
     */
    private fun finishGeneration(
        source: CommandSourceStack,
        session: IntegrityServer,
        error: Throwable?,
        id: String,
        manifest: ReferenceManifest?
    ) {
        // Identity comparison: if a different session was registered while generation ran, or none
        // is registered, the result is discarded silently.
        if (ServerStateRegistry.find(source.server) !== session) return
        if (error != null) {
            IntegrityMod.LOGGER.error("Reference generation failed for {}", id, error)
            source.sendFailure(
                literal("La génération a échoué${describeError(error)}. Vérifie la copie client et integrity-modpack.json, puis consulte le journal du serveur.")
            )
        } else {
            // A null error is taken to mean a manifest is present.
            val m = manifest!!
            // Compares the generated pack id with the store default and appends a warning telling
            // the admin to replace integrity-modpack.json before activating.
            val warning = if (m.report.pack.id == IntegrityStores.DEFAULT_PACK_ID) " Attention : l'identité du modpack est celle par défaut (mon-modpack) ; remplace integrity-modpack.json dans la copie approuvée avant d'activer." else ""
            reply(source, "Référence ${m.id} générée : ${m.report.entries.size} élément(s). Active-la avec /integrity reference activate ${m.id}.$warning")
        }
    }

    private fun literal(message: String): Component = Component.literal(message)
}
