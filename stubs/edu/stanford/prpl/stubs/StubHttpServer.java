/*
 * Each exchange goes first to serve; when that returns false, the body runs as XML-RPC, with any
 * Basic Authorization header decoded into the call's user name and password. The exchange is
 * always closed afterwards, and errors are only printed.
 */
package edu.stanford.prpl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

/**
 * Stand-in plumbing, not part of the product: an HTTP server on the loopback address whose
 * requests are XML-RPC calls (with the Apache extensions the client turns on), handed to
 * {@link #call}. Subclasses may serve other requests first through {@link #serve}.
 */
public abstract class StubHttpServer {

	protected final HttpServer http;

	private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
	};

	protected StubHttpServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, getClass().getSimpleName());
			t.setDaemon(true);
			return t;
		}));
		XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
		config.setEnabledForExtensions(true);
		config.setContentLengthOptional(true);
		rpc.setConfig(config);
		rpc.setHandlerMapping(name -> request -> {
			try {
				return call(name, params(request), (XmlRpcHttpRequestConfig) request.getConfig());
			} catch (XmlRpcException e) {
				throw e;
			} catch (Exception e) {
				// An exception without a message is reported by its toString, so the fault text is
				// never null.
				throw new XmlRpcException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
			}
		});
		http.createContext("/", exchange -> {
			try {
				if (!serve(exchange))
					serveRpc(exchange);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * @return true when the exchange was answered; false lets it go to XML-RPC
	 */
	protected boolean serve(HttpExchange exchange) throws Exception {
		return false;
	}

	/**
	 * @param config the call's Basic auth user and password
	 */
	protected abstract Object call(String method, Object[] params, XmlRpcHttpRequestConfig config) throws Exception;

	private static Object[] params(XmlRpcRequest request) {
		Object[] params = new Object[request.getParameterCount()];
		for (int i = 0; i < params.length; i++)
			params[i] = request.getParameter(i);
		return params;
	}

	private void serveRpc(final HttpExchange exchange) throws XmlRpcException {
		XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
		config.setEnabledForExtensions(true);
		config.setEncoding("UTF-8");
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String userPass = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = userPass.indexOf(':');
			config.setBasicUserName(colon < 0 ? userPass : userPass.substring(0, colon));
			config.setBasicPassword(colon < 0 ? "" : userPass.substring(colon + 1));
		}
		rpc.execute(config, new ServerStreamConnection() {
			public InputStream newInputStream() {
				return exchange.getRequestBody();
			}

			public OutputStream newOutputStream() throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, 0);
				return exchange.getResponseBody();
			}

			public void close() {
				exchange.close();
			}
		});
	}

	/**
	 * Answers with a whole body at once.
	 */
	protected static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			exchange.getResponseBody().write(body);
	}
}
