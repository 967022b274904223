// Stand-in for QQ's servers and the people on them, which cannot be reached from here. One bot
// account (id 10000 unless set) is "online"; its groups, members and friends come into being as the
// input lines name them. Each line becomes a real Mirai event handed to the plug-in through Mirai's
// global event channel, and what the plug-in does to QQ is printed as "-> " lines: messages sent,
// request answers (accept / reject / ignore), groups left and name cards set.
// The contacts are JDK proxies of Mirai's contact interfaces; request answers are caught by wrapping
// Mirai's IMirai, the object that would pass them on to QQ.
@file:OptIn(MiraiInternalApi::class, MiraiExperimentalApi::class)

package qq

import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import net.mamoe.mirai.Bot
import net.mamoe.mirai.IMirai
import net.mamoe.mirai.contact.*
import net.mamoe.mirai.contact.file.RemoteFiles
import net.mamoe.mirai.event.Event
import net.mamoe.mirai.event.events.*
import net.mamoe.mirai.message.data.*
import net.mamoe.mirai.utils.ExternalResource
import net.mamoe.mirai.utils.MiraiExperimentalApi
import net.mamoe.mirai.utils.MiraiInternalApi
import net.mamoe.mirai.utils.MiraiLogger
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

private typealias Answer = (Array<Any?>) -> Any?

class QQStandIn(val botId: Long = 10000, private val out: (String) -> Unit) {
    private val groups = ContactList<Group>()
    private val friends = ContactList<Friend>()
    private val states = ConcurrentHashMap<String, MutableMap<String, Any?>>()
    private val uploads = ConcurrentHashMap<String, String>()
    private val ids = AtomicInteger(1)

    // The bot always reports itself online, and it has no strangers or other clients.
    val bot: Bot = fake(Bot::class.java, mutableMapOf(
        "getId" to botId, "getNick" to "骰娘", "isOnline" to true,
        "getLogger" to MiraiLogger.Factory.create(Bot::class.java, "Bot.$botId"),
        "getGroups" to groups, "getFriends" to friends, "getStrangers" to ContactList<Stranger>(),
        "getOtherClients" to ContactList<OtherClient>()
    ))

    init {
        hookRequests(this)
    }

    /** Runs one input line; see the README for the line forms. */
    suspend fun handle(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        val w = text.split(Regex("\\s+"))
        try {
            // Details that QQ would supply are fixed here: a friend request always has an empty
            // message and group 0, a mute always lasts 600 seconds, an invite's group is always
            // named 群 plus its id, and a nudge always reads 戳了戳 with no suffix.
            when (w[0]) {
                "group" -> {
                    val (_, g, who, nick, body) = text.split(Regex("\\s+"), 5)
                    val permission = when (who.substringAfter(':', "")) {
                        "admin" -> MemberPermission.ADMINISTRATOR
                        "owner" -> MemberPermission.OWNER
                        else -> MemberPermission.MEMBER
                    }
                    val m = member(g.toLong(), who.substringBefore(':').toLong(), nick, permission)
                    val chain = chain(body)
                    GroupMessageEvent(m.nameCard.ifEmpty { m.nick }, permission, m,
                        FakeGroupSource(m, chain, ids.getAndIncrement()) + chain, now()).broadcastToGlobal()
                }
                "friend" -> {
                    val (_, qq, nick, body) = text.split(Regex("\\s+"), 4)
                    val f = friend(qq.toLong(), nick)
                    val chain = chain(body)
                    FriendMessageEvent(f, FakeFriendSource(f, chain, ids.getAndIncrement()) + chain, now()).broadcastToGlobal()
                }
                "friend-request" -> NewFriendRequestEvent(bot, ids.getAndIncrement().toLong(), "", w[1].toLong(), 0L, w[2])
                    .broadcastToGlobal()
                "invite" -> BotInvitedJoinGroupRequestEvent(bot, ids.getAndIncrement().toLong(), w[2].toLong(), w[1].toLong(),
                    "群${w[1]}", w[2]).broadcastToGlobal()
                "mute" -> BotMuteEvent(600, member(w[1].toLong(), w[2].toLong())).broadcastToGlobal()
                "kick" -> {
                    val op = member(w[1].toLong(), w[2].toLong())
                    removeGroup(op.group)
                    BotLeaveEvent.Kick(op).broadcastToGlobal()
                }
                "join" -> {
                    val g = group(w[1].toLong())
                    val inviter = w.getOrNull(2)?.toLong()
                    (if (inviter == null) BotJoinGroupEvent.Active(g) else BotJoinGroupEvent.Invite(member(g.id, inviter)))
                        .broadcastToGlobal()
                }
                "nudge" -> {
                    val qq = w[2].toLong()
                    if (w[1] == "private") friend(qq).let { NudgeEvent(it, bot, it, "戳了戳", "") }.broadcastToGlobal()
                    else member(w[1].toLong(), qq).let { NudgeEvent(it, bot, it.group, "戳了戳", "") }.broadcastToGlobal()
                }
                "member-join" -> MemberJoinEvent.Active(member(w[1].toLong(), w[2].toLong(), w[3])).broadcastToGlobal()
                "wait" -> delay((w[1].toDouble() * 1000).toLong())
                else -> out("-> unknown line: $text")
            }
        } catch (e: IndexOutOfBoundsException) {
            out("-> bad line: $text")
        } catch (e: NumberFormatException) {
            out("-> bad line: $text")
        }
    }

