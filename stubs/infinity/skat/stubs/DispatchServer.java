package infinity.skat.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the dispatch server (not the real one): listens on loopback, speaks the terminal's
 * wire protocol (CRLF lines, "$NAME;p1;p2*XX" with an XOR checksum, bare "p" pings), answers
 * pings, logins and session resumes, and records every other command the terminal sends. What
 * the terminal is sent beyond that comes from its operator (standard input) or a test.
 *
 * Run by itself: java infinity.skat.stubs.DispatchServer PORT [LOGIN PASSWORD]
 */
public class DispatchServer {
    private final ServerSocket serverSocket;
    private final String login;
    private final String password;
    private final Set<String> sessions = new HashSet<String>();
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private final List<String> log = new CopyOnWriteArrayList<String>();
    private volatile Socket client;
    private volatile Writer out;
    private volatile boolean silent = false;
    private int sessionCounter = 0;

    public DispatchServer(int port, String login, String password) throws IOException {
        this.serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        this.login = login;
        this.password = password;
        Thread acceptor = new Thread(this::acceptLoop, "dispatch-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** While silent the stand-in answers nothing: no pings, logins or resumes. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Signs a command the way the terminal's PacketWriter does and sends it. */
    public synchronized void send(String command) throws IOException {
        if (out == null) throw new IOException("no terminal connected");
        sendRaw(sign(command));
    }

    /** Sends a line as it is, unsigned. */
    public synchronized void sendRaw(String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }

    /** Closes the terminal's connection. */
    public void dropConnection() throws IOException {
        Socket s = client;
        if (s != null) s.close();
    }

    public void close() throws IOException {
        dropConnection();
        serverSocket.close();
    }

    /** Waits for the next recorded command starting with prefix, skipping others; null on timeout. */
    public String waitFor(String prefix, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long left;
        while ((left = end - System.currentTimeMillis()) > 0) {
            String c = received.poll(left, TimeUnit.MILLISECONDS);
            if (c != null && c.startsWith(prefix)) return c;
        }
        return null;
    }

    /** Every command the terminal has sent, in order. */
    public List<String> log() {
        return log;
    }

    /** Takes every command recorded since the last drain or wait. */
    public String drain() {
        StringBuilder sb = new StringBuilder();
        String c;
        while ((c = received.poll()) != null) sb.append(c).append('\n');
        return sb.toString();
    }

    static String checksum(String message) {
        int chk = 0;
        for (byte b : message.getBytes(StandardCharsets.UTF_8)) {
            if (b == '$') continue;
            if (b == '*') break;
            chk ^= b;
        }
        return String.format("%02X", chk & 0xFF);
    }

    static String sign(String command) {
        return command + "*" + checksum(command);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                client = s;
                out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                Thread t = new Thread(() -> readLoop(s), "dispatch-stand-in-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                handle(line);
            }
        } catch (IOException e) {
            // connection closed
        }
    }

    private void handle(String line) throws IOException {
        if (line.equals("p")) {
            if (!silent) sendRaw("p");
            return;
        }
        int star = line.lastIndexOf('*');
        if (!line.startsWith("$") || star < 0 || !line.substring(star + 1).equalsIgnoreCase(checksum(line))) {
            System.err.println("stand-in: dropped line with a bad checksum: " + line);
            return;
        }
        String command = line.substring(0, star);
        received.add(command);
        log.add(command);
        if (silent) return;
        String[] p = command.split(";");
        if (p[0].equals("$LOGIN")) {
            if (p.length > 2 && p[1].equals(login) && p[2].equals(password)) {
                String sid;
                synchronized (this) {
                    sid = "S" + getPort() + "-" + (++sessionCounter);
                    sessions.add(sid);
                }
                send("$SID;" + sid);
            } else {
                send("$ERR;notlogin;Неверный логин или пароль");
            }
        } else if (p[0].equals("$SID")) {
            boolean known;
            synchronized (this) {
                known = p.length > 1 && sessions.contains(p[1]);
            }
            send(known ? "$SID;" + p[1] : "$ERR;sessionerror;Сессия не найдена");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        DispatchServer server = new DispatchServer(port, args.length > 1 ? args[1] : "driver",
                args.length > 2 ? args[2] : "secret");
        System.out.println("dispatch stand-in on 127.0.0.1:" + server.getPort());
        Thread printer = new Thread(() -> {
            try {
                while (true) System.out.println("< " + server.received.take());
            } catch (InterruptedException e) {
                // stop
            }
        });
        printer.setDaemon(true);
        printer.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            try {
                if (!line.trim().isEmpty()) server.send(line.trim());
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        server.close();
    }
}
