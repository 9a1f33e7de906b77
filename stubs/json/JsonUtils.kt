// Stand-in for the engine library's JSON helpers (json.JsonUtils) over kotlinx-serialization-json.
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonPrimitive

object JsonUtils {
    fun getFloat(json: JsonObject, key: String) = json.getValue(key).jsonPrimitive.float
    fun getString(json: JsonObject, key: String) = json.getValue(key).jsonPrimitive.content
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, v: Float) { map[key] = JsonPrimitive(v) }
    fun putString(map: MutableMap<String, JsonElement>, key: String, v: String) { map[key] = JsonPrimitive(v) }
}
