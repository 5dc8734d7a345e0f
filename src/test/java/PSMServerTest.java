/*
 * Runs the PSM server in-process on a daemon thread and drives it over sockets, sending commands
 * on PORT1 and checking each reply line. Separate file bytes arrive on PORT2. startServer must
 * finish before any test: it waits for PSMServer.herePath and for PORT1 to accept. connect retries
 * until a port opens; ask sends commands and reads replies up to an end marker; selectOf filters
 * SELECT output to one tnode.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// main 과 같이 서버를 띄우고(PSM/SETTING.xml), PORT1 소켓으로 명령을 보낸다.
// 주문 목록은 테스트끼리 함께 쓰므로 테스트마다 다른 tnode 를 쓴다.
class PSMServerTest {

	@BeforeAll
	static void startServer() throws Exception {
		Thread server = new Thread(() -> PSMServer.main(new String[0]));
		// As a daemon, the server thread does not keep the JVM alive after the tests end.
		server.setDaemon(true);
		server.start();
		while (PSMServer.herePath == null) Thread.sleep(50);
		// Opening and closing one connection proves PORT1 accepts before the first test runs.
		connect(PSMServer.PSM_PORT1).close();
	}

	// 포트가 열릴 때까지 잠시 다시 시도한다.
	static Socket connect(int port) throws Exception {
		for (int i = 0; ; i++) {
			try {
				Socket socket = new Socket("127.0.0.1", port);
				// A 5 second read timeout turns a missing reply into an exception instead of a
				// hang.
				socket.setSoTimeout(5000);
				return socket;
			} catch (ConnectException e) {
				// Makes 51 attempts (i = 0 to 50) with 50 sleeps of 100 ms, about 5 seconds, then
				// rethrows the last ConnectException.
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	// 명령을 보내고 end 줄까지(end 가 null 이면 연결이 닫힐 때까지) 받은 줄을 돌려준다.
	static List<String> ask(String end, String... cmds) throws Exception {
		try (Socket socket = connect(PSMServer.PSM_PORT1)) {
			// Autoflush sends each println at once.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			for (String cmd : cmds) out.println(cmd);
			List<String> lines = new ArrayList<>();
			String line;
			// Objects.equals lets end be null: the loop then stops when readLine returns null on
			// close. With a non-null end, a close first fails the assertion below.
			while (!Objects.equals(line = in.readLine(), end)) {
				assertNotNull(line, "closed before " + end + " after " + lines);
				lines.add(line);
			}
			return lines;
		}
	}

	// 명령 뒤에 SELECT 를 보내고 그 tnode 의 줄만 돌려준다.
	static List<String> selectOf(String tnode, String... cmds) throws Exception {
		List<String> cmdList = new ArrayList<>(List.of(cmds));
		cmdList.add("SELECT");
		List<String> rows = new ArrayList<>();
		for (String row : ask(null, cmdList.toArray(new String[0]))) {
			// Field 0 is the sequence number and field 1 the tnode.
			if (row.split(",")[1].equals(tnode)) rows.add(row);
		}
		return rows;
	}

	@Test
	void insertThenSelectListsEachOrderAndCloses() throws Exception {
		List<String> rows = selectOf("selT", "INSERT,selT,M1,3,1000,20261218,0,AA", "INSERT,selT,M2,1,500,20261219,1,BB");
		assertEquals(2, rows.size(), rows.toString());
		// Sequence numbers depend on earlier tests, so they are read from the output. SELECT
		// reorders INSERT's fields: price 1000 and date 20261218 come back as
		// ...,20261218,0,1000,....
		int seq = Integer.parseInt(rows.get(0).split(",")[0]);
		assertEquals(seq + ",selT,M1,3,20261218,0,1000,AA", rows.get(0));
		assertEquals((seq + 1) + ",selT,M2,1,20261219,1,500,BB", rows.get(1));
	}

	@Test
	void updateChangesOnlyThatOrdersStat() throws Exception {
		List<String> before = selectOf("updT", "INSERT,updT,M1,3,1000,20261218,0,AA", "INSERT,updT,M2,1,500,20261218,0,BB");
		String seq = before.get(0).split(",")[0];
		List<String> after = selectOf("updT", "UPDATE," + seq + ",7");
		// UPDATE,seq,7 changes only the stat field of that order, from 0 to 7; the other order is
		// untouched.
		assertEquals(List.of(before.get(0).replace(",0,1000,", ",7,1000,"), before.get(1)), after);
	}

	@Test
	void select1ListsOnlyThatTnodeThenTotalEnd() throws Exception {
		// SELECT1 rows are date,code,qty,price,stat, and the s1U order is left out.
		assertEquals(List.of("20261218,M1,3,1000,0"),
				ask("TOTALEND", "INSERT,s1T,M1,3,1000,20261218,0,AA", "INSERT,s1U,M2,1,500,20261218,0,BB", "SELECT1,s1T"));
	}

	@Test
	void deleteRemovesEveryOrderOfThatTnodeOnly() throws Exception {
		assertEquals(List.of(), ask("TOTALEND", "INSERT,delT,M1,3,1000,20261218,0,AA", "INSERT,delU,M2,1,500,20261218,0,BB",
				"INSERT,delT,M3,2,700,20261218,0,CC", "DELETE,delT", "SELECT1,delT"));
		// The other tnode's order survives the DELETE.
		assertEquals(1, selectOf("delU").size());
	}

	@Test
	void dirListsFilesUnderPsmWithSubfolders() throws Exception {
		// A temp folder inside PSM checks that DIR descends into subfolders and reports paths
		// relative to the start folder.
		Path sub = Files.createTempDirectory(Paths.get("PSM"), "dir");
		Path file = Files.writeString(sub.resolve("a.txt"), "a");
		try {
			List<String> files = ask("DIREND", "DIR");
			assertTrue(files.contains("PSM" + File.separator + "SETTING.xml"), files.toString());
			assertTrue(files.contains(file.toString()), files.toString());
		} finally {
			Files.delete(file);
			Files.delete(sub);
		}
	}

	@Test
	void copySendsFileOnPort2AndKeepsServing() throws Exception {
		String name = "PSM" + File.separator + "SETTING.xml";
		byte[] bytes = Files.readAllBytes(Paths.get(name));
		try (Socket socket = connect(PSMServer.PSM_PORT1)) {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.println("COPY," + name);
			// COPY first answers with the file size in bytes as one line.
			assertEquals(String.valueOf(bytes.length), in.readLine());
			// PORT2 연결을 기다리는 동안에도 다른 클라이언트에 답한다.
			assertEquals(List.of(), ask("TOTALEND", "SELECT1,copyT"));
			try (Socket fileSocket = connect(PSMServer.PSM_PORT2)) {
				assertArrayEquals(bytes, fileSocket.getInputStream().readAllBytes());
			}
			// After COPYEND the same socket takes commands again, as the SELECT1 reply shows.
			out.println("COPYEND");
			out.println("SELECT1,copyT");
			assertEquals("TOTALEND", in.readLine());
		}
	}

	@Test
	void copyOutsideStartFolderClosesWithoutSize() throws Exception {
		Path outside = Files.createTempFile("psm", ".txt");
		try {
			// The temp file lies outside the working folder, so its relative path climbs out of
			// it; the server then closes with no lines.
			assertEquals(List.of(), ask(null, "COPY," + Paths.get("").toAbsolutePath().relativize(outside)));
		} finally {
			Files.delete(outside);
		}
	}
}
