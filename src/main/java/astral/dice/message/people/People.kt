package astral.dice.message.people

/**
 * 具体人
 * */
class People(val id: String, val nick: String) : BasePeople {}
