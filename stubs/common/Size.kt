// Stand-in for the host's width/height pair (common.Size).
package common

data class Size(val width: Float, val height: Float)
