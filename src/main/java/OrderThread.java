/*
 * Serves one client connection speaking a line-based protocol whose comma-separated first field
 * names the command. Commands on the shared order list run under the list's lock. COPY instead
 * sends a file size on this connection, then streams the file over the second port through
 * bFileCopy and its worker thread. DIR walks the PSM folder with allDumpFile.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

class OrderThread extends Thread {
	private Socket socket;

	public OrderThread(Socket socket) {
		this.socket = socket;
		System.out.println("accept socket" + socket.getRemoteSocketAddress());
	}

	public void run() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			socket.setTcpNoDelay(true);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			String msg;
			boolean closeFlag = false; 
			while(!closeFlag) {
				msg = in.readLine();
				if(msg == "" ) continue;
				System.out.println("recv：" + msg);
				if(msg == null) break;
				String[] arr = msg.split(",");
				// COPY 는 PORT2 전송을 기다리는 동안 목록을 잠그지 않고, COPY 끼리만 차례로 한다.
				synchronized (arr[0].equals("COPY") ? OrderThread.class : PSMServer.PSMList) {
					PSMOrder ord = new PSMOrder();
					int idx = 0;
					switch (arr[0]) {
						case "INSERT":
							// Raised under the list lock, so numbers are unique and start at 1.
							PSMServer.Seq++;
							ord.seq = "" + PSMServer.Seq;
							ord.tnode = arr[1];
							ord.mnode = arr[2];
							ord.num = arr[3];
							ord.price = arr[4];
							ord.sdt = arr[5];
							ord.stat = arr[6];
							ord.tmac = arr[7];
							PSMServer.PSMList.add(ord);
							break;
	
						case "SELECT":
							// Rows go out as seq, tnode, mnode, num, sdt, stat, price, tmac, so
							// price and sdt are swapped relative to the INSERT message.
							for (PSMOrder order : PSMServer.PSMList) {
								String row = order.seq + "," + order.tnode;
								row += "," + order.mnode;
								row += "," + order.num;
								row += "," + order.sdt;
								row += "," + order.stat;
								row += "," + order.price;
								row += "," + order.tmac;
								out.println(row);
							}
							// 전체 목록을 보낸 뒤 연결을 종료한다.
							closeFlag = true;
							break;
	
						case "UPDATE":
							// Only the first entry with a matching seq is replaced, by a copy
							// carrying the new stat; an unknown seq changes nothing.
							idx = 0;
							for (PSMOrder order : PSMServer.PSMList) {
								if (order.seq.equals(arr[1])) {
									ord.seq = order.seq;
									ord.tnode = order.tnode;
									ord.mnode = order.mnode;
									ord.num = order.num;
									ord.price = order.price;
									ord.sdt = order.sdt;
									ord.stat = arr[2];
									ord.tmac = order.tmac;
									PSMServer.PSMList.set(idx, ord);
									break;
								}
								idx++;
							}
							break;
	
						case "SELECT1": // T-NODE CHECK 
							for (PSMOrder order : PSMServer.PSMList) {
								if(order.tnode.equals(arr[1])) {
									String row = order.sdt + "," + order.mnode;
									row += "," + order.num;
									row += "," + order.price;
									row += "," + order.stat;
									out.println(row);
									out.flush();
								}
							}
							// The TOTALEND marker lets the client stop reading while the
							// connection stays open for more commands.
							out.println("TOTALEND");
							out.flush();
							break;
						
						case "COPY":
							String f = PSMServer.herePath + arr[1];
							Path base = Paths.get(PSMServer.herePath).toAbsolutePath().normalize();
							Path path = Paths.get(f);
							// Normalizing resolves "..", so a name like "../x" lands outside the
							// base and is rejected; the IOException ends this connection.
							if (!path.toAbsolutePath().normalize().startsWith(base)) {
								throw new IOException("Invalid file name: " + arr[1]);
							}
							String F_TOTAL_SIZE = Long.toString(Files.size(path));
							// The size line tells the client how many bytes to expect on the
							// second port.
							out.println(F_TOTAL_SIZE);
							bFileCopy(f);
							break;
							
						case "COPYEND":
							break;
							
						case "DELETE":
							int i;
							while (true) {
								// Each pass removes one match by index and restarts, so the
								// iterator is never used after the list changes; a pass with no
								// match ends the loop.
								i = 0;
								boolean PSMListDeleteFlag = false; 
								Iterator<PSMOrder> iter = PSMServer.PSMList.iterator();
								while (iter.hasNext()) {
									PSMOrder order = iter.next();
									if (order.tnode.equals(arr[1])) {
										PSMServer.PSMList.remove(i);
										PSMListDeleteFlag = true;
										break;
									}
									i++;
								}
								if (PSMListDeleteFlag == false) break;
							}
							break;
							
						case "DIR":
							allDumpFile(new File(PSMServer.herePath + "PSM"), out);
							out.println("DIREND");
							break;
					}
				}
			}
			in.close();
			out.close();
			socket.close();
		} catch (IOException e) {
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
	public static void allDumpFile(File Dpath, PrintWriter out) {

		File[] files = Dpath.listFiles();
		// 디렉토리가 아니거나 읽을 수 없다면 return 한다.
		if (files == null) return;

		for (File file : files) {
			if (file.isDirectory()) { // 디렉토리
				allDumpFile(file, out); // 하위 디렉토리 재귀 탐색
			} else {
				// Example: with herePath "/srv/app/", the file "/srv/app/PSM/a.txt" is sent as
				// "PSM/a.txt".
				out.println(file.toString().replace(PSMServer.herePath,""));	
			}
		}
	}

	public static void bFileCopy(String fname) {
		ServerSocket ft_server = null;
		try {
			// Serves one accept, and closing it in finally frees the second port for the next
			// COPY; join holds the caller until the file is sent.
			ft_server = new ServerSocket(PSMServer.PSM_PORT2);
			Socket ft_socket = ft_server.accept(); 

			bFileCopyThread mythread = new bFileCopyThread(ft_socket, fname);
			mythread.start();
			try {
				mythread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
		} finally {
			try {
				if (ft_server != null) ft_server.close();
			} catch (IOException e) {
			}
		}
	}
}
