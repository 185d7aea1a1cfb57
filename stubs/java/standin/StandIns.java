/*
 * Stand-in launcher: starts every server stand-in in one process (there are no real servers here):
 * the backend HTTP stand-in on 8089 and the IM stand-in (XMPP on 5222, HTTP on 8090), all on 127.0.0.1.
 */
package standin;

public class StandIns {
	public static void main(String[] args) throws Exception {
		BackendServer backend = BackendServer.start(8089);
		System.out.println("backend HTTP stand-in: 127.0.0.1:" + backend.getPort()
				+ " (app settings -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + backend.getPort() + ")");
		ImServer.start(5222, 8090); // prints its own ports
	}
}
