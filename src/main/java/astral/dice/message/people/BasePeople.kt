package astral.dice.message.people

/**
 * 消息发送者
 * */
interface BasePeople {}
