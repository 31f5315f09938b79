/*
 * Reads the server's text stream line by line on a daemon thread and passes each valid command to
 * command listeners on a separate single-thread executor, so slow listeners never stall reading. A
 * line that is exactly "p" is a ping reply and only updates the paired PacketWriter. Any other
 * line must end in two hex digits that match the XOR of its bytes before '*' (ignoring '$'), and
 * is then split into a name and ';'-separated arguments. The done flag is shared by the read loop,
 * shutdown and the error path, and it decides whether listeners hear connectionClosed or
 * connectionClosedOnError.
 */
package infinity.skat.client;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

class PacketReader {

    /**
     * Set from the first argument of a received SID command and cleared by init().
     */
    private String connectionID = null;
    private SkatConnection connection;
    /**
     * Holds the last line returned by the reader; null means the stream reached its end.
     */
    private String rawLine = null;

    private Thread readerThread;
    private ExecutorService listenerExecutor;
    /**
     * Written by the reader thread, by shutdown() and by the error path; once it is true, the read
     * loop stops after the current line.
     */
    private boolean done;


    private Semaphore connectionSemaphore;

    protected PacketReader(SkatConnection connection) {
        this.connection = connection;
        init();
    }

    protected void init() {
        done = false;
        connectionID = null;

        // The loop in parsePackets runs only while this thread is still readerThread, so calling
        // init() again makes an older reader exit after its current line.
        readerThread = new Thread() {
            public void run() {
                parsePackets(this);
            }
        };
        readerThread.setName("Skat Packet Reader (" + connection.connectionCounterValue + ")");
        readerThread.setDaemon(true);

        // Create an executor to deliver incoming packets to listeners. We'll use a single
        // thread with an unbounded queue.
        listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable,
                        "Skat Listener Processor ("
                                + connection.connectionCounterValue + ")");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void startup() throws SkatException {
        // Creates a fresh one-permit semaphore on every startup; the read loop releases a permit
        // after each line.
        connectionSemaphore = new Semaphore(1);
        readerThread.start();
        // The reader thread has only just started, so this copies a SID only if one was already
        // stored.
        if (connectionID != null)
            connection.connectionID = connectionID;
    }


