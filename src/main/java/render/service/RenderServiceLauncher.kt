/*
 * Starts a headless render service as a foreground service, passing the state handler id and the
 * optional broadcast action and permission as intent extras. The service class is looked up by
 * name once, and if it is not on the classpath the start call does nothing.
 */
package render.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

object RenderServiceLauncher {
    private val serviceClass: Class<*>? = try {
        Class.forName("ly.img.android.pesdk.backend.operator.headless.RenderService")
    } catch (e: ClassNotFoundException) {
        null
    }

    private val serviceAvailable = serviceClass != null

    @JvmStatic
    fun startRenderService(
        context: Context,
        stateHandler: StateHandler,
        broadcastAction: String?,
        broadcastPermission: String?
    ) {
        if (serviceAvailable) {
            val intent = Intent(context, serviceClass)
            intent.putExtra("STATE_HANDLER_ID", stateHandler.id)
            intent.putExtra("BROADCAST_ACTION", broadcastAction)
            intent.putExtra("BROADCAST_PERMISSION", broadcastPermission)
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
