package net.pelnono.pos.tse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cryptovision.SEAPI.TSE;
import com.cryptovision.SEAPI.exceptions.ErrorUnexportedStoredData;
import com.cryptovision.SEAPI.exceptions.ErrorUserNotAuthenticated;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.pelnono.pos.tse_v3.TSEAdapterCryptovision_V3;
import net.pelnono.pos.tse_v3.TSEAdapterCryptovision_V3Test;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The v2 adapter as TSEController_v2 calls it, on a fresh device reporting a V1 firmware. */
class TSEAdapterCryptovisionTest {

	static final String PIN = "12345678", PUK = "1234567890";
	final TSEAdapterCryptovision tse = TSEAdapterCryptovision.getInstance();

	@TempDir
	Path dir;

	@BeforeEach
	void freshV1Device() throws Exception {
		System.setProperty("seapi.firmwareId", "TSE-FW-966416");
		File config = dir.resolve("tse.properties").toFile();
		config.createNewFile();
		// the config file setting is shared by both adapters; only the v3 one can change it
		TSEAdapterCryptovision_V3.getInstance().changeTSEConfig(config.getPath());
	}

	@AfterEach
	void defaultFirmware() {
		System.clearProperty("seapi.firmwareId");
	}

	@Test
	void transactionIsSignedExportedAndDeleted() throws Exception {
		assertTrue(tse.isFirmwareV1());
		assertThrows(ErrorUserNotAuthenticated.class, () -> tse.initialize());
		tse.initializePinValues(PIN.getBytes(), PUK.getBytes(), PIN.getBytes(), PUK.getBytes());
		tse.authenticateUser("Admin", PIN.getBytes());
		tse.initialize();
		tse.authenticateUser("TimeAdmin", PIN.getBytes());
		tse.updateTime(System.currentTimeMillis() / 1000);
		byte[] serial = Arrays.copyOfRange(tse.exportSerialNumbers(), 6, 38);
		tse.mapERStoKey("till-1", serial);
		assertEquals(TSE.LCS.active, tse.getLifeCycleState());

		long counter = tse.getSignatureCounter(serial);
		TSE.StartTransactionResult start = tse.startTransaction("till-1", "Beleg".getBytes(), "Kassenbeleg-V1", new byte[0]);
		TSE.FinishTransactionResult finish = tse.finishTransaction("till-1", start.transactionNumber, "1;2;3".getBytes(), "Kassenbeleg-V1", null);
		assertEquals(counter + 2, tse.getSignatureCounter(serial));
		TSEAdapterCryptovision_V3Test.verifyLastLogMessage(tse.readLogMessage(), finish.signatureValue, tse.exportPublicKey(serial));

		assertThrows(ErrorUnexportedStoredData.class, () -> tse.deleteStoredData());
		Path file = dir.resolve("export.tar");
		tse.exportData(null, null, null, null, null, null, null, file.toString());
		assertTrue(Files.size(file) > 1024);
		tse.deleteStoredData();
		assertEquals(1, tse.getTransactionCounter());
	}
}
