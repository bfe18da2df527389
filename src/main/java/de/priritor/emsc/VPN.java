/*
 * Bridges an Android VPN interface and the EMS server connection. vpn_start picks a send queue and
 * schedules repeated init control frames. The peer's init reply, routed through vpnReceiveFrame
 * and vpnReceiveControlFrame to vpnReceiveInit, builds the interface with its address, DNS
 * servers, MTU and routes. The routes are derived from exclude lists, and vpnReceiveInit then
 * starts a reader thread. Packets read from the interface pass permitPacketToConnection before
 * being enqueued, and data frames from the peer pass manglePacketFromVPN before being written
 * back. The interface, its streams and its descriptor are shared between threads under the object
 * lock, and vpn_stop tears all of this down.
 */
package de.priritor.emsc;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import de.priritor.ByteBuffer;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.activelog.ActiveLog;
import de.priritor.blockit.Blacklist;
import de.priritor.blockit.DNSRequest;
import de.priritor.blockit.IPNetwork;
import de.priritor.blockit.InboundPacket;
import de.priritor.blockit.InboundUDPDatagram;
import de.priritor.blockit.LogBoxLayout;
import de.priritor.dns.resolver.DNSRR;
import de.priritor.ems.Dump;
import de.priritor.ems.Frame;
import de.priritor.ems.VPNFairQueue;
import de.priritor.ems.VPNQueue;
import de.priritor.ems.VPNSimpleQueue;
import de.priritor.emsc.lang.Xlate;
import de.priritor.sockets.FD;
import de.priritor.sockets.ICMPSocket;
import de.priritor.yf_android.StatusActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

// VpnService that carries the packets of the VPN interface over the EMS server connection.
public class VPN extends VpnService implements TimeOutable {

    /**
     * Streams over the interface's file descriptor. They are created in vpnReceiveInit and nulled
     * in vpn_stop, and readers copy them into locals under the lock before use.
     */
    FileInputStream fis;
    FileOutputStream fos;
    /**
     * Wrapper for the raw interface descriptor, used to switch its blocking mode: blocking for the
     * reader thread, non-blocking just before close.
     */
    FD fd;
    /**
     * Null until Builder.establish succeeds, and again after stop. vpnIsActive treats non-null as
     * "interface up".
     */
    ParcelFileDescriptor mVpnInterface;

    /** Interval between successive initialize (first step) VPN requests.
     */
    static final int VPN_INIT_REPETITION_INTERVAL = 5000;

    /** Controls output of debug messages to logs. */
    static final boolean VPN_DEBUG = true;
    /** Controls output of verbose debug messages to logs. */
    static final boolean VPN_DEBUG_VERBOSE = false;

    /**
     * Checked by the reader loop on every iteration and by vpnInitFailed. vpn_stop sets it first,
     * so a second stop call returns early.
     */
    volatile boolean stopping;
    EMS ems;

    /**
     * Single shared thread, so log entries are written in submission order without blocking the
     * packet reader that produces them.
     */
    static final ScheduledExecutorService log_scheduler = Executors.newScheduledThreadPool(1);

    ActiveLog log;

    /**
     * Repeating init timer. Non-null means an init request is scheduled, and timeout() compares
     * against it by identity.
     */
    TimeOuter to_vpn_init;
    /**
     * vpn_initialized is true once the interface and streams exist. vpn_inInitPhase is true while
     * an init reply is being processed; both are cleared on failure or stop.
     */
    volatile boolean vpn_initialized;
    volatile boolean vpn_inInitPhase;

    /**
     * Queue that turns outbound packets into frames on the server connection. It is chosen per
     * start in vpn_start.
     */
    VPNQueue vpnqueue;
    /**
     * When true, IPv6 excludes are collected and IPv6 routes are added to the interface.
     */
    boolean route_ipv6;
    /**
     * Enables two things: outbound AAAA queries are answered locally with REFUSED, and AAAA
     * records in inbound DNS replies are rewritten to NULL.
     */
    boolean refuse_ipv6_queries;

    private static final int PORT_DNS = 53;

    private static final boolean MATCH_PREFIXED_WWW = true;

    /** Starts the VPN.
     */
    synchronized void vpn_start() {
        Log l = Log.getLog();
        l.info("starting VPN");

        // Returns silently when there is no EMS or connection. In that case no init is scheduled
        // and vpnqueue stays as it was.
        ems = EMS.instance;
        if (ems == null) return;

        EMSC_ServerConnection c = ems.c;
        if (c == null) return;

        // Both IPv6 switches are read only here, so a configuration change takes effect on the
        // next start.
        route_ipv6 = ems.newConfig.get(Config.BLOCK_IPV6_SIDECHANNEL, Boolean.valueOf(false)).booleanValue();
        refuse_ipv6_queries = ems.newConfig.get(Config.BLOCK_IPV6_DNS, Boolean.valueOf(false)).booleanValue();
        if ((ems.profile != null) && ems.profile.fairqueue) vpnqueue = new VPNFairQueue(c);
        else vpnqueue = new VPNSimpleQueue(c);
        vpnqueue.init();

        log = ems.blockit_log;

        // Cleared before scheduling, so a service that was stopped earlier can be started again.
        stopping = false;

        // -1 requests the first init frame at once; later ones follow every
        // VPN_INIT_REPETITION_INTERVAL ms until a reply arrives.
        vpnScheduleInit(-1);
    }

    /** Sends the init request after firstDelay ms (-1: at once) and then every VPN_INIT_REPETITION_INTERVAL ms. */
    private void vpnScheduleInit(int firstDelay) {
        // A new timer is created on every call. vpnCancelInit and vpnInitFailed rely on the field
        // being null when none is pending.
        to_vpn_init = TimeOuterFactory.create("VPN init");
        to_vpn_init.init(this);
        to_vpn_init.autoReschedule(VPN_INIT_REPETITION_INTERVAL);
        to_vpn_init.reschedule(firstDelay);
    }

