// Stand-in for the app's host screen (ui.HostFragment).
package ui

open class HostFragment(val name: String = "main")
