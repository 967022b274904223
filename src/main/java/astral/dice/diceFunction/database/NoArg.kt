/*
 * A runtime-retained marker annotation, applied to ComplexSerializer.
 */
package astral.dice.diceFunction.database

@Retention(AnnotationRetention.RUNTIME)
annotation class NoArg
