/*
 * Resolves a hostname by sending one DNS query over UDP to port 53 of the given server and parsing
 * the reply. A random 16-bit id is drawn from a shared SecureRandom under a lock, and
 * parseResponse checks the reply against it. The default timeout is 10 seconds.
 */
package com.elmetia.qiniu.android.dns.message;

import com.elmetia.qiniu.android.dns.DnsException;
import com.elmetia.qiniu.android.dns.DnsOptions;
import com.elmetia.qiniu.android.dns.DnsQuestion;
import com.elmetia.qiniu.android.dns.DnsRecord;
import com.elmetia.qiniu.android.dns.DnsResolver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;

public final class UdpDnsResolver implements DnsResolver
{
    final InetAddress address;
    private final int timeoutSeconds;
    private static final Random random = new SecureRandom();

    public UdpDnsResolver(InetAddress address)
    {
        this(address, 10);
    }

    public UdpDnsResolver(InetAddress address, int timeoutSeconds)
    {
        this.address = address;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public DnsRecord[] resolve(DnsQuestion question, DnsOptions options) throws IOException
    {
        int id;
        synchronized (random)
        {
            // Keeps the low 16 bits as the DNS id; for example, -1 becomes 65535.
            id = random.nextInt() & 0xFFFF;
        }

        byte[] payload = DnsMessage.buildQuery(question.hostname, id);
        byte[] responsePayload = sendAndReceive(payload);
        if (responsePayload == null)
        {
            throw new DnsException(question.hostname, "cant get answer");
        }
        return DnsMessage.parseResponse(responsePayload, id, question.hostname);
    }

    private byte[] sendAndReceive(byte[] payload) throws IOException
    {
        DatagramSocket s = null;

        try
        {
            s = new DatagramSocket();
            DatagramPacket p = new DatagramPacket(payload, payload.length, address, 53);
            // The receive below throws SocketTimeoutException if no reply arrives within this many
            // seconds.
            s.setSoTimeout(timeoutSeconds * 1000);
            s.send(p);
            DatagramPacket responsePacket = new DatagramPacket(new byte[1500], 1500);
            s.receive(responsePacket);
            // Returns the whole 1500-byte buffer, including the unused bytes after the reply.
            return responsePacket.getData();
        }
        finally
        {
            if (s != null)
            {
                s.close();
            }
        }
    }
}
