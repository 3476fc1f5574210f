/*
 * Stand-in for the PerfectMoney cash changer web service (a vendor's server that can't be had):
 * serves PerfectMoneyWebService on localhost through the JAX-WS runtime, its WSDL at
 * http://localhost:<port>/PerfectMoneyWS?wsdl.
 *
 * Start: java ... PerfectMoneyStandIn [--port=8089] [--user=cashier] [--password=secret] [--payMillis=3000]
 */
package net.pelnono.pos.stubs.perfectmoney;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.ws.Endpoint;

import com.sun.net.httpserver.HttpServer;

public class PerfectMoneyStandIn {

	private static final String PATH = "/PerfectMoneyWS";

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Endpoint endpoint;

	/** Serves the service on the given port of localhost (0: a free one). */
	public PerfectMoneyStandIn(int port, String user, String password, long payMillis) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// a running payment waits for its cash: the others are served meanwhile
		server.setExecutor(executor);
		endpoint = Endpoint.create(new PerfectMoneyWebService(user, password, payMillis));
		endpoint.publish(server.createContext(PATH));
		server.start();
	}

	public String getWsdlUrl() {
		return "http://localhost:" + server.getAddress().getPort() + PATH + "?wsdl";
	}

	public void stop() {
		endpoint.stop();
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>(Map.of("port", "8089", "user", "cashier", "password", "secret",
				"payMillis", "3000"));
		for (String arg : args) {
			String[] option = arg.replaceFirst("^--", "").split("=", 2);
			options.put(option[0], option.length > 1 ? option[1] : "");
		}
		PerfectMoneyStandIn standIn = new PerfectMoneyStandIn(Integer.parseInt(options.get("port")), options.get("user"),
				options.get("password"), Long.parseLong(options.get("payMillis")));
		System.out.println("PerfectMoney stand-in serves " + standIn.getWsdlUrl());
	}
}
