/*
 * Provides libbox with a local DNS transport that resolves on whatever network networkProvider
 * returns at call time. raw() reports true from API 29. exchange hands the raw message to a
 * coroutine helper and blocks the calling thread until it returns. lookup instead resolves a name
 * with Network.getAllByName, keeps only the requested address family, and reports newline-joined
 * addresses or NXDOMAIN through the ExchangeContext. exchange and lookup both throw when the
 * provider returns null.
 */
package com.drateria.drateria;

import app.vpn.DnsExchangeContinuationKt;

import android.net.Network;
import android.os.Build;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;

/**
 * DNS-транспорт для libbox (LocalDNSTransport): запросы ядра резолвятся через
 * дефолтную underlying-сеть, которую отдаёт networkProvider.
 */
public final class DrateriaLocalResolver implements LocalDNSTransport {
    /**
     * It is invoked on every request, so a change of default network is picked up without
     * rebuilding the resolver, and it may yield null.
     */
    private final Function0<Network> networkProvider; // дефолтная underlying-сеть

    public DrateriaLocalResolver(Function0<Network> networkProvider) {
        this.networkProvider = networkProvider;
    }

    @Override
    public boolean raw() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; // DnsResolver API 29+
    }

    /** Сырой DNS-обмен через DnsResolver на underlying-сети. */
    @Override
    public void exchange(ExchangeContext ctx, byte[] message) throws Exception {
        // This guard mirrors raw(), so below API 29 exchange fails instead of calling DnsResolver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException("DnsResolver requires API 29");
        }
        Network network = networkProvider.invoke();
        if (network == null) {
            throw new IllegalStateException("no default underlying network");
        }
        // runBlocking holds the libbox thread until exchangeDns completes, and any exception from
        // it propagates out of exchange.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, c) -> DnsExchangeContinuationKt.exchangeDns(ctx, network, message, c));
    }

    /**
     * Резолв имени: network ("ip4"/"ip6") фильтрует семейство адресов,
     * ответ — IP-адреса через «\n».
     */
    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) {
        // A null context or an empty domain returns without calling either success or errorCode.
        if (ctx == null || domain == null || domain.length() == 0) return;
        Network net = networkProvider.invoke();
        if (net == null) {
            throw new IllegalStateException("no default underlying network");
        }
        // All trailing dots are stripped, so "example.com." becomes "example.com" before
        // resolution.
        String host = StringsKt.trimEnd(domain, new char[]{'.'});

        InetAddress[] addresses;
        try {
            addresses = net.getAllByName(host);
        } catch (UnknownHostException e) {
            // Code 3 is the DNS NXDOMAIN rcode, and only UnknownHostException maps to it, while
            // other failures propagate.
            ctx.errorCode(3 /* NXDOMAIN */);
            return;
        }
        ArrayList<InetAddress> filtered = new ArrayList<>();
        for (InetAddress a : addresses) {
            // Any other network value, such as null or "ip", keeps both families.
            if ("ip4".equals(network) ? a instanceof Inet4Address
                    : "ip6".equals(network) ? a instanceof Inet6Address
                    : true) {
                filtered.add(a);
            }
        }
        ArrayList<String> hosts = new ArrayList<>();
        for (InetAddress address : filtered) {
            String text = address.getHostAddress();
            if (text != null) {
                hosts.add(text);
            }
        }
        ctx.success(String.join("\n", hosts));
    }
}
