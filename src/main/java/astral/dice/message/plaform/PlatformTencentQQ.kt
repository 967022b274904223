/*
 * QQ platform implementation that always reports TENCENT_QQ as its type.
 */
package astral.dice.message.plaform

class PlatformTencentQQ() : BasePlatform {
	override val platformType: PlatformTypes
		get() = PlatformTypes.TENCENT_QQ
}
