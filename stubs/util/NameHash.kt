// Stand-in for the engine's name hashing (util.NameHash): the hash display objects carry as nameHash.
package util

object NameHash {
    fun of(name: String?) = name?.hashCode() ?: 0
    fun fromString(name: String?) = of(name)
}
