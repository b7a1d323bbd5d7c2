/*
 * Part of the stand-in servers (see StubServers): the purchase request register shared by the
 * install API's "request", the shop bridge's "reserve" and the map API's "reserve". Each request
 * gets a random id of 24 lowercase hex digits and the next number. A device asking again for the
 * same product gets its open request back (also when it repeats its client_request_key); a request
 * that a test has turned into a session counts as used, so the next ask opens a new one. Nothing
 * here is ever paid: no call sets a request paid.
 */
package com.dratavio.stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

final class Requests {
    static final class Request {
        final String id;
        final int number;
        final String product;
        final String device;
        final String clientKey;
        final long created = System.currentTimeMillis();
        boolean used;

        Request(String id, int number, String product, String device, String clientKey) {
            this.id = id;
            this.number = number;
            this.product = product;
            this.device = device;
            this.clientKey = clientKey;
        }
    }

    private final List<Request> all = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    synchronized Request issue(String product, String device, String clientKey) {
        for (Request r : all) {
            if (r.used || !r.product.equals(product)) continue;
            if (!clientKey.isEmpty() && clientKey.equals(r.clientKey) || !device.isEmpty() && device.equals(r.device)) return r;
        }
        byte[] id = new byte[12];
        random.nextBytes(id);
        Request r = new Request(ServedFile.hex(id), all.size() + 1, product, device, clientKey);
        all.add(r);
        return r;
    }

    synchronized Request find(String id) {
        for (Request r : all) if (r.id.equals(id)) return r;
        return null;
    }
}
