// Stand-in for the landscape engine's context change record (yo.lib.mp.gl.landscape.context.LandscapeContextDelta).
package yo.lib.mp.gl.landscape.context

class LandscapeContextDelta(
    var all: Boolean = false,
    var weather: Boolean = false,
    var season: Boolean = false,
    var light: Boolean = false,
)
