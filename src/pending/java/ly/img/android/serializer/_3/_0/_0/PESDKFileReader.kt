/*
 * Adds nothing to IMGLYFileReader; its constructor passes the StateHolder straight through.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.IMGLYFileReader
import app.state.events.StateHolder

class PESDKFileReader(settingsList: StateHolder) : IMGLYFileReader(settingsList) {}