    public void shutdown() {
        // Notify connection listeners of the connection closing if done hasn't already been set.
        if (!done) {
            // Listener exceptions are printed and skipped, so one faulty listener cannot stop the
            // others being told.
            for (ConnectionListener listener : connection.getConnectionListeners()) {
                try {
                    listener.connectionClosed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        done = true;
        // Already submitted notifications still run, but a later submit from processPacket throws
        // RejectedExecutionException, which parsePackets ignores because done is already true.
        listenerExecutor.shutdown();
    }

    void cleanup() {

    }

    void notifyConnectionError(Exception e) {
        // Set first so the read and write loops stop, and so that if connection.shutdown() reaches
        // shutdown() here, connectionClosed is not sent in addition to connectionClosedOnError.
        done = true;

        connection.shutdown();

        e.printStackTrace();

        // Notify connection listeners of the error.
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            try {
                listener.connectionClosedOnError(e);
            } catch (Exception e2) {
                // Catch and print any exception so we can recover
                // from a faulty listener and finish the shutdown process
                Log.d("skat", "Не удалось уведомить службу о потере соединения");
                e2.printStackTrace();
            }
        }
    }

    protected void notifyReconnection() {
        // Notify connection listeners of the reconnection.
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            try {
                listener.reconnectionSuccessful();
            } catch (Exception e) {
                // Catch and print any exception so we can recover
                // from a faulty listener
                e.printStackTrace();
            }
        }
    }

    private void resetParser() {
        try {
            // Blocks until a full line arrives and returns null at end of stream.
            rawLine = connection.reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("skat", "Соединение закрыто");
            // After a deliberate shutdown a read failure is expected, so no error is reported.
            if (!done)
                notifyConnectionError(new SkatException("SkatError connection close."));
        }
    }

    private void parsePackets(Thread thread) {
        try {
            do {
                // Read the next line from the stream.
                resetParser();
                if (rawLine != null) {
                    processPacket(rawLine);
                } else if (!done) {
                    // The server closed the stream: reported like a read failure.
                    notifyConnectionError(new SkatException("SkatError connection close."));
                }
                // Released after every line whatever its outcome, so the permit count grows by one
                // per line read.
                releaseConnectionIDLock();
            } while (!done && thread == readerThread);
        } catch (Exception e) {
            // An exception raised after done is set comes from closing, so it is ignored.
            if (!done) {
                e.printStackTrace();
                notifyConnectionError(e);
            }
        }
    }

    private void releaseConnectionIDLock() {
        connectionSemaphore.release();
    }


    /**
     * Computes the XOR of every byte up to the first '*', skipping each '$', as two uppercase hex
     * digits. For example, "$AB*.." gives 0x41 ^ 0x42 = 0x03, which becomes "03"; formatting a
     * byte keeps two digits even when the high bit is set.
     */
    private String cheksum(String nmea) {
        byte chk = 0;
        byte[] raw = new byte[0];
        try {
            raw = nmea.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < raw.length; i++) {
            char c = (char) raw[i];
            // '$' bytes are skipped wherever they occur, not only at the start.
            if (c == "$".charAt(0)) continue;
            else if (c == "*".charAt(0)) break;
            else if (chk == 0) chk = raw[i];
            else chk ^= raw[i];
        }
        return String.format("%02X", chk);
    }

    private boolean cheksumOk(String message) {
        // The last two characters are the received checksum. A line shorter than two characters
        // makes substring throw, which parsePackets catches and reports as a connection error.
        String chk = message.substring(message.length() - 2, message.length());
        if (chk.equalsIgnoreCase(cheksum(message))) return true;
        return false;
    }

    /**
     * Expects the form "$NAME;arg1;arg2*HH" and cuts off the first character and the last three.
     * "$SID;abc*HH" gives name "SID" with params ["abc"], and "$END*HH" gives "END" with null
     * params. Any exception, such as a line too short for the cuts, yields null.
     */
    private SkatCommand parseCommand(String message) {
        SkatCommand command = null;
        try {
            if (message.contains(";")) {
                int i = message.indexOf(";");
                String skatcmd;
                skatcmd = message.substring(1, i);
                String args[];
                // String.split drops trailing empty strings, so "$X;a;;*HH" gives params ["a"].
                args = (message.substring(i + 1, message.length() - 3)).split(";");
                command = new SkatCommand(skatcmd, args);
            } else {
                String skatcmd = message.substring(1, message.length() - 3);
                command = new SkatCommand(skatcmd, null);
            }
        } catch (Exception e) {
        }
        return command;
    }

    private void processPacket(String msg) {
        if(msg!=null)
            if (msg.equals("p")) {
                Log.d("skat","ping response recieved");
                connection.packetWriter.pingRecieve();
            } else {
                Log.d("skat", "IN: " + msg);
                if (cheksumOk(msg)) {
                    SkatCommand cmd = parseCommand(msg);
                    if (cmd != null) {
                        // The SID is stored before the command is queued, so it is already in
                        // place when any listener sees the command.
                        if ("SID".equals(cmd.name) && cmd.params != null && cmd.params.length > 0)
                            connectionID = cmd.params[0];
                        ListenerNotification notification = new ListenerNotification(cmd);
                        // The single executor thread delivers commands in the order they were
                        // read.
                        listenerExecutor.submit(notification);
                    } else Log.d("skat", "Распарсить комманду не удалось");
                } else
                    Log.i("skat", "checksum error " + cheksum(msg));
            }
    }

    /**
     * Runs on the listener thread and passes one command to every command listener, printing and
     * skipping any listener that throws.
     */
    private class ListenerNotification implements Runnable {

        private SkatCommand command;

        public ListenerNotification(SkatCommand command) {
            this.command = command;
        }

        public void run() {
            for (CommandListener listener : connection.getCommandListeners()) {
                try {
                    listener.commandRecived(command);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
