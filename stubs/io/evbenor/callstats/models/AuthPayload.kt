// Stand-in for the maker's call-statistics client (io.evbenor.callstats, not served by any registry): its auth payload.
package io.evbenor.callstats.models

data class AuthPayload(val peerId: String)
