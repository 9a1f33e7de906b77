// Stand-in for the landscape engine's named layer of parts (app.landscape.Layer).
package app.landscape

import landscape.LandscapePart

open class Layer(name: String) : LandscapePart(name)
