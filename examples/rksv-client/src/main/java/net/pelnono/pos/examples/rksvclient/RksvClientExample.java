/*
 * Runs one RKSV client job against a local database. The arguments are split into --key=value
 * options and positional job words, and a JPA factory for the "rksv" unit is opened on the chosen
 * JDBC URL. That one factory backs an inline persistence service, which is bound to an RKSVClient
 * together with a metadata service that returns each key unchanged. Before the job runs,
 * storeConfiguration makes sure a configuration row with the chosen name exists. The static
 * RKSVClient calls that follow then take the register and that configuration name, and the first
 * job word picks which call runs.
 */
package net.pelnono.pos.examples.rksvclient;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import net.pelnono.pos.rksv.client.RKSVClient;
import net.pelnono.pos.rksv.common.constants.entities.RKSVMachineCodeType;
import net.pelnono.pos.rksv.common.constants.entities.RKSVReceiptType;
import net.pelnono.pos.rksv.common.data.RKSVProcessedData;
import net.pelnono.pos.rksv.common.data.RKSVSalesPerTaxrate;
import net.pelnono.pos.rksv.common.utils.EncryptionKeyGenerator;
import net.pelnono.pos.rksv.model.entities.RksvConfiguration;

import org.eclipse.osbp.core.api.persistence.IPersistenceService;
import org.eclipse.osbp.ui.api.metadata.IDSLMetadataService;

/**
 * Does the OSBP host's part for RKSVClient: hands out the "rksv" persistence unit, binds the
 * component, stores the configuration row and runs the job named on the command line.
 *
 * <pre>
 * [--db=jdbc-url] [--port=9200] [--config=till] [--register=REG1] [--card=name] [--pin=123456] job args
 *   receipt TYPE NUMBER AMOUNT [--id=receiptId] [--time=ISO-instant]
 *   damaged true|false
 *   changePIN OLD NEW
 *   certificate FILE
 *   configuration
 *   export FILE
 * </pre>
 */