    // "@bot" in the text is an At of the bot
    private fun chain(text: String) = buildMessageChain {
        text.split("@bot").forEachIndexed { i, s ->
            if (i > 0) +At(botId)
            if (s.isNotEmpty()) +PlainText(s)
        }
    }

    private fun now() = (System.currentTimeMillis() / 1000).toInt()

    private fun state(key: String, init: () -> MutableMap<String, Any?>) = states.getOrPut(key) { ConcurrentHashMap<String, Any?>().apply { putAll(init()) } }

    fun group(id: Long): Group = synchronized(groups) {
        groups[id] ?: run {
            val members = ContactList<NormalMember>()
            lateinit var g: Group
            val self = fake(NormalMember::class.java, state("self $id") {
                mutableMapOf("getId" to botId, "getBot" to bot, "getNick" to bot.nick, "getNameCard" to "",
                    "getPermission" to MemberPermission.MEMBER, "getLastSpeakTimestamp" to 0, "getGroup" to answer { g })
            })
            // Quitting only drops the group from the bot's list and prints a line. uploadNewFile
            // prints and returns null, whereas Mirai uploads the file and returns it.
            g = fake(Group::class.java, state("group $id") {
                mutableMapOf("getId" to id, "getBot" to bot, "getName" to "群$id", "getMembers" to members,
                    "getBotAsMember" to self, "get" to answer { members[it[0] as Long] },
                    "quit" to answer { removeGroup(g); out("-> left group $id"); true },
                    "sendMessage" to answer { states.getValue("self $id")["getLastSpeakTimestamp"] = now(); show("group $id", it[0]) },
                    "uploadImage" to answer { image(it[0] as ExternalResource) },
                    "uploadAudio" to answer { audio(it[0] as ExternalResource) },
                    "getFiles" to fake(RemoteFiles::class.java, mutableMapOf(
                        "uploadNewFile" to answer { out("-> group $id: [file ${(it[0] as String).removePrefix("/")}]"); null })))
            })
            g.also { add(groups, it) }
        }
    }

    private fun removeGroup(g: Group) = synchronized(groups) { groups.delegate.remove(g) }

