package com.torbeza.vpn.engine

import android.content.Context
import android.os.SystemClock
import com.torbeza.vpn.model.Profile
import com.torbeza.vpn.service.EventLog
import com.torbeza.vpn.service.SlowDnsChannels
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.PublicKey
import java.security.Security
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.schmizz.keepalive.KeepAliveProvider
import net.schmizz.keepalive.KeepAliveRunner
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.DisconnectReason
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.connection.channel.direct.DirectConnection
import net.schmizz.sshj.transport.DisconnectListener
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import org.bouncycastle.jce.provider.BouncyCastleProvider

/**
 * Moteur de tunnel SSH : ouvre une ou plusieurs sessions SSH et sert localement
 * un proxy SOCKS5 dont chaque flux part en canal direct (`newDirectConnection`)
 * sur la session la moins chargée.
 */
class SshEngine(
    /** Hôte à joindre à la place de `Profile.host` ; non null = voie SlowDNS. */
    private val connectHost: String? = null,
    /** Port correspondant, à la place de `Profile.port`. */
    private val connectPort: Int? = null,
    /** Ports de tunnels SSH additionnels, ouverts en arrière-plan après le premier. */
    internal val extraPorts: List<Int> = emptyList(),
    /** Contexte de chargement de la liste du bloqueur de publicités ; non null = bloqueur actif. */
    private val adBlock: Context? = null,
) : TunnelEngine {

    /** Une session SSH et le compte de ses canaux ouverts. */
    internal class Link(val client: SSHClient, val label: String) {
        val active = AtomicInteger()
    }

    /** Un canal ouvert et la session qui le porte. */
    private class Opened(val link: Link, val chan: DirectConnection)

    @Volatile private var generation = 0
    private var server: ServerSocket? = null
    @Volatile private var udpgwPort = 0
    private val links = CopyOnWriteArrayList<Link>()
    private val opened = AtomicInteger()
    private val failed = AtomicInteger()
    private val closedLogged = AtomicInteger()
    /** Ouvertures de canal relancées sur un autre tunnel — diagnostic. */
    private val retried = AtomicInteger()
    /** Compteurs du diagnostic santé — null hors voie SlowDNS. */
    private val slowObservation: SlowDnsChannels? =
        if (connectHost != null) SlowDnsChannels() else null
    /** Sockets du proxy SOCKS encore ouverts (voie SlowDNS), refermés à l'arrêt. */
    private val slowSockets = ConcurrentHashMap.newKeySet<Socket>()

    internal fun slowSnapshot(): String? =
        slowObservation?.drain(
            links.count { it.client.isConnected && it.client.isAuthenticated },
            slowSockets.size,
        )
    private val lock = Mutex()

    /** Pool de threads démons pour les ouvertures de canal et les pompes. */
    internal val pool: ExecutorService =
        Executors.newCachedThreadPool { r -> Thread(r, "ssh-open").apply { isDaemon = true } }

    override suspend fun start(profile: Profile, socksPort: Int): Unit = lock.withLock {
        stop()
        ensureBouncyCastle()
        val gen = ++generation
        // Bloqueur de pubs : statistiques remises à zéro et liste chargée ;
        // liste absente → on relaie tout.
        adBlock?.let {
            AdStats.reset()
            val n = AdList.load(it)
            EventLog.add(
                if (n > 0) "Bloqueur de publicités actif (liste de $n domaines, filtrage dans le relais SSH)"
                else "Bloqueur de publicités : liste absente, désactivé pour cette connexion",
            )
        }
        udpgwPort = profile.udpgw.takeIf { it > 0 && it < 65536 } ?: 0
        if (udpgwPort > 0) {
            EventLog.add("UDP : relais udpgw activé (port $udpgwPort du serveur)")
        }
        val o = open(profile, connectHost ?: profile.host, connectPort ?: profile.port, "")
        links += Link(o, "")
        try {
            val s = ServerSocket()
            s.reuseAddress = true
            s.bind(InetSocketAddress(InetAddress.getByName(""), socksPort))
            server = s
            thread(isDaemon = true, name = "socks-accept") {
                while (!s.isClosed) {
                    val sock = try {
                        s.accept()
                    } catch (e: Exception) {
                        return@thread
                    }
                    // Voie SlowDNS : les sockets acceptés sont suivis pour être
                    // fermés à l'arrêt ; accepté après un arrêt, il est refermé aussitôt.
                    if (slowObservation != null) {
                        slowSockets += sock
                        if (s.isClosed || gen != generation) {
                            slowSockets -= sock
                            runCatching { sock.close() }
                            continue
                        }
                    }
                    runCatching { pool.execute { handle(sock) } }.onFailure {
                        slowSockets -= sock
                        runCatching { sock.close() }
                    }
                }
            }
        } catch (e: Throwable) {
            stop()
            throw e
        }
        // Tunnels additionnels en arrière-plan, un toutes les 3 s ; un échec
        // n'est pas fatal.
        if (extraPorts.isNotEmpty()) thread(isDaemon = true, name = "ssh-extra") {
            val order = extraPorts.withIndex()
            for ((i, port) in order) {
                runCatching { Thread.sleep(3000) }
                if (gen != generation) return@thread
                val label = "" + (i + 2)
                try {
                    val extra = open(profile, "", port, label)
                    if (gen != generation) { runCatching { extra.disconnect() }; return@thread }
                    links += Link(extra, label)
                    EventLog.add("SSH : tunnel$label ouvert (${links.size} tunnels actifs)")
                } catch (e: Exception) {
                    EventLog.add("SSH : tunnel$label non ouvert (${e.javaClass.simpleName}: ${e.message?.take(80)}) ; " +
                        "on continue avec ${links.size} tunnel(s)")
                }
            }
        }
    }

    private fun open(profile: Profile, host: String, port: Int, label: String): SSHClient {
        val cfg = DefaultConfig().also { it.keepAliveProvider = KeepAliveProvider.KEEP_ALIVE }
        val o = SSHClient(cfg)
        try {
            o.addHostKeyVerifier(object : HostKeyVerifier {
                override fun verify(hostname: String, port: Int, key: PublicKey?): Boolean {
                    return runCatching {
                        key != null && HostKeys.note(profile.host, SecurityUtils.getFingerprint(key))
                    }.getOrDefault(false) // l'empreinte connue doit être la même
                }
                override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = ArrayList()
            })
            // Journalise la cause de chaque fermeture de session.
            o.transport.disconnectListener = object : DisconnectListener {
                override fun notifyDisconnect(reason: DisconnectReason?, message: String?) {
                    EventLog.add("SSH$label : session fermée ($reason) ${(message ?: "").take(120)}")
                }
            }
            o.connectTimeout = 15_000
            // Keep-alive plus espacé et plus tolérant sur la voie SlowDNS.
            val viaBridge = connectHost != null
            o.connection.keepAlive.keepAliveInterval = if (viaBridge) 30 else 10
            (o.connection.keepAlive as? KeepAliveRunner)?.maxAliveCount =
                if (viaBridge) 5 else 4
            if (connectHost == null && SshTransport.needed(profile)) {
                o.socketFactory = SshTransport.factory(profile)
            }
            o.connect(host, port)
            o.authPassword(profile.username, profile.password)
            return o
        } catch (e: Throwable) {
            runCatching { o.disconnect() }
            throw e
        }
    }

    override fun isAlive(): Boolean =
        links.firstOrNull()?.let { it.client.isConnected } == true && server?.isClosed == false

    override fun stop() {
        generation++
        runCatching { server?.close() }
        // Ferme les sockets SOCKS encore ouverts de la voie SlowDNS.
        slowSockets.toList().forEach { s ->
            runCatching { s.close() }
            slowSockets -= s
        }
        val toClose = links.toList()
        links.clear()
        // disconnect() annonce la fin de session au serveur avant de fermer la socket.
        toClose.forEach { link -> runCatching { link.client.disconnect() } }
        server = null
    }

    /**
     * Le tunnel où ouvrir le prochain canal : le moins chargé parmi les sessions
     * vivantes, autre que [except] si possible. Les sessions mortes, sauf la
     * première, sont retirées.
     */
    private fun pick(except: Link? = null): Link {
        links.removeIf { it !== links.firstOrNull() && !it.client.isConnected }
        val alive = links.filter { it.client.isConnected && it.client.isAuthenticated }
        return alive.filter { it !== except }.minByOrNull { it.active.get() }
            ?: alive.minByOrNull { it.active.get() }
            ?: throw IOException("Aucune session SSH ouverte")
    }

    /** Libère une ouverture perdante : décompte actif et fermeture du canal quand elle aboutit. */
    private fun abandon(p: Pair<Link, CompletableFuture<DirectConnection>>) = p.second.whenComplete { mux, _ ->
        p.first.active.decrementAndGet()
        mux?.let { runCatching { it.close() } }
    }

    /**
     * Ouvre un canal direct. Avec plusieurs tunnels, une ouverture qui tarde plus
     * de [HEDGE_MS] est relancée sur un autre tunnel : la première qui aboutit
     * gagne, l'autre est libérée à son terme.
     */
    private fun openChannel(host: String, port: Int): Opened {
        val first = pick()
        first.active.incrementAndGet()
        val firstOpening = CompletableFuture.supplyAsync({ first.client.newDirectConnection(host, port) }, pool)
        try {
            val mux = if (links.size > 1) firstOpening.get(HEDGE_MS, TimeUnit.MILLISECONDS) else firstOpening.get()
            return Opened(first, mux!!)
        } catch (e: ExecutionException) {
            first.active.decrementAndGet()
            throw e.cause as? Exception ?: e
        } catch (e: TimeoutException) {
            // Relance sur un autre tunnel ci-dessous.
        }
        val second = pick(first)
        if (second === first) {
            // Pas d'autre tunnel : on attend la première ouverture.
            try {
                return Opened(first, firstOpening.get())
            } catch (e: ExecutionException) {
                first.active.decrementAndGet()
                throw e.cause as? Exception ?: e
            }
        }
        second.active.incrementAndGet()
        retried.incrementAndGet()
        val secondOpening = CompletableFuture.supplyAsync({ second.client.newDirectConnection(host, port) }, pool)
        val pending = mutableListOf(first to firstOpening, second to secondOpening)
        val deadline = System.currentTimeMillis() + 35_000
        var failure: Exception? = null
        while (pending.isNotEmpty() && System.currentTimeMillis() < deadline) {
            val done = pending.firstOrNull { it.second.isDone }
            if (done == null) { Thread.sleep(30); continue }
            pending.remove(done)
            try {
                val mux = done.second.get()
                pending.forEach { abandon(it) }
                return Opened(done.first, mux!!)
            } catch (e: ExecutionException) {
                done.first.active.decrementAndGet()
                failure = e.cause as? Exception ?: e
            }
        }
        pending.forEach { abandon(it) }
        throw failure ?: IOException("Ouverture du canal : délai dépassé sur les deux tunnels")
    }

    private fun handle(sock: Socket) {
        // État partagé avec le nettoyage de `finally`.
        var chan: DirectConnection? = null
        var pendingSniff: CompletableFuture<Opened>? = null
        var link: Link? = null
        var firstByte = -1L
        try {
            val input = DataInputStream(sock.getInputStream())
            val out = DataOutputStream(sock.getOutputStream())
            // Salutation SOCKS5 : version, puis liste des méthodes ignorée.
            require(input.readUnsignedByte() == 5)
            input.skipBytes(input.readUnsignedByte())
            out.write(byteArrayOf())
            input.readUnsignedByte() // VER
            val cmd = input.readUnsignedByte() // 1 = CONNECT, 3 = UDP ASSOCIATE
            input.readUnsignedByte() // RSV
            val atyp = input.readUnsignedByte()
            val host = when (atyp) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress!!
                3 -> ByteArray(input.readUnsignedByte()).also { input.readFully(it) }.toString(Charsets.UTF_8)
                4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress!!
                else -> error("ATYP non supporté")
            }
            val port = input.readUnsignedShort()

            // UDP via le relais udpgw du serveur, sur un canal direct dédié.
            if (cmd == 3 && udpgwPort > 0) {
                val port = udpgwPort
                UdpGwRelay(sock) {
                    val mux = pick().client.newDirectConnection("", port)
                    UdpGwChannel(mux.inputStream, mux.outputStream) { runCatching { mux.close() } }
                }.run()
                return
            }
            // Autres commandes que CONNECT : réponse puis fermeture.
            if (cmd != 1) {
                out.write(byteArrayOf())
                sock.close()
                return
            }

            val tConnect = SystemClock.elapsedRealtime()
            var hello: ByteArray? = null
            // Bloqueur de pubs au niveau SOCKS : le nom d'hôte du CONNECT, ou à
            // défaut celui lu dans le premier message du client (ports 80/443).
            if (adBlock != null && AdList.size > 0) {
                AdStats.seenDirect(atyp == 3)
                if (atyp == 3) {
                    if (AdList.blocked(host)) {
                        AdStats.blockedDirect(host)
                        out.write(byteArrayOf())
                        return
                    }
                } else if (port == 443 || port == 80) {
                    // Réponse immédiate pour lire le premier message du client
                    // pendant que le canal s'ouvre.
                    out.write(byteArrayOf())
                    pendingSniff = CompletableFuture.supplyAsync({ openChannel(host, port) }, pool)
                    hello = Sniff.readHello(sock, port)
                    val name = hello?.let { Sniff.name(it, it.size, port) }
                    if (name != null) {
                        AdStats.namedDirect()
                        if (AdList.blocked(name)) {
                            AdStats.blockedDirect(name)
                            return // `finally` ferme le socket et libère le canal en cours d'ouverture
                        }
                    }
                }
            }
            val sniffedOpen = pendingSniff
            val t0 = System.currentTimeMillis()
            val channel = try {
                val opened =
                    if (sniffedOpen != null) try {
                        sniffedOpen.get()
                    } catch (e: ExecutionException) {
                        throw e.cause as? Exception ?: e
                    } else null
                opened ?: openChannel(host, port)
            } catch (e: Exception) {
                slowObservation?.failed()
                val n = failed.incrementAndGet()
                if (n <= 5 || n % 50 == 0) {
                    EventLog.add("SSH : ouverture d'un canal échouée (n°$n, ${System.currentTimeMillis() - t0}" +
                            "${e.javaClass.simpleName}: ${e.message?.take(120)}")
                }
                throw e
            }
            pendingSniff = null
            link = channel.link
            val conn = channel.chan
            chan = conn
            slowObservation?.opened(SystemClock.elapsedRealtime() - tConnect)
            val n = opened.incrementAndGet()
            if (n <= 5 || n % 100 == 0) {
                EventLog.add("SSH${channel.link.label} : canal ouvert en ${System.currentTimeMillis() - t0}" +
                        "$n, $failed échec(s), ${retried.get()} ouverture(s) doublée(s) sur l'autre tunnel, ${links.size} tunnel(s))")
            }
            if (sniffedOpen == null) out.write(byteArrayOf())
            val upBytes = AtomicLong()
            // Premier message déjà lu du client : transmis avant la pompe montante.
            if (hello != null) {
                conn.outputStream.write(hello)
                conn.outputStream.flush()
                upBytes.addAndGet(hello.size.toLong())
            }
            // Pompe montante : client → canal, puis fermeture du sens montant.
            val up = pool.submit(Runnable {
                runCatching {
                    val buf = ByteArray(16384)
                    val source = sock.getInputStream()
                    val sink = conn.outputStream
                    while (true) {
                        val r = source.read(buf)
                        if (r < 0) break
                        sink.write(buf, 0, r)
                        sink.flush()
                        upBytes.addAndGet(r.toLong())
                    }
                }
                runCatching { conn.outputStream.close() }
            })
            var downOctets = 0L
            runCatching {
                val buf = ByteArray(16384)
                val source = conn.inputStream
                val sink = sock.getOutputStream()
                while (true) {
                    val r = source.read(buf)
                    if (r < 0) break
                    if (firstByte < 0) {
                        firstByte = System.currentTimeMillis() - t0
                        slowObservation?.firstByte(SystemClock.elapsedRealtime() - tConnect)
                    }
                    sink.write(buf, 0, r)
                    sink.flush()
                    downOctets += r
                }
            }
            // Court délai laissé à la pompe montante pour finir.
            runCatching { up.get(1000, TimeUnit.MILLISECONDS) }
            // Diagnostic — seules les premières fermetures sont journalisées.
            val n2 = closedLogged.incrementAndGet()
            if (n2 <= 12) EventLog.add("SSH${channel.link.label} : connexion terminée " +
                    "(n°$n2${upBytes.get()}$downOctets o · premier octet reçu après " +
                    "${if (firstByte < 0) "jamais" else "$firstByte"}${System.currentTimeMillis() - t0}")
        } catch (e: Exception) {
            // Flux abandonné : le nettoyage se fait dans `finally`.
        } finally {
            // Canal encore en cours d'ouverture : libéré quand il aboutit.
            pendingSniff?.whenComplete { o, _ ->
                if (o != null) {
                    o.link.active.decrementAndGet()
                    runCatching { o.chan.close() }
                }
            }
            if (chan != null) {
                slowObservation?.closed(firstByte >= 0)
                runCatching { chan.close() }
            }
            link?.active?.decrementAndGet()
            slowSockets -= sock
            runCatching { sock.close() }
        }
    }

    private companion object {
        /** Délai d'une ouverture de canal avant sa relance sur un autre tunnel. */
        const val HEDGE_MS = 6_000L

        @Volatile private var installed = false

        /** Installe BouncyCastle comme fournisseur de sécurité, une seule fois. */
        fun ensureBouncyCastle() {
            if (installed) return
            synchronized(this) {
                if (installed) return
                runCatching {
                    Security.removeProvider("")
                    Security.addProvider(BouncyCastleProvider())
                }
                installed = true
            }
        }
    }
}
