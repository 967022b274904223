/*
 * Platform abstraction where each implementation reports its type from PlatformTypes.
 */
package astral.dice.message.plaform

interface BasePlatform { val platformType: PlatformTypes }
