// Names the cat scripts import from package interactions, kept under their project names.
package interactions

typealias InteractionGrandmaCatPlay = app.dog.GrandmaCatPlayScript
