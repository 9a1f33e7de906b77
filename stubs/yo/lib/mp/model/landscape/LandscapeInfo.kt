// Stand-in for the app's landscape info (yo.lib.mp.model.landscape.LandscapeInfo, LandscapeInfoDelta): id plus JSON attributes.
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import rs.core.event.Signal

class LandscapeInfoDelta(val key: String)

class LandscapeInfo(val id: String) {
    private val attributes = HashMap<String, JsonElement?>()
    val onChange = Signal<LandscapeInfoDelta>()

    fun getJson(key: String) = attributes[key]
    fun getBoolean(key: String) = (attributes[key] as? JsonPrimitive)?.booleanOrNull ?: false

    fun setAttribute(key: String, value: JsonElement?) {
        attributes[key] = value
        onChange.dispatch(LandscapeInfoDelta(key))
    }
}
