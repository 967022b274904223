/*
 * Keeps each owner's player cards in the database and tracks which card is bound to which group in
 * the owner's personal data. `getCurrentPlayer` resolves a group's card through `bindInfo` and
 * falls back to a default card, binding it as it goes. Every new card goes through `insert`, which
 * enforces the per-owner card limit. `setAutoSetName` and `updateAllPlayerName` push generated
 * names to groups, and they share a per-group name cache keyed by the CRC64 of the owner so that
 * an unchanged name is not sent twice.
 */
package astral.dice.diceFunction.storage

import astral.dice.DiceMessageSource
import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.calculation.DiceCalculation
import astral.dice.diceFunction.database.entity.data.PlayerCardData

import calculation.CRC64

import onedice.defines.DiceException

@Suppress("MemberVisibilityCanBePrivate")
class DicePlayerCardManager(
    diceFunctions: DiceFunctions
) {
    /**
     * The database manager and interface helper are read from `diceFunctions` on first use, not at
     * construction.
     */
    private val databaseManager by lazy {
        diceFunctions.diceDatabaseManager
    }

    private val diceInterfaceHelper by lazy {
        diceFunctions.diceInterfaceHelper
    }

    private val database get() = databaseManager.database

    private fun insert(data: PlayerCardData): Boolean {
        // Caps each owner at 15 cards: an owner who already has 15 gets false and nothing is
        // written.
        if (getPlayers(data.owner).size >= 15)
            return false
        return database.insert(data).rowsAffected > 0
    }

    /**
     * Adds every card's statistics onto a fresh `Statistics(0)`, so an owner with no cards gets
     * that starting value back.
     */
    fun getTotalStatistics(owner: String) = PlayerCardData.Statistics(0).apply {
        getPlayers(owner).forEach { add(it.statistics) }
    }

    /**
     * The default card is the one named `{player}`. If it is missing, one is created. If the
     * insert is refused because of the limit, the owner's first card is used instead.
     */
    private fun getDefaultPlayer(owner: String): PlayerCardData {
        var requested =
            database.where("playerName='{player}' and owner=?", owner).first(PlayerCardData::class.java)
        if(requested != null)
            return requested
        requested = PlayerCardData.create(owner)
        if (insert(requested))
            return requested
        return database.where("owner=?", owner).first(PlayerCardData::class.java)
    }

    /**
     * True when at least one row has this owner and name.
     */
    fun verifyPlayerExistence(owner: String, name: String): Boolean {
        return database.table(PlayerCardData.TABLE_NAME).where("owner=? and playerName=?", owner, name)
            .results(PlayerCardData::class.java).size > 0
    }

    /**
     * Loads the source card without auto-creating it, renames that object and inserts it as a new
     * card. A missing source, a thrown error or the card limit all give false.
     */
    fun copyPlayer(owner: String, oldName: String, newName: String): Boolean {
        try {
            return insert(getCertainPlayer(owner, oldName, false).apply {
                playerName = newName
            })
        } catch (e: Throwable) { }
        return false
    }

    /**
     * Switches auto-naming off on every card that is not bound to any group, then updates the
     * group's current card. An empty format keeps the card's existing format.
     */
    fun setAutoSetName(owner: String, groupId: String, format: String, status: Boolean): PlayerCardData {
        val bind = databaseManager.getPersonalData(owner).bindInfo
        val user = getCurrentPlayer(owner, groupId)

        getPlayers(owner).forEach {
            if (it.autoNameStatus && !bind.containsValue(it.id)) {
                it.autoNameStatus = false
                savePlayer(it)
            }
        }

        if (format.isNotEmpty()) {
            user.autoNameFormat = format
        }
        user.autoNameStatus = status
        savePlayer(user)

        val identityConfig = diceInterfaceHelper.diceFunctions.getIdentityConfig(
            DiceMessageSource(
                DiceMessageSource.Type.GROUP,
                groupId
            )
        )
        // Drops this owner's cached name for the group, so the next `updateAllPlayerName` sends
        // the name again.
        val id = CRC64.crc64Long(owner)
        identityConfig.cachedChangedName.apply {
            remove(id)
            identityConfig.cachedChangedName = this
        }

        return user
    }

    /**
     * For each bound, non-empty group whose card has auto-naming on, this generates the name and
     * sends it only if it differs from the cached one. It then caches it. Bindings to cards that
     * no longer exist are skipped.
     */
    fun updateAllPlayerName(owner: String) {
        val bind = databaseManager.getPersonalData(owner).bindInfo
        for (binding in bind) {
            val target = binding.key
            val boundPlayerId = binding.value
            if (target.isNotEmpty()) {
                val player =
                    database.where("id=?", boundPlayerId).first(PlayerCardData::class.java)
                        ?: continue
                val identityConfig = diceInterfaceHelper
                    .diceFunctions.getIdentityConfig(
                        DiceMessageSource(
                            DiceMessageSource.Type.GROUP,
                            target
                        )
                    )
                val id = CRC64.crc64Long(owner)
                if (player.autoNameStatus) {
                    DiceCalculation.generatePlayerName(player).apply {
                        val cached = identityConfig.cachedChangedName
                        if (this != cached[id]) {
                            diceInterfaceHelper.diceFunctions
                                .diceIntentEvent
                                .setGroupNumberName(this, player.owner, target)
                            val name = this
                            cached.apply {
                                put(id, name)
                                identityConfig.cachedChangedName = this
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any exception from the update is swallowed and reported as false.
     */
    fun savePlayer(data: PlayerCardData): Boolean {
        try {
            databaseManager.update(data)
            return true
        } catch (e: Throwable) { }
        return false
    }

    /**
     * The default name targets the default card. A missing card throws when `autoCreate` is false.
     * It also throws when creation returns null at the card limit.
     */
    fun getCertainPlayer(
        owner: String,
        name: String = "{player}",
        autoCreate: Boolean = true
    ): PlayerCardData {
        var requested = database.where("owner=? and playerName=?", owner, name).first(PlayerCardData::class.java)
        if (requested == null) {
            if (!autoCreate)
                throw DiceException("找不到 $owner 的人物卡 $name ")
            requested = createPlayer(owner, name)
                ?: throw DiceException("$owner 不能自动创建更多人物卡，可能到达人物卡最大限制")
        }
        return requested
    }

    /**
     * After a successful delete, every binding that points at the deleted card's id is removed
     * through the iterator, so those groups fall back to the default card.
     */
    fun deleteCertainPlayer(player: PlayerCardData): Boolean {
        val deleted = database.delete(player).rowsAffected > 0
        if (deleted) {
            // Todo 检测一次绑定情况是否到默认
            val pData = databaseManager.getPersonalData(player.owner)
            val iterator = pData.bindInfo.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().value == player.id) {
                    iterator.remove()
                }
            }
            databaseManager.update(pData)
        }
        return deleted
    }

    /**
     * A group with no binding gives a null id, so no card matches. The default card is then bound
     * to that group and returned.
     */
    fun getCurrentPlayer(owner: String, group: String): PlayerCardData {
        val id = databaseManager.getPersonalData(owner).bindInfo[group]
        var player = database.where("id=?", id).first(PlayerCardData::class.java)
        if (player == null) {
            player = getDefaultPlayer(owner)
            setCurrentPlayer(owner, group, player)
        }
        return player
    }

    /**
     * Passing null unbinds the group instead of binding a card.
     */
    fun setCurrentPlayer(owner: String, group: String, player: PlayerCardData? = null) {
        val pData = databaseManager.getPersonalData(owner)
        if (player == null) {
            pData.bindInfo.remove(group)
        } else {
            pData.bindInfo[group] = player.id
        }
        databaseManager.update(pData)
    }

    /**
     * The name `{player}` is routed to `getDefaultPlayer`, which reuses an existing default card.
     * Other names return null when the limit refuses the insert.
     */
    fun createPlayer(owner: String, name: String = "{player}"): PlayerCardData? {
        if (name == "{player}")
            return getDefaultPlayer(owner)
        val player = PlayerCardData.create(owner, name)
        if (!insert(player))
            return null
        return player
    }

    fun getPlayers(owner: String): List<PlayerCardData> {
        return database.where("owner=?", owner).results(PlayerCardData::class.java)
    }

    fun clearBindRelationship(owner: String) {
        val pData = databaseManager.getPersonalData(owner)
        pData.bindInfo.clear()
        databaseManager.update(pData)
    }

    /**
     * Skips empty group keys and drops bindings whose id matches none of the owner's cards. If ids
     * repeat, the last matching card wins.
     */
    fun getBindRelationship(owner: String): HashMap<String, PlayerCardData> {
        val bindData = databaseManager.getPersonalData(owner)
        val players = getPlayers(owner)
        val result = hashMapOf<String, PlayerCardData>()
        for (binding in bindData.bindInfo) {
            if (binding.key.isEmpty())
                continue
            players.lastOrNull { it.id == binding.value }?.let { player ->
                result[binding.key] = player
            }
        }
        return result
    }

    /**
     * Deletes all of the owner's cards. The bindings in personal data are not touched here.
     */
    fun removeAll(owner: String) {
        database.where("owner=?", owner).table(PlayerCardData.TABLE_NAME).delete()
    }

    /**
     * Name templates whose placeholders are filled in from a card. The DND string's replace turns
     * `{tem_pc_dc}` into `{pc_dc}`.
     */
    enum class NameCardFormat {
        COC {
            override fun toString(): String {
                return "{pc_name} hp{pc_hp}/{pc_cocmaxhp} san{pc_san}/{pc_cocmaxsan} dex{pc_dex}"
            }
        },
        DND {
            override fun toString(): String {
                return "{pc_name} hp{pc_hp}/{pc_dndmaxhp} ac{pc_ac} ${"dc{tem_pc_dc} pp{pc_pp}".replace("tem_","")}"
            }
        }
    }
}
