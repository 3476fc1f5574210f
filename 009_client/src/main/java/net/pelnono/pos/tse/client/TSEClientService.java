package net.pelnono.pos.tse.client;

import java.util.HashMap;
import java.util.Map;

import net.pelnono.pos.tse.client.dieboldnixdorf.TSEClientDieboldNixdorf;
import net.pelnono.pos.tse.common.dtos.TSEType;

/**
 * A factory for creating TSEClient Instances.
 */
public class TSEClientService {
	
	/** The TSEClients singleton map */
	private static Map<String,ITSEClient> tseClients = new HashMap<String,ITSEClient>();

	/**
	 * Creates a new TSEClient instance for the given type and IP address.
	 *
	 * @param type the TSE type to connected
	 * @param ip the IP address of the device connected to the TSE/SMAERS
	 * @param port the port
	 * @return the tSE client
	 */
	public static ITSEClient createTSEClient(String type, String ip, int port) {

		TSEType tseType = TSEType.valueOf(type);
		return createTSEClient(tseType, ip, port);
	}
	
	/**
	 * Creates a new TSEClient instance for the given type and IP address.
	 *
	 * @param tseType the TSE type to connect
	 * @param ip the IP address of the device connected to the TSE/SMAERS
	 * @param port the port
	 * @return the tSE client
	 */
	public static synchronized ITSEClient createTSEClient(TSEType tseType, String ip, int port) {

		ITSEClient client;
		
		if (ip == null) {
			ip = "";
		}
		
		if (tseType == TSEType.CRYPTOVISION) {
			client = new TSEClientCryptovision(ip, port);
		} else if (tseType == TSEType.DIEBOLD_NIXDORF) {

			client = tseClients.get(ip + "#" + port);
			if (client == null) {
				client = new TSEClientDieboldNixdorf(ip, port);
				tseClients.put(ip + "#" + port, client);
			}			
		} else {
			client = new TSEClientCryptovision(ip, port);
		}
		
		return client;
	}
}
