/*
 * Sends outgoing commands from a bounded queue on a daemon thread, writing each as the text, '*',
 * two hex XOR digits and CRLF. A separate keep-alive thread writes bare "p" lines and watches for
 * replies. PacketReader calls pingRecieve when a "p" comes back, which refreshes lastActive and
 * sets pingok; the keep-alive thread clears pingok after each ping and reports a timeout through
 * PacketReader's error path. Both threads lock the shared Writer so a ping never splits a command
 * line, and both stop once done is set.
 */
package infinity.skat.client;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class PacketWriter {

    /**
     * Set by pingRecieve and cleared after each ping is written; false at a check means the
     * previous ping got no reply.
     */
    boolean pingok = false;
    /**
     * In milliseconds; the 30000 here is always replaced in the constructor.
     */
    int keepAliveInterval = 30000;
    /**
     * Starts at construction time, so the first timeout is measured from then until the first
     * reply.
     */
    private long lastActive = System.currentTimeMillis();
    private Thread keepAliveThread;
    private SkatConnection connection;
    final private BlockingQueue<String> queue;
    private Writer writer;
    private Thread writerThread;
    private boolean done;
    private int pingTimeout;

    protected PacketWriter(SkatConnection connection) {
        // Holds at most 500 lines; fair ordering lets blocked senders proceed in arrival order.
        this.queue = new ArrayBlockingQueue<String>(500, true);
        this.connection = connection;
        // The config values are in seconds, so the defaults 25 and 45 become 25000 and 45000 ms.
        this.keepAliveInterval = connection.config.getIntParametr("ping_interval",25)*1000;
        this.pingTimeout = connection.config.getIntParametr("ping_timeout",45)*1000;
        init();
    }
    /**
     * распределение обьектов
     */
    protected void init() {
        // Taken from the connection now; setWriter can replace it later.
        writer = connection.writer;

        done = false;

        writerThread = new Thread() {
            public void run() {
                writePackets(this);
            }
        };
        writerThread.setName("Skat Packet Writer (" + connection.connectionCounterValue + ")");
        writerThread.setDaemon(true);
    }


    /**
     * Blocks while the queue is full. After shutdown, or on an interrupt while waiting, the
     * command is silently dropped.
     */
    public void sendCommand(String msg) {
        if (!done) {
            try {
                queue.put(msg);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                return;
            }
            // Wakes nextPacket if it is waiting on the queue monitor.
            synchronized (queue) {
                queue.notifyAll();
            }
        }
    }

     public void startup(){
         writerThread.start();
         Log.d("skat","writerThread start success");
     }

    /**
     * An interval of zero or below disables keep-alive. The thread is recorded in the task so its
     * loop can tell whether it has been replaced.
     */
    void startKeepAliveProcess() {
        // Start a keep-alive thread if the feature is enabled.
        if (keepAliveInterval > 0) {
            KeepAliveTask task = new KeepAliveTask(keepAliveInterval,pingTimeout);
            keepAliveThread = new Thread(task);
            task.setThread(keepAliveThread);
            keepAliveThread.setDaemon(true);
            keepAliveThread.setName("Skat Keep Alive (" + connection.connectionCounterValue + ")");
            keepAliveThread.start();
        }
    }

    void setWriter(Writer writer) {
        this.writer = writer;
    }

    public void shutdown() {
        // Setting done and waking the queue lets writePackets leave its loop and flush whatever is
        // still queued.
        done = true;
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    void cleanup() {

    }

    /**
     * Returns null only when done is set; otherwise it waits on the queue monitor until
     * sendCommand or shutdown notifies it.
     */
    private String nextPacket() {
        // Wait until there's a packet or we're done.
        String packet = null;
        while (!done && (packet = queue.poll()) == null) {
            try {
                synchronized (queue) {
                    // Checked under the monitor, so a line queued since the poll is not missed.
                    if (!done && queue.isEmpty()) queue.wait();
                }
            }
            catch (InterruptedException ie) {
                // Do nothing
            }
        }
        return packet;
    }

    /**
     * Uses the same checksum as PacketReader: the XOR of bytes up to the first '*', skipping '$'.
     * Masking with 0xFF keeps two digits when a byte above 0x7F was sign-extended into the int.
     */
    private String cheksum(String nmea) {
        int chk = 0;
        byte[] raw = new byte[0];
        try {
            raw = nmea.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < raw.length; i++) {
            final char c = (char) raw[i];
            if (c == "$".charAt(0)) continue;
            else if (c == "*".charAt(0)) break;
            else if (chk == 0) chk = (int)raw[i];
            else chk ^= (int)raw[i];
        }
        return String.format("%02X",chk & 0xFF);
    }

    /**
     * For example, "$AB" becomes "$AB*03" ('A' ^ 'B' = 0x03), which PacketReader's check accepts
     * because its XOR stops at '*'.
     */
    private String sign(String message) {
        return message + "*" + cheksum(message);
    }

    private void writePackets(Thread thisThread) {
        try {
            // Print the next packet and send it.
            while (!done && (writerThread == thisThread)) {
                String packet = nextPacket();
                if (packet != null) {
                    // Locked so the keep-alive ping cannot be written in the middle of a command
                    // line.
                    synchronized (writer) {
                        Log.d("skat", "OUT: " + packet);
                        writer.write(sign(packet) + "\r\n");
                        writer.flush();
                    }


                }
            }
            // Flush out the rest of the queue.
            try {
                synchronized (writer) {
                    // After done is set, lines still queued are written in order with a single
                    // flush; a failure here is printed, and the queue is then cleared.
                    while (!queue.isEmpty()) {
                        String packet = queue.remove();
                        writer.write(sign(packet) + "\r\n");
                    }
                    writer.flush();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            queue.clear();
        }
        catch (IOException ioe) {
            // A write failure after shutdown is expected and ignored; otherwise done is set and
            // the connection error path runs.
            if (!done) {
                done = true;
                connection.packetReader.notifyConnectionError(ioe);
            }
        }
    }

    /**
     * Called by PacketReader for each "p" line received.
     */
    public void pingRecieve(){
        lastActive = System.currentTimeMillis();
        Log.d("skat","last ping recieve: "+lastActive/1000);
        pingok = true;
    }

    private class KeepAliveTask implements Runnable {

        /**
         * The number of milliseconds without a reply after which the connection is declared lost.
         */
        private int timeout;
        private int interval;

        /**
         * The thread this task runs on; the loop ends if keepAliveThread is later pointed at
         * another thread.
         */
        private Thread thread;

        public KeepAliveTask(int interval,int timeout) {
            this.interval = interval;
            this.timeout = timeout;
        }

        protected void setThread(Thread thread) {
            this.thread = thread;
        }

        public void run() {
            try {
                // Waits 4 seconds before the first ping.
                Thread.sleep(4000);
            } catch (InterruptedException ie) {
                // Ignore.
            }
            while (!done && keepAliveThread == thread) {
                synchronized (writer) {
                    Log.d("skat", "ping: CT: " + System.currentTimeMillis()/1000 + " lastActive: " + lastActive/1000 + " delay: " + timeout/1000 + " pingok:" + pingok);
                    // Fails only if no reply came to the last ping and lastActive is at least
                    // timeout old. With 25 s and 45 s: a missed ping at t is resent at t+25, then
                    // the check at t+50 fails. notifyConnectionError sets done, which ends this
                    // loop.
                    if((System.currentTimeMillis() - lastActive >= timeout) && pingok == false){
                        Log.i("skat","Ping timeout la: " + lastActive/1000 + " cur:" + System.currentTimeMillis()/1000);
                        pingok = false;
                        connection.packetReader.notifyConnectionError(new SkatException("Ping Timeout"));
                    }else
                        try {
                            Log.d("skat", "send ping");
                            writer.write("p\r\n");
                            pingok = false;
                            writer.flush();
                        } catch (Exception e) {
                            // A failed ping write is only logged, and the loop continues with the
                            // next round.
                            Log.d("skat", "write ping socket error");
                        }

                }
                try {
                    // Sleeps outside the writer lock so commands can be sent between pings.
                    Thread.sleep(interval);
                } catch (InterruptedException ie) {
                    // Ignore.
                }
            }
        }
    }

}
