/**
 * An effect slot of GameCanvas; the game keeps the array but draws no effects of its own.
 */
final class Effect {
}
