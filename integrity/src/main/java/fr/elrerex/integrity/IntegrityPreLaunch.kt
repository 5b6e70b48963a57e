/*
 * Takes a snapshot of installed mods during pre-launch and keeps it in a companion property that
 * other code can read; any Throwable from the scan leaves that property null.
 */
package fr.elrerex.integrity

import fr.elrerex.integrity.cache.ModIntegrityScanner
import fr.elrerex.integrity.model.PreLaunchSnapshot
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint

class IntegrityPreLaunch : PreLaunchEntrypoint {

    override fun onPreLaunch() {
        snapshot = try {
            ModIntegrityScanner.snapshot().also {
                IntegrityMod.LOGGER.info("Pre-launch snapshot: {} mods", it.mods.size)
            }
        } catch (t: Throwable) {
            // Pas de snapshot ⇒ le serveur refusera la connexion de ce client.
            IntegrityMod.LOGGER.warn("Cannot take the pre-launch snapshot; the server will refuse this client", t)
            null
        }
    }

    companion object {
        /**
         * Volatile makes the value written by onPreLaunch visible to threads that read it later;
         * the private setter means only this class can assign it.
         */
        @Volatile
        var snapshot: PreLaunchSnapshot? = null
            private set
    }
}
