package astral.dice.message.group

/**
 * 发送消息的目标群
 * */
interface BaseGroup {}
