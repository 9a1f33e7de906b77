// Names the grandpa scene files import from package events, kept under their project names.
package events

typealias EventDispatcher = app.event.EventDispatcher