    /** Stops the VPN.
     */
    void vpn_stop() {
        // Guard so teardown runs once per start. The flag also makes the reader loop exit.
        if (stopping) return;
        stopping = true;

        Log.getLog().info("VPN stopped");

        // vpnqueue is null if vpn_start returned early, and the catch covers that case.
        try { vpnqueue.stop(); }
        catch ( NullPointerException e ) {}

        // Cancelled before closing so no further init frames are sent during or after teardown.
        vpnCancelInit();

        ParcelFileDescriptor l_vpn;
        FileInputStream l_fis;
        FileOutputStream l_fos;
        FD l_fd;

        // The references are copied under the lock and closed outside it, so close calls do not
        // run while holding the lock that the write path also takes.
        synchronized (this) {
            l_vpn = mVpnInterface;
            l_fis = fis;
            l_fos = fos;
            l_fd = fd;
        }

        if (l_fd != null) {
            l_fd.setNonBlockingMode(true);
            l_fd.close();
        }

        if (l_vpn != null) try {
            l_vpn.close();
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        if (l_fis != null) try {
            l_fis.close();
        } catch ( Exception e ) {}

        if (l_fos != null) try {
            l_fos.close();
        } catch ( Exception e ) {}

        // Only done when an interface existed.
        if (l_vpn != null) try {
            // send an empty datagram once the interface has been closed
            DatagramSocket s = new DatagramSocket();
            try {
                byte[] emptybuffer = {};
                DatagramPacket dpkt = new DatagramPacket(emptybuffer, 0, InetAddress.getByName("2.1.1.1"), 1);
                s.send(dpkt);
            } finally {
                s.close();
            }
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        // Reset so that a later init reply is processed again instead of being ignored as a
        // duplicate.
        vpn_inInitPhase = false;
        vpn_initialized = false;
        synchronized (this) { mVpnInterface = null; fis = null; fos = null; fd = null; }

        Log.getLog().debug("stopping VpnService");
        stopSelf();
    }

    /** Returns true if the VPN can be used, i.e. the VPN interface is up and not in init phase */
    public boolean vpnIsActive() {
        // A half-built interface during init is reported as inactive.
        if (vpn_inInitPhase) return false;
        synchronized (this) { return mVpnInterface != null; }
    }

    @Override
    public void onRevoke() {
        Log.getLog().notice("Android asked us to stop VPN; this may be interference by another app");
        final EMS l_ems = EMS.instance;
        if (l_ems != null) {
            // EMS is stopped on another thread, so the callback returns without waiting for the
            // shutdown.
            TimeOuterFirer.fire(new Runnable() {
                @Override
                public void run() {
                    l_ems.stop("requested by Android");
                }
            });
        }
        super.onRevoke();
    }

    /**
    * Sends a VPN init control frame to the tunneling peer.
    */
    void vpnSendInitFrame() {
        Log.getLog().debug("sending VPN init request");
        // The payload starts with the op line "init", which is the form vpnReceiveControlFrame
        // expects in the reply.
        Frame f = Frame.getInstance(Frame.FRAME_VPN_CONTROL, "init\n");
        // Called only from timeout(), which the init timer drives after vpn_start found ems.c
        // non-null.
        ems.c.sendFrame(f);
    }

    synchronized void vpnCancelInit() {
        if (to_vpn_init != null) {
            // The field is nulled before clear(), so a timeout racing with the cancel fails the
            // identity check in timeout().
            TimeOuter tmp = to_vpn_init;
            to_vpn_init = null;
            tmp.clear();
        }
    }

    private synchronized void vpnInitFailed() {
        vpn_inInitPhase = false;
        // No retry when stopping or when a timer is already pending. Otherwise the next init is
        // sent after one full interval, not at once.
        if (stopping || (to_vpn_init != null)) return;
        vpnScheduleInit(VPN_INIT_REPETITION_INTERVAL);
    }

    /**
     * Runs on the thread started at the end of vpnReceiveInit and loops on a blocking read until
     * stopped or the stream fails.
     */
    void vpnReadFromNetwork() {
        FileInputStream l_fis;
        synchronized (this) { l_fis = fis; }

        if (fis == null) {
            Log.getLog().debug("fd is null, can't start reading from network");
            return;
        }

        Log.getLog().info("VPN started");

        // A single 2048-byte buffer is reused for every read. Each packet is handed to the filter
        // and the queue before the next read.
        byte[] bufPtr = new byte[2048];
        int rc = 0;
        while (! stopping) {
            try {
                rc = l_fis.read(bufPtr);
            } catch ( IOException x ) {
                break;
            }

            // rc > 0 is a packet. rc == 0 just loops again, and a negative count (end of stream)
            // ends the reader.
            if (rc > 0) {
                if (permitPacketToConnection(bufPtr, rc)) {
                    // Permitted packets are dropped without notice while there is no server
                    // connection.
                    if ((ems != null ? ems.c : null) != null) {
                        Frame f = vpnqueue.enqueue(bufPtr, rc);

                        Dump dump = ems.dump;
                        // The dump records the enqueued frame, or "(dropped)" when the queue
                        // returned null.
                        if (dump != null) if (f != null) dump.dump("C->Y", f); else dump.dump("C->Y", "(dropped)");
                    }
                }
            }
            else if (rc != 0) break;
        }
    }

    /** Inspects the IP packet and decides whether to permit it.
     *  @return true to permit the packet, false to refuse it
     */
    boolean permitPacketToConnection(byte[] datapkt, int len) {
        // The version is the top nibble of the first byte, so 0x45 is IPv4.
        boolean ipv4 = ( ( (datapkt[0] & 0xf0) == (4 << 4)) ? true : false);

        // Every non-IPv4 packet is refused. IPv6 TCP and UDP packets additionally get an ICMPv6
        // unreachable written back to the interface.
        if (! ipv4) {
            sendICMPv6Unreachable(datapkt, len);
            return false;
        }
        // AAAA refusal runs before any blacklist. A refused query has already been answered
        // locally, so the original is dropped.
        if (refuse_ipv6_queries) {
            if (refuseAAAALookups(datapkt, len)) return false;
        }

        EMS l_ems = ems;
        if (l_ems == null) return false;

        // Permit the packet if we have no filtering whatsoever configured anyway.
        if ((! l_ems.enable_dns_blacklist) && (! l_ems.enable_ip_blacklist)) return true;
        InboundPacket p = null;
        // The destination address is checked against the IP blacklist. A packet that fails to
        // parse is refused rather than passed.
        if (l_ems.enable_ip_blacklist) {
            p = new InboundPacket(datapkt, len);
            if (! p.valid) return false;
            InetAddress ia = p.getDestInetAddress();
            IPNetwork match = l_ems.ip_blacklist.isOnBlacklist(ia);
            if (match != null) {
                String title;
                if (match.isAList()) title = match.title; else title = Xlate.get("BLOCKIT_is_blacklisted");
                log(LogBoxLayout.LOGTYPE_BLOCKED, ia.getHostAddress(), title);
                return false;
            }
        }
        if (l_ems.enable_dns_blacklist) {
            // UDP is protocol 17. Packets of at least 28 bytes that are not UDP are permitted
            // without DNS inspection.
            if ((len >= 28) && (datapkt[9] != 17)) return true;
            // IHL is the low nibble counted in 4-byte words: 0x45 gives 20, so the UDP destination
            // port sits at bytes 22 and 23.
            int ihl = (datapkt[0] & 0xF) << 2;
            int v = ((datapkt[ihl + 2] & 0xff) << 8) | (datapkt[ihl + 3] & 0xff);
            if (v != PORT_DNS) return true;
            // At this point, the packet is addressed to the DNS port.
            if (p == null) { p = new InboundPacket(datapkt, len); if (! p.valid) return false; }
            InboundUDPDatagram u = new InboundUDPDatagram(p);
            // Anything that does not parse as a normal DNS query with a name is permitted, not
            // refused.
            if (! u.valid) return true;
            if (u.r_dstport != PORT_DNS) return true;
            DNSRequest request = new DNSRequest(u);
            if (! request.valid) return true;
            if (! request.isNormalQuery) return true;
            String domain = request.q_name;
            if (domain == null) return true;

            Blacklist.BlacklistRecord match = l_ems.dns_blacklist.isOnBlacklist(domain);
            if ((match == null) && (MATCH_PREFIXED_WWW) && (! domain.startsWith("www."))) match = l_ems.dns_blacklist.isOnBlacklist("www." + domain);

            if (match != null) {
                // List-type matches are logged with the list's title; other matches get the
                // generic blacklisted text.
                if (match.isAList()) log(LogBoxLayout.LOGTYPE_ON_BLACKLIST, request.q_name, match.title);
                else log(LogBoxLayout.LOGTYPE_BLOCKED, request.q_name, Xlate.get("BLOCKIT_is_blacklisted"));
                return false;
            }
            // Every permitted query is logged as well, not only the blocked ones.
            log(LogBoxLayout.LOGTYPE_PERMITTED, request.q_name, Xlate.get("BLOCKIT_permitted"));
        }

        return true;
    }

    /** Answers an IPv6 TCP or UDP packet with an ICMPv6 destination unreachable message. */
    void sendICMPv6Unreachable(byte[] datapkt, int len) {
        // Rechecked because the caller passes every non-IPv4 packet here.
        int ipver = (datapkt[0] >> 4) & 0x0F;
        if (ipver != 6) { return; }

        // Byte 6 is the IPv6 next header. Only packets whose next header is directly TCP (6) or
        // UDP (17) are answered.
        int next_header = (datapkt[6] & 0xff); // unsigned
        if (next_header != 6)
            if (next_header != 17)
                return;

        // 40 bytes is the fixed IPv6 header, the minimum needed for the fields copied below.
        if (len < 40) return;

        final int WORKSPACE_LEN = 128;
        ByteBuffer workspace = new ByteBuffer(WORKSPACE_LEN);

        // version, traffic class and flow label of the original packet
        workspace.append(datapkt, 0, 4);
        // payload_len field

        int offset_payload_len = workspace.length();
        // Placeholder for the payload length, filled in once the ICMPv6 message is complete.
        workspace.append((short)0);

        workspace.append((byte)58); // next header: ICMPv6
        workspace.append((byte)16); // hop limit

        // The reply is addressed to the original sender, which is also used as its source.
        int offset_v6srcip = workspace.length();
        // the original source address is used both as source and as destination
        workspace.append(datapkt, 8, 16); // source
        workspace.append(datapkt, 8, 16); // destination
        // start of the ICMPv6 message
        int offset_v6headers = workspace.length();

        // Type 1 is ICMPv6 destination unreachable.
        workspace.append((byte)1); // destination unreachable
        workspace.append((byte)0); // code
        int offset_icmp_checksum = workspace.length();
        // The checksum stays zero while the pseudo-header sum is computed and is overwritten
        // afterwards.
        workspace.append((short)0);
        workspace.append(0); // 4-byte field, unused

        // the offending packet, as far as it fits
        int bytes_icmp_data = Math.min(len, 1400 - workspace.length());
        workspace.append(datapkt, 0, bytes_icmp_data);
        // The payload length is the ICMPv6 message length. For a 60-byte original it is 8 + 60 =
        // 68.
        workspace.set(offset_payload_len, (short)(workspace.length() - offset_v6headers));

        // checksum over the IPv6 pseudo header and the ICMPv6 message
        int pseudo_header_length = 32 + 4 + 4;
        int length = (workspace.length() - offset_v6headers) + pseudo_header_length;
        byte[] v6checksumBuffer = new byte[length];
        System.arraycopy(workspace.getBytes(), offset_v6srcip, v6checksumBuffer, 0, 32);
        Misc.intToBytes(workspace.length() - offset_v6headers, v6checksumBuffer, 32);
        v6checksumBuffer[36] = 0;v6checksumBuffer[37] = 0;v6checksumBuffer[38] = 0;
        v6checksumBuffer[39] = 58;
        System.arraycopy(workspace.getBytes(), offset_v6headers, v6checksumBuffer, 40,
                         workspace.length() - offset_v6headers);
        workspace.set(offset_icmp_checksum,
                      (short)ICMPSocket.calcChecksum(v6checksumBuffer, 0, v6checksumBuffer.length));

        // Written directly, bypassing manglePacketFromVPN, which would drop it as non-IPv4.
        _vpnWriteToNetwork(workspace.getBytes(), workspace.length());
    }

    boolean refuseAAAALookups(byte[] datapkt, int len) {
        // 28 bytes is a 20-byte IPv4 header plus an 8-byte UDP header.
        if (len < 28) return false;
        boolean ipv4 = ( ( (datapkt[0] & 0xf0) == (4 << 4)) ? true : false);
        if (! ipv4) return false;
        if (datapkt[9] != 17) return false;
        int ihl = (datapkt[0] & 0xF) << 2;
        int v = ((datapkt[ihl + 2] & 0xff) << 8) | (datapkt[ihl + 3] & 0xff);
        if (v != PORT_DNS) return false;
        // At this point, the packet is addressed to the DNS port.
        InboundPacket p = new InboundPacket(datapkt, len); if (! p.valid) return false;
        InboundUDPDatagram u = new InboundUDPDatagram(p);
        if (! u.valid) return false;
        if (u.r_dstport != PORT_DNS) return false;
        DNSRequest request = new DNSRequest(u);
        if (! request.valid) return false;
        if (! request.isNormalQuery) return false;

        // Type 28 is AAAA. Queries of other types fall through and are sent normally.
        if (request.q_type == 28) {
            Log.getLog().debug("refusing AAAA query for " + request.q_name);
            // The refusal is built layer by layer: a DNS REFUSED answer, wrapped in a UDP reply
            // and then an IP reply to the querying packet.
            byte[] refusal = request.reply_REFUSED();
            byte[] udpframe = request.u.reply(refusal, refusal.length);
            byte[] ipframe = request.u.p.reply(udpframe, udpframe.length, (byte)17);

            // Goes through the mangling path like any inbound packet. Returning true makes the
            // caller drop the original query.
            vpnWriteToNetwork(ipframe, ipframe.length);

            return true;
        }
        return false;
    }

    /** Mangles a DNS reply received from the VPN peer.
     * @return 0 to suppress the packet, -len if the data was changed, len otherwise
     */
    int mangleDNSPacketFromVPN(byte[] datapkt, int len, int offset) {
        // too short for a DNS header plus a question
        if (len < offset + 20) return len;

        boolean data_changed = false;
        if (refuse_ipv6_queries) {
            // The four 16-bit big-endian section counts sit at header offsets 4 to 11.
            int qCount = ((datapkt[offset + 4] & 0xff) << 8) + (datapkt[offset + 5] & 0xff);
            int anCount = ((datapkt[offset + 6] & 0xff) << 8) + (datapkt[offset + 7] & 0xff);
            int nsCount = ((datapkt[offset + 8] & 0xff) << 8) + (datapkt[offset + 9] & 0xff);
            int arCount = ((datapkt[offset + 10] & 0xff) << 8) + (datapkt[offset + 11] & 0xff);
            int i = offset + 12;
            // Replies with more than 4 questions, or with more than MAX_RRS records in any
            // section, are suppressed rather than parsed.
            if (qCount > 4) return 0;
            final int MAX_RRS = 20;
            while (qCount > 0) {
                if (i >= len) return 0;
                qCount--;
                while ( (i < len) && (datapkt[i] != 0)) i++;
                if (i >= len) return 0;
                i += 1; // consume zero byte, then QTYPE and QCLASS
                i += 4;
            }
            if (anCount > MAX_RRS) return 0;
            if (nsCount > MAX_RRS) return 0;
            if (arCount > MAX_RRS) return 0;

            // Walks answer, authority and additional records in order, decrementing whichever
            // section is still non-empty.
            while ((anCount > 0) || (nsCount > 0) || (arCount > 0)) {
                if (i >= len) return 0;
                if (anCount > 0) anCount--;
                else if (nsCount > 0) nsCount--;
                else arCount--;
                // Now could be a domain name - either run through it, or an offset pointer
                while ((i < len) && (datapkt[i] != 0) && ((datapkt[i] & 0xC0) == 0)) i++;
                if (i >= len) return 0;
                if ((datapkt[i] & 0xC0) != 0) i++; // consume first byte of offset pointer
                i++; // consume zero byte or second byte of offset pointer
                // Each record needs 10 fixed bytes after its name: type (2), class (2), TTL (4)
                // and RDLENGTH (2).
                if (i + 10 >= len) return 0;
                int rrtype = ((datapkt[i] & 0xff) << 8) + (datapkt[i+1] & 0xff);
                if (rrtype == DNSRR.TYPE_AAAA) {
                    // Only the low byte of the type is rewritten, which is enough while both type
                    // codes fit in one byte. RDATA is left in place, so the packet length does not
                    // change.
                    datapkt[i + 1] = DNSRR.TYPE_NULL;
                    Log.getLog().debug("changed AAAA resource record in DNS reply to NULL");
                    data_changed = true;
                }
                int rdLen = ((datapkt[i+8] & 0xff) << 8) + (datapkt[i+9] & 0xff);
                // An RDLENGTH above 4000 suppresses the whole reply.
                if (rdLen > 4000) return 0;
                // Skips the fixed fields and the RDATA to reach the next record.
                i = i + 10 + rdLen;
            }
        }

        // A negative length tells the caller that bytes changed even though the size is the same.
        if (data_changed) return -len; else return len;
    }

    int mangleUDPPacketFromVPN(byte[] datapkt, int len) {
        int ihl = (datapkt[0] & 0xF) << 2;
        // The packet must hold a full UDP header within the array.
        if ((len < ihl + 8) || (datapkt.length < len)) return len;
        // Source port 53, so only replies coming from a DNS server are inspected.
        int v = ((datapkt[ihl + 0] & 0xff) << 8) | (datapkt[ihl + 1] & 0xff);

        if (v == PORT_DNS) len = mangleDNSPacketFromVPN(datapkt, len, ihl + 8);
        if (len < 0) {
            // we have changed the data: set the UDP length and clear the UDP checksum
            int l2 = 0 - len - ihl;
            datapkt[ihl + 4] = (byte)(l2 >> 8);
            datapkt[ihl + 5] = (byte)(l2);
            // A zero UDP checksum over IPv4 means "no checksum", so the changed payload needs no
            // recomputation.
            datapkt[ihl + 6] = (byte)0;
            datapkt[ihl + 7] = (byte)0;
        }
        return len;
    }

    /** Modifies a packet received from the VPN peer before it is written to the interface.
     * @return the length to write, 0 to suppress the packet
     */
    int manglePacketFromVPN(byte[] datapkt, int len) {
        // Non-IPv4 packets from the peer are suppressed by returning 0.
        if ((datapkt[0] & (byte)0xF0) != (byte)(4<<4)) return 0; // not an IPv4 packet
        int orig_len = len;
        if (len >= 28) {
            int protocol = datapkt[9] & 0xff;
            if (protocol == 17) // UDP
                len = mangleUDPPacketFromVPN(datapkt, len);
        }
        // The sign is stripped again. The IP total length and checksum are rewritten only if the
        // size actually changed, because the UDP checksum is outside the IP header.
        if (len < 0) {
            len = 0 - len;
            if (len != orig_len) {
                datapkt[2] = (byte)(len >> 8);
                datapkt[3] = (byte)(len);
                ICMPSocket.fixupIPChecksum(datapkt);
            }
        }
        return len;
    }

    /** Mangle and write datapkt to the VPN interface.
     */
    void vpnWriteToNetwork(byte[] datapkt, int len) {
        // 0 means suppress; any other value is the length to write.
        int rc = manglePacketFromVPN(datapkt, len);
        if (rc == 0) {
            System.out.println("suppressing packet");
            return;
        }
        _vpnWriteToNetwork(datapkt, rc);
    }

    /** Write datapkt to the VPN interface.
     */
    void _vpnWriteToNetwork(byte[] datapkt, int len) {
        FileOutputStream l_fos;
        // When the interface is down, the packet is dropped without an error.
        synchronized (this) { l_fos = fos; }
        if (l_fos == null) return;
        try {
            l_fos.write(datapkt, 0, len);
        } catch ( IOException x ) {
            if (VPN_DEBUG) Log.getLog().debug("VPN: write failed");
        } catch ( NullPointerException npx ) {
            if (VPN_DEBUG) Log.getLog().debug("VPN: write failed");
        }
    }

    void vpnReceiveFrame(Frame p) {
        int type = p.getType();
        // Other frame types are ignored.
        if (type == Frame.FRAME_VPN_CONTROL) vpnReceiveControlFrame(p);
        else if (type == Frame.FRAME_VPN_DATA) vpnReceiveDataFrame(p);
    }

    void vpnReceiveDataFrame(Frame p) {
        EMS o = ems;
        if (o == null) return;
        Dump dump = o.dump;
        if (dump != null) dump.dump("Y->C", p);

        byte[] datapkt = p.getDataBuffer();
        int len = p.getDataLength();
        // Empty or missing payloads are skipped.
        if ((datapkt != null) && (len > 0)) vpnWriteToNetwork(datapkt, len);
    }

    void vpnReceiveControlFrame(Frame p) {
        EMS o = ems;
        if (o == null) return;
        Dump dump = o.dump;
        if (dump != null) dump.dump("Y->C", p);

        String s = p.getString();
        if (s == null) return;
        String[] lines = Misc.StringSplit(s, '\n');
        if (lines == null) return;
        String op = lines[0];
        if (VPN_DEBUG) Log.getLog().debug("received control frame: " + op);
        HashMap<String, String> params = new HashMap<String, String>();
        // The op line is also scanned, but without an '=' it is skipped as a parameter.
        for (String s2 : lines) {
            if ( (s2 == null) || (s2.length() == 0)) continue;
            // Splits at the first '=' only, so values may contain '='.
            String[] pair = Misc.StringSplit(s2, '=', 2);
            if (pair.length != 2) continue;
            params.put(pair[0], pair[1]);
            if (VPN_DEBUG) Log.getLog().debug(" " + pair[0] + " = " + pair[1]);
        }
        // Only init is handled; other ops are only logged.
        if ("init".equals(op)) vpnReceiveInit(params);
    }

    void vpnReceiveInit(Map<String, String> params) {
        // A reply arrived, so the repeating init requests stop even if this reply is then ignored
        // or fails.
        vpnCancelInit();
        if (vpn_initialized) {
            Log.getLog().debug("ignoring init control frame, already initialized");
            return;
        }
        if (vpn_inInitPhase) {
            Log.getLog().debug("ignoring init control frame, already initializing");
            return;
        }
        // Set before any work so that a second init reply arriving meanwhile is ignored.
        vpn_inInitPhase = true;
        Log.getLog().debug("processing VPN init reply");

        // Any interface left from an earlier attempt is closed before a new one is built.
        synchronized (this) { if (mVpnInterface != null) {
            try { mVpnInterface.close(); } catch ( Exception x ) {}
            mVpnInterface = null;
        }}

        ArrayList<Exclude> excludes = new ArrayList<Exclude>();
        vpnAddExcludes(excludes);
        ArrayList<Exclude6> excludes6 = null;
        if (route_ipv6) {
            excludes6 = new ArrayList<Exclude6>();
            vpnAddExcludes6(excludes6);
        }

        Builder builder = new Builder();

        String ip;
        int vlsm;

        ip = params.get("ip");
        // A missing vlsm also ends up here, because parseInt(null) throws NumberFormatException.
        try { vlsm = Integer.parseInt(params.get("vlsm")); }
        catch ( NumberFormatException x ) {
            Log.getLog().debug("ignoring init control frame, bad number format in VLSM");
            vpnInitFailed();
            return;
        }

        // Parameters: start with required local IP and /vlsm
        // they must be in the excludes list so we don't get a routing loop
        excludes.add(new Exclude(ip, vlsm));
        if (VPN_DEBUG) Log.getLog().info("setting VPN interface address to " + ip + "/" + vlsm);
        builder.addAddress(ip, vlsm);

        // DNS servers
        EMS l_ems = ems;
        if (l_ems == null) { vpnInitFailed(); return; }
        String dns_str = null;
        // Type 1 takes the peer's "dns" parameter, type 2 the configured servers, and any other
        // value adds no DNS server.
        int config_dns_type = l_ems.newConfig.get(Config.DNS_SERVER_TYPE_VPN);
        switch ( config_dns_type ) {
          case 1 :
            dns_str = params.get("dns"); break;
          case 2 :
            dns_str = l_ems.newConfig.get(Config.DNS_SERVER_VPN); break;
          default:
            dns_str = null; break;
        }

        if (dns_str != null) {
            // Comma-separated list. Entries that look like neither IPv4 nor IPv6 are logged and
            // skipped.
            String[] dns_servers = Misc.StringSplit(dns_str, ',');
            for (String dns_ip : dns_servers) {
                if ( (Misc.looksLikeIP(dns_ip)) || (Misc.smellsLikeIPv6(dns_ip))) {
                    Log.getLog().info("adding DNS server " + dns_ip);
                    builder.addDnsServer(dns_ip);
                }
                else Log.getLog().notice("ignoring DNS server " + dns_ip + ", not an IP address");
            }
        }

        // MTU setting
        String mtu_str = params.get("mtu");
        if (mtu_str != null) {
            int mtu;
            try { mtu = Integer.parseInt(mtu_str); }
            catch ( NumberFormatException x ) {
                Log.getLog().debug("ignoring init control frame, bad number format in MTU");
                vpnInitFailed();
                return;
            }
            Log.getLog().debug("setting mtu to " + mtu);
            builder.setMtu(mtu);
        }

        // Routes
        Exclude.sort_excludes(excludes);
        List<Exclude.Route> routes = Exclude.getRoutes(excludes);
        for (Exclude.Route r : routes) {
            Log.getLog().debug("adding route: " + r.ip + "/" + r.vlsm);
            builder.addRoute(r.ip, r.vlsm);
        }

        // Android may reject very many routes. IPv6 excludes are simplified and the routes
        // recomputed until at most 256 remain, or until reduce_route_complexity reports it can do
        // no more.
        final int MAX_IPV6_ROUTES = 256;
        if (route_ipv6) {
            Exclude6.sort_excludes(excludes6);
            List<Exclude6.Route> routes6 = Exclude6.getRoutes(excludes6);
            while (routes6.size() > MAX_IPV6_ROUTES) {
                if (! Exclude6.reduce_route_complexity(excludes6)) break;
                Exclude6.sort_excludes(excludes6);
                routes6 = Exclude6.getRoutes(excludes6);
            }
            for (Exclude6.Route r : routes6) {
                Log.getLog().debug("adding route6: " + r.ip + "/" + r.vlsm);
                builder.addRoute(r.ip, r.vlsm);
            }
        }

        // Meta information Android may show for the VPN
        builder.setSession("Your Freedom");
        // Tapping the VPN entry in the system UI opens StatusActivity.
        builder.setConfigureIntent(PendingIntent.getActivity(l_ems, 1, new Intent(l_ems, StatusActivity.class), PendingIntent.FLAG_IMMUTABLE));

        try {
            synchronized (this) { mVpnInterface = builder.establish(); }
        }
        catch ( IllegalStateException x ) {
            Log.getLog().error("VpnService.Builder IllegalStateException: " + x.getMessage() + "  Contact support if this persists.");
            vpnInitFailed();
            return;
        }
        catch ( IllegalArgumentException x ) {
            Log.getLog().error("VpnService.Builder IllegalArgumentException: " + x.getMessage());
            vpnInitFailed();
            return;
        }
        // Builder.establish returns null when the app is not prepared for VPN or permission was
        // revoked. That is treated as fatal and EMS is stopped.
        if (mVpnInterface == null) {
            Log.getLog().error("OOPS! Could not establish VpnService. Try un-installing and re-installing the app.");
            ems.stop("VpnService failed");
            vpnInitFailed();
            return;
        }
        int fdVpn = mVpnInterface.getFd();
        FileDescriptor fileDescriptor = mVpnInterface.getFileDescriptor();

        synchronized (this) {
            fd = new FD(fdVpn);
            // Blocking mode lets the reader thread sleep in read() until a packet arrives.
            fd.setNonBlockingMode(false);

            fis = new FileInputStream(fileDescriptor);
            fos = new FileOutputStream(fileDescriptor);
        }

        // The reader runs on a TimeOuterFirer thread, renamed while it reads and restored when
        // vpnReadFromNetwork returns.
        TimeOuterFirer.fire(new Runnable() {
            public void run() {
                Thread t = Thread.currentThread();
                String s = t.getName();
                t.setName("VPN read socket");
                vpnReadFromNetwork();
                t.setName(s);
            }});

        // The flags are set only after the streams exist, so vpnIsActive reports true only when
        // writes can succeed.
        vpn_initialized = true;
        vpn_inInitPhase = false;
        ems.connectionStateChanged();
    }

    /** Add excludes for common LAN addresses which should never be tunneled.
     * DNS servers used as a transport by EMSC are excluded as well.
     */
    void vpnAddExcludes(ArrayList<Exclude> excl) {
        // Fixed private, loopback, link-local and multicast ranges that stay off the tunnel.
        excl.add(new Exclude("10.0.0.0", 8)); // RFC 1918, class A private network
        excl.add(new Exclude("127.0.0.0", 8)); // loopback
        excl.add(new Exclude("169.254.0.0", 16)); // link-local
        excl.add(new Exclude("172.16.0.0", 12)); // RFC 1918, class B private network
        excl.add(new Exclude("192.168.0.0", 16)); // RFC 1918, class C private network
        excl.add(new Exclude("224.0.0.0", 3)); // multicast and reserved

        excl.add(new Exclude("0.0.0.0", 8)); // this host
        excl.add(new Exclude("5.0.0.0", 8));

        if (ems.enable_ipv6()) {
            // 6to4 relay anycast (RFC 3068)
            excl.add(new Exclude("192.88.99.0", 24));
        }

        // DNS servers are always excluded. When the transport is DNS, its nameservers are its
        // server addresses, so connectedVia is not consulted here.
        vpnAddExcludesDns(excl);
        if ((ems.c != null) && (! (ems.c.sc instanceof EMSC_SC_dns))) {
            String s = ems.c.connectedVia();
            // connectedVia is a ';'-separated list, and only entries that look like IPv4 are
            // excluded.
            if (s != null) for (String excl_dst : Misc.StringSplit(s, ';')) {
                if (Misc.looksLikeIP(excl_dst))
                    excl.add(new Exclude(excl_dst));
            }
        }

        String tweaks_list = ems.newConfig.get(Config.TWEAKS);
        if (tweaks_list != null) {
            Tweaks tweaks = Tweaks.get(tweaks_list);
            if (tweaks != null) {
                ArrayList<String> nailed_routes = tweaks.getOpenvpnExcludes();
                if (nailed_routes != null) {
                    for (String excl_dst : nailed_routes) {
                        // Tweak entries have the form address/prefix. IPv4 ones are taken here and
                        // IPv6 ones in vpnAddExcludes6.
                        String[] parts = excl_dst.split("\\/", 2);
                        if (Misc.looksLikeIP(parts[0]))
                            excl.add(new Exclude(parts[0], Integer.parseInt(parts[1])));
                    }
                }
            }
        }

        // Each line holds an address plus an optional second field, which is passed on only when
        // it also looks like an IP.
        for (String excl_line : ems.newConfig.get(Config.OPENVPN_EXCLUDE)) {
            String[] values = Misc.StringSplitWhitespace(excl_line);
            if (! Misc.looksLikeIP(values[0])) {
                // No warning for an IPv6 line while IPv6 routing is on, because vpnAddExcludes6
                // takes such lines.
                if ( ( ! this.route_ipv6) || ( ! (Misc.smellsLikeIPv6(values[0])))) {
                    Log.getLog().warn(Xlate.get("OPENVPN_BADEXCL", excl_line));
                }
                continue;
            }
            else if ((values.length > 1) && (Misc.looksLikeIP(values[1]))) {
                Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", values[0], values[1]));
                excl.add(new Exclude(values[0], values[1]));
            }
            else {
                Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", values[0], ""));
                excl.add(new Exclude(values[0]));
            }
        }
    }

    /** Adds the IPs of DNS servers to the excludes.
     * First, tries to get them from EMS with DNS Transport and otherwise tries Android internals.
     */
    void vpnAddExcludesDns(ArrayList<Exclude> excl) {
        // With DNS transport, the nameservers it uses are excluded, IPv4 ones only.
        if ((ems.c != null) && (ems.c.sc instanceof EMSC_SC_dns)) {
            EMSC_SC_dns sc_dns = (EMSC_SC_dns)ems.c.sc;

            for (DNSServer server : sc_dns.nameservers) {
                String dns_ip = server.ia.getHostAddress();
                if (Misc.looksLikeIP(dns_ip)) {
                    Exclude ex = new Exclude(dns_ip);
                    excl.add(ex);
                }
            }
        }
        else {
            // Get list of DNS servers from the system properties
            Class SystemProperties;
            Method get;
            try {
                SystemProperties = Class.forName("android.os.SystemProperties");
                get = SystemProperties.getMethod("get", new Class[] { String.class });
            }
            catch ( ClassNotFoundException x ) {
                return;
            }
            catch ( NoSuchMethodException x ) {
                return;
            }

            ArrayList<String> seen = new ArrayList<String>();
            String properties[] = {
                "net.dns1",
                "net.dns2",
                "net.dns3",
                "net.dns4"
            };

            // The four net.dnsN properties are read in turn; empty, duplicate and non-IPv4 values
            // are skipped.
            int sysDNShit = properties.length;
            for (int i = 0; i < sysDNShit; ++i) {
                String property = properties[i];

                String dns_ip;
                try { dns_ip = (String)get.invoke(null, new Object[] { property }); }
                catch ( IllegalArgumentException x ) { continue; }
                catch ( IllegalAccessException x ) { continue; }
                catch ( InvocationTargetException x ) { continue; }

                if ( (dns_ip == null) || ("".equals(dns_ip)) ) {
                    continue;
                }
                if (seen.contains(dns_ip)) continue;
                if (Misc.looksLikeIP(dns_ip)) {
                    excl.add(new Exclude(dns_ip));
                    seen.add(dns_ip);
                }
            }
        }
    }

    void vpnAddExcludes6(List<Exclude6> excl) {
        // Fixed IPv6 exclude, followed by DNS servers, connection endpoints, tweaks and configured
        // lines, as in the IPv4 variant.
        excl.add(new Exclude6("fc00::", 4));
        vpnAddExcludesDns6(excl);

        if (ems.c != null) {
            String s = ems.c.connectedVia();
            // Unlike the IPv4 variant, connectedVia is used here whatever the transport, keeping
            // only IPv6 entries.
            if (s != null) for (String excl_dst : Misc.StringSplit(s, ';')) {
                if (Misc.smellsLikeIPv6(excl_dst))
                    excl.add(new Exclude6(excl_dst));
            }
        }

        String tweaks_list = ems.newConfig.get(Config.TWEAKS);
        if (tweaks_list != null) {
            Tweaks tweaks = Tweaks.get(tweaks_list);
            if (tweaks != null) {
                ArrayList<String> nailed_routes = tweaks.getOpenvpnExcludes();
                if (nailed_routes != null) {
                    for (String excl_dst : nailed_routes) {
                        String[] parts = excl_dst.split("\\/", 2);
                        if (Misc.smellsLikeIPv6(parts[0]))
                            excl.add(new Exclude6(parts[0], Integer.parseInt(parts[1])));
                    }
                }
            }
        }

        for (String excl_line : ems.newConfig.get(Config.OPENVPN_EXCLUDE)) {
            String[] values = Misc.StringSplitWhitespace(excl_line);
            // Lines that look like IPv4 are skipped silently because vpnAddExcludes handles them;
            // only lines that are neither IPv4 nor IPv6 warn.
            if (! Misc.smellsLikeIPv6(values[0])) {
                if ( ( ! (Misc.looksLikeIP(values[0])))) {
                    Log.getLog().warn(Xlate.get("OPENVPN_BADEXCL", excl_line));
                }
                continue;
            }
            else if ((values.length > 1) && (Misc.smellsLikeIPv6(values[1]))) {
                Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", values[0], values[1]));
                excl.add(new Exclude6(values[0], values[1]));
            }
            else {
                Log.getLog().debug(Xlate.get("OPENVPN_EXCLCF", values[0], ""));
                excl.add(new Exclude6(values[0]));
            }
        }
    }

    void vpnAddExcludesDns6(List<Exclude6> excl) {
        // Same sources as vpnAddExcludesDns, keeping only IPv6 addresses.
        if ((ems.c != null) && (ems.c.sc instanceof EMSC_SC_dns)) {
            EMSC_SC_dns sc_dns = (EMSC_SC_dns)ems.c.sc;

            for (DNSServer server : sc_dns.nameservers) {
                String dns_ip = server.ia.getHostAddress();
                if (Misc.smellsLikeIPv6(dns_ip)) {
                    Exclude6 ex = new Exclude6(dns_ip);
                    excl.add(ex);
                }
            }
        }
        else {
            // Get list of DNS servers from the system properties
            Class SystemProperties;
            Method get;
            try {
                // Returns without IPv6 DNS excludes when SystemProperties cannot be reached.
                SystemProperties = Class.forName("android.os.SystemProperties");
                get = SystemProperties.getMethod("get", new Class[] { String.class });
            }
            catch ( ClassNotFoundException x ) {
                return;
            }
            catch ( NoSuchMethodException x ) {
                return;
            }

            ArrayList<String> seen = new ArrayList<String>();
            String properties[] = {
                "net.dns1",
                "net.dns2",
                "net.dns3",
                "net.dns4"
            };

            // Same four properties, deduplicated through seen.
            int sysDNShit = properties.length;
            for (int i = 0; i < sysDNShit; ++i) {
                String property = properties[i];

                String dns_ip;
                try { dns_ip = (String)get.invoke(null, new Object[] { property }); }
                catch ( IllegalArgumentException x ) { continue; }
                catch ( IllegalAccessException x ) { continue; }
                catch ( InvocationTargetException x ) { continue; }

                if ( (dns_ip == null) || ("".equals(dns_ip)) ) {
                    continue;
                }
                if (seen.contains(dns_ip)) continue;
                if (Misc.smellsLikeIPv6(dns_ip)) {
                    excl.add(new Exclude6(dns_ip));
                    seen.add(dns_ip);
                }
            }
        }
    }

    //***********************************************************************
    //***** Utility                                                    ******
    //***********************************************************************

    @Override
    public void timeout(TimeOuter obj) {
        // The identity check ignores a firing from a timer that was already cancelled or replaced.
        if (obj == to_vpn_init) vpnSendInitFrame();
    }

    public void log(final int type, final String what, final String text) {
        // The entry goes to the single log thread with zero delay, so the caller, usually the
        // packet reader, does not wait on ActiveLog.
        Runnable o = new Runnable() { public void run() { log.log(type, what, text); } };
        log_scheduler.schedule(o, 0, TimeUnit.MILLISECONDS);
    }
}
