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
import decor.SnowCover
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import rs.core.Ticker
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.PathTrace
import ui.HostFragment
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

private const val FRAME_MS = 1000.0 / 30

class VillageHost(
    season: String = "summer",
    temperature: Float = 20f,
    precipitation: String = "no",
    wind: Float = 2f,
    time: String = "12:00",
    info: Map<String, String> = emptyMap(),
    snowman: Boolean = false,
) {
    val landscape = HouseLandscape()
    val life get() = landscape.life
    private var frame = 0L
    val seconds get() = frame / 30.0

    init {
        // A new host starts with a fresh engine clock: nothing left from an earlier landscape ticks on.
        Ticker.main.onTick.removeAll()
        AppStartupHelper.installBillingFactory()
        AppStartupHelper.checkForUpdates(HostFragment())
        DefaultConfig.logScripts = true
        val context = landscape.context
        context.season.id = season
        context.weather.temperature.value = temperature
        context.weather.sky.precipitation.mode = precipitation
        context.weather.windSpeed = wind
        context.time.millis = LocalDate.of(2026, 1, 1).atTime(LocalTime.parse(time)).toInstant(ZoneOffset.UTC).toEpochMilli()
        if (snowman) landscape.getPersistentData().setTimestamp("snowman_build_timestamp", context.time.millis)
        info.forEach { (key, value) -> setInfo(key, value) }
    }

    /** Init, load tasks and preload to their end, layout, then attach the life part. */
    fun start(): VillageHost {
        landscape.init()
        val load = landscape.createTasks()
        load.start()
        landscape.context.loadTask?.start()
        var frames = 0
        while (!load.isFinished && frames++ < 3000) step()
        check(load.isFinished) { "load tasks did not finish" }
        landscape.context.apply()
        life.attach()
        return this
    }

    // A value in JSON (true, 3, {"x":...}) is set as that JSON; any other text as a string.
    fun setInfo(key: String, value: String) =
        landscape.context.info.setAttribute(key, runCatching { Json.parseToJsonElement(value) }.getOrElse { JsonPrimitive(value) })

    fun addForest() = Forest().also {
        // As a landscape file would give them: each tree's display holds its body and its pot.
        it.parts.forEach { tree -> listOf("body", "pot").forEach { n -> tree.container.addChild(Container().apply { name = n }) } }
        life.addChild(it)
        it.load()
    }

    fun key(code: Int) = life.keyEvent(KeyEvent(0, code))

    fun pause(paused: Boolean) = landscape.setPlay(!paused)

    /** Ticks frames of model time, 30 a second, until the given seconds have passed or [until] holds. */
    fun advance(seconds: Double, until: () -> Boolean = { false }): Boolean {
        val end = frame + Math.round(seconds * 30)
        while (frame < end) {
            if (until()) return true
            step()
        }
        return until()
    }

    private fun step() {
        // Whole milliseconds per frame, 33 or 34, so that 30 frames make one second.
        val dt = Math.round(++frame * FRAME_MS) - Math.round((frame - 1) * FRAME_MS)
        landscape.tick(dt)
        AppHost.mainThread!!.advance(dt)
    }

    fun actors() = life.getContainer().children.filterIsInstance<SpineLandscapeActor>()

    fun describe(actor: SpineLandscapeActor): String {
        val script = actor.currentScript
        val scriptName = (script as? ScriptSpineActor)?.scriptId ?: script?.javaClass?.simpleName
        val animation = actor.spineObject.state.getCurrent(0)?.getAnimationName()
        return "actor ${actor.name}: x=${actor.worldX} z=${actor.worldZ} direction=${actor.direction} " +
            "script=$scriptName track0=$animation"
    }

    fun finish() {
        life.detach()
        landscape.dispose()
    }
}