    fun member(groupId: Long, qq: Long, nick: String? = null, permission: MemberPermission? = null): NormalMember {
        val g = group(groupId)
        val s = state("member $groupId $qq") {
            mutableMapOf("getId" to qq, "getBot" to bot, "getGroup" to g, "getNick" to qq.toString(), "getNameCard" to "",
                "getSpecialTitle" to "", "getPermission" to MemberPermission.MEMBER, "getLastSpeakTimestamp" to now(),
                "setNameCard" to answer { states.getValue("member $groupId $qq")["getNameCard"] = it[0]; out("-> name card $groupId $qq: ${it[0]}") },
                "sendMessage" to answer { show("friend $qq", it[0]) })
        }
        nick?.let { s["getNick"] = it }
        permission?.let { s["getPermission"] = it }
        return synchronized(g.members) { g.members[qq] ?: fake(NormalMember::class.java, s).also { add(g.members, it) } }
    }

    fun friend(qq: Long, nick: String? = null): Friend {
        val s = state("friend $qq") {
            mutableMapOf("getId" to qq, "getBot" to bot, "getNick" to qq.toString(), "getRemark" to "",
                "sendMessage" to answer { show("friend $qq", it[0]) },
                "uploadImage" to answer { image(it[0] as ExternalResource) },
                "uploadAudio" to answer { audio(it[0] as ExternalResource) })
        }
        nick?.let { s["getNick"] = it }
        return synchronized(friends) { friends[qq] ?: fake(Friend::class.java, s).also { add(friends, it) } }
    }

    private fun <C : Contact> add(list: ContactList<C>, c: C) = list.delegate.add(c)

    // Nothing is uploaded. The image id is built from the resource's MD5, with the format as its
    // extension (jpg when the name is not 3 to 5 characters long), and only this map links that id
    // back to the file name.
    private fun image(res: ExternalResource): Image {
        val hex = res.md5.joinToString("") { "%02X".format(it) }
        val ext = res.formatName.takeIf { it.length in 3..5 } ?: "jpg"
        val id = "{${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}}.$ext"
        uploads[id] = (res.origin as? File)?.name ?: id
        return Image.fromId(id)
    }

    // Voice is always labelled AMR, whatever the resource holds, and is never uploaded.
    private fun audio(res: ExternalResource): OfflineAudio =
        OfflineAudio.Factory.create((res.origin as? File)?.name ?: "voice", res.md5, res.size, AudioCodec.AMR, null)

    // Returns null, whereas Mirai's sendMessage returns a MessageReceipt.
    private fun show(to: String, message: Any?): Any? {
        val chain = (message as? Message)?.toMessageChain() ?: PlainText(message.toString()).toMessageChain()
        out("-> $to: " + chain.joinToString("") {
            when (it) {
                is Image -> "[image ${uploads[it.imageId] ?: it.imageId}]"
                is Audio -> "[voice ${it.filename}]"
                is At -> "@${it.target}"
                else -> it.contentToString()
            }
        })
        return null
    }

    /** Called through the IMirai wrapper for a request event of this bot; true when handled. */
    private fun answerRequest(method: String, event: Any?): Boolean {
        when {
            event is NewFriendRequestEvent && method == "acceptNewFriendRequest" -> {
                friend(event.fromId, event.fromNick)
                out("-> accept friend-request ${event.fromId}")
            }
            event is NewFriendRequestEvent && method == "rejectNewFriendRequest" -> out("-> reject friend-request ${event.fromId}")
            event is BotInvitedJoinGroupRequestEvent && method == "acceptInvitedJoinGroupRequest" -> {
                group(event.groupId)
                out("-> accept invite ${event.groupId}")
            }
            event is BotInvitedJoinGroupRequestEvent && method == "ignoreInvitedJoinGroupRequest" -> out("-> ignore invite ${event.groupId}")
            else -> return false
        }
        return true
    }

