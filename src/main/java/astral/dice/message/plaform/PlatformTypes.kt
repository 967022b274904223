/*
 * Chat platforms a message may come from, read through BasePlatform.platformType.
 */
package astral.dice.message.plaform

enum class PlatformTypes { TENCENT_QQ, TENCENT_CHANNEL, KOOK }
