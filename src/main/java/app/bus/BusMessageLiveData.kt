package app.bus

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.se.module.semodulemanager.bus.SEBus

/**
 * SE Module LiveData
 */
class BusMessageLiveData( eventData: BusMessage ) : LiveData<BusMessage>() {

	private val eventData = eventData

	fun setEventData( eventData: BusMessage )
	{
		value = eventData
	}

	override fun removeObserver( observer: Observer<in BusMessage> )
	{
		super.removeObserver( observer )

		// Drops the channel of the constructor's message topic, not of a value later passed to
		// setEventData.
		if( !hasObservers() )
			SEBus.unsubscribeTopic( eventData.topic )
	}
}