    companion object {
        private val context = SupervisorJob()
        private val standIns = ConcurrentHashMap<Long, QQStandIn>()

        private fun answer(f: Answer) = f

        /**
         * A proxy of a Mirai interface: answers by method name from [answers] (a value, or an [Answer]
         * given the arguments), else runs the interface's default body, else returns a zero value.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> fake(type: Class<T>, answers: Map<String, Any?>): T =
            Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m, args ->
                val a = args ?: emptyArray()
                // A method with no answer and no default body does nothing and returns false, 0 or
                // null, unlike Mirai's contacts, which act on QQ. Equality and hash go by proxy
                // identity.
                when {
                    m.name in answers -> answers[m.name].let { if (it is Function1<*, *>) (it as Answer)(a) else it }
                    m.name == "getCoroutineContext" -> context
                    m.name == "toString" -> "${type.simpleName}(${answers["getId"]})"
                    m.name == "hashCode" -> System.identityHashCode(proxy)
                    m.name == "equals" -> proxy === a[0]
                    m.isDefault -> InvocationHandler.invokeDefault(proxy, m, *a)
                    m.returnType == java.lang.Boolean.TYPE -> false
                    m.returnType == Integer.TYPE -> 0
                    m.returnType == java.lang.Long.TYPE -> 0L
                    else -> null
                }
            } as T

        /** Wraps Mirai's IMirai once, so request answers for stand-in bots are printed, not sent. */
        private fun hookRequests(standIn: QQStandIn) {
            synchronized(standIns) {
                if (standIns.isEmpty()) {
                    val holder = Class.forName("net.mamoe.mirai._MiraiInstance")
                    val real = holder.getMethod("get").invoke(null)
                    holder.getMethod("set", IMirai::class.java).invoke(null, Proxy.newProxyInstance(IMirai::class.java.classLoader, arrayOf(IMirai::class.java)) { _, m, args ->
                        val event = args?.firstOrNull()
                        val owner = (event as? BotEvent)?.bot?.let { standIns[it.id]?.takeIf { s -> s.bot === it } }
                        if (owner != null && owner.answerRequest(m.name, event)) Unit
                        else try {
                            m.invoke(real, *(args ?: emptyArray()))
                        } catch (e: InvocationTargetException) {
                            throw e.targetException
                        }
                    })
                }
                standIns[standIn.botId] = standIn
            }
        }

        // Mirai's own broadcast skips bots that are not its network bots, so events go straight to
        // the global channel through the dispatcher Mirai uses itself.
        private val adapter: Any by lazy {
            val c = Class.forName("net.mamoe.mirai.internal.event.EventChannelToEventDispatcherAdapter")
            val companion = c.getField("Companion").get(null)
            companion.javaClass.getMethod("getInstance").invoke(companion)
        }
        private val broadcastImpl by lazy {
            adapter.javaClass.getMethod("broadcastEventImpl", Event::class.java, Continuation::class.java)
        }

        suspend fun Event.broadcastToGlobal() {
            suspendCoroutineUninterceptedOrReturn<Any?> { broadcastImpl.invoke(adapter, this, it) }
        }
    }
}

class FakeGroupSource(override val sender: Member, override val originalMessage: MessageChain, id: Int) :
    OnlineMessageSource.Incoming.FromGroup() {
    override val bot get() = sender.bot
    override val ids = intArrayOf(id)
    override val internalIds = intArrayOf(id)
    /**
     * The time comes from this machine's clock when the source is built, not from QQ.
     */
    override val time = (System.currentTimeMillis() / 1000).toInt()
    override val isOriginalMessageInitialized get() = true
}

class FakeFriendSource(override val sender: Friend, override val originalMessage: MessageChain, id: Int) :
    OnlineMessageSource.Incoming.FromFriend() {
    override val bot get() = sender.bot
    override val subject: Friend get() = sender
    override val target: ContactOrBot get() = sender.bot
    override val ids = intArrayOf(id)
    override val internalIds = intArrayOf(id)
    override val time = (System.currentTimeMillis() / 1000).toInt()
    override val isOriginalMessageInitialized get() = true
}
