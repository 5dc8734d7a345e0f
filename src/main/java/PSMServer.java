/*
 * Loads the IP and both ports from PSM/SETTING.xml, then accepts clients on the first port and
 * hands each socket to its own OrderThread. Its static fields are the state all those threads
 * share: the order list, the sequence counter, the base folder and the second port used for file
 * transfer.
 */
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PSMServer {
	public static int Seq = 0;
	public static List<PSMOrder> PSMList = new ArrayList<>();
	public static String herePath;
	public static String PSM_IP;
	public static int PSM_PORT1;
	public static int PSM_PORT2;

	public static void main(final String[] args) {

		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 외부 엔티티를 읽지 않도록 한다.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final org.w3c.dom.Document doc = factory.newDocumentBuilder()
					.parse(new File("PSM/SETTING.xml"));
			final NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); ++i) {
				final Node node = nodes.item(i);
				if (node instanceof Element) {
					final Element e = (Element) node;
					final String tagname = e.getTagName();
					// Unknown tags are ignored, and a missing PORT tag leaves that port at 0.
					final String value = e.getTextContent();
					switch (tagname) {
					case "IP":
						PSM_IP = value;
						break;
					case "PORT1":
						PSM_PORT1 = Integer.parseInt(value);
						break;
					case "PORT2":
						PSM_PORT2 = Integer.parseInt(value);
						break;
					}
				}
			}
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			// 설정 파일이 없거나 잘못되면 포트를 알 수 없으므로 시작하지 않는다.
			ex.printStackTrace();
			return;
		}
		// The parent of the absolute path of "." is the working folder, so "/srv/app/." yields
		// herePath "/srv/app/".
		herePath = new File(".").getAbsoluteFile().getParent() + File.separator;
		System.out.println("PSM_IP=" + PSM_IP);
		System.out.println("PSM_PORT1=" + PSM_PORT1);
		System.out.println("PSM_PORT2=" + PSM_PORT2);

		ServerSocket server = null;

		try {
			// With PORT1 left at 0, the server socket binds to any free port.
			server = new ServerSocket(PSM_PORT1);
			while (true) {
				// The loop only ends when an IOException escapes, after which the listening socket
				// is closed.
				Socket socket = server.accept();
				OrderThread thread = new OrderThread(socket);
				thread.start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (server != null) {
					server.close();
				}
			} catch (IOException e) {
			}
		}
	}

}
