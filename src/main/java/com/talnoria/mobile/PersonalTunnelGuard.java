/*
 * Checks that, when a personal connection is required, some network interface that is up carries
 * the fixed address DEVICE_ADDRESS, and throws a BridgeFailure otherwise. require(boolean) runs
 * against the live interfaces that systemLinks collects into Link values. The two-argument form
 * accepts any Inventory, so the same check can run against supplied links.
 */
package com.talnoria.mobile;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** Enforces the fixed personal connector by its address on an active interface. */
final class PersonalTunnelGuard {
    static final String DEVICE_ADDRESS = "10.253.86.3";

    /**
     * Source of links for the check; any exception it throws is treated as the address being
     * absent.
     */
    interface Inventory { Iterable<Link> links() throws Exception; }

    static final class Link {
        final boolean up;
        final Iterable<String> addresses;
        Link(boolean up, Iterable<String> addresses) {
            this.up = up;
            this.addresses = addresses;
        }
    }

    private PersonalTunnelGuard() {}

    static void require(boolean personal) throws BridgeFailure {
        require(personal, PersonalTunnelGuard::systemLinks);
    }

    static void require(boolean personal, Inventory inventory) throws BridgeFailure {
        if (!personal) return;
        boolean present = false;
        try {
            for (Link link : inventory.links()) {
                // Supplied inventories may include links that are down, so they are skipped here
                // even though systemLinks only reports links that are up.
                if (!link.up) continue;
                for (String address : link.addresses) {
                    if (DEVICE_ADDRESS.equals(address)) {
                        present = true;
                        break;
                    }
                }
                if (present) break;
            }
        } catch (Exception ignored) {
            present = false;
        }
        if (!present) {
            throw new BridgeFailure(0, "请先开启个人连接，然后重试。", "PERSONAL_CONNECTION_REQUIRED");
        }
    }

    private static Iterable<Link> systemLinks() throws Exception {
        List<Link> links = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        // A null enumeration yields an empty list, which makes a personal require call fail.
        if (interfaces == null) return links;
        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            if (!networkInterface.isUp()) continue;
            List<String> addresses = new ArrayList<>();
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                // getHostAddress gives the textual form, which is compared as a string with
                // DEVICE_ADDRESS.
                addresses.add(inetAddresses.nextElement().getHostAddress());
            }
            links.add(new Link(true, addresses));
        }
        return links;
    }
}
