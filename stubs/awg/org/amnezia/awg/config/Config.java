// Stand-in for the AmneziaWG library's Config (org.amnezia.awg, served by no registry here):
// parses an [Interface] section and one or more [Peer] sections, and throws on malformed text.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Config {
    private static final List<String> INTERFACE_KEYS = Arrays.asList("PrivateKey", "Address", "DNS",
            "ListenPort", "MTU", "Jc", "Jmin", "Jmax", "S1", "S2", "H1", "H2", "H3", "H4");
    private static final List<String> PEER_KEYS = Arrays.asList("PublicKey", "PresharedKey",
            "AllowedIPs", "Endpoint", "PersistentKeepalive");

    private Config() {
    }

    public static Config parse(InputStream stream) throws IOException {
        Map<String, String> iface = null;
        List<Map<String, String>> peers = new ArrayList<>();
        Map<String, String> section = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            line = (comment >= 0 ? line.substring(0, comment) : line).trim();
            if (line.isEmpty()) continue;
            if (line.equalsIgnoreCase("[Interface]")) {
                if (iface != null) throw new IllegalArgumentException("Second [Interface] section");
                section = iface = new LinkedHashMap<>();
            } else if (line.equalsIgnoreCase("[Peer]")) {
                section = new LinkedHashMap<>();
                peers.add(section);
            } else {
                int eq = line.indexOf('=');
                // In this stub, bad text throws IllegalArgumentException, while the library's
                // parser reports it with its own checked BadConfigException.
                if (section == null || eq <= 0) throw new IllegalArgumentException("Unexpected line: " + line);
                String key = line.substring(0, eq).trim();
                List<String> allowed = section == iface ? INTERFACE_KEYS : PEER_KEYS;
                if (!allowed.contains(key)) throw new IllegalArgumentException("Unknown attribute: " + key);
                section.put(key, line.substring(eq + 1).trim());
            }
        }
        if (iface == null || peers.isEmpty()) throw new IllegalArgumentException("Missing [Interface] or [Peer]");
        checkKey(iface, "PrivateKey");
        for (Map<String, String> peer : peers) checkKey(peer, "PublicKey");
        // In this stub, parse returns an empty object that keeps none of the parsed values, unlike
        // the library's Config, whose parse gives access to the interface and its peers.
        return new Config();
    }

    private static void checkKey(Map<String, String> section, String name) {
        String value = section.get(name);
        if (value == null) throw new IllegalArgumentException("Missing " + name);
        try {
            if (Base64.getDecoder().decode(value).length == 32) return;
        } catch (IllegalArgumentException ignored) {
        }
        throw new IllegalArgumentException("Invalid " + name);
    }
}
