// Stand-in for the maker's call-statistics client (io.evbenor.callstats, not served by any registry):
// the wrappers it is handed media objects in; they only hold them.
package io.evbenor.callstats.media

import io.evbenor.media.Consumer
import io.evbenor.media.Producer
import io.evbenor.media.Transport

class TransportFacade(val isHive: Boolean, val transport: Transport) {
    internal fun describe() = "transport ${transport.id}${if (isHive) " (hive)" else ""}"
}

class ProducerFacade(val isHive: Boolean, val producer: Producer) {
    internal fun describe() = "producer ${producer.id}${if (isHive) " (hive)" else ""}"
}

class ConsumerFacade(val isHive: Boolean, val consumer: Consumer) {
    internal fun describe() = "consumer ${consumer.id} of ${consumer.peerId}${if (isHive) " (hive)" else ""}"
}
