/*
 * Replacement for the PMX delivery server: the HAL+JSON API at Branding's base_url
 * (http://localhost:8089/pmx.com/api/v1/) that every job of the app talks to, with the ping and
 * crash endpoints beside it (ServerUrlHolder.getPingUrl, CrashReport.getExceptionUrl), the edition
 * and page files and the image CDN. It answers from the data folder beside it (stubs/pmxserver/data)
 * and keeps users, tokens, purchases, subscriptions, vouchers and push tokens in memory for its
 * lifetime. A store receipt counts only after a test has called acceptReceipt for it.
 *
 * From Java:  PmxServer server = PmxServer.start(8089); ... server.stop();
 * From a shell: java -cp <classes>:<gson.jar> pmxserver.PmxServer [port]
 */
package pmxserver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The PMX delivery server replacement: start it, stop it, and tell it which receipts are valid. */
public final class PmxServer {

    public static final int DEFAULT_PORT = 8089;

    private static final String LOG_TAG = "[pmxserver]";
    private static final int WORKERS = 8;
    private static final int SOCKET_TIMEOUT_MILLIS = 30000;

    private final List<ServerSocket> mServerSockets = new ArrayList<>();
    private final ExecutorService mWorkers;
    private final PmxAccounts mAccounts;
    private final PmxApi mApi;
    private final int mPort;
    private final CountDownLatch mStopped = new CountDownLatch(1);
    private final List<String> mRequests = new ArrayList<>();
    private volatile boolean mIsRunning = true;

    private PmxServer(int port, File dataDir) throws IOException {
        PmxData data = new PmxData(dataDir);
        ServerSocket main = bind(InetAddress.getLoopbackAddress(), port);
        mServerSockets.add(main);
        mPort = main.getLocalPort();
        tryBindOtherLoopback(main.getInetAddress());
        mAccounts = new PmxAccounts(data);
        mApi = new PmxApi(data, mAccounts, new PmxMedia(data), mPort);
        mWorkers = Executors.newFixedThreadPool(WORKERS, daemonThreads("pmxserver-worker-"));
        for (ServerSocket serverSocket : mServerSockets) {
            Thread acceptor = daemonThreads("pmxserver-accept-").newThread(createAcceptLoop(serverSocket));
            acceptor.start();
        }
        log("serving " + data.mDir + " at http://localhost:" + mPort + PmxApi.API + "/");
    }

    /** Starts the server on the port (0: any free port) with the data folder found as PmxData says. */
    public static PmxServer start(int port) throws IOException {
        return start(port, PmxData.resolveDataDir());
    }

    /** Starts the server on the port with the given data folder. */
    public static PmxServer start(int port, File dataDir) throws IOException {
        return new PmxServer(port, dataDir);
    }

    public int getPort() {
        return mPort;
    }

    /** The base_url the app uses for this server. */
    public String getBaseUrl() {
        return "http://localhost:" + mPort + PmxApi.API + "/";
    }

    /** The requests served so far, oldest first, each as logged: "METHOD target status". */
    public List<String> requests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    /**
     * Marks a store receipt as valid, as a store would confirm it: a purchase or restore request
     * that carries this product id with this order id (Google orderId / purchaseToken, Amazon
     * receiptId) is granted. Meant for tests that made the purchase through the billing stand-in.
     */
    public void acceptReceipt(String productId, String orderId) {
        mAccounts.acceptReceipt(productId, orderId);
    }

    /** Stops listening and ends the worker threads. */
    public void stop() {
        if (!mIsRunning) {
            return;
        }
        mIsRunning = false;
        for (ServerSocket serverSocket : mServerSockets) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        mWorkers.shutdown();
        try {
            if (!mWorkers.awaitTermination(2, TimeUnit.SECONDS)) {
                mWorkers.shutdownNow();
            }
        } catch (InterruptedException e) {
            mWorkers.shutdownNow();
            Thread.currentThread().interrupt();
        }
        mStopped.countDown();
        log("stopped");
    }

    /** Waits until the server is stopped. */
    public void awaitStop() throws InterruptedException {
        mStopped.await();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final PmxServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        server.awaitStop();
    }

    private static ServerSocket bind(InetAddress address, int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port), 50);
        return serverSocket;
    }

    /** "localhost" may also name the other loopback address (::1 or 127.0.0.1): listen there too. */
    private void tryBindOtherLoopback(InetAddress bound) {
        try {
            for (InetAddress address : InetAddress.getAllByName("localhost")) {
                if (address.isLoopbackAddress() && !address.equals(bound)) {
                    try {
                        mServerSockets.add(bind(address, mPort));
                    } catch (IOException ignored) {
                        // that address cannot be used here
                    }
                }
            }
        } catch (IOException ignored) {
            // localhost does not resolve: the loopback address is enough
        }
    }

    private Runnable createAcceptLoop(final ServerSocket serverSocket) {
        return new Runnable() {
            @Override
            public void run() {
                while (mIsRunning) {
                    try {
                        final Socket socket = serverSocket.accept();
                        mWorkers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (SocketException e) {
                        if (mIsRunning) {
                            log("accept failed: " + e.getMessage());
                        }
                        return;
                    } catch (IOException | RuntimeException e) {
                        if (mIsRunning) {
                            log("accept failed: " + e);
                        }
                    }
                }
            }
        };
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            PmxHttp.Request request;
            try {
                request = PmxHttp.read(in, out);
            } catch (IOException | RuntimeException e) {
                PmxHttp.Response response = new PmxHttp.Response(400, "text/plain; charset=utf-8",
                        ("Bad request: " + e.getMessage()).getBytes("UTF-8"));
                PmxHttp.write(response, true, out);
                log("? ? 400 (" + e.getMessage() + ")");
                return;
            }
            if (request == null) {
                return;
            }
            PmxHttp.Response response;
            try {
                response = mApi.handle(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                response = new PmxHttp.Response(500, "application/json; charset=utf-8",
                        ("{\"errors\":[\"" + e.getClass().getSimpleName() + "\"]}").getBytes("UTF-8"));
            }
            String served = request.mMethod + " " + request.mTarget + " " + response.mStatus;
            synchronized (mRequests) {
                mRequests.add(served);
            }
            PmxHttp.write(response, !"HEAD".equals(request.mMethod), out);
            log(served);
        } catch (IOException e) {
            log("connection failed: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static ThreadFactory daemonThreads(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, prefix + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static void log(String message) {
        System.out.println(LOG_TAG + " " + message);
    }
}
