package sniffing

import app.command.PlayAnimationCommand

/** The dog sniffs the ground once. */
class SniffingActivity : PlayAnimationCommand("idle/sniffing")
