package com.taldelor.live.player;

import android.text.TextUtils;

import com.taldelor.live.core.utils.TaldelorLog;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Caches the address that each play URL's host resolves to, so that the player opens the CDN by
 * its address. Hosts resolve off the main thread; until a host's address is cached, its URLs are
 * played as they are. A null or empty URL is passed over.
 */
public class DNSCache {
    private static final String TAG = DNSCache.class.getName();
    /**
     * There is one cache per process, shared by every player.
     */
    private static final DNSCache instance = new DNSCache();
    /**
     * The map is concurrent because the resolver thread writes it while callers read it.
     */
    private final Map<String, String> addresses = new ConcurrentHashMap<String, String>();
    /**
     * A single thread resolves hosts one at a time, in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "dns-cache");
        thread.setDaemon(true);
        return thread;
    });

    public static DNSCache getInstance() {
        return instance;
    }

    public String getCdnUrl(String url) {
        String host = getHost(url);
        if (host == null) {
            return url;
        }
        String address = addresses.get(host);
        if (address == null) {
            // The first request for a host plays its URL as it is and starts a lookup. Later calls
            // get the cached address.
            refreshIP(url);
            return url;
        }
        return url.replaceFirst("//" + Pattern.quote(host), "//" + address);
    }

    /**
     * Each call queues a new lookup, even for a host that is cached or already pending.
     */
    public void refreshIP(String url) {
        final String host = getHost(url);
        if (host == null) {
            return;
        }
        executor.execute(() -> {
            try {
                String address = InetAddress.getByName(host).getHostAddress();
                // An IPv6 address needs brackets inside a URL, so ::1 is stored as [::1].
                addresses.put(host, address.contains(":") ? "[" + address + "]" : address);
            } catch (UnknownHostException e) {
                // A failed lookup drops any old address, so that host's URLs go back to using the
                // host name.
                addresses.remove(host);
                TaldelorLog.e(TAG, "cannot resolve " + host);
            }
        });
    }

    private static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // getHost is null for a URL without a host part, and then the URL is used unchanged.
            return new URI(url).getHost();
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
