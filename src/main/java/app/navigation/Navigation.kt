package app.navigation

import math.Vector2
import java.util.PriorityQueue
import kotlin.math.hypot

/**
 * Walk graph of the village: numbered nodes on the ground (x, z) joined by paths. Known spots:
 * 2 house door, 8 apple tree, 18 pond bank, 33 well, 34 bench, 35 chopping stump, 36 and 20 garden beds,
 * 11 and 15 the road ends off screen.
 */
class Navigation {
    /**
     * The position stays private; callers get copies and cannot move a node.
     */
    class Node(val id: Int, private val x: Float, private val z: Float) {
        val links = ArrayList<Node>()

        /** A fresh copy of the node's ground position (x, z). */
        fun getPosition(): Vector2 = Vector2(x, z)

        internal fun distanceTo(other: Node): Float = hypot(other.x - x, other.z - z)
        internal fun distanceTo(px: Float, pz: Float): Float = hypot(px - x, pz - z)
    }

    private val nodes = HashMap<Int, Node>()

    /** Builds the graph; the landscape calls it when it initialises. */
    fun init() {
        // Clearing first lets init run again without doubling nodes or links.
        nodes.clear()
        // POINTS holds flat triples (id, x, z); a repeated id replaces the earlier node.
        for (i in POINTS.indices step 3) {
            val id = POINTS[i].toInt()
            nodes[id] = Node(id, POINTS[i + 1], POINTS[i + 2])
        }
        // Links are id pairs and run both ways; an id missing from POINTS throws here.
        for (i in LINKS.indices step 2) {
            val a = getNode(LINKS[i])
            val b = getNode(LINKS[i + 1])
            a.links.add(b)
            b.links.add(a)
        }
    }

    fun dispose() {
        nodes.clear()
    }

    /**
     * Throws for an unknown id, and for every id before init or after dispose.
     */
    fun getNode(id: Int): Node = nodes[id] ?: throw IllegalArgumentException("no navigation node $id")

    fun subset(ids: List<Int>): List<Node> = ids.map { getNode(it) }

    /** The node closest to a ground position (x, z). */
    fun findNearest(pos: Vector2): Int = checkNotNull(nodes.values.minByOrNull { it.distanceTo(pos.data[0], pos.data[1]) }).id

    /** Shortest path by length, both ends included. */
    fun findPath(from: Int, to: Int): List<Int> {
        val start = getNode(from)
        val goal = getNode(to)
        val dist = HashMap<Node, Float>().apply { put(start, 0f) }
        val prev = HashMap<Node, Node>()
        // Dijkstra on a min-queue by distance; a node may be queued more than once.
        val open = PriorityQueue<Pair<Node, Float>>(compareBy { it.second })
        open.add(start to 0f)
        while (open.isNotEmpty()) {
            val (n, d) = open.poll()
            // The goal's first poll already carries its shortest distance, so the search can stop
            // there.
            if (n === goal) break
            // An entry older than a shorter distance found since is stale and skipped.
            if (d > dist.getValue(n)) continue
            for (m in n.links) {
                val nd = d + n.distanceTo(m)
                if (nd < (dist[m] ?: Float.MAX_VALUE)) {
                    dist[m] = nd
                    prev[m] = n
                    open.add(m to nd)
                }
            }
        }
        // Without a route the goal never gets a predecessor; from equal to to gives a one-node
        // path.
        check(goal === start || goal in prev) { "no path from $from to $to" }
        val path = ArrayList<Int>()
        // Only the start has no predecessor, so the loop ends there. Inserting at 0 puts the start
        // first.
        var n: Node? = goal
        while (n != null) {
            path.add(0, n.id)
            n = prev[n]
        }
        return path
    }

    companion object {
        /** A node's ground position (x, z) from the village map itself, for code that has no graph at hand. */
        fun mapPosition(id: Int): Vector2 {
            // Scans the table itself, so it works without init and after dispose.
            for (i in POINTS.indices step 3) if (POINTS[i].toInt() == id) return Vector2(POINTS[i + 1], POINTS[i + 2])
            throw IllegalArgumentException("no navigation node $id")
        }

        // id, x, z
        private val POINTS = floatArrayOf(
            0f, -80f, 760f, 1f, 500f, 760f, 2f, -150f, 870f, 3f, -480f, 860f, 5f, 200f, 780f,
            8f, -760f, 930f, 9f, -330f, 930f, 11f, -1250f, 740f, 13f, -250f, 750f, 15f, 1250f, 740f,
            18f, 820f, 900f, 20f, -620f, 1000f, 23f, -420f, 740f, 33f, 60f, 960f, 34f, 520f, 1150f,
            35f, -300f, 1000f, 36f, -900f, 1050f, 42f, 900f, 1250f,
            // the pig-chase routes
            21f, -650f, 770f, 22f, -850f, 810f, 24f, 350f, 830f, 29f, 700f, 1360f, 30f, 450f, 1380f,
            31f, 150f, 1380f, 32f, -200f, 1360f, 37f, 600f, 1300f, 38f, 800f, 1320f, 39f, 1050f, 1300f, 43f, 1100f, 1000f,
            // 7 painter's spot facing the yard, 46 easel by the apple tree, 49 snowball spot, 51 spot on the tree level
            7f, -250f, 840f, 46f, -620f, 900f, 49f, -60f, 880f, 51f, -500f, 930f
        )
        /**
         * Undirected paths as id pairs; for example 11, 23 joins the west road end to node 23.
         */
        private val LINKS = intArrayOf(
            11, 23, 23, 13, 13, 0, 0, 5, 5, 1, 1, 15, 23, 3, 0, 2, 2, 3, 3, 9, 9, 8, 8, 36,
            9, 35, 35, 20, 20, 36, 2, 33, 33, 35, 5, 33, 1, 18, 33, 34, 34, 42, 18, 34,
            24, 5, 0, 1, 1, 23, 23, 21, 21, 22,
            39, 38, 38, 37, 37, 43, 43, 15, 15, 11, 11, 42, 42, 29, 29, 30, 30, 31, 31, 32,
            7, 9, 7, 0, 46, 8, 46, 3, 49, 0, 49, 2, 49, 33, 51, 9, 51, 8
        )
    }
}
