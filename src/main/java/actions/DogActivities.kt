// Idle actions of the wandering dog (PeeingDog).
package actions

import app.command.PlayAnimationCommand

/** The dog barks once. */
class BarkActivity : PlayAnimationCommand("idle/barks")

/** The dog digs for a moment. */
class DigActivity : PlayAnimationCommand("idle/digs")
