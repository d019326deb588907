/*
 * Tests the 2011Q3 web reader after the class setup adds twelve copies of road race 80001 and
 * syncs once. The tests cover the cap on races imported without registration, a single-threaded
 * re-import compared with the synced rows, and certificate installation into ./jssecacerts.
 * Database rows are compared as text built by the column helper.
 */
package engine.webreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import db.QueryEngine;

import entity.Subsession;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.ProgressBar;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.RunningProgram;

public class WebReader2011Q3Test {

	@BeforeClass
	public static void syncFourteenRoadRaces() throws Exception {
		RunningProgram.start();
		// Each copy is race 80001 with only its timestamp changed, to day i of a later month; i =
		// 3 writes race 90003. This gives fourteen road races in total.
		String race = new String(Files.readAllBytes(RunningProgram.RACES.resolve("road/80001.csv")), StandardCharsets.UTF_8);
		for (int i = 1; i <= 12; i++) {
			Files.write(RunningProgram.RACES.resolve("road/" + (90000 + i) + ".csv"),
					race.replace("2026-01-20T19:00:00Z", String.format("2026-05-%02dT19:00:00Z", i)).getBytes(StandardCharsets.UTF_8));
		}
		RunningProgram.sync("me@example.com", "secret", false);
	}

	@AfterClass
	public static void stop() {
		RunningProgram.stop();
	}

	@Test
	public void unregisteredSyncTakesTheOldestTenRacesOfEachDiscipline() throws Exception {
		// Of the fourteen road races, only the ten oldest are imported: 80001, 80002 and 90001 to
		// 90008. Races 90009 to 90012 are left out.
		assertEquals(List.of("80001", "80002", "90001", "90002", "90003", "90004", "90005", "90006", "90007", "90008"),
				column("select distinct SUBSESSION from APP.SUBSESSION where TYPE = 'R' order by SUBSESSION", 1));
	}

	@Test
	public void singleThreadImportGivesTheRowsOfTheMultithreadedOne() throws Exception {
		String rows = "select * from APP.SUBSESSION where SUBSESSION = 80002 order by CUSTID";
		// Keeps race 80002's whole rows as text so that the re-import can be compared against
		// them, then deletes the race from the database.
		List<String> imported = column(rows, 0);
		// The timestamp of the first row is reused as the start time of both races passed to the
		// reader.
		Timestamp start = Timestamp.valueOf(column("select TIMESTAMP from APP.SUBSESSION where SUBSESSION = 80002", 1).get(0));
		QueryEngine.getDbConnection().createStatement().executeUpdate("delete from APP.SUBSESSION where SUBSESSION = 80002");
		// race 70002 has no laps: the membersite answers HTTP 500 and the race is skipped, but counted in the progress
		List<Subsession> races = new ArrayList<>(List.of(new Subsession(70002, start), new Subsession(80002, start)));
		new WebReader2011Q3().saveResultsViaCSV(races, 2);
		// The rows written by this import must match the synced ones exactly, ordered by CUSTID.
		assertEquals(imported, column(rows, 0));
		// The progress bar reaches 2, so the skipped race 70002 is counted alongside 80002.
		assertEquals(2, (int) RunningProgram.onUi(() -> RunningProgram.find(RunningProgram.mainWindow(), ProgressBar.class, null).getSelection()));
	}

	@Test
	public void installCertsSavesATrustedCertificateAndLeavesAnUntrustedOneOut() throws Exception {
		// A relative path, so the trust store file sits in the working directory.
		Path trustStore = Paths.get("jssecacerts");
		new WebReader2011Q3().installCerts();
		KeyStore saved = KeyStore.getInstance(KeyStore.getDefaultType());
		KeyStore site = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(trustStore); InputStream key = new FileInputStream("membersite-stub.p12")) {
			saved.load(in, "changeit".toCharArray());
			site.load(key, "changeit".toCharArray());
		}
		// The certificate is saved under the host name with the suffix -1 and must equal the one
		// in the membersite stub's key store.
		assertTrue(saved.isCertificateEntry("members.iracing.com-1"));
		assertEquals(site.getCertificate("members.iracing.com"), saved.getCertificate("members.iracing.com-1"));

		// without ./jssecacerts the JDK's trust store does not trust the membersite's self-signed certificate
		byte[] trusted = Files.readAllBytes(trustStore);
		// The saved bytes are deleted and later restored in the finally block, so later tests
		// still find the trust store.
		Files.delete(trustStore);
		try {
			new WebReader2011Q3().installCerts();
			assertFalse(Files.exists(trustStore));
		} finally {
			Files.write(trustStore, trusted);
		}
	}

	/** one column of the rows, or with column 0 each whole row */
	private static List<String> column(String sql, int column) throws Exception {
		List<String> values = new ArrayList<>();
		try (Statement stmt = QueryEngine.getDbConnection().createStatement()) {
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// Column 0 loops from 1 to the column count; any other column loops over that
				// single index.
				for (int i = column == 0 ? 1 : column; i <= (column == 0 ? rs.getMetaData().getColumnCount() : column); i++) {
					row.append(i > 1 && column == 0 ? "," : "").append(rs.getString(i));
				}
				values.add(row.toString());
			}
		}
		return values;
	}
}
