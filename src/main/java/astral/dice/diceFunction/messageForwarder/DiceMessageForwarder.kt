/*
 * Relays chat messages between QQ accounts and groups according to a list of forwarding records.
 * append registers a record, and receiveAndForwarding is called with each incoming message and
 * hands every active record to doForwarding. doForwarding checks the message's source and sends a
 * prefixed copy through DiceInterfaceHelper. setForwarderPendingDelete only flags records: flagged
 * ones are skipped, and they are removed from the list on the next append with the same current
 * window.
 */
package astral.dice.diceFunction.messageForwarder

import astral.dice.diceFunction.DiceFunctions
import astral.dice.diceFunction.DiceInterfaceHelper
import astral.dice.diceFunction.DiceLogger

class DiceMessageForwarder(diceFunctions: DiceFunctions) {
    private val forwardRecords = ArrayList<ForwardRecord>()

    private val diceInterfaceHelper: DiceInterfaceHelper

    init {
        diceInterfaceHelper = diceFunctions.diceInterfaceHelper
    }

    fun append(forwardRecord: ForwardRecord): Int {
        // A record whose two windows share both type and id is refused with -1.
        if (forwardRecord.currentWindow.self == forwardRecord.targetWindow.self &&
            forwardRecord.currentWindow.type == forwardRecord.targetWindow.type
        ) {
            return -1
        }
        // The record is added unless both lookups hit, meaning some record already has this
        // current window and some record already targets it. Flagged records for the same current
        // window are purged first, so the returned index is counted after the purge: with three
        // records and one purged, the result is 2.
        if (findCurrentWindow(forwardRecord) == null || findTargetWindow(forwardRecord) == null) {
            deleteAllPendingDelete(forwardRecord.currentWindow)
            forwardRecords.add(forwardRecord)
            return forwardRecords.size - 1
        }
        return -1
    }

    fun receiveAndForwarding(content: String, groupId: String?, id: String?, senderNick: String?) {
        // Messages of 1000 characters or more are only logged and are never forwarded to any
        // record.
        if (content.length >= 1000) {
            DiceLogger.error("receiveAndForwarding failure, length>=1000", "DiceMessageForwarder")
            return
        }
        for ((index, forwardRecord) in forwardRecords.withIndex()) {
            if (forwardRecord.pendingDelete) {
                continue
            }
            // FROM checks target to current, TO checks current to target, and WITH runs both
            // checks for the same record.
            when (forwardRecord.mode) {
                ForwardMode.FROM -> {
                    doForwarding(
                        content,
                        groupId,
                        id,
                        senderNick,
                        forwardRecord.targetWindow,
                        forwardRecord.currentWindow,
                        index
                    )
                }

                ForwardMode.TO -> {
                    doForwarding(
                        content,
                        groupId,
                        id,
                        senderNick,
                        forwardRecord.currentWindow,
                        forwardRecord.targetWindow,
                        index
                    )
                }

                ForwardMode.WITH -> {
                    doForwarding(
                        content,
                        groupId,
                        id,
                        senderNick,
                        forwardRecord.targetWindow,
                        forwardRecord.currentWindow,
                        index
                    )
                    doForwarding(
                        content,
                        groupId,
                        id,
                        senderNick,
                        forwardRecord.currentWindow,
                        forwardRecord.targetWindow,
                        index
                    )
                }
            }
        }
    }

    /**
     * Passing false clears the flag again. Flagged records stay in the list until an append for
     * the same current window purges them.
     */
    fun setForwarderPendingDelete(currentWindow: ForwardObject, pendingDelete: Boolean = true) {
        for (record in forwardRecords) {
            if (record.currentWindow.type == currentWindow.type &&
                record.currentWindow.self == currentWindow.self
            ) {
                record.pendingDelete = pendingDelete
            }
        }
    }

    private fun deleteAllPendingDelete(currentWindow: ForwardObject) {
        // The iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        val iterator = forwardRecords.iterator()
        while (iterator.hasNext()) {
            val record = iterator.next()
            if (record.currentWindow.type == currentWindow.type &&
                record.currentWindow.self == currentWindow.self
            ) {
                if (record.pendingDelete) {
                    iterator.remove()
                }
            }
        }
    }

    private fun doForwarding(
        content: String,
        groupId: String?,
        id: String?,
        senderNick: String?,
        from: ForwardObject,
        to: ForwardObject,
        forwarderId: Int
    ) {
        // The source matches when it is the group the message came from, or a QQ account equal to
        // the sender id. A QQ source therefore also matches that sender's messages in any group,
        // and null or empty ids never match.
        if (groupId.isNullOrEmpty() || from.type != ForwardObjectType.GROUP || from.self != groupId) {
            if (id.isNullOrEmpty() || from.type != ForwardObjectType.QQ || from.self != id) {
                return
            }
        }
        // A null nickname or id prints as null; for example, nick Ann, id 123 and content hi give
        // Ann(123): hi.
        val text = "$senderNick($id): $content"
        if (to.type == ForwardObjectType.GROUP) {
            diceInterfaceHelper.sendGroupMessage(text, to.self)
        } else if (to.type == ForwardObjectType.QQ) {
            diceInterfaceHelper.sendPrivateMessage(text, to.self)
        }
    }

    private fun findCurrentWindow(forwardRecord: ForwardRecord): ForwardRecord? {
        for (record in forwardRecords) {
            if (record.currentWindow.type == forwardRecord.currentWindow.type &&
                record.currentWindow.self == forwardRecord.currentWindow.self
            ) return record
        }
        return null
    }

    /**
     * Looks for a record whose target window has the same type and id as the new record's current
     * window.
     */
    private fun findTargetWindow(forwardRecord: ForwardRecord): ForwardRecord? {
        for (record in forwardRecords) {
            if (record.targetWindow.type == forwardRecord.currentWindow.type &&
                record.targetWindow.self == forwardRecord.currentWindow.self
            ) return record
        }
        return null
    }
}