fun main(args: Array<String>) {
    val opts = args.toList()
    fun value(name: String, default: String) = opts.indexOf(name).let { if (it >= 0) opts[it + 1] else default }
    fun all(name: String) = opts.indices.filter { opts[it] == name }.map { opts[it + 1] }

    val host = VillageHost(
        season = value("--season", "summer"),
        temperature = value("--temperature", "20").toFloat(),
        precipitation = value("--precipitation", "no"),
        wind = value("--wind", "2").toFloat(),
        time = value("--time", "12:00"),
        info = all("--info").associate { it.substringBefore("=") to it.substringAfter("=") },
        snowman = "--snowman" in opts,
    ).start()
    println("host: billing purchased=" + checkNotNull(yo.lib.mp.model.YoModel.billingService).isPurchased("full"))
    println("host: ui texture task finished=" + host.landscape.uiTextureTask?.isFinished)
    host.life.dog.loadThen { println("host: dog loaded, bone: " + host.life.dog.getBone()?.let { b -> "x=${b.x} level=${b.levelId}" }) }
    host.life.eventDispatcher.addListener("rain") { println("host: event rain at ${host.seconds} s") }
    val forest = if ("--forest" in opts) host.addForest().also { println("host: forest added") } else null
    // Which trees wear a snow cover now.
    fun covers() = forest?.let { println("host: snow covers on " + it.parts.filter { t -> t.container.children.any { c -> c is SnowCover } }.map { t -> t.name }) }
    covers()

    // Events given on the command line, each at its second of the run (NAME@S; default second 0).
    val events = ArrayList<Pair<Double, () -> Unit>>()
    fun schedule(name: String, action: (String) -> Unit) = all(name).forEach { arg ->
        val id = arg.substringBefore("@")
        events.add(arg.substringAfter("@", "0").toDouble() to { println("host: $name $id"); action(id) })
    }
    schedule("--command") { host.life.runCommand(it) }
    schedule("--key") { host.key(it.toInt()) }
    // After a shot or track, what it set: the actors' poses, lit house items, the wind mixer.
    fun report() = host.actors().forEach { println(host.describe(it)) }
    schedule("--shot") {
        host.landscape.takeShot(it) { println("host: shot $it taken") }
        report()
        println("host: house items lit: " + host.landscape.house.items().withIndex().filter { i -> i.value.part.isActive }.map { i -> i.index })
    }
    schedule("--track") { host.landscape.trackPoint(it); report(); println("host: mixer autumn=" + host.landscape.root().mixer().track().autumn) }
    schedule("--set-info") {
        host.setInfo(it.substringBefore("="), it.substringAfter("="))
        println("host: traces shown (points): " + host.life.getContainer().children.filterIsInstance<PathTrace>().map { t -> "${t.name}(${t.points.size})" })
    }
    schedule("--set-precipitation") { host.landscape.context.run { weather.sky.precipitation.mode = it; apply() } }
    schedule("--day-flags") { host.landscape.context.run { day.flags = it.toInt(); apply() }; covers() }
    schedule("--set-season") { host.landscape.context.run { season.id = it; apply() }; covers() }
    all("--pause").forEach { s -> events.add(s.toDouble() to { println("host: paused at ${host.seconds} s"); host.pause(true); host.advance(1.0 / 30); host.pause(false); println("host: resumed") }) }
    events.sortBy { it.first }

    // With --clips, a line each time an actor's track 0 changes clip.
    val clips = HashMap<SpineLandscapeActor, String>()
    val showClips = "--clips" in opts
    fun run(seconds: Double) = host.advance(seconds) {
        if (showClips) host.actors().forEach { a ->
            a.spineObject.state.getCurrent(0)?.getAnimationName()?.let { if (clips.put(a, it) != it) println("clip ${a.name}: $it") }
        }
        false
    }
    val seconds = value("--seconds", "40").toDouble()
    for ((at, action) in events) {
        run(at - host.seconds)
        action()
    }
    run(seconds - host.seconds)
    host.actors().forEach { println(host.describe(it)) }
    host.finish()
    println("host: disposed")
}
