/*
 * Mirai console plugin entry that registers itself with PluginUtil on its first enable.
 */
package astral.dice.mirai

import net.mamoe.mirai.console.plugin.jvm.JvmPluginDescriptionBuilder
import net.mamoe.mirai.console.plugin.jvm.KotlinPlugin

import org.mirai.zhao.pluginLib.PluginUtil

object MiraiPluginLoader : KotlinPlugin(
	JvmPluginDescriptionBuilder("zhao.dice", "1.0.0")
		.name("ZhaoDice")
		.author("李明远")
		.build()
) {
	private var enabled = false
	override fun onEnable() {
		if (enabled) return
		try {
			PluginUtil.register(this)
		} catch (e: Throwable) {
			e.printStackTrace()
		}
		
		// The flag is set even when registration throws, so a later enable does not retry.
		enabled = true
	}
}
