/*
 * Streams one file to one socket in 512-byte chunks and then closes both, so the client reads
 * until end of stream to get the whole file.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

class bFileCopyThread extends Thread {
	private Socket ft_socket;
	private String ft_fname;

	public bFileCopyThread(Socket socket, String f) {
		this.ft_socket = socket;
		this.ft_fname = f;
	}

	public void run() {

		FileInputStream filein = null;
		try {
			OutputStream ft_out;
			ft_out = ft_socket.getOutputStream();
			
			byte buffer[] = new byte[512];
			int n;

			filein = new FileInputStream(ft_fname);
			while ((n = filein.read(buffer)) != -1) {
				ft_out.write(buffer, 0, n);
			}
			filein.close();
			// Closing the output marks the end of the file for the receiver.
			ft_out.close();
			ft_socket.close();

		} catch (IOException e) {
		} finally {
			try {
				if (filein != null) filein.close();
				ft_socket.close();
			} catch (IOException e) {
			}
		}
	}
}
