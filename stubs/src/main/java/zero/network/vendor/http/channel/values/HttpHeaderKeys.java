/*
 * Stand-in for the application server's transport layer (zero.network): header names used as
 * typed keys.
 */
package zero.network.vendor.http.channel.values;

public enum HttpHeaderKeys {

    HDR_CONTENT_ENCODING("Content-Encoding"),
    HDR_ACCEPT_ENCODING("Accept-Encoding");

    private final String name;

    HttpHeaderKeys(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