public class RksvClientExample {

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		List<String> job = new ArrayList<>();
		for (String arg : args) {
			// Only arguments that start with -- and contain = become options. The key is the text
			// between the dashes and the first =, and the value is everything after it, so
			// --db=jdbc:h2:./x;a=b keeps a=b in the value. A repeated key keeps its last value.
			if (arg.startsWith("--") && arg.contains("=")) {
				options.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else {
				// Everything else, including a bare --flag without =, becomes a job word in order:
				// job.get(0) names the job and the rest are its arguments.
				job.add(arg);
			}
		}
		String configName = options.getOrDefault("config", "till");
		String register = options.getOrDefault("register", "REG1");

		// the host's persistence service with the "rksv" unit
		EntityManagerFactory emf = Persistence.createEntityManagerFactory("rksv",
				Map.of("javax.persistence.jdbc.url", options.getOrDefault("db", "jdbc:h2:./rksv-example;MODE=LEGACY")));
		// Whatever unit name the component asks for, it gets the one factory created above.
		IPersistenceService persistence = new IPersistenceService() {
			@Override
			public EntityManagerFactory getEntityManagerFactory(String unit) {
				return emf;
			}

			@Override
			public Connection getPersistenceUnitConnection(String unit) throws SQLException {
				// The JDBC URL is read back from the factory's properties, so connections follow
				// the URL the factory was created with.
				return DriverManager.getConnection((String) emf.getProperties().get("javax.persistence.jdbc.url"), "sa", "");
			}
		};
		IDSLMetadataService metadata = (languageTag, key) -> key;

		// bind the component as the host does
		RKSVClient component = new RKSVClient();
		component.bindPersistenceMethod(persistence);
		component.bindDSLMetadataService(metadata);

		// A non-numeric --port throws NumberFormatException here, before any job. Port, card and
		// PIN reach the database only when the row is first created.
		storeConfiguration(emf, configName, Integer.parseInt(options.getOrDefault("port", "9200")),
				options.getOrDefault("card", ""), options.getOrDefault("pin", "123456"));

		// With no job words the switch gets the empty string and prints the job list; a job that
		// lacks its arguments throws IndexOutOfBoundsException from job.get.
		switch (job.isEmpty() ? "" : job.get(0)) {
		case "receipt":
			// The job words are TYPE NUMBER AMOUNT. TYPE must be an RKSVReceiptType constant name
			// or valueOf throws, and AMOUNT is the first of five tax-rate sales values, the other
			// four being 0. NUMBER also forms the default id: "receipt X 42 9.90" gets id "id-42".
			// Without --time, the current instant is used.
			RKSVProcessedData result = RKSVClient.processReceipt(RKSVReceiptType.valueOf(job.get(1)), register, "001",
					configName, new RKSVSalesPerTaxrate(Double.parseDouble(job.get(3)), 0, 0, 0, 0), job.get(2),
					options.getOrDefault("id", "id-" + job.get(2)),
					Instant.parse(options.getOrDefault("time", Instant.now().toString())), RKSVMachineCodeType.QR);
			if (result == null) {
				System.out.println("not processed");
			} else if (result.getRequiredReceipt() != null) {
				System.out.println("required: " + result.getRequiredReceipt() + " first unsigned: " + result.getFirstUnsignedReceipt());
			} else {
				System.out.println("counter: " + result.getNewTurnoverCounter() + " signed: " + result.isSmartcardAccessible());
				System.out.println(result.getMachineReadableCode());
			}
			break;
		case "damaged":
			RKSVClient.setSmartcardDamageState(register, configName, Boolean.parseBoolean(job.get(1)));
			// The configuration is read again after the call, so the printed card name is the one
			// stored once the damage state has been set.
			System.out.println("card name: '" + RKSVClient.getConfiguration(register, configName).getSmartcardName() + "'");
			break;
		case "changePIN":
			RksvConfiguration configuration = RKSVClient.getConfiguration(register, configName);
			// The card name passed to changePIN comes from the stored configuration row, not from
			// --card.
			System.out.println("changed: " + RKSVClient.changePIN(register, configName, job.get(1), job.get(2), configuration.getSmartcardName()));
			break;
		case "certificate":
			byte[] certificate = RKSVClient.getCertificate(register, configName);
			Files.write(Paths.get(job.get(1)), certificate);
			System.out.println(certificate.length + " bytes written to " + job.get(1));
			break;
		case "configuration":
			RksvConfiguration stored = RKSVClient.getConfiguration(register, configName);
			System.out.println(stored.getName() + " " + stored.getWebserviceHost() + ":" + stored.getWebservicePort()
					+ " card '" + stored.getSmartcardName() + "' key checksum " + stored.getEncryptionKeyChecksum());
			break;
		case "export":
			RKSVClient.getConfiguration(register, configName);
			RKSVClient.exportAllData(register, job.get(1));
			System.out.println("written: " + job.get(1));
			break;
		default:
			System.out.println("jobs: receipt, damaged, changePIN, certificate, configuration, export");
		}
		emf.close();
	}

	/** The configuration row as the host's configuration dialog stores it, once. */
	private static void storeConfiguration(EntityManagerFactory emf, String name, int port, String card, String pin) {
		EntityManager em = emf.createEntityManager();
		// The lookup is by name, so a second run with the same --config leaves the stored port,
		// card, PIN and key as they were. Only a new name creates a row, and that row gets a
		// freshly generated random turnover encryption key.
		if (em.createQuery("SELECT e FROM RksvConfiguration e WHERE e.name = :name").setParameter("name", name).getResultList().isEmpty()) {
			RksvConfiguration configuration = new RksvConfiguration();
			configuration.setName(name);
			configuration.setWebserviceHost("localhost");
			configuration.setWebservicePort(port);
			configuration.setEncryptionKey(EncryptionKeyGenerator.generateRandomTurnoverEncryptionKey());
			configuration.setSmartcardName(card);
			configuration.setSmartcardPIN(pin);
			// The insert runs in its own transaction, committed before the EntityManager is
			// closed.
			em.getTransaction().begin();
			em.persist(configuration);
			em.getTransaction().commit();
		}
		em.close();
	}
}
