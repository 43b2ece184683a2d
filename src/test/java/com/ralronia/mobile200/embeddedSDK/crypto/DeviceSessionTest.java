/*
 * Tests DeviceSession and the record types around it without a server. record() initialises the
 * session's keys, encodes an ExtendedSessionMessage under the same 32-byte key and loads it into a
 * DataRecord. The tests read that record back, dispatch it, tamper with it or check PINs against
 * it. Other tests cover sessions without accepted keys and the round trips of the cipher and the
 * two token services. The session field gives each test its own session.
 */
package com.ralronia.mobile200.embeddedSDK.crypto;

import static org.junit.Assert.assertEquals;

import com.ralronia.mobile200.embeddedSDK.Counter;
import com.ralronia.mobile200.embeddedSDK.DataRecord;
import com.ralronia.mobile200.embeddedSDK.RalroniaMobile200EmbeddedSDK_AppBlob;
import com.ralronia.mobile200.embeddedSDK.Session;
import com.ralronia.mobile200.embeddedSDK.SessionConfig;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.Base64Util;
import com.ralronia.mobile200.embeddedSDK.crypto.cipher.StringCipher;
import com.ralronia.mobile200.embeddedSDK.session.DeviceSession;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceSessionTest {

	/**
	 * 32 bytes; the same key initialises the session and encrypts the record, so the record
	 * decodes under it.
	 */
	private final byte[] key = "0123456789abcdef0123456789abcdef".getBytes();
	private final DeviceSession session = new DeviceSession();

	// An active record (status 1, 40-character seed) whose settings give the OTP period.
	private DataRecord record(int period) throws Exception {
		// Runs on every record() call, on the test's one session; a result other than 0 fails the
		// test here rather than in a later read.
		assertEquals(0, session.initializeKeys(new byte[16], key, "auth".getBytes(), '1'));
		ExtendedSessionMessage message = new ExtendedSessionMessage();
		message.setSessionId("S1234567");
		message.setSerialNumber("Token 1");
		message.setSecret("https://otp.example");
		message.setHash(2);
		message.setStatus(1);
		message.setImsi("3132333435363738393031323334353637383930");
		// The settings go Base64-encoded into the imei field, with the period as the fifth '#'
		// item.
		message.setImei(Base64Util.encodeString(("0#0#0#1#" + period + "#1#1#1#1#0#0").getBytes()));
		StringBuffer blob = new StringBuffer();
		// 0 is expected back, and the encoded record is then taken from blob.
		assertEquals(0, ExtendedSessionMessage.encode(message, new KeyedTextCipher(key), blob));
		DataRecord record = new DataRecord(session);
		record.getBlob().setData(blob.toString());
		return record;
	}

	@Test
	public void recordGivesItsDetails() throws Exception {
		DataRecord record = record(30);
		// The getters read the record's fields under other names: session id as source, serial as
		// name, secret as note, hash as offset, and the settings' period, 30 here, as status.
		assertEquals("S1234567", record.getDetailSource());
		assertEquals("Token 1", record.getDetailName());
		assertEquals("https://otp.example", record.getDetailNote());
		assertEquals(2, record.getDetailOffset());
		assertEquals(30, record.getDetailStatus());
	}

	@Test
	public void changedLabelIsReadBack() throws Exception {
		DataRecord record = record(30);
		// setLabel changes the same field that getDetailNote reads, the one filled by setSecret.
		record.setLabel("https://new.example");
		assertEquals("https://new.example", record.getDetailNote());
	}

	@Test
	public void progressMovesWithTheTimeStep() throws Exception {
		RalroniaMobile200EmbeddedSDK_AppBlob blob = new RalroniaMobile200EmbeddedSDK_AppBlob();
		// Copies a record with a 3-second period into a bare blob, for dispatch's overload that
		// takes a blob and a Counter.
		blob.setData(record(3).getBlob().getData());
		final Set<Integer> seen = new HashSet<>();
		Counter counter = new Counter() {
			@Override
			public void reportProgress(int progressValue) {
				seen.add(progressValue);
			}
		};
		// The two dispatches run one second apart; with a 3-second step the reported progress
		// differs between them, so the set holds two values, whereas equal reports would collapse
		// into one.
		assertEquals(0, session.dispatch(blob, counter));
		Thread.sleep(1000);
		assertEquals(0, session.dispatch(blob, counter));
		assertEquals(2, seen.size());
	}

	@Test
	public void tamperedRecordIsRefused() throws Exception {
		DataRecord record = record(30);
		String data = record.getBlob().getData();
		// Changes exactly one character: index 5 becomes 'A', or 'B' if it already was 'A';
		// dispatch must then answer 2133.
		record.getBlob().setData(data.substring(0, 5) + (data.charAt(5) == 'A' ? 'B' : 'A') + data.substring(6));
		assertEquals(2133, session.dispatch(record, new SessionConfig()));
	}

	@Test
	public void wrongTokenPinsAreCountedUntilTheTokenIsLocked() throws Exception {
		DataRecord record = record(30);
		// Each wrong PIN gives its own code, 1436, 1438 and then 1437, and the offset read as 2 in
		// recordGivesItsDetails is 6 after the third.
		assertEquals(1436, session.verify(record, "1111"));
		assertEquals(1438, session.verify(record, "2222"));
		assertEquals(1437, session.verify(record, "3333"));
		assertEquals(6, record.getDetailOffset());
		// The record's PIN is empty: once locked, even the right one is refused.
		assertEquals(1437, session.verify(record, ""));
	}

	@Test
	public void callBeforeInitializeKeysIsAnswered1450() {
		DeviceSession fresh = new DeviceSession();
		// A session whose initializeKeys was never called answers 1450 instead of throwing.
		assertEquals(1450, fresh.dispatch(new DataRecord(fresh), new SessionConfig()));
	}

	@Test
	public void callAfterRefusedKeysIsAnswered1450() throws Exception {
		DataRecord record = record(30);
		// The session's keys were accepted in record(); a second initializeKeys with other
		// arguments is refused with 1407, and afterwards the session answers 1450 even for the
		// record built before.
		assertEquals(1407, session.initializeKeys(new byte[16], new byte[16], "auth".getBytes(), '1'));
		assertEquals(1450, session.dispatch(record, new SessionConfig()));
	}

	@Test
	public void freshRecordsWithNoDataAreEqual() {
		DeviceSession fresh = new DeviceSession();
		// Two records of the same session with no data set compare equal.
		assertEquals(new DataRecord(fresh), new DataRecord(fresh));
	}

	@Test
	public void blobIsSetOnASessionWhoseStartFailed() {
		// initializeKeys is never called on the wrapped session.
		Session failed = new Session(new DeviceSession());
		RalroniaMobile200EmbeddedSDK_AppBlob blob = new RalroniaMobile200EmbeddedSDK_AppBlob();
		failed.setBlob(blob);
		assertEquals(blob, failed.getBlob());
	}

	@Test
	public void textComesBackAsItWasEncrypted() {
		StringCipher cipher = new StringCipher(key);
		// Leading and trailing spaces and non-ASCII letters must survive the round trip unchanged.
		for (String text : new String[] {"2 * 3 = 6 ", " Zoë's café in Köln"}) {
			assertEquals(text, cipher.decrypt(cipher.encrypt(text)));
		}
	}

	@Test
	public void tokenVerifiesUnderItsOwnSecretAfterAnotherGeneratorIsBuilt() throws Exception {
		TokenGenerator generator = new TokenGenerator(key);
		String token = generator.generateToken("a&b", null);
		// A second generator with another key is built between generating and verifying; if the
		// secret lived in state shared by all instances, it would replace the first one's secret
		// and the verification would fail.
		new TokenGenerator("fedcba9876543210fedcba9876543210".getBytes());
		Vector<String> fields = new Vector<>();
		// The '&'-joined payload comes back as separate fields, so a&b gives [a, b].
		assertEquals(0, generator.verifyToken(token, fields));
		assertEquals("[a, b]", fields.toString());
	}

	@Test
	public void tokenVerifiesUnderItsOwnSecretAfterAnotherServiceIsBuilt() throws Exception {
		// The same check for SecureTokenService: a second instance with another key must not
		// change what the first one verifies.
		SecureTokenService service = new SecureTokenService(key);
		String token = service.generateToken("a&b", null);
		new SecureTokenService("fedcba9876543210fedcba9876543210".getBytes());
		Vector<String> fields = new Vector<>();
		assertEquals(0, service.verifyToken(token, fields));
		assertEquals("[a, b]", fields.toString());
	}
}
