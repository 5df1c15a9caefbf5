/*
 * Logging contract and a console implementation: traces go to standard output, errors to standard
 * error, both prefixed.
 */
package io.evbenor.core.observability

interface ILoggerController {
    fun traceLog(message: String)
    fun traceError(message: String)
}

class LoggerController : ILoggerController {
    override fun traceLog(message: String) = println("[evbenor] $message")

    override fun traceError(message: String) = System.err.println("[evbenor] ERROR $message")
}
