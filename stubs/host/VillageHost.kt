// Stand-in for the weather app's landscape host: starts the app helpers, builds the village landscape,
// loads and attaches it, ticks 30 frames a second of model time, and passes commands, keys, shots and tracks to it.
package host

import app.forest.Forest
import app.scene.HouseLandscape
import app.scene.ScriptSpineActor
import app.spine.actor.SpineLandscapeActor
import app.startup.AppStartupHelper
import common.DefaultConfig
import core.AppHost
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.pixi.KeyEvent
import ui.HostFragment
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

private const val FRAME_MS = 1000.0 / 30

fun main(args: Array<String>) {
    val opts = args.toList()
    fun value(name: String, default: String) = opts.indexOf(name).let { if (it >= 0) opts[it + 1] else default }
    fun all(name: String) = opts.indices.filter { opts[it] == name }.map { opts[it + 1] }

    AppStartupHelper.installBillingFactory()
    AppStartupHelper.checkForUpdates(HostFragment())
    DefaultConfig.logScripts = true

    val landscape = HouseLandscape()
    val context = landscape.context
    context.season.id = value("--season", "summer")
    context.weather.temperature.value = value("--temperature", "20").toFloat()
    context.weather.sky.precipitation.mode = value("--precipitation", "no")
    context.weather.windSpeed = value("--wind", "2").toFloat()
    val clock = LocalTime.parse(value("--time", "12:00"))
    context.time.millis = LocalDate.of(2026, 1, 1).atTime(clock).toInstant(ZoneOffset.UTC).toEpochMilli()
    if ("--snowman" in opts) landscape.getPersistentData().setTimestamp("snowman_build_timestamp", context.time.millis)
    for (info in all("--info")) {
        val (key, v) = info.split("=", limit = 2)
        context.info.setAttribute(key, v.toBooleanStrictOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(v))
    }

    landscape.init()
    val load = landscape.createTasks()
    load.start()
    var frames = 0
    while (!load.isFinished && frames++ < 3000) step(landscape)
    println("host: loaded (${if (load.isFinished) "finished" else "not finished"})")
    context.apply()
    val life = landscape.life
    life.attach()
    if ("--forest" in opts) {
        val forest = Forest()
        life.addChild(forest)
        forest.load()
        println("host: forest added")
    }

    // Events given on the command line, each at its second of the run (NAME@S; default second 0).
    val events = ArrayList<Pair<Double, () -> Unit>>()
    fun schedule(name: String, action: (String) -> Unit) = all(name).forEach { arg ->
        val at = arg.substringAfter("@", "0").toDouble()
        events.add(at to { println("host: $name ${arg.substringBefore("@")}"); action(arg.substringBefore("@")) })
    }
    schedule("--command") { life.runCommand(it) }
    schedule("--key") { life.keyEvent(KeyEvent(0, it.toInt())) }
    schedule("--shot") { landscape.takeShot(it) { println("host: shot $it taken") } }
    schedule("--track") { landscape.trackPoint(it) }
    schedule("--set-info") {
        val (key, v) = it.split("=", limit = 2)
        context.info.setAttribute(key, v.toBooleanStrictOrNull()?.let { b -> JsonPrimitive(b) } ?: JsonPrimitive(v))
    }
    all("--pause").forEach { arg ->
        val at = arg.toDouble()
        events.add(at to { println("host: pause"); landscape.setPlay(false) })
        events.add(at + 1.0 / 30 to { println("host: resume"); landscape.setPlay(true) })
    }
    events.sortBy { it.first }

    val seconds = value("--seconds", "40").toDouble()
    var time = 0.0
    while (time < seconds) {
        while (events.isNotEmpty() && events.first().first <= time) events.removeAt(0).second()
        step(landscape)
        time += FRAME_MS / 1000
    }

    for (actor in life.getContainer().children.filterIsInstance<SpineLandscapeActor>()) {
        val script = actor.currentScript
        val scriptName = (script as? ScriptSpineActor)?.scriptId ?: script?.javaClass?.simpleName
        val animation = actor.spineObject.state.getCurrent(0)?.getAnimationName()
        println("actor ${actor.name}: x=${actor.worldX} z=${actor.worldZ} direction=${actor.direction} " +
            "script=$scriptName track0=$animation")
    }
    life.detach()
    landscape.dispose()
    println("host: disposed")
}

private var frame = 0L

private fun step(landscape: HouseLandscape) {
    // Whole milliseconds per frame, 33 or 34, so that 30 frames make one second.
    val dt = Math.round(++frame * FRAME_MS) - Math.round((frame - 1) * FRAME_MS)
    landscape.tick(dt)
    AppHost.mainThread!!.advance(dt)
}
