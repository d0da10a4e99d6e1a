package wyvern.client.util

import java.util.concurrent.CopyOnWriteArrayList

/** A message published on a subject, with an optional body. */
class PubSubMessage(val subject: String, val body: Any?)

/** Receives the messages of the subjects it is subscribed to. */
fun interface Subscriber {
    fun message(message: PubSubMessage)
}

/**
 * Publish/subscribe inside the client. A subject that ends with "." is a prefix: a subscriber to
 * "settings." receives "settings.audio". Subscribers are called on the publisher's thread.
 */
object SimplePubSub {
    @JvmField
    var DEBUG = false

    private val subscriptions = CopyOnWriteArrayList<Pair<String, Subscriber>>()

    fun subscribe(subscriber: Subscriber, subject: String) {
        subscriptions.add(subject to subscriber)
    }

    fun unsubscribe(subscriber: Subscriber, subject: String) {
        subscriptions.remove(subject to subscriber)
    }

    fun publish(subject: String, body: String? = null) = publishBody(subject, body)

    fun publishBody(subject: String, body: Any?) {
        if (DEBUG) println("SimplePubSub: $subject $body")
        for ((prefix, subscriber) in subscriptions) {
            if (prefix == subject || (prefix.endsWith(".") && subject.startsWith(prefix))) {
                subscriber.message(PubSubMessage(subject, body))
            }
        }
    }
}
