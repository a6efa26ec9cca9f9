// Stand-in for the management centre (an outside server that the code calls at the setting mc.server.url):
// a small HTTP server on 127.0.0.1, port from the setting mc.server.port (0: any free port). Starting it sets
// mc.server.url when that is not set already.
package kd.bos.host;

public final class McServer {

    private static HttpStub server;

    private McServer() {
    }

    /** Starts the server once; gives its address. */
    public static synchronized String start() {
        if (server == null) {
            server = new HttpStub(Integer.parseInt(HostConfig.get("mc.server.port", "0")));
            McGrayRelease.register(server);
            if (System.getProperty("mc.server.url") == null) {
                System.setProperty("mc.server.url", HostConfig.get("mc.server.url", server.url()));
            }
        }
        return server.url();
    }
}
