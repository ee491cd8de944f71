package app.bus

import app.module.SEModule

/**
 * Bus message to pass through Bus
 * @param topic: topic to send
 * @param from [from] send from which module
 * @param data [data] message data to transfer between modules
 */
open class BusMessage() {

	constructor( messageTopic: String ) : this()
	{
		topic = messageTopic
	}

	constructor( messageTopic: String, from: SEModule? ) : this( messageTopic )
	{
		this.from = from
	}

	constructor( messageTopic: String, data: MutableMap<String, Any?> ) : this( messageTopic )
	{
		this.data = data
	}

	constructor( messageTopic: String, from: SEModule?, data: MutableMap<String, Any?> ) : this( messageTopic, from )
	{
		this.data = data
	}

	/**
	 * The no-arg constructor leaves topic unset, and toString then throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var topic: String
	var from: SEModule? = null
	var data: MutableMap<String, Any?> = mutableMapOf()

	override fun toString(): String
	{
		var busMessageStr = ""
		busMessageStr += "SEBusMessage: { topic: $topic, from: ${this.from?.name}, data: {"
		// separator only records whether an entry was written; from the second entry on, ", " is
		// prepended. Example: {a=1, b=2} gives "a: 1, b: 2".
		var separator = ""
		for( (key, value) in data )
		{
			busMessageStr += if( separator == "" ) "$key: $value" else ", $key: $value"
			separator = ","
		}
		busMessageStr += "} }"
		return busMessageStr
	}
}
