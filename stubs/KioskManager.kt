// Stand-in for the kiosk's catalog sync with the content server, which is outside this program:
// it logs each sync.
package kiosk

import logging.LoggerHolder

class KioskManager {
    companion object : LoggerHolder()

    fun sync() {
        logger.info { "Kiosk sync" }
    }
}
