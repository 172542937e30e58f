package requests

import com.raltalor.purple.android.device.DeviceIdManager
import android.net.Uri

interface RequestUrlBuilder {
    fun appendDefaultParameters(builder: Uri.Builder)
}

/**
 * Appends the app's id, version, platform and device id to the requests to the app's servers.
 */
class PurpleManagerRequestUrlBuilder(
    private val appId: String,
    private val appVersion: String,
    private val platform: String,
    private val deviceIdManager: DeviceIdManager
) : RequestUrlBuilder {
    /**
     * Appends and never replaces, so a builder that already has appId gets a second one; the
     * device id is read on every call.
     */
    override fun appendDefaultParameters(builder: Uri.Builder) {
        builder.appendQueryParameter("appId", appId)
            .appendQueryParameter("appVersion", appVersion)
            .appendQueryParameter("platform", platform)
            .appendQueryParameter("deviceId", deviceIdManager.getDeviceId())
    }
}
