/*
 * Builds a ConnectionConfiguration from the service's shared preferences and a SkatConnection from
 * that configuration and the service version, then forwards connect, login, command and listener
 * calls to the connection. Connecting either resumes a session id stored in the preferences or
 * logs in with the configured credentials. Configuration changes reach the connection only through
 * the shared mSkatConfig object, which is refreshed from the same preferences.
 */
package infinity.skat.client;

import android.content.SharedPreferences;
import android.util.Log;

public class SkatableImp implements Skatable {
    public final ConnectionConfiguration mSkatConfig;
    public final SkatConnection mSkatConnection;
    /**
     * Kept so that refreshConfig and tryToConnect read the same preferences object the
     * configuration was built from.
     */
    private SharedPreferences prefs;
    private static final String TAG = "SkatableImp";

    public SkatableImp(SkatService service) {
        prefs = service.getPrefs();
        mSkatConfig = new ConnectionConfiguration(prefs);
        mSkatConnection = new SkatConnection(mSkatConfig, service.getVersion());
    }

    @Override
    public void refreshConfig() {
        mSkatConfig.refreshConfig(prefs);
    }

    @Override
    public void setAuthInfo(String login, String pass) {
        mSkatConfig.setUsername(login);
        mSkatConfig.setPassword(pass);
    }

    @Override
    public boolean doConnect() throws SkatException {
        tryToConnect();

        return true;
    }

    private void tryToConnect() throws SkatException {

        try {
            // When already connected the method only logs and returns, so a repeated call opens no
            // second connection.
            if (mSkatConnection.isConnected()) {
                Log.d("skat", "Текущее подключение активно, отключаемся");

            } else {
                Log.i("SKAT", "Попытка подключения");
                mSkatConnection.connect();
                Log.d("skat", "is auth: " + mSkatConnection.isAuthenticated());
                if (!mSkatConnection.isConnected()) Log.d("skat", "еще не подключены");
                // A non-empty "sid" preference takes priority over credentials and is sent as
                // "$SID;<sid>;<Unix seconds>"; login happens only when there is no sid, the
                // connection is not authenticated, and both username and password are non-empty.
                String sid = prefs.getString("sid", "");
                if (sid.equals("")) {

                    if (!mSkatConnection.isAuthenticated()
                            && !mSkatConfig.getUsername().equals("")
                            && !mSkatConfig.getPassword().equals("")) {
                        mSkatConnection.login(mSkatConfig.username, mSkatConfig.password);
                    }
                } else {
                    mSkatConnection.sendCommand("$SID;" + sid + ";" + (System.currentTimeMillis() / 1000L));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "tryToConnect(): " + Log.getStackTraceString(e));
            // Every exception leaves as a SkatException; others are wrapped with their toString as
            // the message, so callers catch a single type.
            throw (e instanceof SkatException) ? (SkatException) e : new SkatException(e.toString(), e);
        }
    }

    @Override
    public void sendCommand(String cmd) {
        mSkatConnection.sendCommand(cmd);
    }

    @Override
    public void sendLogin() {
        // A failed login is only printed here, so callers get no failure signal.
        try {
            mSkatConnection.login();
        } catch (SkatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isAuthenticated() {
        return (mSkatConnection != null && mSkatConnection.isConnected() && mSkatConnection.isAuthenticated());
    }

    @Override
    public void registerCommandListener(CommandListener listener) {
        // убираем слушатель, если такой уже был, чтобы не добавить его дважды
        if (listener != null) {
            mSkatConnection.removeCommandListener(listener);
        }
        // Removing first and then adding keeps each non-null listener registered once.
        mSkatConnection.addCommandListener(listener);
    }

    @Override
    public void disconnect() {
        if (mSkatConnection.isConnected()) {
            Log.d("skat", "Disconnect from skat server");
            mSkatConnection.disconnect();
        }
    }

    @Override
    public void registerConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            mSkatConnection.removeConnectionListener(listener);
        }
        mSkatConnection.addConnectionListener(listener);
    }

    @Override
    public void registerConnectionCreationListener(ConnectionCreationListener listener) {
        if (listener != null) {
            mSkatConnection.removeConnectionCreationListener(listener);
        }
        mSkatConnection.addConnectionCreationListener(listener);
    }

    @Override
    public void resetConnectCounter() {
        mSkatConnection.reserConnectionCounter();
        // Resets the connection counter and also records a ping receipt on the packet writer, so
        // both are cleared together.
        mSkatConnection.packetWriter.pingRecieve();
    }

    @Override
    public boolean loginIsSet() {
        String log = mSkatConfig.getUsername();
        // A null or empty username both count as no login.
        return log != null && !log.equals("");
    }

    @Override
    public boolean isReserv() {
        return mSkatConfig.useReserv;
    }
}
