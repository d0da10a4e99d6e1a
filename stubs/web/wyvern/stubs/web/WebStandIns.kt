/*
 * Starts the three plain web stand-ins (content, API, valet) on loopback; none of them is the real
 * service. Arguments: content port, API port, valet port, then one or more game servers for the
 * valet, each as "host:port" (for example the game stand-in at 127.0.0.1:2222).
 */
package wyvern.stubs.web

object WebStandIns {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.size < 4) {
            System.err.println("usage: WebStandIns <content port> <api port> <valet port> <game host:port>...")
            System.exit(2)
        }
        val content = ContentStandIn(args[0].toInt())
        val api = ApiStandIn(args[1].toInt())
        val valet = ValetStandIn(args[2].toInt(), args.drop(3).map { it.replace(':', ' ') })
        println("content stand-in: http://127.0.0.1:${content.port}")
        println("API stand-in:     http://127.0.0.1:${api.port}")
        println("valet stand-in:   http://127.0.0.1:${valet.port}")
        Thread.currentThread().join()
    }
}
