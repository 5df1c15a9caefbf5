// Stand-in for the maker's call-statistics client (io.evbenor.callstats, not served by any registry):
// counts and logs what it is told; sends nothing.
package io.evbenor.callstats

import io.evbenor.callstats.media.ConsumerFacade
import io.evbenor.callstats.media.ProducerFacade
import io.evbenor.callstats.media.TransportFacade
import io.evbenor.callstats.models.AuthPayload
import java.util.concurrent.ConcurrentHashMap

open class CallStats {
    /** Number of calls so far, by member name. */
    val calls: MutableMap<String, Int> = ConcurrentHashMap()

    open fun authenticate(payload: AuthPayload) = record("authenticate", "peer ${payload.peerId}")
    open fun startPingStats(interval: Int) = record("startPingStats", "every $interval ms")
    open fun stopPingStats() = record("stopPingStats")
    open fun sendDisconnectEvent() = record("sendDisconnectEvent")
    open fun sendAudioToggleEvent(enabled: Boolean) = record("sendAudioToggleEvent", "$enabled")
    open fun sendVideoToggleEvent(enabled: Boolean) = record("sendVideoToggleEvent", "$enabled")
    open fun registerConsumingTransport(transport: TransportFacade) = record("registerConsumingTransport", transport.describe())
    open fun registerProducingTransport(transport: TransportFacade) = record("registerProducingTransport", transport.describe())
    open fun registerProducer(producer: ProducerFacade) = record("registerProducer", producer.describe())
    open fun registerConsumer(consumer: ConsumerFacade) = record("registerConsumer", consumer.describe())
    open fun registerConsumerListenerOnTransportClose(consumer: ConsumerFacade) =
        record("registerConsumerListenerOnTransportClose", consumer.describe())
    open fun registerProducerListenerOnTransportClose(producer: ProducerFacade) =
        record("registerProducerListenerOnTransportClose", producer.describe())

    private fun record(name: String, detail: String = "") {
        calls.merge(name, 1, Int::plus)
        println("CallStats | $name $detail".trimEnd())
    }
}
