package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Connect and read work runs on the shared thread pool, so listener callbacks arrive on pool
 * threads. Writes and the stop run one at a time in the order asked, on the socket's send queue,
 * so a frame written just before close() still goes out.
 */
class TcpSocket implements GSocket
{
	public TcpSocket()
	{
		m_opened = false;
		m_connected = false;
	}

	// GSocket
	@Override
	public void close()
	{
		// Before ConnectTask sets m_connected, this does nothing.
		if (m_connected)
		{
			scheduleStop();
		}
	}

	@Override
	public void open(String host, String port, boolean secure, GSocketListener listener)
	{
		if (m_opened)
		{
			return;
		}
		// Set before any other check, so an instance only ever opens once, even when the first
		// attempt fails.
		m_opened = true;
		if (null == listener)
		{
			return;
		}

		m_listener = listener;
		m_host = host;
		m_secure = secure;

		// Make sure we're connected...
		if (!ConnectivityChecker.isConnected())
		{
			Debug.log(1, "[BrirotoSocket.open] Not connected");
			notifyFailed();
			return;
		}

		try
		{
			// A non-numeric port throws here and is reported as failed.
			m_port = Integer.valueOf(port);
		}
		catch (Throwable ex)
		{
			notifyFailed();
			return;
		}

		start();
	}

	@Override
	public void write(byte[] data)
	{
		try
		{
			if (m_connected)
			{
				m_sendQueue.submit(new WriteTask(data));
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
	}

	private Socket createSocket()
	{
		SocketFactory factory = m_secure ? sm_sslFactory : sm_plainFactory;
		if (null != factory)
		{
			try
			{
				Socket socket = factory.createSocket(m_host, m_port);
				if (m_secure && !HttpsURLConnection.getDefaultHostnameVerifier().verify(m_host, ((SSLSocket) socket).getSession()))
				{
					socket.close();
					return null;
				}
				return socket;
			}
			catch (Throwable ex)
			{
				// Do nothing.
			}
		}
		return null;
	}

	private void scheduleStop()
	{
		try
		{
			if (null != m_threadPool)
			{
				m_sendQueue.submit(new StopTask());
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
	}

	private void notifyDisconnected()
	{
		// Send close and disconnect notification.
		synchronized (this)
		{
			if (m_closing)
			{
				return;
			}

			m_closing = true;
		}
		try
		{
			m_listener.disconnected(this);
		}
		catch (Throwable ex)
		{
			// Do nothing.
		}
		close();
	}

	private void notifyFailed()
	{
		try
		{
			m_listener.failed(this);
		}
		catch (Throwable ex)
		{
			// Do nothing.
		}
		scheduleStop();
	}

	private void start()
	{
		try
		{
			m_threadPool = BrirotoThreadPool.instance();
			m_threadPool.submit(new ConnectTask());
		}
		catch (Throwable ex)
		{
			notifyFailed();
		}
	}

	private void stop()
	{
		m_connected = false;
		try
		{
			if (null != m_socket)
			{
				m_socket.close();
			}
		}
		catch (Throwable ex)
		{
			// Ignore...
		}
		m_socket = null;
	}

	private class ConnectTask implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				// Attempt to create the socket.  If we can't, abort.
				m_socket = createSocket();
				if (null == m_socket)
				{
					notifyFailed();
					return;
				}

				// Set connected flag.
				m_connected = true;

				// Send notification that we're connected.
				m_listener.connected(TcpSocket.this);

				// Start read task.
				m_threadPool.submit(new ReadTask());
			}
			catch (Throwable ex)
			{
				notifyFailed();
			}
		}
	}

	private class StopTask implements Runnable
	{
		@Override
		public void run()
		{
			stop();
		}
	}

	private class ReadTask implements Runnable
	{
		@Override
		public void run()
		{
			InputStream inputStream = null;
			try
			{
				byte[] buffer = new byte[BUFFER_SIZE];

				// Read loop as long as we're connected.
				if (m_connected && (null != m_socket))
				{
					inputStream = m_socket.getInputStream();
					int read;
					// The loop ends when read returns -1 or throws. The buffer is reused for every
					// chunk, so listeners must copy any bytes they keep.
					while (-1 != inputStream.available())
					{
						read = inputStream.read(buffer);
						if (-1 == read)
						{
							break;
						}
						m_listener.messageReceived(TcpSocket.this, buffer, read);
					}
				}
			}
			catch (Throwable ex)
			{
				// Do nothing.
			}

			// Close the socket.
			notifyDisconnected();

			// Close the stream.
			if (null != inputStream)
			{
				try
				{
					inputStream.close();
				}
				catch (Throwable tag)
				{
					// Ignore...
				}
			}
		}

	}

	private class WriteTask implements Runnable
	{
		public WriteTask(byte[] data)
		{
			m_data = data;
		}

		@Override
		public void run()
		{
			try
			{
				OutputStream stream = m_socket.getOutputStream();
				stream.write(m_data);
				stream.flush();
			}
			catch (Throwable ex)
			{
				notifyDisconnected();
			}
		}

		private byte[] m_data;
	}

	private BrirotoThreadPool m_threadPool;
	private final ExecutorService m_sendQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private boolean m_opened;
	private GSocketListener m_listener;
	private String m_host;
	private int m_port;
	private boolean m_secure;
	private Socket m_socket;
	private volatile boolean m_connected;
	private volatile boolean m_closing;

	public static final int BUFFER_SIZE = 65535;
	private static SocketFactory sm_plainFactory = null;
	private static SocketFactory sm_sslFactory = null;

	static
	{
		try
		{
			// Create factory.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments select the default key managers, trust managers and random source.
			sslContext.init(null, null, null);
			sm_sslFactory = sslContext.getSocketFactory();
		}
		catch (Throwable ex)
		{
			// Do nothing.
		}

		try
		{
			sm_plainFactory = SocketFactory.getDefault();
		}
		catch (Throwable ex)
		{
			// Do nothing.
		}
	}
}
