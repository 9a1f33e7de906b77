// Names the scene files import from package app.sound, kept under their project names.
package app.sound

typealias SoundInstance = sound.SoundInstance
