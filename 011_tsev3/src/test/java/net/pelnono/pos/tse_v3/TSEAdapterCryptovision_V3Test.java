/*
 * Drives the v3 adapter through the steps a till needs: set PUKs and PINs, initialize, set the
 * time and register a client, then sign a start, update and finish transaction and check the
 * result against the last log message, the public key, the serial numbers and the tar export.
 * Before each test the adapter gets a new empty config file in that test's own temporary
 * directory. The helpers run in order and assert the life cycle state after each stage:
 * notInitialized, then noTime, then active. A second test deletes the config file before the first
 * device call.
 */
package net.pelnono.pos.tse_v3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cryptovision.SEAPI_v3.TSE;
import com.cryptovision.SEAPI_v3.exceptions.ErrorNoTransaction;
import com.cryptovision.SEAPI_v3.exceptions.GetInstanceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The v3 adapter as TSEController_v3 calls it, each test on a fresh device. */
public class TSEAdapterCryptovision_V3Test {

	static final byte[] PIN = "12345678".getBytes(), PUK = "1234567890".getBytes();
	final TSEAdapterCryptovision_V3 tse = TSEAdapterCryptovision_V3.getInstance();

	@TempDir
	Path dir;

	@BeforeEach
	void freshDevice() throws Exception {
		File config = dir.resolve("tse.properties").toFile();
		config.createNewFile();
		tse.changeTSEConfig(config.getPath());
	}

	void initializeAsPrepareForLogging() throws Exception {
		assertEquals(TSE.LCS.notInitialized, tse.getLifeCycleState());
		// Before any PUK is set, the first PIN status flag is true; after both users are unblocked
		// with a new PIN, it must be false.
		assertTrue(tse.getPinStatus()[0]);
		tse.initializePUK("Admin", PUK);
		tse.initializePUK("TimeAdmin", PUK);
		// unblockUser with the PUK sets each user's new PIN here; Admin must then be logged in
		// before initialize.
		assertEquals(TSE.AuthenticationResult.ok, tse.unblockUser("Admin", PUK, PIN).authenticationResult);
		tse.unblockUser("TimeAdmin", PUK, PIN);
		assertFalse(tse.getPinStatus()[0]);
		tse.authenticateUser("Admin", PIN);
		tse.initialize();
		assertEquals(TSE.LCS.noTime, tse.getLifeCycleState());
	}

	void setTimeAndRegister() throws Exception {
		tse.authenticateUser("TimeAdmin", PIN);
		// updateTime takes seconds, so the milliseconds are divided by 1000.
		tse.updateTime(System.currentTimeMillis() / 1000);
		tse.registerClient("till-1");
		tse.logOut("Admin");
		tse.logOut("TimeAdmin");
		assertEquals(TSE.LCS.active, tse.getLifeCycleState());
	}

	@Test
	void transactionIsSignedAndExported() throws Exception {
		assertFalse(tse.isFirmwareV1());
		initializeAsPrepareForLogging();
		setTimeAndRegister();

		TSE.StartTransactionResult start = tse.startTransaction("till-1", "Beleg".getBytes(), "Kassenbeleg-V1", new byte[0]);
		TSE.UpdateTransactionResult update = tse.updateTransaction("till-1", start.transactionNumber, "1;2".getBytes(), "Kassenbeleg-V1");
		TSE.FinishTransactionResult finish = tse.finishTransaction("till-1", start.transactionNumber, "1;2;3".getBytes(), "Kassenbeleg-V1", null);
		// Each signing step must raise the signature counter, so the three values must be strictly
		// increasing.
		assertTrue(start.signatureCounter < update.signatureCounter && update.signatureCounter < finish.signatureCounter);
		assertEquals(0, tse.getOpenTransactions().length);
		verifyLastLogMessage(tse.readLogMessage(), finish.signatureValue, tse.exportPublicKey());

		// Takes the 32 bytes from offset 6 of the exported serial numbers and expects them to
		// equal the finish result's serial number.
		byte[] serial = Arrays.copyOfRange(tse.exportSerialNumbers(), 6, 38);
		assertArrayEquals(serial, finish.serialNumber);
		assertArrayEquals(HexFormat.of().parseHex("300C060A04007F00070101040103"), tse.getSignatureAlgorithm());
		// ISO-8859-1 turns each byte into exactly one char, so the binary tar survives the
		// conversion and its entry names can be searched as text.
		String tar = new String(tse.exportData(null, null, null, null, null, null, null), StandardCharsets.ISO_8859_1);
		assertTrue(tar.startsWith(HexFormat.of().formatHex(serial) + "_X509.cer"));
		assertTrue(tar.contains("_Finish_Client-till-1.log"));
		// Transaction 99 was never started, so finishing it must fail with ErrorNoTransaction.
		assertThrows(ErrorNoTransaction.class, () -> tse.finishTransaction("till-1", 99, new byte[0], "", null));
	}

	/** A config file that is gone when the TSE is created gives the SE-API's own error. */
	@Test
	void missingConfigIsReported() throws Exception {
		File gone = dir.resolve("gone.properties").toFile();
		gone.createNewFile();
		tse.changeTSEConfig(gone.getPath());
		// Deleted after changeTSEConfig has taken the path, so the first device call below runs
		// with a config file that no longer exists.
		gone.delete();
		assertThrows(GetInstanceException.class, tse::getImplementationVersionString);
	}

	/** The signature covers the log message's fields up to the log time, without the SEQUENCE header. */
	public static void verifyLastLogMessage(byte[] log, byte[] signature, byte[] publicPoint) throws Exception {
		// DER length: a short-form length byte gives a 2-byte header; otherwise its low 7 bits
		// count the length bytes that follow, so 0x82 gives a header of 4.
		int header = (log[1] & 0x80) == 0 ? 2 : 2 + (log[1] & 0x7F);
		assertArrayEquals(signature, Arrays.copyOfRange(log, log.length - 64, log.length));
		byte[] spki = HexFormat.of().parseHex("3059301306072a8648ce3d020106082a8648ce3d030107034200");
		// The fixed prefix followed by the exported public point forms the X.509-encoded key that
		// KeyFactory reads.
		byte[] encoded = Arrays.copyOf(spki, spki.length + publicPoint.length);
		System.arraycopy(publicPoint, 0, encoded, spki.length, publicPoint.length);
		// P1363 format takes the signature as the raw 64 bytes found at the end of the log
		// message.
		Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
		verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded)));
		// The signed data runs from after the header to before the last 66 bytes, which are the
		// 64-byte signature and the two bytes in front of it.
		verifier.update(log, header, log.length - 66 - header);
		assertTrue(verifier.verify(signature));
	}
}
